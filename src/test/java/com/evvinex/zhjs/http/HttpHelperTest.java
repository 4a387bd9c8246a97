package com.evvinex.zhjs.http;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest
{
    @Test
    public void pageUpdateCheckReachesTheBackendOverHttps() throws Exception
    {
        JSONObject reply = new JSONObject(HttpHelper.get_Http_Post(
                "https://www.server.example/updateMobile/index.php?act=index&clientVer=0", ""));
        assertEquals("1", reply.getString("update"));
        assertEquals("https://www.server.example/download/page-" + reply.getString("newVer") + ".zip",
                reply.getString("updateFile"));
    }
}
