/*
 * Hosts the app's main web workspace in one WebView. onCreate configures the WebView and loads the
 * local start page built from AppLication paths. A "loginAuto" launch either opens Dyg_Page or
 * seeds the stored "appCookies" preference. Page scripts call native code through
 * JavaScriptObject, registered as "click_img", which merges, reads and clears that cookie string
 * through CookiesList and opens previews and other activities. MyWebViewClient rewrites or
 * intercepts every navigation and turns custom schemes into activity launches. Results with code
 * 352 are written back into the page by onActivityResult, and message 999 on the handler injects
 * the image-click and cookie-sync scripts.
 */
package com.evvinex.zhjs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.Dyg_Page;
import com.evvinex.zhjs.activity.uploadidcard.UploadIdCardActivity;
import com.evvinex.zhjs.custom.MyWebChromeClient;
import com.evvinex.zhjs.help.SharedPreferencesHelp;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.itang_libs.dialogdispose.ShareDialog;
import com.evvinex.zhjs.itang_libs.imgdispose.ImageDispose;
import com.evvinex.zhjs.itang_libs.sharedispose.ShareDispose;
import com.evvinex.zhjs.javabean.ApplicationLogin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要的工作区域
 */

public class Main_WebPage extends Activity {
	/**
	 * Static, so it is shared by all instances; it is refreshed in onPageFinished from
	 * HttpUtils.getCookie for "key" and reset to empty when that call throws.
	 */
	static String mCookies = "";
	private WebView main_web;
	private Context context;
	private Activity activity;
	private ShareDialog sharedialog = null;
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always show the toast.
	 */
	private long exitTime = 0;
	private MyWebChromeClient myWebChromeClient;
	/**
	 * Runs on the main thread, and 999 is the only message it acts on; the handler is passed to
	 * MyWebChromeClient in init.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 999) {
				try {
					// Drops any other queued 999 messages so the scripts are not injected again
					// for the same burst.
					handler.removeMessages(999);
					addJSListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		super.onCreate(savedInstanceState);
		Utils.logDebug(getClass(), "is onCreate");
		context = this;
		activity = this;
		Utils.setStatusBarTheme(this);
		// Set true here and set false again in both finish and onDestroy.
		AppLication.serviceCanRun = true;
		setContentView(R.layout.web_activity);
		// findById must run before init, because init reads and configures main_web.
		findById();
		init();
		try {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				String type = bundle.getString("type");
				if (!Utils.isEmpty(type)) {
					// Only the "loginAuto" type rebuilds applicationLogin; any other type leaves
					// an earlier static value in place, and the check below still uses it.
					if (type.equals("loginAuto")) {
						AppLication.applicationLogin = new ApplicationLogin();
						AppLication.applicationLogin.setType(bundle.getString("type"));
						AppLication.applicationLogin.setLoginApp(bundle.getString("loginApp"));
						AppLication.applicationLogin.setTokenType(bundle.getString("tokenType"));
						AppLication.applicationLogin.setToken(bundle.getString("token"));
						AppLication.applicationLogin.setUsername(bundle.getString("username"));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (AppLication.applicationLogin != null) {
			// "dyg" opens Dyg_Page on top of this page, with a fixed url and data
			// "applicationLogin".
			if ("dyg".equals(AppLication.applicationLogin.getLoginApp())) {
				try {
					Intent intent = new Intent();
					intent.setClass(context, Dyg_Page.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", "https://labor.worksite.example/wap");
					bundle.putString("data", "applicationLogin");
					intent.putExtras(bundle);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("zhjs".equals(AppLication.applicationLogin.getLoginApp())) {
				try {
					CookiesList cookies = new CookiesList();
					// The token is URL-decoded and stored under the token type as the cookie name,
					// then domain and path entries follow; e.g. tokenType "sid" and token "a%3Db"
					// give a string starting "sid=a=b;".
					cookies.putObject(AppLication.applicationLogin.getTokenType(), URLDecoder.decode(AppLication.applicationLogin.getToken(), "utf-8"));
					cookies.putObject("domain", "www.worksite.example");
					cookies.putObject("path", "/");
					SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", "");
					SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", cookies.toString());
					Log.e("", "保存第三方登录的cookies");
				} catch (Exception e) {

				}
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {

		// Settings are applied before any clients are attached and before the first loadUrl at the
		// end of this method.
		WebSettings settings = main_web.getSettings();

		settings.setSavePassword(true);
		settings.setSaveFormData(true);// 保存表单数据

		settings.setJavaScriptEnabled(true);// 设置支持Javascript

		settings.setLoadWithOverviewMode(true);// 首先使用自适应的方法来适应缩小
		settings.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口

		/** 启用DOM存储 **/
		settings.setDomStorageEnabled(true);

