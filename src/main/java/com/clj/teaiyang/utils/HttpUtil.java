/*
 * Wraps one shared OkHttp client that sends GET and POST requests to paths under BASE_URL and
 * delivers results on the main thread. Each request is enqueued asynchronously, and requestNetWork
 * expects the server to reply with a JSON envelope holding "status", "msg" and "data". A status of
 * 200 passes the data to the CallBack. Status 4004 with one exact message deletes the stored
 * "userinfo", opens LoginActivity and finishes all activities, without calling the CallBack. Any
 * other status shows the message as a toast and reports failure. asyGetRequest stands apart: it
 * uses a fresh client and hands the raw OkHttp callback straight to the caller.
 */
package com.clj.teaiyang.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.teaiyang.LoginActivity;
import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {
    /**
     * These are the only codes the CallBack receives. 200 is also the value the envelope's
     * "status" field is checked against.
     */
    public static final int REQUEST_SUCCEED_CODE = 200;
    public static final int REQUEST_FAIL_CODE = 0;


    public static final String BASE_URL = "http://api.vendor.example/api/";

    /**
     * code is REQUEST_SUCCEED_CODE or REQUEST_FAIL_CODE. result is the envelope's "data" value on
     * success and null otherwise.
     */
    public interface CallBack {
        void onCallback(int code, String msg, Object result);
    }

    private static HttpUtil instance;
    private OkHttpClient mOkHttpClient;
    private Handler mHandler;

    private HttpUtil() {
        mOkHttpClient = new OkHttpClient()
                .newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // The handler posts to the main looper, so every CallBack runs on the UI thread and may
        // touch views.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static HttpUtil getInstance() {
        if (instance == null) {
            synchronized (HttpUtil.class) {
                if (instance == null) {
                    instance = new HttpUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new client for each call with a 5-second limit on the whole call. The callback runs
     * on an OkHttp worker thread, not on the main thread.
     */
    public static void asyGetRequest(String url, Callback callback) {
        // 带5秒调用超时的okhttp
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }
    public void GET(final String url, Map<String, String> map, final CallBack callBack) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        // The path is appended to BASE_URL by plain concatenation, and a null map adds no query
        // string.
        Request request = builder.url(BASE_URL + url + serializationUrl(map)).get().build();
        // The log line is written after the request is enqueued, so it may appear after the
        // response has been handled.
        requestNetWork(request,callBack);
        if (map == null) {
            Log.e("HTTP " + url, "Http发起GET请求\n" + " 请求URL=   " + request.url() + "\n" +" 请求参数=  "+ "无");
        } else {
            Log.e("HTTP " + url, "Http发起GET请求\n" + " 请求URL=   " + request.url() + "\n" + " 请求参数 = " + map.toString());
        }

    }

    public void POST(final String url, Map<String, String> map, final CallBack callBack) {
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        String URL = BASE_URL + url;
        FormBody.Builder builder2 = new FormBody.Builder();
        // Unlike GET, this loop reads map directly, so the map must not be null.
        for (String key : map.keySet()) {
            builder2.add(key, map.get(key));
        }
        FormBody body = builder2.build();
        Request request = builder.url(URL).post(body).build();
        requestNetWork(request,callBack);
    }
    /**
     * Example: {a="1 2", b="x"} becomes "?a=1%202&b=x", in the map's iteration order. Values are
     * URI-encoded but keys are not.
     */
    private String serializationUrl(Map<String, String> params) {
        String serialString = "";
        if (params != null) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.append("?");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuilder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue())).append("&");
            }
            // Cutting off the last character removes the trailing "&". For an empty map it removes
            // the lone "?", so the result is "".
            serialString = stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return serialString;
    }

    private void requestNetWork( final Request request, final CallBack callBack) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors and timeouts end up here. The message handed to the CallBack may
                // be null.
                mHandler.post(() -> callBack.onCallback(REQUEST_FAIL_CODE, e.getMessage(),null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    String result = null;
                    try {
                        ResponseBody body = response.body();
                        try {
                            // If reading the body fails, result stays null and the JSONObject
                            // constructor throws. The outer catch then reports a failure.
                            result = body.string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.e("callback: ", "\n Http请求URL= " + request.url() + "\n Http请求成功返回=  " + result);
                        JSONObject object = new JSONObject(result);
                        // A missing or non-numeric "status" also throws, and the outer catch turns
                        // that into a failure callback.
                        if (object.getInt("status") == REQUEST_SUCCEED_CODE) {//成功
                            mHandler.post(()->{
                                try {
                                    // If "data" is missing, get throws, and the same CallBack is
                                    // told the request failed.
                                    callBack.onCallback(REQUEST_SUCCEED_CODE, "成功", object.get("data"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callBack.onCallback(REQUEST_FAIL_CODE, e.getMessage(), null);
                                }
                            });
                        } else if (object.getInt("status") == 4004 && "未登录,跳转到登录页面".equals(object.getString("msg"))) {//未登录
                            mHandler.post(()->{
                                try {
                                    ToastUtil.showCenter(object.getString("msg"));
                                    // The stored user is removed before navigating. LoginActivity
                                    // is started from the last tracked activity before all
                                    // activities are finished, so a context still exists to start
                                    // it. The CallBack is not called on this path.
                                    Hawk.delete("userinfo");
                                    Activity activity = ActivityCollectorUtil.lastActivity();
                                    activity.startActivity(new Intent(activity, LoginActivity.class));
                                    ActivityCollectorUtil.finishAllActivity();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        } else {//其他原因失败
                            mHandler.post(()->{
                                try {
                                    ToastUtil.showCenter(object.getString("msg"));
                                    // The toast appears first, then the CallBack gets the server's
                                    // message as the failure text.
                                    callBack.onCallback(REQUEST_FAIL_CODE, object.getString("msg"), null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.post(() -> callBack.onCallback(REQUEST_FAIL_CODE, e.getMessage(), null));
                    }

                } else {
                    Log.e("Http", "\nHttp请求URL= " + request.url() + "\nHttp请求失败信息返回=  " + response.message());
                    // The failed response is closed at once. Its status message is kept in the
                    // Response object, so the posted callback can still read it.
                    response.close();
                    mHandler.post(()-> {
                        ToastUtil.showCenter("服务器异常");
                        callBack.onCallback(REQUEST_FAIL_CODE, response.message(),null);
                    });
                }
            }
        });
    }

}
