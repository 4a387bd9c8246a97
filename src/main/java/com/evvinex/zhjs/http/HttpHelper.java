/*
 * Two blocking HTTP helpers that return the response body as a UTF-8 string on status 200 and a
 * fixed error JSON string otherwise. get_Http_Post writes the data string as the request body, and
 * get_Http_Get appends it to the URL. Both send the same User-Agent, allow caching and limit only
 * the connect phase, to 10 seconds. Because they block, callers such as APPUpdata_Manage run them
 * off the main thread.
 */
package com.evvinex.zhjs.http;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {


    /**
     * Returns the body on 200. For any other status, a null url or data, or any exception, it
     * returns the error JSON, so callers cannot tell a refused status from a network failure.
     */
    @SuppressLint("DefaultLocale")
    public static String get_Http_Post(String url,String data){
        HttpURLConnection urlConn = null;
        try {
            URL httpUrl = new URL(url);//成功得到URL
            urlConn = (HttpURLConnection) httpUrl.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);//允许返回值
            urlConn.setUseCaches(true);
            urlConn.setRequestProperty("User-Agent", "client=AndroidApp");
            //设置请求方式
            urlConn.setRequestMethod("POST");
            //设置连接超时时间
            urlConn.setConnectTimeout(10000);
            // getBytes uses the platform default charset, and Content-Length is taken from these
            // same bytes so the header matches what is written.
            byte[] body = data.getBytes();
            urlConn.setRequestProperty("Content-Length", "" + body.length);
            urlConn.setDoOutput(true);//允许输出流
            OutputStream os = urlConn.getOutputStream();
            os.write(body);
            // Reading the status sends the body written above and waits for the reply.
            int code = urlConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                InputStream is = urlConn.getInputStream();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] bf = new byte[1024];
                int len = -1;
                while ((len = is.read(bf)) != -1) {
                    byteStream.write(bf, 0, len);
                }
                String jsonStr = new String(byteStream.toByteArray(), "UTF-8");
                try{urlConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();}
                return jsonStr;
            } else {
                urlConn.disconnect();
                return "{\"errorcode\":-1,\"data\":\"连接失败!\"}";
            }
        } catch (Exception e) {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            e.printStackTrace();
            return "{\"errorcode\":-1,\"data\":\"连接失败!\"}";
        }
    }

    /**
     * Same result rules as get_Http_Post. data must already be URL-encoded, because it is appended
     * as is. For example, /p with a=1 becomes /p?a=1, and /p?x=2 becomes /p?x=2&a=1; empty data
     * leaves the url unchanged.
     */
    @SuppressLint("DefaultLocale")
    public static String get_Http_Get(String url,String data){
        HttpURLConnection urlConn = null;
        try {
            // A GET carries no body: the data goes in the query string.
            URL httpUrl = new URL(data.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + data);
            urlConn = (HttpURLConnection) httpUrl.openConnection();
            urlConn.setDoInput(true);
            urlConn.setUseCaches(true);
            urlConn.setRequestProperty("User-Agent", "client=AndroidApp");
            //设置请求方式
            urlConn.setRequestMethod("GET");
            //设置连接超时时间
            urlConn.setConnectTimeout(10000);
            int code = urlConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == code) {
                InputStream is = urlConn.getInputStream();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                byte[] bf = new byte[1024];
                int len = -1;
                while ((len = is.read(bf)) != -1) {
                    byteStream.write(bf, 0, len);
                }
                String jsonStr = new String(byteStream.toByteArray(), "UTF-8");
                try{urlConn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();}
                return jsonStr;
            } else {
                urlConn.disconnect();
                return "{\"errorcode\":-1,\"data\":\"连接失败!\"}";
            }
        } catch (Exception e) {
            if (urlConn != null) {
                urlConn.disconnect();
            }
            e.printStackTrace();
            return "{\"errorcode\":-1,\"data\":\"连接失败!\"}";
        }
    }
}
