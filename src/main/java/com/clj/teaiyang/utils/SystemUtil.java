/*
 * Reads the app's integer version code through App's static context, so App.onCreate must have run
 * first; it returns 0 if the package lookup fails.
 */
package com.clj.teaiyang.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.clj.teaiyang.App;

public class SystemUtil {
    /**
     * 获取当前应用的版本号
     */
    public static int getVerCode() {
        Context context = App.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
