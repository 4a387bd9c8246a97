/*
 * Registers workers against a remote mobile API over OkHttp and supplies fixed education and
 * political-status choice lists for the registration form. The constructor builds the HTTP client
 * and both lists. After that, a caller can load area lists with getAreaTable, check an ID card
 * with doVerifyToIdcard, and upload the form with doRegister. Each request runs asynchronously and
 * reports back through one of the nested listener interfaces. Results reach those listeners on
 * OkHttp's background thread, while network failures of the two POST calls are shown as toasts on
 * the UI thread through the stored Activity.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.widget.Toast;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.AreaObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one shared OkHttpClient for all requests, the Activity used for toasts, the registration
 * listener and the two fixed choice lists.
 */
class KaerReadCardModel {
    private OkHttpClient okHttpClient;//OkHttpClient实例
    /**
     * Ends with "?", so each request just appends its "act=...&op=..." query string to this base.
     */
    private final String urlHead = AppLication.ip_Add + "/mobile/index.php?";//接口地址URL
    private Activity activity;//UI上下文
    /**
     * Stays null until setOnRegisterListener is called; doRegister responses that arrive while it
     * is null are dropped without notice.
     */
    private OnRegisterListener onRegisterListener = null;
    /**
     * Filled once in the constructor; both getters hand out these same list objects, so any change
     * a caller makes is seen by later callers.
     */
    private List<AreaObj> listEducation = new ArrayList<>();
    private List<AreaObj> listPoliticsStatus = new ArrayList<AreaObj>();

    /**
     * 创建实例
     *
     * @param act 上下文
     */
    KaerReadCardModel(Activity act) {
        activity = act;
        // Connecting may take up to 9 seconds and each read up to 18 seconds before onFailure is
        // called with a timeout exception.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(9, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(18, TimeUnit.SECONDS)//设置读取超时时间
                .build();
        //初始化文化列表
        listEducation.add(new AreaObj("文盲"));
        listEducation.add(new AreaObj("小学"));
        listEducation.add(new AreaObj("初中"));
        listEducation.add(new AreaObj("高中"));
        listEducation.add(new AreaObj("中专"));
        listEducation.add(new AreaObj("大专"));
        listEducation.add(new AreaObj("本科"));
        listEducation.add(new AreaObj("硕士"));
        listEducation.add(new AreaObj("博士"));
        //初始化政治面貌列表
        listPoliticsStatus.add(new AreaObj("中共党员"));
        listPoliticsStatus.add(new AreaObj("中共预备党员"));
        listPoliticsStatus.add(new AreaObj("共青团员"));
        listPoliticsStatus.add(new AreaObj("群众"));
    }

    /**
     * 读取文化列表
     *
     * @return 列表
     */
    List<AreaObj> getListEducation() {
        // Returns the live field, not a copy.
        return listEducation;
    }

    /**
     * 读取政治面貌列表
     *
     * @return 列表
     */
    List<AreaObj> getListPoliticsStatus() {
        return listPoliticsStatus;
    }

    /**
     * 设置一个OnRegisterListener监听器
     *
     * @param listener OnRegisterListener
     */
    void setOnRegisterListener(OnRegisterListener listener) {
        onRegisterListener = listener;
    }

