/*
 * Stand-in for OkGo (com.lzy.okgo), which no registry serves: GET requests over OkHttp whose
 * answers reach a callback on the main thread.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }
}
