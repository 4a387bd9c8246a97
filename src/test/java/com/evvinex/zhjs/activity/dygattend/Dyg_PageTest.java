/*
 * Robolectric test for the web portal screen. A static login from AppLication is set before
 * opening, and the screen loads the "url" extra into its WebView and writes the login as cookies
 * for that host. The test then plays the portal's side: it leaves a key cookie, finishes the page,
 * follows the custom scheme links, and calls the JavaScript interface's logout.
 */
package com.evvinex.zhjs.activity.dygattend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.javabean.ApplicationLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dyg_PageTest
{
    /**
     * The portal address, used as the load URL and as the cookie host.
     */
    static final String PORTAL = "https://labor.worksite.example/wap";

    @Test
    public void portalSignsInOpensBothHostsWithItsKeyAndClosesOnLogout()
    {
        ApplicationLogin login = new ApplicationLogin();
        login.setLoginApp("dyg");
        login.setTokenType("access_token");
        // Both the token and the username are percent-encoded. The cookies must hold them decoded:
        // %2B becomes "+" in "tk+01", and the UTF-8 bytes become 王经理.
        login.setToken("tk%2B01");
        login.setUsername("%E7%8E%8B%E7%BB%8F%E7%90%86");
        // The screen reads the login from this static field, so it must be set before the activity
        // is built.
        AppLication.applicationLogin = login;
        Dyg_Page page = Robolectric.buildActivity(Dyg_Page.class,
                new Intent(ApplicationProvider.getApplicationContext(), Dyg_Page.class).putExtra("url", PORTAL)).setup().get();
        WebView web = page.findViewById(R.id.main_web);
        assertEquals(PORTAL, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(PORTAL);
        assertTrue(cookies, cookies.contains("access_token=tk+01"));
        assertTrue(cookies, cookies.contains("user_name=王经理"));

        // The portal's own login leaves its key cookie; its links open the worker and manager hosts with it.
        CookieManager.getInstance().setCookie(PORTAL, "key=dyg-mgr-001");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The key is set before onPageFinished, because that callback is where the screen reads
        // the portal's cookie.
        client.onPageFinished(web, PORTAL);
        client.shouldOverrideUrlLoading(web, "dygattends://attend");
        Intent worker = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityDygAttend.class.getName(), worker.getComponent().getClassName());
        assertEquals("dyg-mgr-001", worker.getStringExtra("token"));
        client.shouldOverrideUrlLoading(web, "setattends://manage");
        Intent manager = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityDygManager.class.getName(), manager.getComponent().getClassName());
        assertEquals("dyg-mgr-001", manager.getStringExtra("token"));

        ((Dyg_Page.JavaScriptObject) shadowOf(web).getJavascriptInterface("dyg_interface")).companyLogout();
        assertTrue(page.isFinishing());
    }
}
