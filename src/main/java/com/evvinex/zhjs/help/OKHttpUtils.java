/*
 * Sends attendance and face data to a remote server as form-encoded HTTP POSTs and reports each
 * outcome to a listener. Each public method fills a parameter map. getRequestData flattens that
 * map into a body string, and the request goes through the one shared OkHttpClient. Every call is
 * asynchronous, so listener methods run on OkHttp's callback thread and not on the caller's
 * thread. A response with a null body ends without calling the listener at all.
 */
package com.evvinex.zhjs.help;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpUtils {

    /**
     * Server root; the contract-worker face upload appends its own path and query to it.
     */
    public static final String url_head = "https://www.attendance-portal.example";
    /**
     * Endpoint for the own-face upload and for clock-in; these requests name the server action
     * through the act and op fields in the body.
     */
    public static final String url_zhjs = url_head + "/attendance/index.php";

    /**
     * One media type is shared by all three request builders, so every body is sent as UTF-8 form
     * data.
     */
    private MediaType formMediaType;
    /**
     * One client is built per instance and reused by every call, so its connection pool and its 9
     * s connect and 18 s read timeouts apply to all requests.
     */
    private OkHttpClient okHttpClient;

    public OKHttpUtils() {

        formMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(9, TimeUnit.SECONDS)
                .readTimeout(18, TimeUnit.SECONDS)
                .build();

    }

    /**
     * Callback pair for the two face upload methods; exactly one of the two is called per request,
     * unless the body is null.
     */
    public interface OnAttendListener {
        void onSuccess(String result);
        void onFailed(String msg);
    }

    /**
     * Posts key, user_id and the encoded face_file to the mobile endpoint, whose action is chosen
     * in the query string. On success the listener gets the raw response text. It fails on an I/O
     * error, a non-empty "error" field, non-JSON text or an empty body.
     */
    public void uploadContractWorkerFace(String key, String user_id, String face_file, OnAttendListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("user_id", user_id);
        // Only face_file goes through Utils.doURLEncoder; key and user_id are written into the
        // body as given.
        params.put("face_file", Utils.doURLEncoder(face_file));
        String data = getRequestData(params).toString();
        byte[] bytes = data.getBytes();
        RequestBody body = RequestBody.create(formMediaType, bytes);
        Request request = new Request.Builder()
                .url(url_head + "/mobile/index.php?act=faceclient_contract_project&op=upload_facefeature")
                .post(body)
                .build();
        // enqueue returns at once, so the caller must not expect a result when this method
        // returns, and any UI work in the listener needs its own thread switch.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Reached on connection failure or timeout; the message carries the exception
                // text.
                listener.onFailed("上传出错：" + e.toString());
                Utils.logDebugError(getClass(), "上传出错：" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads the whole body and can be called only once per response.
                    String responseStr = responseBody.string();
                    if (Utils.isNotEmpty(responseStr)) {
                        try {
                            // optString returns an empty string when "error" is absent, so a JSON
                            // reply without that key counts as success.
                            String error = new JSONObject(responseStr).optString("error");
                            if (Utils.isEmpty(error)) {
                                listener.onSuccess(responseStr);
                            } else {
                                listener.onFailed("上传人脸头像失败：" + error);
                                Utils.logDebug(getClass(), "上传人脸头像失败：" + error);
                            }
                        } catch (JSONException e) {
                            // Non-JSON text, such as an error page, is a failed upload.
                            e.printStackTrace();
                            listener.onFailed("上传失败");
                        }
                    } else {
                        // A body that is present but empty counts as a failure.
                        listener.onFailed("上传失败");
                        Utils.logDebug(getClass(), "上传人脸头像失败");
                    }
                }
            }
        });
    }

    /**
     * Same flow as the contract-worker upload, but act and op travel in the body to url_zhjs
     * together with a caller-chosen type. On success the listener gets the fixed text "成功" rather
     * than the server's reply.
     */
    public void uploadOwnFace(String key, String type, String face_file, OnAttendListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("key", key);
        params.put("face_file", Utils.doURLEncoder(face_file));
        params.put("act", "attendance_worker");
        params.put("op", "uploadFaceFile");
        params.put("type", type);
        String data = getRequestData(params).toString();
        byte[] bytes = data.getBytes();
        RequestBody body = RequestBody.create(formMediaType, bytes);
        Request request = new Request.Builder()
                .url(url_zhjs)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                listener.onFailed("上传出错：" + e.toString());
                Utils.logDebugError(getClass(), "上传出错：" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseStr = responseBody.string();
                    if (Utils.isNotEmpty(responseStr)) {
                        try {
                            String error = new JSONObject(responseStr).optString("error");
                            if (Utils.isEmpty(error)) {
                                listener.onSuccess("成功");
                            } else {
                                listener.onFailed("上传头像失败：" + error);
                                Utils.logDebug(getClass(), "上传头像失败：" + error);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onFailed("上传失败");
                        }
                    } else {
                        listener.onFailed("上传失败");
                        Utils.logDebug(getClass(), "上传人脸头像失败");
                    }
                }
            }
        });
    }

    /**
     * Callback pair for clock-in requests sent through doHttpPostRequest.
     */
    public interface OnListenerRequest {
        void onFailed(String msg);
        void onSuccess(String data);
    }

    /**
     * Builds a two-level map, so the body carries flat fields plus attendance[...] and
     * face_file_list[...] groups. For example, lat 31.2 becomes attendance[lat]=31.2. Field order
     * follows HashMap iteration, not insertion order.
     */
    public void doUploadClockInfo(String key, String action_type, int project_depart_id, String employee_id, int company_id, long device_id,
                                  int work_on_off, float similarDegree, String face_feature, double lat, double lng, OnListenerRequest listener) {
        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("act", "attendance_upload");
        rootParams.put("op", "upload");
        rootParams.put("type", action_type);
        rootParams.put("key", key);
        // Numeric values become strings here because getRequestData casts every value to String or
        // Map<String, String>.
        rootParams.put("project_depart_id", String.valueOf(project_depart_id));

        Map<String, Object> attendanceParams = new HashMap<>();
        attendanceParams.put("EmployeeID", employee_id);
        attendanceParams.put("CompanyID", String.valueOf(company_id));
        attendanceParams.put("DeviceID", String.valueOf(device_id));
        attendanceParams.put("work_on_off", String.valueOf(work_on_off));
        attendanceParams.put("lat", String.valueOf(lat));
        attendanceParams.put("lng", String.valueOf(lng));
        rootParams.put("attendance", attendanceParams);

        // face_feature must be non-null. It is percent-encoded as UTF-8 here, while the other
        // values are not. If the charset were rejected, the raw value would be sent.
        try {
            face_feature = URLEncoder.encode(face_feature, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, Object> faceFileParams = new HashMap<>();
        // String.valueOf on the float gives text such as 0.85 for 0.85f.
        faceFileParams.put("similar_degree", String.valueOf(similarDegree));
        faceFileParams.put("face_file", face_feature);
        rootParams.put("face_file_list", faceFileParams);
        // Each result is passed straight through to the caller's listener.
        doHttpPostRequest(rootParams, new OnListenerRequest() {
            @Override
            public void onSuccess(String str) {
                listener.onSuccess(str);
            }

            @Override
            public void onFailed(String error) {
                listener.onFailed(error);
            }
        });
    }


    /**
     * Posts the map to url_zhjs. Any reply that parses as JSON is treated as success, and its
     * "data" field is handed on. No "error" field is checked.
     */
    private void doHttpPostRequest(Map<String, Object> params, OnListenerRequest listener) {
        String data = getRequestData(params).toString();
        byte [] bytes = data.getBytes();
        RequestBody body = RequestBody.create(formMediaType, bytes);
        Request request = new Request.Builder()
                .url(url_zhjs)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                listener.onFailed("请求出错：" + e.toString());
                Utils.logDebugError(getClass(), "请求出错：" + e.toString());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String jsonData = body.string();
                    if (!Utils.isEmpty(jsonData)) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // optString gives an empty string when "data" is missing, and the JSON
                            // text when "data" is an object or array.
                            String data = jsonObject.optString("data");
                            listener.onSuccess(data);
                        } catch (JSONException e) {
                            // An unparseable reply is a failed clock-in; only a null body finishes
                            // without calling the listener.
                            e.printStackTrace();
                            listener.onFailed("打卡失败");
                        }
                    } else {
                        listener.onFailed("打卡失败");
                    }
                }
            }
        });
    }


    // Builds a form body; nested maps are written as key[childKey]=value
    private StringBuffer getRequestData(Map<String, ?> params) {
        // Each plain entry becomes key=value&. Each nested entry becomes key[childKey]=value& per
        // child. Keys, brackets and values are not encoded here. The last '&' is then removed, so
        // {key=k, attendance={lat=1.0}} gives key=k&attendance[lat]=1.0, or the reverse order.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                String key = entry.getKey();
                // Nested maps are cast unchecked to Map<String, String>, so a non-string child
                // value makes append throw ClassCastException.
                if (entry.getValue() instanceof Map) {
                    Map<String, String> valueMap = (Map<String, String>) entry.getValue();
                    for (Map.Entry<String, String> valueEntry : valueMap.entrySet()) {
                        String childKey = valueEntry.getKey();
                        String childValue = valueEntry.getValue();
                        stringBuffer.append(key).append("[").append(childKey).append("]").append("=").append(childValue).append("&");
                    }
                } else {
                    // A value that is neither a Map nor a String throws ClassCastException. The
                    // catch below then returns whatever was built so far.
                    String value = (String) entry.getValue();
                    stringBuffer.append(key).append("=").append(value).append("&");
                }
            }
            // On an empty map this index is -1 and throws. The catch turns that into an empty
            // body.
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }


}
