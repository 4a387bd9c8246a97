/*
 * Tests the main web page screen through the hooks it installs on its WebView. These are the
 * "click_img" JavaScript bridge (cookies, picture preview, portal login, logout), the
 * WebViewClient that decides whether a link opens a native screen, the browser or a server page,
 * the chrome client that handles file inputs, permissions and alerts, and the back key.
 * openMainPage builds a fresh activity before each test and takes the bridge and the client from
 * the WebView's shadow. The tests then call them as the page would and check the started intents,
 * stored cookies, dialogs, toasts and last loaded URL.
 */
package com.evvinex.zhjs.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.TestSupport;
import com.evvinex.zhjs.activity.dygattend.Dyg_Page;
import com.evvinex.zhjs.activity.uploadidcard.UploadIdCardActivity;
import com.evvinex.zhjs.custom.MyWebChromeClient;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.itang_libs.dialogdispose.ShareDialog;
import com.evvinex.zhjs.view.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Main_WebPageTest
{
    /**
     * Prefix of the notice pictures; the store serves site-1.png at 160×120 and site-2.png at
     * 120×160, as the picture test's finally block sets them back.
     */
    private static final String IMG = "http://img.worksite.example/notice/site-";
    private final Application app = ApplicationProvider.getApplicationContext();
    private Main_WebPage page;
    private WebView web;
    private ShadowWebView shadowWeb;
    private Main_WebPage.JavaScriptObject js;
    private WebViewClient links;

    @Before
    public void openMainPage()
    {
        page = Robolectric.buildActivity(Main_WebPage.class).setup().get();
        web = page.findViewById(R.id.main_web);
        shadowWeb = shadowOf(web);
        js = (Main_WebPage.JavaScriptObject) shadowWeb.getJavascriptInterface("click_img");
        links = shadowWeb.getWebViewClient();
    }

    private String storedCookies()
    {
        return SharedPreferencesHelp.OpenDataString(app, "App_info", "appCookies", "");
    }

    @Test
    public void cookieBridgeMergesReadsAndClears()
    {
        // An empty store takes the page's cookies as they are.
        js.set_android_cookies("key=wk-key-001; project_depart_id=401");
        // The first value is stored as given, with its "; " separators.
        assertEquals("key=wk-key-001; project_depart_id=401", storedCookies());
        assertEquals("401", js.getAndroidCookies("project_depart_id"));
        // A known key is replaced, a new one added, the others kept.
        js.set_android_cookies("key=con-key-001; contract_key=c-9");
        // Merging old "key=wk-key-001; project_depart_id=401" with new "key=con-key-001;
        // contract_key=c-9" rewrites the store: entries the new string doesn't name come first,
        // followed by the new entries in order, each ending in ";".
        assertEquals("project_depart_id=401;key=con-key-001;contract_key=c-9;", storedCookies());
        assertEquals("con-key-001", js.getAndroidCookies("key"));
        // A key that isn't stored reads as an empty string, not null.
        assertEquals("", js.getAndroidCookies("subcontract_key"));

        js.loginOut();
        assertEquals("", storedCookies());
        assertEquals("", js.getAndroidCookies("key"));
    }

    @Test
    public void cookieValuesKeepTheirEqualsSigns()
    {
        // The values themselves contain "=", so a cookie must be split only at its first "=" to
        // come back whole.
        js.set_android_cookies("key=a2V5LTE=; project_depart_id=401");
        js.set_android_cookies("contract_key=Yy05==");
        assertEquals("a2V5LTE=", js.getAndroidCookies("key"));
        assertEquals("Yy05==", js.getAndroidCookies("contract_key"));
        // HttpUtils.getCookie reads the same stored cookies as the bridge.
        assertEquals("a2V5LTE=", HttpUtils.getCookie(app, "key"));
    }

    @Test
    public void picturePreviewDownloadsEachPictureOnceAndCountsThem() throws Exception
    {
        // The first argument lists the picture URLs separated by spaces, with a trailing space;
        // the second is the tapped one, and its index, 1, becomes the preview's start position.
        js.getImg(IMG + "1.png " + IMG + "2.png ", IMG + "2.png");
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(PicturePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));

        Activity shown = Robolectric.buildActivity(PicturePreviewActivity.class, preview).setup().get();
        // The title shows position + 1 over the picture count: position 1 of 2 gives "2/2".
        assertEquals("2/2", ((TextView) shown.findViewById(R.id.title_tv)).getText().toString());
        // The cache file is named by the MD5 of the full URL followed by the file's own name.
        File cached = new File(AppLication.save_Path + "/Image/" + PicturePreviewActivity.stringToMD5(IMG + "2.png") + "2.png");
        // Both pages are shown once the widths 120 (site-2) and 160 (site-1) appear.
        TestSupport.waitFor(() -> photoWidths(shown).contains(120) && photoWidths(shown).contains(160));
        assertEquals(160, BitmapFactory.decodeFile(cached.getPath()).getHeight());

        // Shown again from the cached file, even though the server's picture has changed.
        TestSupport.setStore("{\"pictures\": [{\"file\": \"notice/site-2.png\", \"width\": 50, \"height\": 50, \"color\": \"000000\"}]}");
        try
        {
            Activity again = Robolectric.buildActivity(PicturePreviewActivity.class, preview).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(photoWidths(again).contains(120));
            assertEquals(160, BitmapFactory.decodeFile(cached.getPath()).getHeight());
        }
        finally
        {
            TestSupport.setStore("{\"pictures\": [{\"file\": \"notice/site-1.png\", \"width\": 160, \"height\": 120, \"color\": \"1E5AA8\"},"
                    + " {\"file\": \"notice/site-2.png\", \"width\": 120, \"height\": 160, \"color\": \"2E7D32\"}]}");
        }
    }

    /** The widths of the pictures the preview's pages show. */
    private static List<Integer> photoWidths(Activity preview)
    {
        List<Integer> widths = new ArrayList<>();
        ViewGroup pager = preview.findViewById(R.id.previewviewpager);
        for (int i = 0; i < pager.getChildCount(); i++)
        {
            Drawable picture = ((PhotoView) pager.getChildAt(i).findViewById(R.id.iv_photo)).getDrawable();
            if (picture != null)
                widths.add(picture.getIntrinsicWidth());
        }
        return widths;
    }

    private ShadowActivity.IntentForResult follow(String url)
    {
        // Returning true means the WebView doesn't load the link itself; the screen's response is
        // read from the next started activity and its request code.
        assertTrue(links.shouldOverrideUrlLoading(web, url));
        return shadowOf(page).getNextStartedActivityForResult();
    }

    @Test
    public void linksOpenTheirScreens()
    {
        Intent dial = follow("tel:057100000000").intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:057100000000", dial.getDataString());
        assertEquals(AttendMain.class.getName(), follow("attend://").intent.getComponent().getClassName());
        assertEquals(AttendManagerActivity.class.getName(), follow("attendManager://").intent.getComponent().getClassName());

        String uploadLink = TestSupport.pageLink("uploadidcard://");
        ShadowActivity.IntentForResult upload = follow(uploadLink);
        assertEquals(UploadIdCardActivity.class.getName(), upload.intent.getComponent().getClassName());
        // Request code 352 is the one the upload result later comes back with in
        // uploadResultRefreshesTheWorkersPicture.
        assertEquals(352, upload.requestCode);
        assertEquals(1, upload.intent.getIntExtra("from", 0));
        assertEquals(uploadLink.substring("uploadidcard://".length()), upload.intent.getStringExtra("data"));
        ShadowActivity.IntentForResult builder = follow("uploadidcardsgdw://{\"key\":\"sub-key-001\"}");
        assertEquals(2, builder.intent.getIntExtra("from", 0));
        assertEquals("{\"key\":\"sub-key-001\"}", builder.intent.getStringExtra("data"));
        String cardLink = TestSupport.pageLink("identitycard://");
        ShadowActivity.IntentForResult card = follow(cardLink);
        assertEquals(KaerReadCardActivity.class.getName(), card.intent.getComponent().getClassName());
        assertEquals(cardLink.substring("identitycard://".length()), card.intent.getStringExtra("data"));

        js.android_DYG_Login("https://labor.worksite.example/wap/index.html");
        Intent portal = shadowOf(page).getNextStartedActivity();
        assertEquals(Dyg_Page.class.getName(), portal.getComponent().getClassName());
        assertEquals("https://labor.worksite.example/wap/index.html", portal.getStringExtra("url"));

        // A local link is reloaded from the package folder: the "/list.html" after "/wap" is
        // appended to ".../Html/", which gives "/Html//list.html".
        assertTrue(links.shouldOverrideUrlLoading(web, "http://127.0.0.1:8238/wap/list.html"));
        assertEquals(AppLication.service_IP + AppLication.save_Path + "/Html//list.html", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void foreignPageOpensInTheBrowser()
    {
        String loaded = shadowWeb.getLastLoadedUrl();
        Intent browser = follow("http://news.example/today.html").intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://news.example/today.html", browser.getDataString());
        // A foreign page is handed to the browser, and the WebView keeps what it had loaded.
        assertEquals(loaded, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void phpLinkOfAPackagePageOpensOnTheServer()
    {
        String local = AppLication.service_IP + AppLication.save_Path + "/Html/";
        // A .php link below the local package folder is redirected to ip_Add + "/wap/" with its
        // file name and query kept.
        assertTrue(links.shouldOverrideUrlLoading(web, local + "notice.php?id=3"));
        assertEquals(AppLication.ip_Add + "/wap/notice.php?id=3", shadowWeb.getLastLoadedUrl());
        // A .php link on another host is also taken over rather than loaded by the WebView.
        assertTrue(links.shouldOverrideUrlLoading(web, "http://a.example/b.php"));
    }

    @Test
    public void uploadResultRefreshesTheWorkersPicture()
    {
        ShadowActivity.IntentForResult upload = follow("uploadidcard://{\"user_id\":\"2001\"}");
        // The upload result carries user_id 2001 and face_file; the screen answers with a
        // javascript: URL that finds that user's picture and points its src at the picture host
        // plus face_file.
        shadowOf(page).receiveResult(upload.intent, 352,
                new Intent().putExtra("data", "{\"data\":{\"user_id\":\"2001\",\"face_file\":\"face/2001.jpg\"}}"));
        String script = shadowWeb.getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("== '2001'"));
        assertTrue(script.contains("my_img.attr('src','http://img.worksite.example/face/2001.jpg')"));
    }

    @Test
    public void shareSendsTheAppLinkThroughWeChat()
    {
        assertTrue(links.shouldOverrideUrlLoading(web, "shareapp://"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        assertEquals("微信好友", ((TextView) dialog.findViewById(R.id.share_tv_1)).getText().toString());
        assertEquals("朋友圈", ((TextView) dialog.findViewById(R.id.share_tv_2)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.share_view_3).getVisibility());
        dialog.findViewById(R.id.share_view_2).performClick();
        // WeChat is not on this machine: the SDK's own check refuses the request.
        List<String> wechat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.startsWith("MicroMsg."))
                wechat.add(item.msg);
        assertTrue(wechat.contains("createWXAPI, appId = " + AppLication.WxAppId + ", checkSignature = true"));
        assertEquals("sendReq failed for wechat app signature check failed", wechat.get(wechat.size() - 1));
    }

    @Test
    public void fileInputOffersCameraAndAlbumAndAnswersThePage()
    {
        MyWebChromeClient chrome = (MyWebChromeClient) shadowWeb.getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // Answers are collected per call; the chooser lists the album at index 0 and the camera at
        // index 1.
        chrome.onShowFileChooser(web, answers::add, null);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(null, 1, 1);    // 拍照
        ShadowActivity.IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        assertEquals("com.evvinex.zhjs.fileProvider", photo.getAuthority());
        // The camera returns no data, so the page is answered with the EXTRA_OUTPUT URI handed to
        // the camera.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        chrome.onShowFileChooser(web, answers::add, null);
        // Taps through the dialog reference kept from the first call, so the second chooser must
        // show on that same dialog.
        choose.getListView().performItemClick(null, 0, 0);    // 相册
        ShadowActivity.IntentForResult album = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.intent.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(page).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(1));
    }

    @Test
    public void pageCameraRequestIsPutToTheUserAndAlertsShowAsToasts()
    {
        MyWebChromeClient chrome = (MyWebChromeClient) shadowWeb.getWebChromeClient();
        List<String[]> granted = new ArrayList<>();
        // A hand-written camera request from the local page that records whatever is granted.
        chrome.onPermissionRequest(new PermissionRequest()
        {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.1:8238"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { }
        });
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grant is posted, so the looper is run before the recorded grant is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, granted.get(0));

        // The alert is consumed (true) and its message is shown as a toast instead of a dialog.
        assertTrue(chrome.onJsAlert(web, web.getUrl(), "保存成功", new JsResult(result -> { })));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInThePageOrAsksForASecondPress()
    {
        // The web view records each page it has shown.
        shadowWeb.pushEntryToHistory(shadowWeb.getLastLoadedUrl());
        links.shouldOverrideUrlLoading(web, "http://127.0.0.1:8238/wap/list.html");
        shadowWeb.pushEntryToHistory(shadowWeb.getLastLoadedUrl());
        // With an entry to return to, the first back press goes back in the WebView and is
        // consumed.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWeb.getGoBackInvocations());

        // Once the WebView can no longer go back, the press isn't consumed; a toast asks for a
        // second press, and the page stays loaded.
        assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertNotNull(web.getUrl());
    }
}
