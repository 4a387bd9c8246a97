/*
 * Form-encoded POST calls to the app's server, plus cookie lookup. getRequestData turns a
 * parameter map into an application/x-www-form-urlencoded body, and submitPostData sends it and
 * reads the reply through dealResponseResult. getUserId uses that chain to fetch a user id and
 * caches it in a static field shared by all callers. getCookie reads a value from the WebView
 * cookie store and, for a few login keys, falls back to a cookie string saved in
 * SharedPreferences.
 */
package com.evvinex.zhjs.http;

import android.content.Context;
import android.webkit.CookieManager;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.help.SharedPreferencesHelp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public class HttpUtils {
    /**
     * Endpoint that getUserId posts to. It is computed once, when the class loads, from
     * AppLication.ip_Add.
     */
    public final static String apiUrl = AppLication.ip_Add+"/attendance/index.php";
    /**
     * Cached id shared by every getUserId caller. null, empty and "0" all count as not yet
     * fetched.
     */
    private static String userId;


    /**
     * Sends params as a form body built by getRequestData with the given charset and returns the
     * reply decoded by dealResponseResult. The call blocks; only connecting is limited, to 3 s.
     */
    public static String submitPostData(String targetUrl,
                                        Map params, String charset) {
        StringBuffer stringBuffer = getRequestData(params, charset);

        // Callers see "err: " when an exception occurs, "-1" for a non-200 status, otherwise the
        // body; the charset argument is the one the form values are encoded with.
        String result = "err: ";
        HttpURLConnection httpURLConnection = null;

        // Encoded values are ASCII, but keys are not encoded, so a non-ASCII key goes out in the
        // platform default charset. Content-Length below is taken from these same bytes.
        byte[] requestStringBytes = stringBuffer.toString().getBytes();

        try {

            URL url = new URL(targetUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(3000);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setUseCaches(false);//不使用缓存
        httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");//设置模拟web请求
        httpURLConnection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes.length)); //设置下内容的长度
        httpURLConnection.connect();

        // 发送post请求
        OutputStream outputStream = httpURLConnection.getOutputStream();
        DataOutputStream dos = new DataOutputStream(outputStream);
        dos.write(requestStringBytes);

        if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            InputStream inputStream = httpURLConnection.getInputStream();
            result = dealResponseResult(inputStream);
        }else{
            result = "-1";
        }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same as the charset overload, except that values are always encoded as UTF-8 by
     * getRequestData(Map).
     */
    public static String submitPostData(String targetUrl,
                                        Map params) {
        StringBuffer stringBuffer = getRequestData(params);

        String result = "err: ";
        HttpURLConnection httpURLConnection = null;

        byte[] requestStringBytes = stringBuffer.toString().getBytes();

        try {

            URL url = new URL(targetUrl);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);//不使用缓存
            httpURLConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");//设置模拟web请求
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(requestStringBytes.length)); //设置下内容的长度
            httpURLConnection.connect();

            // 发送post请求
            OutputStream outputStream = httpURLConnection.getOutputStream();
            DataOutputStream dos = new DataOutputStream(outputStream);
            dos.write(requestStringBytes);

            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpURLConnection.getInputStream();
                result = dealResponseResult(inputStream);
            }else{
                result = "-1";
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Builds key=value pairs joined by &. A value that is itself a Map expands to one
     * key[subkey]=value pair per entry. Only values pass through URLEncoder; keys and subkeys go
     * in as is. For example, {act=x, p={a=1 2}} gives act=x&p[a]=1+2, in the maps' iteration
     * order.
     */
    public static StringBuffer getRequestData(Map paramsMap, String charset) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            Iterator<Entry<String, Object>> it = paramsMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, Object> element = it.next();
                String key = element.getKey();
                if(element.getValue() instanceof Map){
                    Map<String,String> map = (Map<String,String>)element.getValue();
                    Iterator<Entry<String, String>> it2 = map.entrySet().iterator();
                    while (it2.hasNext()){
                        Entry<String, String> ele = it2.next();
                        // An unknown charset name makes encode throw, which leaves only the pairs
                        // built before it.
                        stringBuffer.append(key + "[" + ele.getKey()+"]=" + URLEncoder.encode(String.valueOf(ele.getValue()), charset)+"&");
                    }
                }else{
                    // A value that is neither a Map nor a String throws ClassCastException here,
                    // and the catch then returns the pairs built so far, with their trailing &. A
                    // null value is sent as the text null.
                    stringBuffer.append(key + "=" + URLEncoder.encode(String.valueOf((String) element.getValue()), charset)+"&");
                }
            }
            // Drops the trailing &. For an empty map the buffer is empty, so deleteCharAt throws
            // and an empty body is returned.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * Gives the same output as the charset overload with UTF-8 fixed.
     */
    public static StringBuffer getRequestData(Map paramsMap) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            Iterator<Entry<String, Object>> it = paramsMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<String, Object> element = it.next();
                String key = element.getKey();
                if(element.getValue() instanceof Map){
                    Map<String,String> map = (Map<String,String>)element.getValue();
                    Iterator<Entry<String, String>> it2 = map.entrySet().iterator();
                    while (it2.hasNext()){
                        Entry<String, String> ele = it2.next();
                        String key1 = ele.getKey();
                        String value = ele.getValue();
                        stringBuffer.append(key);
                        stringBuffer.append("[");
                        stringBuffer.append(key1);
                        stringBuffer.append("]=");
                        stringBuffer.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                        stringBuffer.append("&");
                    }
                }else{
                    String value = (String) element.getValue();
                    stringBuffer.append(key);
                    stringBuffer.append("=");
                    stringBuffer.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    stringBuffer.append("&");
                }
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * Collects the whole stream in 1 KB reads; an IOException midway keeps the bytes read so far.
     * The bytes are decoded with the platform default charset, not the charset used for the
     * request.
     */
    public static String dealResponseResult(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * Returns the value of cookie_Name from the WebView cookies for AppLication.service_IP, or "".
     * The cookie string is split on ; and each part on its first =, so for a=1; key=ab=c the name
     * key gives ab=c. When no cookies are stored, CookieManager returns null, the split throws,
     * and the catch yields "".
     */
    public static String getCookie(Context context,String cookie_Name){
        String cookie_Value ="";
        try{
            String cookies = CookieManager.getInstance().getCookie(AppLication.service_IP);
            String[] split = cookies.split(";");
            for (String s : split) {
                String[] split2 = s.split("=", 2);
                // A part without = has no split2[1]; if its name matches, the exception discards
                // any value found earlier.
                if((cookie_Name).equals(split2[0].trim())){
                    // Everything after the first = is the value; a later duplicate name overrides an
                    // earlier one.
                    cookie_Value = split2[1].trim();
                }

            }
        } catch (Exception e) {
            cookie_Value = "";
        }
        // Only key, subcontract_key, contract_key and project_depart_id fall back to the copy
        // stored under appCookies in App_info, and only when the WebView gave no value.
        if ((cookie_Name).equals("key")&&cookie_Value.equals("") ||
                (cookie_Name).equals("subcontract_key")&&cookie_Value.equals("") ||
                (cookie_Name).equals("contract_key")&&cookie_Value.equals("")||
                (cookie_Name).equals("project_depart_id")&&cookie_Value.equals("")) {
            try {
                String cookie = SharedPreferencesHelp.OpenDataString(context, "App_info", "appCookies", "");
                // A stored string of 10 characters or fewer is treated as absent.
                if(cookie.length()>10){
                    String[] split = cookie.split(";");
                    for (int i = 0; i < split.length; i++) {
                        // Each entry has its own try, so one malformed entry does not stop the
                        // scan; the last matching entry wins.
                        try {
                            if(split[i].split("=")[0].trim().equals(cookie_Name)){
                                cookie_Value = split[i].split("=", 2)[1].trim();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cookie_Value;
    }

    /**
     * Returns the cached userId when it is set. Otherwise it posts act, op, type and key to apiUrl
     * and reads id from the reply's data field, which is read as a string and parsed again as
     * JSON. Once an id is cached, later calls return it whatever type and key they pass. Any
     * failure returns null and leaves the cache unset; this includes submitPostData's "err: " or
     * "-1", which are not JSON objects.
     */
    public static String getUserId(String type,String key){
        if(userId==null || "".equals(userId) || "0".equals(userId)){
            try {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("act", "attendance_login");
                params.put("op", "get_info_from_key");
                params.put("type", type);
                params.put("key", key);
                String result = HttpUtils.submitPostData(HttpUtils.apiUrl, params, "utf-8");
                JSONObject reply = new JSONObject(result);
                String jsonData = reply.getString("data");
                JSONObject data = new JSONObject(jsonData);
                userId=data.getString("id");
                return userId;
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        } else {
            return userId;
        }
    }

}