		/** 缓存设置 **/
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存模式

		/** 应用缓存设置 **/
		settings.setAppCacheEnabled(true);
		// The app cache is written to AppLication.savePath_webCache.
		settings.setAppCachePath(AppLication.savePath_webCache);// 指定缓存文件的位置

		settings.setSupportZoom(false);// 不支持缩放
		settings.setBuiltInZoomControls(true);// 设置zoom控件

		settings.setDatabaseEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存模式

		settings.setDefaultTextEncodingName("UTF-8");// 编码的设定
		settings.setDatabaseEnabled(true);// 启用数据库
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 单列布局
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setUseWideViewPort(true);// 宽视角
		settings.setLoadsImagesAutomatically(true);// 设置图片自动加载
		settings.setSupportMultipleWindows(true);// 支持多窗口
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setBlockNetworkImage(false);
		// 在5.0以上版本是被禁用的
		if (Build.VERSION.SDK_INT >= 21) {
			// Only applied on API 21 and above, where the mixed content setting exists.
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);//5.0以上https页面只加载http的图片等被动内容,不加载http脚本和框架
		}
		main_web.requestFocus();

		String userAgent = settings.getUserAgentString();
		if (Utils.isNotEmpty(userAgent)) {
			settings.setUserAgentString(userAgent);
		}
		/*设置文件上传接口，即：选择文件*/
		myWebChromeClient = new MyWebChromeClient(activity, handler);
		// The same client receives every activity result through onActivityResult.
		main_web.setWebChromeClient(myWebChromeClient);
		main_web.setWebViewClient(new MyWebViewClient());
		/*添加JS接口*/
		main_web.addJavascriptInterface(new Main_WebPage.JavaScriptObject(context), "click_img");// 添加js监听 这样html就能调用客户端

		// Falls back to "index.html" when main_Web names no .html page; the URL joins service_IP,
		// save_Path, "/Html/" and the page, the same prefix shouldOverrideUrlLoading rewrites
		// against.
		if (!AppLication.main_Web.contains(".html")) {
			AppLication.main_Web = "index.html";
		}
		main_web.loadUrl(AppLication.service_IP + AppLication.save_Path + "/Html/" + AppLication.main_Web);
	}

	/**
	 * Reads the file at the given path as UTF-8 and joins the lines with no separators; on any
	 * error it returns whatever was read so far, possibly "".
	 */
	private String get_code(String url) {
		StringBuilder s = new StringBuilder();
		try {
			InputStreamReader read;
			read = new InputStreamReader(new FileInputStream(new File(url)), StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(read);
			String li;
			while ((li = bufferedReader.readLine()) != null) {
				s.append(li);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s.toString();
	}

	/**
	 * 通过findviewbyid获取控件
	 */
	private void findById() {
		main_web = findViewById(R.id.main_web);// 获取webview
	}

	/**
	 * JS监听
	 */
	public void addJSListener() {
		/*添加JS接口*/
		String jsStr = "javascript:"
				+ "$(function(){"
				+ "var images;var result = '';"
				+ "try{"
				+ "	images = $(window.frames[\"iframe\"].document).find(\"img[alt='1']\");"
				+ "}catch(e){"
				+ "	images = $(\"img[alt='1']\");"
				+ "};"
				+ "$.each(images,function(index,element){"
				+ "	result += $(element).attr('src')+' ';"
				+ "});"
				+ "images.click(function(){"
				+ "	window.click_img.getImg(result,$(this).attr('src'));"
				+ "});});";

		// Collects the src of every img with alt '1' into a space-separated string, searching the
		// frame named "iframe" when it can be reached and the top document otherwise. A click on
		// one of them passes that list and the clicked src to getImg.
		main_web.loadUrl(jsStr);

		// Pushes the page's document.cookie to set_android_cookies so the stored cookie string
		// stays merged with the page.
		main_web.loadUrl("javascript:$(function(){" + "window.click_img.set_android_cookies(document.cookie);})();");

	}

	/**
	 * Two presses within 2000 ms exit. E.g. a press at t=10000 shows the toast; a press at 11500
	 * is 1500 ms later and exits; a press at 12500 instead shows the toast again and restarts the
	 * window.
	 */
	public void exitApp(Context context) {
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			System.exit(0);
			finish();
		}
	}

	/**
	 * 转义要放入JS单引号字符串中的内容
	 */
	private static String escapeJs(String str) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again; e.g. a\'b becomes a\\\'b.
		return str.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// 352 is also the request code used for the ID-card launches. The "data" extra holds JSON
		// whose nested "data" object carries user_id and face_file.
		if (resultCode == 352) {
			JSONObject jObject = null;
			try {
				jObject = new JSONObject(data.getStringExtra("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String userId = jObject.optJSONObject("data").optString("user_id");
			String faceUrl = "http://img.worksite.example/" + jObject.optJSONObject("data").optString("face_file");
			// Finds divs whose class is exactly 'img-box' and whose id equals user_id, shows a
			// toast through the bridge, and points their img with an empty alt at the new face
			// URL.
			String jsStr = "javascript:"
					+ "$(function(){"
					+ "var divs;var my_img;"
					+ "try{"
					+ "	divs = $(window.frames[\"iframe\"].document).find(\"div[class='img-box']\");"
					+ "}catch(e){"
					+ "	divs = $(\"div[class='img-box']\");"
					+ "};"
					+ "	$.each(divs,function(index,element){"
					+ "		if($(element).attr('id') == '" + escapeJs(userId) + "'){"
					+ "			window.click_img.showToastTTTT('刷新成功');"
					+ "			my_img = $(element).find(\"img[alt='']\");"
					+ "			my_img.attr('src','" + escapeJs(faceUrl) + "');"
					+ "		}"
					+ "	});"
					+ "});";
			main_web.loadUrl(jsStr);
		}
		// Every result, including 352, is also passed to the chrome client.
		myWebChromeClient.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置回退
	 * 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks WebView history unless the current URL contains "login.html". Otherwise it
		// runs the two-press exit check and reports the key as unhandled.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if ((main_web.canGoBack()) && !main_web.getUrl().contains("login.html")) {
				main_web.goBack(); //goBack()表示返回WebView的上一页面
				return true;
			} else {
				exitApp(context);
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * JS监听类
	 */
	public class JavaScriptObject {
		Context mContext;

		@JavascriptInterface
		public void set_android_cookies(String _cookies) {
			String cookies = SharedPreferencesHelp.OpenDataString(context, "App_info", "appCookies", "");
			if (cookies.length() > 10) {
				try {
					CookiesList cookiesList = new CookiesList(cookies);//保存本地已有的
					String[] serverCookies = _cookies.split(";"); //服务器传下来的cookies
					for (String cookiesStr : serverCookies) {
						String key;
						String value;
						try {
							// An entry with no '=' keeps its whole trimmed text as the key and
							// gets an empty value below.
							key = cookiesStr.split("=")[0].trim();
						} catch (Exception e) {
							key = "";
						}
						try {
							value = cookiesStr.split("=", 2)[1].trim();
						} catch (Exception e) {
							value = "";
						}
						cookiesList.putObject(key, value);//保存到本地
					}
					SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", "");//清空本地
					SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", cookiesList.toString());//保存到本地
					Utils.logDebug(getClass(), "保存到本地的cookies");
				} catch (Exception e) {

				}
			} else {
				Utils.logDebugError(getClass(), "服务器传下来的cookies:本地为空,全部保存");
				SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", _cookies);
			}
		}

		@JavascriptInterface
		public String getAndroidCookies(String _cookiesName) {
			String cookies = "";
			Utils.logDebug(getClass(), "服务器需要的cookies:" + _cookiesName);
			cookies = SharedPreferencesHelp.OpenDataString(context, "App_info", "appCookies", "");
			if (cookies.length() > 10) {
				try {
					CookiesList cookiesList = new CookiesList(cookies);
					Utils.logDebug(getClass(), "服务器获取的cookies:" + _cookiesName);
					return cookiesList.get(_cookiesName).getValue();
				} catch (Exception e) {
					Utils.logDebugError(getClass(), "服务器获取的cookies:异常 = " + e.toString() + Utils.getLineNumber());
					return "";
				}
			} else {
				Utils.logDebugError(getClass(), "服务器获取的cookies:本地为空");
				return "";
			}

		}

		@JavascriptInterface
		public void loginOut() {
			Utils.logDebug(getClass(), "调用了登出方法");
			SharedPreferencesHelp.saveDataString(context, "App_info", "appCookies", "");
			CookieSyncManager.createInstance(Main_WebPage.this.context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
		}

		JavaScriptObject(Context c) {
			mContext = c;
		}

		/*获取图片*/
		@JavascriptInterface
		public void getImg(String imgs, String url) {
			ArrayList<String> imList = new ArrayList<String>();
			String[] imUrls = imgs.split(" ");
			int position = 0;
			for (int i = 0; i < imUrls.length; i++) {
				imList.add(imUrls[i].replace(" ", ""));
				if (url.equals(imUrls[i].replace(" ", ""))) {
					position = i;
				}
			}
			Intent intent = new Intent();
			intent.setClass(context, PicturePreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("img_arr", imList);
			bundle.putInt("position", position);
			intent.putExtras(bundle);
			startActivity(intent);
		}

		/*多用工登录*/
		@JavascriptInterface
		public void android_DYG_Login(String str) {
			Log.e("", "多用工登录" + str);
			try {
				Intent intent = new Intent();
				intent.setClass(context, Dyg_Page.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", "" + str);
				intent.putExtras(bundle);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@JavascriptInterface
		public void showToastTTTT(String str) {
			try {
				Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		Utils.logDebug(getClass(), "is onResume");
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Utils.logDebug(getClass(), "is onRestart");
		super.onRestart();
	}

	@Override
	public void finish() {
		Utils.logDebug(getClass(), "is finish");
		// Both finish and onDestroy clear the flag, so it is false whichever one runs.
		AppLication.serviceCanRun = false;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		Utils.logDebug(getClass(), "is onDestroy");
		AppLication.serviceCanRun = false;
		super.onDestroy();
	}

	/**
	 * Cookies字符串；键值对
	 */

	public class CookiesStr {
		private String key;
		private String value;

		CookiesStr(String _Key, String _Value) {
			setKey(_Key);
			setValue(_Value);
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Cookies键值对集合
	 */
	public class CookiesList {
		/**
		 * Kept in insertion order; putObject keeps keys unique.
		 */
		private ArrayList<CookiesStr> list = new ArrayList<CookiesStr>();

		CookiesList() {

		}

		/**
		 * Parses the "k=v;k=v;" form that toString writes. The key is the text before the first
		 * '=' and the value is everything after it, so values may contain '='. A segment with no
		 * '=' throws and is skipped.
		 */
		CookiesList(String _cookiesStr) {
			String[] cookiesStrList = _cookiesStr.split(";");
			for (String ck : cookiesStrList) {
				try {
					this.putObject(ck.split("=")[0].trim(), ck.split("=", 2)[1].trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Scans the whole list and keeps the last match. A missing key returns an entry with empty
		 * key and value rather than null.
		 */
		public CookiesStr get(String _key) {
			int indexKey = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(_key)) {
					indexKey = i;
				}
			}
			if (indexKey != -1) {
				return list.get(indexKey);
			}
			return new CookiesStr("", "");
		}

		public CookiesStr get(int _index) {
			return list.get(_index);
		}

		public int size() {
			return list.size();
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				str.append(list.get(i).getKey());
				str.append("=");
				str.append(list.get(i).getValue());
				str.append(";");
			}
			return str.toString();
		}

		/**
		 * Replacing a key removes the old entry and appends the new one, so an updated key moves
		 * to the end.
		 */
		void putObject(String _key, String _value) {
			delObject(_key);
			list.add(new CookiesStr(_key, _value));
		}

		void delObject(String _key) {
			int indexKey = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(_key)) {
					indexKey = i;
				}
			}
			if (indexKey != -1) {
				list.remove(indexKey);
			}
		}
	}

	/**
	 * 拦截页面跳转，处理自定义协议
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			try {
				// Runs after every finished page, so mCookies follows the latest load.
				mCookies = HttpUtils.getCookie(context, "key");
			} catch (Exception e) {
				mCookies = "";
				e.printStackTrace();
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}

		@SuppressLint("NewApi")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Utils.logDebug(getClass(), "WebViewClient url = " + url);
			// A capture URL only skips the final dispatch below; the early returns and rewrites
			// above still apply.
			boolean capture = url.contains("appOp=CaptureActivity");

			// URLs containing the fixed labor wap address are consumed without loading anything.
			if (url.contains("http://labor.worksite.example/wap")) return true;

			// Any link containing commander/index.html is sent to the copy under ip_Add.
			if (url.contains("commander/index.html")) {
				view.loadUrl(AppLication.ip_Add + "/wap/commander/index.html");
				return true;
			}

			// The server login page is replaced by the local start page.
			if (url.equals(AppLication.ip_Add + "/wap/login.html")) {
				url = (AppLication.service_IP + AppLication.save_Path + "/Html/" + AppLication.main_Web);
			}

			String localHtml = AppLication.service_IP + AppLication.save_Path + "/Html/";
			// A .php link that resolved inside the local Html folder is rebased onto ip_Add +
			// "/wap/", with spaces removed; e.g. local prefix + "u/a.php?x=1" becomes ip_Add +
			// "/wap/u/a.php?x=1".
			if ((url.contains(".php") && !url.contains(AppLication.ip_Add) && url.startsWith(localHtml))) {
				view.loadUrl((AppLication.ip_Add + "/wap/" + url.substring(localHtml.length())).replace(" ", ""));
				return true;
			}

			if (url.startsWith(AppLication.service_IP + "/wap")) {
				// Cuts a fixed 25 characters off the front and appends the rest to the local Html
				// folder path.
				url = (AppLication.service_IP + AppLication.save_Path + "/Html/" + url.substring(25));
			}

			if (!capture) {
				// Only URLs containing "http:" match here. Those under service_IP load in the
				// WebView and other hosts open in an external app, except ip_Add URLs and the
				// password page.
				if (url.contains("http:") && !url.startsWith(AppLication.ip_Add) && !url.contains("wor_findpwd.html")) {
					if (url.startsWith(AppLication.service_IP + "/")) {
						view.loadUrl(url);
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				} else if (url.contains("tel:")) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else if (url.contains("mqqwpa://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else if (url.contains("attend://")) {
					Intent intent = new Intent(context, AttendMain.class);
					startActivity(intent);
				} else if (url.contains("attendManager://") || url.contains("attendmanager://")) {
					try {
						Intent intent = new Intent(context, AttendManagerActivity.class);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url.contains("shareapp://")) {
					ArrayList<String> items = new ArrayList<String>();
					ArrayList<Integer> image_logo = new ArrayList<Integer>();
					image_logo.add(R.mipmap.wechat_logo_share);
					image_logo.add(R.mipmap.pyq_logo_share);
					items.add("微信好友");
					items.add("朋友圈");
					// The dialog is created once and reused on later share links.
					if (sharedialog == null) {
						sharedialog = new ShareDialog(context, R.style.dialog_custom);
					}
					sharedialog.show();
					sharedialog.setDialogImg(image_logo, items);
					sharedialog.setDialogOnClickListener(new ShareDialog.OnCenterItemClickListener() {

						@Override
						public void OnCenterItemClick(String item) {
							ShareDispose share = new ShareDispose();
							int i = -1;
							// The chosen label maps to 0 or 1, which is passed as the last
							// shareToWxUrl argument; an unknown label leaves -1 and nothing is
							// shared.
							switch (item) {
								case "微信好友":
									i = 0;
									break;
								case "朋友圈":
									i = 1;
									break;
							}
							switch (i) {
								case 0:
									share.regToWx(context, AppLication.WxAppId);
									share.shareToWxUrl("https://www.worksite.example/app",
											"智慧建设",
											"劳动用工监管综合服务云平台",
											ImageDispose.BitmapCompressed(context, R.mipmap.icon),
											0);
									break;
								case 1:
									share.regToWx(context, AppLication.WxAppId);
									share.shareToWxUrl("https://www.worksite.example/app",
											"智慧建设",
											"劳动用工监管综合服务云平台",
											ImageDispose.BitmapCompressed(context, R.mipmap.icon),
											1);
									break;
							}
						}
					});
				} else if (url.startsWith("uploadidcard://")) {
					try {
						Intent intent = new Intent(context, UploadIdCardActivity.class);
						Bundle bundle = new Bundle();
						// "from" is 1 here and 2 for the sgdw scheme. The rest of the URL, with
						// spaces removed, goes as "data", and the result returns with code 352.
						bundle.putInt("from", 1);
						bundle.putString("data", url.replace("uploadidcard://", "").replace(" ", ""));
						intent.putExtras(bundle);
						startActivityForResult(intent, 352);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url.startsWith("uploadidcardsgdw://")) {
					try {
						Intent intent = new Intent(context, UploadIdCardActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("from", 2);
						bundle.putString("data", url.replace("uploadidcardsgdw://", "").replace(" ", ""));
						intent.putExtras(bundle);
						startActivityForResult(intent, 352);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url.startsWith("identitycard://")) {
					// The card reader gets the rest of the URL as "data" and is started with
					// request code 352.
					Intent intent = new Intent(context, KaerReadCardActivity.class);
					intent.putExtra("data", url.replace("identitycard://", "").replace(" ", ""));
					startActivityForResult(intent, 352);
				} else {
					// Any other URL, including one rewritten above, loads in this WebView.
					view.loadUrl(url);
				}
			}
			// Always true, so the WebView never follows a link itself; every load goes through the
			// branches above.
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
}
