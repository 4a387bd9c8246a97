/*
 * Exercises HttpHelper's POST and GET against the update host over HTTPS, and the form encoding of
 * HttpUtils. The GET test first POSTs to the update check to learn the file link, then fetches
 * that link. The form test compares against a body written out by hand.
 */
package com.evvinex.zhjs.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest
{
    @Test
    public void pageUpdateCheckReachesTheBackendOverHttps() throws Exception
    {
        JSONObject reply = new JSONObject(HttpHelper.get_Http_Post(
                "https://www.server.example/updateMobile/index.php?act=index&clientVer=0", ""));
        // updateFile must be built from the download path and the newVer value in the same reply.
        assertEquals("1", reply.getString("update"));
        assertEquals("https://www.server.example/download/page-" + reply.getString("newVer") + ".zip",
                reply.getString("updateFile"));
    }

    @Test
    public void getHelperSendsAGet() throws Exception
    {
        JSONObject reply = new JSONObject(HttpHelper.get_Http_Post(
                "https://www.server.example/updateMobile/index.php?act=index&clientVer=0", ""));
        // The download host serves its files to GET only.
        assertTrue(HttpHelper.get_Http_Get(reply.getString("updateFile"), "").startsWith("PK"));
    }

    @Test
    public void formValuesAreEncoded()
    {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "张三&type=2+1");
        params.put("data", Collections.singletonMap("note", "a=b"));
        // Values are URL-encoded as UTF-8: 张 becomes %E5%BC%A0, & becomes %26, = becomes %3D and +
        // becomes %2B. A nested map turns into data[note], and LinkedHashMap keeps name before
        // data.
        String form = "name=%E5%BC%A0%E4%B8%89%26type%3D2%2B1&data[note]=a%3Db";
        assertEquals(form, HttpUtils.getRequestData(params).toString());
        // Passing "utf-8" explicitly must give the same body as the default overload.
        assertEquals(form, HttpUtils.getRequestData(params, "utf-8").toString());
    }
}
