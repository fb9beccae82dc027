/*
 * Stand-in for OkGo's Request (com.lzy.okgo), which no registry serves: runs the call on
 * OkHttp's threads and hands its result to the callback on the main thread.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

public abstract class Request<T, R extends Request> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    protected final String url;
    protected Object tag;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    protected abstract okhttp3.Request generateRequest();

    public void execute(AbsCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        callback.onStart(this);
        okhttp3.Request request;
        try {
            request = generateRequest();
        } catch (IllegalArgumentException e) {
            fail(main, callback, e);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(main, callback, e);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    T body = callback.convertResponse(response, main);
                    main.post(() -> callback.onSuccess(new Response<>(body)));
                } catch (IOException e) {
                    fail(main, callback, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void fail(Handler main, AbsCallback<T> callback, Exception e) {
        Log.e("OkGo", url + ": " + e);
        main.post(() -> callback.onError(new Response<>(null)));
    }
}
