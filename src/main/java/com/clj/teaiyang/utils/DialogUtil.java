/*
 * Sets the gravity of a dialog's window. DialogGravity has no members and SOURCE retention, so it
 * is discarded at compile time.
 */
package com.clj.teaiyang.utils;

import android.app.Dialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DialogUtil {
    public static void setGravity(Dialog dialog, int gravity){
        dialog.getWindow().setGravity(gravity);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogGravity{

    }
}
