/*
 * Sets up process-wide state when the application starts. It keeps the application context in a
 * static field for code that has no context of its own, initializes Hawk storage, and registers
 * lifecycle callbacks that keep ActivityCollectorUtil's list in step with activities being created
 * and destroyed. Application.onCreate runs before any activity is created, so the context and Hawk
 * are ready for every screen.
 */
package com.clj.teaiyang;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.clj.teaiyang.utils.ActivityCollectorUtil;
import com.orhanobut.hawk.Hawk;

public class App extends Application {
    /**
     * Set once in onCreate; getContext returns null if called before that.
     */
    private static Context context;
    //是否显示测试用的提示
    public static boolean isShowTestToast = false;
    //是否是正常主动断开蓝牙连接
    public static boolean isNormalDisConnectBle = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Hawk.init(this).build();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityCollectorUtil.addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityCollectorUtil.removeActivity(activity);
            }
        });
    }

    public static Context getContext() {
        return context;
    }
}
