// Replacement for the app's REST server (not reachable): one route's answer.
package stubserver;

public interface Handler
{
    /** Returns a JSONObject, JSONArray or String (sent as application/json), or byte[] (a file). */
    Object handle(Req aReq) throws Exception;
}
