/*
 * Holds the user id from a login result and exposes it read-only.
 */
package com.clj.teaiyang;

/**
 * 登录返回的用户信息
 */
public class LoginBean {
    private String id;

    public String getId() {
        return id;
    }
}
