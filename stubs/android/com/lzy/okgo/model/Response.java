/*
 * Stand-in for OkGo's Response (com.lzy.okgo), which no registry serves.
 */
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;

    public Response(T body) {
        this.body = body;
    }

    /** The result, null when the request failed. */
    public T body() {
        return body;
    }
}
