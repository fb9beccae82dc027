/*
 * Static list of live activities in creation order, fed by App's lifecycle callbacks. lastActivity
 * returns the newest one, or null when there are none. finishAllActivity finishes each one from a
 * copy of the list, skipping those already finishing.
 */
package com.clj.teaiyang.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的页面，App 按生命周期添加和移除
 */
public class ActivityCollectorUtil {
    private static final List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * 最后打开的页面
     */
    public static Activity lastActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * 关闭所有页面
     */
    public static void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
