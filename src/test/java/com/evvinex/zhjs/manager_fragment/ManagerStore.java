/*
 * Reads the stub backend's whole store by posting an empty JSON object to its control route, then
 * returns a new object holding only the keys asked for.
 */
package com.evvinex.zhjs.manager_fragment;


import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads keys of the stub backend's store (its control route answers with the whole store). */
class ManagerStore
{
    static JSONObject get(String... keys) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://stub.control/store").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write("{}".getBytes());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream())
        {
            in.transferTo(bytes);
        }
        // The reply is decoded as UTF-8 before parsing, so non-ASCII text in the store survives.
        JSONObject store = new JSONObject(bytes.toString("UTF-8"));
        JSONObject picked = new JSONObject();
        for (String key : keys)
            picked.put(key, store.has(key) ? store.get(key) : new org.json.JSONArray());
        return picked;
    }
}
