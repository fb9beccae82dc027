/*
 * Shows short custom toasts in the centre, at the bottom or at the top, using one reused Toast and
 * the R.layout.toast view. It also checks mobile numbers and runs a countdown on a TextView.
 */
package com.clj.teaiyang.utils;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.teaiyang.App;
import com.clj.teaiyang.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToastUtil {
    private static Toast mToast;
    private static boolean isShow = true;

    public static void showCenter(String message) {
        show(message, Gravity.CENTER, 0, 0);
    }

    public static void showTestCenterToast(String message) {
        // Shows the toast only while App.isShowTestToast is true. Otherwise the message is
        // dropped.
        if (App.isShowTestToast)
            show(message, Gravity.CENTER, 0, 0);
    }

    public static void showBottom(String message) {
        // Offsets the toast 120 pixels from the bottom edge. showTop uses the same offset from the
        // top edge.
        show(message, Gravity.BOTTOM, 0, 120);
    }

    public static void showTop(String message) {
        show(message, Gravity.TOP, 0, 120);
    }


    private static void show(String msg, int gravity, int xOffset, int yOffset) {
        // An empty message shows nothing. The message must not be null, because isEmpty is called
        // on it.
        if (msg.isEmpty()) {
            return;
        }
        if (mToast == null) {
            // Only one Toast is created, on first use. Each call inflates a fresh layout and sets
            // it as the toast's view.
            mToast = new Toast(App.getContext());
        }
        @SuppressLint("InflateParams") View layout = LayoutInflater.from(App.getContext()).inflate(R.layout.toast, null);
        TextView tv = layout.findViewById(R.id.tv_toast);
        mToast.setGravity(gravity, xOffset, yOffset);
        mToast.setDuration(Toast.LENGTH_SHORT);
        tv.setText(msg);
        mToast.setView(layout);
        mToast.show();
    }

    /**
     * 验证手机号（11位，1开头，第二位3-9）
     */
    public static boolean CheckMobilePhoneNum(String mobiles) {
        // The length check comes first. The pattern then requires a 1, a digit from 3 to 9 and
        // nine more digits, so "13812345678" passes and "12812345678" fails.
        if (mobiles.length() != 11) return false;
        Pattern p = Pattern.compile("^(1[3-9]\\d{9}$)");
        Matcher m = p.matcher(mobiles);

        return m.matches();
    }


    public static void countdowntime(final TextView button, int seconds, String text) {
        // The total time is seconds × 1000 milliseconds, with a tick every 100 ms so the display
        // never falls far behind.
        new CountDownTimer(seconds * 1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 59,950 ms remaining shows "59".
                button.setText(millisUntilFinished / 1000 + "");
                button.setClickable(false);

            }

            @Override
            public void onFinish() {
                // When the countdown ends, the button can be clicked again and shows the given
                // text in place of the count.
                button.setClickable(true);
                button.setText(text);
            }
        }.start();
    }
}
