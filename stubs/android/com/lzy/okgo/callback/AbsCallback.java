/*
 * Stand-in for OkGo's AbsCallback (com.lzy.okgo), which no registry serves.
 */
package com.lzy.okgo.callback;

import android.os.Handler;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;

import java.io.IOException;

public abstract class AbsCallback<T> {

    public void onStart(Request<T, ? extends Request> request) {
    }

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
    }

    public void downloadProgress(Progress progress) {
    }

    /** Reads the answer on OkHttp's thread; progress goes to the main thread through main. */
    public abstract T convertResponse(okhttp3.Response response, Handler main) throws IOException;
}
