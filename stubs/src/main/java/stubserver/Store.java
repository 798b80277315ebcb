// Replacement for the app's REST server (not reachable): its in-memory store.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class Store
{
    private long mNextId = 1000;
    private final Map<String, List<JSONObject>> mTables = new ConcurrentHashMap<String, List<JSONObject>>();
    private final Map<String, JSONObject> mData = new ConcurrentHashMap<String, JSONObject>();

    public synchronized long nextId()
    {
        return mNextId++;
    }

    public List<JSONObject> table(String aName)
    {
        return mTables.computeIfAbsent(aName, k -> new CopyOnWriteArrayList<JSONObject>());
    }

    public JSONObject find(String aTable, long aId)
    {
        for (JSONObject vRow : table(aTable))
            if (vRow.optLong("id", -1) == aId)
                return vRow;
        return null;
    }

    /** The read-only data file stubs/data/NAME.json (relative to the project root). */
    public JSONObject data(String aName)
    {
        return mData.computeIfAbsent(aName, k -> {
            try
            {
                return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", k + ".json")), StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                throw new RuntimeException("data file " + k + ": " + e, e);
            }
        });
    }
}
