/*
 * Sends form-encoded HTTP POST requests. submitHttpRequest starts a new thread that flattens the
 * parameter map with getRequestString, posts it with submitPostData, and hands whatever string
 * comes back to the callback on that same thread. That string is the response body on HTTP 200,
 * the status code as text otherwise, or a fixed error marker if any step throws.
 */
package com.evvinex.zhjs.activity.dygattend.help;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

public class DygHttpdDispose {
	/**
	 * POST，在后台线程提交并回调结果
	 */
	public static void submitHttpRequest(final String url, final Map params,
			final String encode, final InterfaceClass.DygHttpResult result) {
		// The callback is invoked on this worker thread, so callers must move any UI work to the
		// main thread themselves.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String data = DygHttpdDispose.getRequestString(params,
							encode);
					String resultData = DygHttpdDispose.submitPostData(url,
							data, encode);
					result.result(resultData);

				} catch (Exception err) {
					err.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * POST
	 */
	public static String submitPostData(String url, String data, String encode) {

		// The body bytes use the platform default charset; encode only governs the URL-encoding of
		// keys and values.
		byte[] dataBytes = data.getBytes();

		try {
			URL urlDoward = new URL(url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) urlDoward
					.openConnection();
			httpURLConnection.setConnectTimeout(3000);
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("Content-Length",
					String.valueOf(dataBytes.length));
			httpURLConnection.connect();
			OutputStream outputStream = httpURLConnection.getOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					outputStream);
			dataOutputStream.write(dataBytes);

			int responseCode = httpURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {

				return DygHttpdDispose.dealResponseResult(httpURLConnection
						.getInputStream());
			} else {
				// For example a 404 reply yields the string "404", which callers parsing JSON will
				// reject in their own catch.
				return responseCode + "";
			}

		} catch (Exception err) {
			return "err: ";
		}

	}

	/**
	 * 处理POST返回
	 */
	public static String dealResponseResult(InputStream inputStream) {

		String resultData = null;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] data = new byte[1024];

		int len = 0;
		try {
			// Reads in 1024-byte chunks until end of stream; a read error keeps the bytes gathered
			// so far.
			while ((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		resultData = new String(byteArrayOutputStream.toByteArray());

		return resultData;
	}

	/**
	 * 参数拼合
	 */
	public static String getRequestString(Map params, String encode) {

		StringBuffer requestData = new StringBuffer();

		try {

			Set<Map.Entry> entrys = params.entrySet();

			for (Map.Entry entry : entrys) {

				String key = URLEncoder.encode((String) entry.getKey(), encode);

				if (entry.getValue() instanceof Map) {
					Map valueTemp = (Map) entry.getValue();
					Set<Map.Entry> vt = valueTemp.entrySet();
					for (Map.Entry tmp : vt) {
						// A nested map becomes bracketed pairs, so {"a": {"b": 1}} adds "a[b]=1&".
						requestData.append(key + "[" + URLEncoder.encode((String) tmp.getKey(), encode) + "]="
								+ URLEncoder.encode(String.valueOf(tmp.getValue()), encode) + "&");
					}

				} else {
					requestData.append(key + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), encode) + "&");
				}
			}
			// Drops the trailing "&"; on an empty map the buffer is empty, so this throws, the
			// catch logs it and an empty string is returned.
			requestData.deleteCharAt(requestData.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestData.toString();
	}
}
