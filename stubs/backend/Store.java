/*
 * The stub backend's in-memory store (see StubServer). Seeded from every seed/*.json file, whose top-level
 * keys are merged; routes read and change it under the Store lock.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

public class Store
{
    public static JSONObject data = new JSONObject();
    /** The folder of pages that the page package is built from. */
    public static File www;
    private static int lastId = 1000;

    static void load(String seedFolder, String wwwFolder) throws Exception
    {
        File[] files = new File(seedFolder).listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files)
        {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = seed.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                data.put(key, seed.get(key));
            }
        }
        www = new File(wwwFolder);
    }

    public static JSONObject object(String name)
    {
        return data.optJSONObject(name);
    }

    public static JSONArray list(String name) throws Exception
    {
        JSONArray list = data.optJSONArray(name);
        if (list == null)
        {
            list = new JSONArray();
            data.put(name, list);
        }
        return list;
    }

    /** The first object of the list whose field reads as value, or null. */
    public static JSONObject find(String name, String field, String value) throws Exception
    {
        JSONArray list = list(name);
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject item = list.getJSONObject(i);
            if (item.optString(field).equals(value))
                return item;
        }
        return null;
    }

    public static String nextId()
    {
        return String.valueOf(++lastId);
    }
}
