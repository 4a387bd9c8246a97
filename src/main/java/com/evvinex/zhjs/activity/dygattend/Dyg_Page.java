package com.evvinex.zhjs.activity.dygattend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.ApplicationLogin;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class Dyg_Page extends Activity {
	private WebView main_web;
	/**
	 * Cookie name-to-value pairs filled in onPageFinished; the "key" entry is handed to the
	 * attendance screens as their token, so it is null until a finished page has set that cookie.
	 */
	private HashMap<String, String> cookies = new HashMap<String, String>();
	private Context context;
	/**
	 * Time in milliseconds of the last back press recorded by exitApp; starting at 0 means the
	 * first press always shows the toast.
	 */
	private long exitTime = 0;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Only message 999 is handled, and it just removes any other queued 999 messages;
		// onProgressChanged posts it one second after a page reaches full progress.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 999:
				try {
					handler.removeMessages(999);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate and setContentView, because window features cannot be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.context = this;
		// Set true here and false again in finish and onDestroy, so other code reading this shared
		// flag can tell whether this page is open.
		AppLication.serviceCanRun = true;

		Utils.setStatusBarTheme(this);

		setContentView(R.layout.web_activity);
		findById();
		init();
	}

	/**
	 * Writes a cookie named by the login's token type and a user_name cookie for url, each value
	 * URL-decoded as UTF-8, and flushes the store after each; the caller must ensure
	 * AppLication.applicationLogin is non-null.
	 */
	private void syncCookie(Context context, String url) throws UnsupportedEncodingException {
		CookieSyncManager.createInstance(context);
		CookieManager cookie = CookieManager.getInstance();
		cookie.setAcceptCookie(true);
		// Clears session cookies first so only the freshly written login cookies apply to this
		// session.
		cookie.removeSessionCookie();// 移除
		String tokens = URLDecoder.decode(AppLication.applicationLogin.getToken(), "utf-8");
		cookie.setCookie(url, AppLication.applicationLogin.getTokenType() + "=" + tokens);
		cookie.setCookie(url, "domain=portal.example");
		cookie.setCookie(url, "path=/");
		CookieSyncManager.getInstance().sync();

		cookie.setCookie(url, "user_name=" + URLDecoder.decode(AppLication.applicationLogin.getUsername(), "utf-8"));
		cookie.setCookie(url, "domain=portal.example");
		cookie.setCookie(url, "path=/");
		CookieSyncManager.getInstance().sync();
	}

	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void init() {
		WebSettings setting = main_web.getSettings();
		setting.setSavePassword(true);
		setting.setSaveFormData(true);
		setting.setJavaScriptEnabled(true);// 可用JS
		setting.setLoadWithOverviewMode(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setDomStorageEnabled(true); // 开启DOM形式存储
		setting.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据
		setting.setAppCachePath(AppLication.save_Path + "/webcache/"); // 设置缓存
		setting.setAllowFileAccess(true);// 设置可以访问文件
		setting.setAppCacheEnabled(true);// 设置支持缓存

		setting.setSupportZoom(false);// 不支持缩放
		setting.setBuiltInZoomControls(true);// 设置内置的缩放控件。若为false，则该WebView不可缩放
		setting.setDatabaseEnabled(true); // 开启 database
											// storage API 功能
		setting.setCacheMode(WebSettings.LOAD_DEFAULT); // 根据cache-control决定是否从网络上取数据
		setting.setDatabaseEnabled(true); // 开启 database
											// storage API 功能

		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		setting.setUseWideViewPort(true);// 设置在webview中是否采用将图片大小缩放到方便view看的大小

		setting.setLoadsImagesAutomatically(true);
		setting.setSupportMultipleWindows(true);

		main_web.requestFocus();
		String userAgent = main_web.getSettings().getUserAgentString();
		main_web.getSettings().setUserAgentString(userAgent);

		main_web.setWebViewClient(new MyWebViewClient());
		main_web.setWebChromeClient(new WebChromeClient());
		main_web.addJavascriptInterface(new JavaScriptObject(this.context), "dyg_interface");
		// Assumes the Intent carries extras; with none, getString is called on null and throws
		// before anything loads.
		Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");

		// 同时同步url和cookie
		try {
			// Cookies are only seeded for a "dyg" login, and the login is then replaced with a
			// fresh ApplicationLogin so it is not reused; any failure is printed and the page
			// still loads.
			if (null != AppLication.applicationLogin && AppLication.applicationLogin.getLoginApp().equals("dyg")) {
				syncCookie(this.context, url);
				AppLication.applicationLogin = new ApplicationLogin();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		main_web.loadUrl(url);
	}

	private void findById() {
		main_web = findViewById(R.id.main_web);
	}

	public void exitApp(Context context) {
		// Two presses less than 2000 ms apart exit: presses at t=0 and t=1500 give a toast and
		// then an exit, while presses at t=0 and t=2500 give two toasts.
		if ((System.currentTimeMillis() - this.exitTime) > 2000) {
			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			this.exitTime = System.currentTimeMillis();
		} else {
			System.exit(0);
			this.finish();
		}
	}

	/**
	 * 拦截用户点击手机上的返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history, and the activity finishes only when
		// there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (main_web.canGoBack()) {
				Log.e("", main_web.getUrl());
				main_web.goBack(); // goBack()表示返回WebView的上一页面
				return true;
			} else {
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		Log.e("test", "Main_WebPage_onResume");
		super.onResume();
	}

	@Override
	protected void onRestart() {
		Log.e("test", "Main_WebPage_onRestart");
		super.onRestart();
	}

	@Override
	public void finish() {
		Log.e("test", "finish");
		AppLication.serviceCanRun = false;
		super.finish();
	}

	@Override
	protected void onDestroy() {
		Log.e("test", "Main_WebPage_onDestroy");
		AppLication.serviceCanRun = false;
		// Cleared on destroy so later code does not read the token from this page's cookies.
		AppLication.DygToken = "";
		super.onDestroy();
	}

	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {

			if (null != message) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
			// Cancelling the result lets the page's alert call return at once, since the message
			// is shown as a toast instead of a dialog.
			result.cancel();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				handler.sendEmptyMessageDelayed(999, 1000);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// contains matches the scheme anywhere in the URL, not only as a prefix. Both custom
			// schemes start another activity and leave this page in place, every other URL loads
			// in this same WebView, and returning true keeps all navigation inside the app.
			if (url.contains("dygattends://")) {
				Intent intent = new Intent();
				intent.setClass(context, ActivityDygAttend.class);
				Bundle b = new Bundle();
				b.putString("token", cookies.get("key"));
				intent.putExtras(b);
				startActivity(intent);
			} else if (url.contains("setattends://")) {
				Intent intent = new Intent();
				intent.setClass(context, ActivityDygManager.class);
				Bundle b = new Bundle();
				b.putString("token", cookies.get("key"));
				intent.putExtras(b);
				startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			CookieSyncManager.createInstance(context);
			String cookieStr = CookieManager.getInstance().getCookie(url);
			try {
				// A cookie string such as "a=1; key=abc" splits into "a=1" and " key=abc", giving
				// a→1 and key→abc; a part without '=' keeps an empty value, and a null cookie
				// string throws inside the try and is printed.
				String[] cookieStrArray = cookieStr.split(";");
				for (int j = 0; j < cookieStrArray.length; j++) {
					String name = "";
					String value = "";
					try {
						name = cookieStrArray[j].split("=")[0].trim();
					} catch (Exception e) {
					}
					try {
						value = cookieStrArray[j].split("=")[1].trim();
					} catch (Exception e) {
					}
					Log.e("", "onPageFinished cookie" + j + " :" + name);
					cookies.put(name, value);
					// Updated after every entry, so DygToken ends with the page's "key" cookie, or
					// null if the page set none.
					AppLication.DygToken = cookies.get("key");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPageFinished(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			super.onScaleChanged(view, oldScale, newScale);
		}
	}

	String account = "账号";
	String password = "123456";

	/**
	 * 编辑账户
	 */
	private void editAccount() {
		String Str = "javascript:$(function(){"
				+ "$('input[name=\"account\"]').val(\"" + account + "\");"
				+ "$('input[name=\"password\"]').val(\"" + password + "\");"
				+ "$('input[name=\"captcha\"]').val(getCodeInput());"
				+ "});";

		main_web.loadUrl(Str);
	}

	/**
	 * 到出方法
	 */
	public class JavaScriptObject {
		Context mContext;

		public JavaScriptObject(Context mContext) {
			this.mContext = mContext;
		}

		@JavascriptInterface
		public void companyLogout() {
			Log.e("", "调用了登出方法");
			finish();
		}

		@JavascriptInterface
		public void userLogout() {
			Log.e("", "调用了登出方法");
			finish();
		}

		@JavascriptInterface
		public void android_DYG_Login(String name) {
			Log.e("", "多用工登录" + name);
		}
	}
}
