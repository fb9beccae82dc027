/*
 * Stand-in for OkGo's Progress (com.lzy.okgo), which no registry serves.
 */
package com.lzy.okgo.model;

public class Progress {
    /** The share done, 0 to 1. */
    public float fraction;
}
