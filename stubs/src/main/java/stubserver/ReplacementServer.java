// Replacement for the app's REST server (not reachable): a small in-memory HTTP server
// (JDK com.sun.net.httpserver + org.json) serving the paths the app calls, answering from its Store.
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplacementServer
{
    public static final int DEFAULT_PORT = 18089;

    public final Store store = new Store();
    private final int mPort;
    private final List<Object[]> mRoutes = new CopyOnWriteArrayList<Object[]>();
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<String, byte[]>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public ReplacementServer(int aPort)
    {
        mPort = aPort;
        route("GET", "/uploads/(\\d+)", r -> mUploads.get(r.group(1)));
        // the plain placeholder pictures in stubs/data: the catalog's, a group's and a video's still
        route("GET", "/((?:store/)?img/\\w+\\.png)", r -> Files.readAllBytes(Paths.get("stubs", "data", r.group(1))));
        CommunityRoutes.register(this);
        KidfolioRoutes.register(this);
        PeopleRoutes.register(this);
        StoreRoutes.register(this);
    }

    /** aPathRegex is matched against the whole path without query, e.g. "/api/v2/groups/(\\d+)\\.json". */
    public void route(String aMethod, String aPathRegex, Handler aHandler)
    {
        mRoutes.add(new Object[] { aMethod.toUpperCase(), Pattern.compile(aPathRegex), aHandler });
    }

    /** The base URL the server is reached at, e.g. http://127.0.0.1:18089/ */
    public String baseUrl()
    {
        return "http://127.0.0.1:" + mPort + "/";
    }

    /** The URL of a placeholder picture, stubs/data/img/NAME.png */
    public String placeholder(String aName)
    {
        return baseUrl() + "img/" + aName + ".png";
    }

    /** Keeps an uploaded file; returns the URL it is served at. */
    public String saveUpload(byte[] aData)
    {
        String vId = "" + store.nextId();
        mUploads.put(vId, aData);
        return baseUrl() + "uploads/" + vId;
    }

    public static JSONObject ok()
    {
        try
        {
            return new JSONObject().put("success", true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static JSONObject fail(String aMsg)
    {
        try
        {
            return new JSONObject().put("success", false).put("errorMessage", aMsg);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public void start()
    {
        try
        {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    public void stop()
    {
        if (mServer != null)
            mServer.stop(0);
        if (mExecutor != null)
            mExecutor.shutdownNow();
        mServer = null;
    }

    private void serve(HttpExchange aExchange) throws IOException
    {
        int vStatus = 200;
        Object vOut;
        try
        {
            Req vReq = new Req(store, aExchange.getRequestMethod(), aExchange.getRequestURI().getPath(),
                    aExchange.getRequestURI().getRawQuery(), aExchange.getRequestHeaders().getFirst("Content-Type"),
                    aExchange.getRequestBody().readAllBytes());
            Handler vHandler = null;
            for (Object[] vRoute : mRoutes)
            {
                Matcher m = ((Pattern) vRoute[1]).matcher(vReq.path);
                if (vRoute[0].equals(vReq.method) && m.matches())
                {
                    vReq.setMatcher(m);
                    vHandler = (Handler) vRoute[2];
                    break;
                }
            }
            if (vHandler == null)
            {
                vStatus = 404;
                vOut = fail("No route for " + vReq.method + " " + vReq.path).toString();
            }
            else
            {
                synchronized (store)
                {
                    vOut = vHandler.handle(vReq);
                }
                if (vOut == null)
                    vOut = ok();
            }
        }
        catch (Exception e)
        {
            vOut = fail(String.valueOf(e.getMessage())).toString();
        }
        byte[] vBytes = vOut instanceof byte[] ? (byte[]) vOut : vOut.toString().getBytes(StandardCharsets.UTF_8);
        String vType = vOut instanceof byte[] ? "application/octet-stream" : vOut.toString().startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        aExchange.getResponseHeaders().set("Content-Type", vType);
        aExchange.sendResponseHeaders(vStatus, vBytes.length);
        try (OutputStream vStream = aExchange.getResponseBody())
        {
            vStream.write(vBytes);
        }
    }

    public static void main(String[] args) throws Exception
    {
        int vPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ReplacementServer(vPort).start();
        System.out.println("Replacement server listening on http://127.0.0.1:" + vPort + "/");
        Thread.currentThread().join();
    }
}