    /**
     * 获取地区信息
     *
     * @param areaId :省级ID
     */
    void getAreaTable(String areaId, final OnAreaListener listener) {
        // areaId is appended to the query as-is, without URL encoding.
        Request request = new Request.Builder()
                .url(urlHead + "act=area&op=area_list&area_id=" + areaId)
                .get()//默认就是GET请求，可以不写
                .build();
        // enqueue returns at once; listener methods then run on an OkHttp worker thread, so any UI
        // work in them must be moved to the main thread by the listener.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Utils.logDebugError(this.getClass(), "获取省市区" + "error：" + e.toString());
                listener.onFailed("获取地区表Error：" + e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing or empty body falls through every branch, so the listener is never
                // called for that response.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    if (Utils.isNotEmpty(result)) {
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            // optInt gives 0 when "code" is absent or not numeric, which lands in
                            // the "data failed" branch.
                            int code = jsonObj.optInt("code");
                            if (200 == code) {
                                JSONObject jsDatas = jsonObj.optJSONObject("datas");
                                // Swapping in an empty object lets a missing "datas" reach the
                                // "data is empty" failure instead of throwing.
                                if (jsDatas == null) jsDatas = new JSONObject();
                                JSONArray jsArray = jsDatas.optJSONArray("area_list");
                                // A present but empty array is reported through onFailed, not as a
                                // success with an empty list.
                                if (jsArray != null && jsArray.length() > 0) {
                                    List<AreaObj> listArea = new ArrayList<AreaObj>();
                                    for (int i = 0; i < jsArray.length(); i++) {
                                        AreaObj area = new AreaObj(jsArray.optJSONObject(i));
                                        listArea.add(area);
                                    }
                                    listener.onSuccess(listArea);
                                } else {
                                    listener.onFailed("获取地区表数据为空");
                                }
                            } else {
                                listener.onFailed("获取地区表数据失败");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 上传注册信息数据到服务器
     *
     * @param type       ：身份类型
     * @param key：      登录凭证码
     * @param realName   ：真实姓名
     * @param idCard     ：身份证号码
     * @param address    ：身份证地址
     * @param sfzQfjg    :签发机关
     * @param groupId    :用户级别ID
     * @param tel        ：电话
     * @param admin_email：邮箱
     * @param province   ：所在地-省
     * @param city       ：所在地-市
     * @param county     ：所在地-县
     * @param id_nation  ：民族
     * @param education  ：文化
     * @param political  ：政治面貌
     * @param photo      ：图片数据
     */
    void doRegister(int type, String key, String realName, String idCard, String address, String sfzQfjg, String groupId,
                    String tel, String admin_email, String province, String city, String county,
                    String id_nation, String education, String political, String photo) {
        // ic_card is always sent empty; every other value comes from the arguments and must be
        // non-null, since OkHttp's form builder does not accept null values.
        FormBody formBody = new FormBody.Builder()
                .add("ic_card", "")//IC卡号
                .add("real_name", realName)//姓名
                .add("id_card", idCard)//身份证号
                .add("address", address)//身份证地址
                .add("sfz_qfjg", sfzQfjg)//签发机关
                .add("group_id", groupId)//用户级别ID
                .add("tel", tel)//手机号
                .add("admin_email", admin_email)//邮箱
                .add("province", province)//所在地-省
                .add("city", city)//所在地-市
                .add("county", county)//所在地-县
                .add("id_nation", id_nation)//民族
                .add("education", education)//文化
                .add("political", political)//政治面貌
                .add("photo", photo)//图片数据
                .build();
        String url;
        // Only type 1 selects the contract endpoint; any other value, e.g. 0 or 2, selects the
        // subcontract endpoint.
        if (1 == type) {
            url = urlHead + "act=contract_new_info&op=worker_info_add&key=" + key;//实名制工人个人信息添加
        } else {
            url = urlHead + "act=subcontract_new_info&op=worker_info_add&key=" + key;//零散工人个人信息添加
        }
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)//传递请求体
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Utils.logDebugError(this.getClass(), "提交上传出错error：" + e.toString());
                // Network errors here are shown as a toast, not passed to onRegisterListener;
                // runOnUiThread is needed because Toast must be shown from the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "提交上传出错：" + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    if (Utils.isNotEmpty(result)) {
                        // The field is read when the response arrives, so a listener set after
                        // doRegister but before the reply still receives the result.
                        if (onRegisterListener == null) return;
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            int code = jsonObj.optInt("code");
                            // On success, key, group_id and user_id are read from the top level of
                            // the reply, not from "datas"; each becomes "" if absent.
                            if (200 == code) {
                                //正常请求
                                String key = jsonObj.optString("key");
                                String group_id = jsonObj.optString("group_id");
                                String user_id = jsonObj.optString("user_id");
                                onRegisterListener.onSuccess(key, group_id, user_id);
                            } else {
                                //错误，返回错误信息
                                JSONObject jsDatas = jsonObj.optJSONObject("datas");
                                if (jsDatas == null) jsDatas = new JSONObject();
                                String errorMsg = jsDatas.optString("error");
                                if(Utils.isEmpty(errorMsg)) errorMsg = "提交上传失败！";
                                onRegisterListener.onFailed(errorMsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Here a malformed reply is reported to the listener; in the other two
                            // methods a parse error is only printed.
                            onRegisterListener.onFailed("提交上传失败Error:"+e.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * 验证身份证是否能注册。
     * 实名制成功返回200并且项目ID
     * 400 表示已经在项目中了
     *
     * @param groupId：用户级别ID
     * @param idcard         ：身份证编号
     */
    void doVerifyToIdcard(int type, String key, String groupId, String idcard, final OnVerifyListener listener) {
        // Uses the same rule as doRegister: type 1 selects the contract endpoint, any other type
        // the subcontract one.
        FormBody formBody = new FormBody.Builder()
                .add("group_id", groupId)//用户级别ID
                .add("id_card", idcard)//身份证号码
                .build();
        String url;
        if (1 == type) {
            url = urlHead + "act=contract_new_info&op=verify_idcard&key=" + key;//实名制工人综合验证身份证信息
        } else {
            url = urlHead + "act=subcontract_new_info&op=verify_idcard&key=" + key;//零散工人综合验证身份证信息
        }
        Request request = new Request.Builder()
                .url(url)
                .post(formBody)//传递请求体
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Utils.logDebugError(this.getClass(), "验证身份证是否能注册error：" + e.toString());
                // As in doRegister, transport errors go to a UI-thread toast and the listener is
                // not told.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "验证身份证是否能注册出错：" + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String result = responseBody.string();
                    if (Utils.isNotEmpty(result)) {
                        // A null listener stops processing after the body has been read, so the
                        // reply is discarded.
                        if (listener == null) return;
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            int code = jsonObj.optInt("code");
                            // Code 200 means the card can register; area_id is taken from "datas"
                            // and is "" when the server omits it.
                            if (200 == code) {
                                //正常请求
                                JSONObject jsDatas = jsonObj.optJSONObject("datas");
                                if (jsDatas == null) jsDatas = new JSONObject();
                                String area_id = jsDatas.optString("area_id");
                                listener.onSuccess(area_id);
                            } else if (400 == code) {
                                JSONObject jsDatas = jsonObj.optJSONObject("datas");
                                if (jsDatas == null) jsDatas = new JSONObject();
                                String errorMsg = jsDatas.optString("error");
                                if(Utils.isEmpty(errorMsg)) errorMsg = "注册人员已存在该项目中，无需添加！";
                                listener.onFailed(errorMsg);
                            } else {
                                //错误，返回错误信息
                                listener.onFailed("注册验证失败！");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 功能描述:获取地区信息回调
     */
    interface OnAreaListener {
        /**
         * Called only with a list holding at least one area, one AreaObj per element of
         * "area_list".
         */
        void onSuccess(List<AreaObj> list);

        void onFailed(String error);
    }

    /**
     * 功能描述:注册完成回调
     */
    interface OnRegisterListener {
        /**
         * Receives the credential key, level ID and user ID from a code-200 registration reply;
         * any of them may be "".
         */
        void onSuccess(String key, String group_id, String user_id);

        void onFailed(String error);
    }

    /**
     * 功能描述:注册验证回调
     */
    interface OnVerifyListener {
        /**
         * Receives datas.area_id from a code-200 verification reply, possibly "".
         */
        void onSuccess(String area_id);

        void onFailed(String error);
    }
}
