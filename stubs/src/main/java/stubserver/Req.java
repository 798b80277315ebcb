// Replacement for the app's REST server (not reachable): one parsed request.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class Req
{
    public String method, path;
    private final Store mStore;
    private Matcher mMatcher;
    private final Map<String, List<String>> mParams = new HashMap<String, List<String>>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final String mBody;

    Req(Store aStore, String aMethod, String aPath, String aQuery, String aContentType, byte[] aBody)
    {
        mStore = aStore;
        path = aPath;
        addPairs(aQuery);
        String vType = aContentType == null ? "" : aContentType.toLowerCase();
        if (vType.startsWith("multipart/"))
        {
            parseMultipart(aContentType, aBody);
            mBody = null;
        }
        else
        {
            mBody = new String(aBody, StandardCharsets.UTF_8);
            if (vType.startsWith("application/x-www-form-urlencoded"))
                addPairs(mBody);
        }
        String vOverride = param("_method");
        method = vOverride != null ? vOverride.toUpperCase() : aMethod.toUpperCase();
    }

    void setMatcher(Matcher aMatcher)
    {
        mMatcher = aMatcher;
    }

    /** A group of the route's regex. */
    public String group(int i)
    {
        return mMatcher.group(i);
    }

    /** A query param, urlencoded form field or multipart text part; null if absent. */
    public String param(String aName)
    {
        List<String> vValues = mParams.get(aName);
        return vValues == null ? null : vValues.get(0);
    }

    /** Every value of a repeated param (e.g. "user_ids[]"); empty if absent. */
    public List<String> params(String aName)
    {
        List<String> vValues = mParams.get(aName);
        return vValues == null ? new ArrayList<String>() : vValues;
    }

    /** A multipart file part, or null. */
    public byte[] file(String aName)
    {
        return mFiles.get(aName);
    }

    /** The JSON body, or null. */
    public JSONObject body()
    {
        try
        {
            return mBody == null || mBody.trim().isEmpty() ? null : new JSONObject(mBody);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** The stored user whose token is the param "token", or null. */
    public JSONObject user()
    {
        String vToken = param("token");
        if (vToken == null)
            return null;
        for (JSONObject vUser : mStore.table("users"))
            if (vToken.equals(vUser.optString("token", null)))
                return vUser;
        return null;
    }

    private void add(String aName, String aValue)
    {
        mParams.computeIfAbsent(aName, k -> new ArrayList<String>()).add(aValue);
    }

    private static String decode(String aText)
    {
        try
        {
            return URLDecoder.decode(aText, "UTF-8");
        }
        catch (Exception e)
        {
            return aText;
        }
    }

    private void addPairs(String aPairs)
    {
        if (aPairs == null)
            return;
        for (String vPair : aPairs.split("&"))
        {
            if (vPair.isEmpty())
                continue;
            int i = vPair.indexOf('=');
            add(decode(i < 0 ? vPair : vPair.substring(0, i)), i < 0 ? "" : decode(vPair.substring(i + 1)));
        }
    }

    private void parseMultipart(String aContentType, byte[] aBody)
    {
        int b = aContentType.indexOf("boundary=");
        if (b < 0)
            return;
        String vBoundary = aContentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] vDelim = ("--" + vBoundary).getBytes(StandardCharsets.ISO_8859_1);
        int vPos = indexOf(aBody, vDelim, 0);
        while (vPos >= 0)
        {
            int vStart = vPos + vDelim.length;
            if (vStart + 1 < aBody.length && aBody[vStart] == '-' && aBody[vStart + 1] == '-')
                break;
            vStart += 2; // CRLF
            int vNext = indexOf(aBody, vDelim, vStart);
            if (vNext < 0)
                break;
            int vHeadEnd = indexOf(aBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), vStart);
            if (vHeadEnd < 0 || vHeadEnd > vNext)
                break;
            String vHead = new String(aBody, vStart, vHeadEnd - vStart, StandardCharsets.UTF_8);
            ByteArrayOutputStream vData = new ByteArrayOutputStream();
            vData.write(aBody, vHeadEnd + 4, Math.max(0, vNext - 2 - (vHeadEnd + 4)));
            String vName = headerValue(vHead, "name");
            if (vName != null)
            {
                if (headerValue(vHead, "filename") != null)
                    mFiles.put(vName, vData.toByteArray());
                else
                    add(vName, new String(vData.toByteArray(), StandardCharsets.UTF_8));
            }
            vPos = vNext;
        }
    }

    private static String headerValue(String aHead, String aKey)
    {
        Matcher m = java.util.regex.Pattern.compile("[; ]" + aKey + "=\"([^\"]*)\"").matcher(aHead);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] aData, byte[] aWhat, int aFrom)
    {
        outer:
        for (int i = aFrom; i <= aData.length - aWhat.length; i++)
        {
            for (int j = 0; j < aWhat.length; j++)
                if (aData[i + j] != aWhat[j])
                    continue outer;
            return i;
        }
        return -1;
    }
}
