/*
 * Keeps the app running in the background and reconnects Bluetooth after an unexpected disconnect.
 * Each start command posts a persistent notification that opens GlassesActivity. It also starts a
 * handler loop that logs every 2 seconds and registers the service as the connection listener of
 * BluetoothManager. When that manager reports a disconnect with a device, the service waits one
 * second and asks it to connect again, unless App.isNormalDisConnectBle is set. onDestroy stops
 * the loop and unregisters the listener.
 */
package com.clj.teaiyang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.teaiyang.utils.ToastUtil;

/**
 * 注册常驻通知，保证后台存活
 */
public class NotificationServicer extends Service implements BleConnectListener {
    private static final String TAG = NotificationServicer.class.getSimpleName();
    /**
     * Created once, on the first start command. It is cleared again in onDestroy, so a later start
     * builds a fresh one.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification has a fixed id, so every start command replaces the same notification
        // instead of adding another.
        longExistNotification(this);
        if (mHandler == null) {
            mHandler = new Myhandler();
        }
        mHandler.sendEmptyMessage(0);
        BluetoothManager.getManager().setConnectListener(this);
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void connectFail(BleDevice bleDevice, BleException exception) {

    }

    /**
     * 设备断开连接执行
     *
     * @param isActiveDisConnected 是否是主动断开连接
     */
    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // A null device ends here with a toast and no reconnect attempt.
        if (bleDevice == null) {
            ToastUtil.showTestCenterToast("设备参数为空,无法连接!");
            Log.d(TAG, "onDisConnected: 设备参数为空,无法连接!");
            return;
        }
        if (App.isNormalDisConnectBle) {//是否是正常主动断开连接,如果不是,自动重连
            return;
        }
        ToastUtil.showTestCenterToast("蓝牙异常断开,开始蓝牙...");
        Log.d(TAG, "onDisConnected: 蓝牙异常断开,开始蓝牙...");
        // Handler() binds to the Looper of the thread delivering this callback. The one-second
        // delay comes before the reconnect request.
        new Handler().postDelayed(() -> {
            connectDev(bleDevice);
        }, 1000);
    }

    /**
     * 重新连接蓝牙设备
     */
    private void connectDev(BleDevice bleDevice) {
        ToastUtil.showTestCenterToast("蓝牙异常断开自动重连蓝牙...");
        BluetoothManager.getManager().connectDevice(bleDevice);
    }

    @Override
    public void onStartConnect() {

    }

    @Override
    public void onConnectSuccess(BleDevice currentDevice) {

    }

    /**
     * 获取应用程序名称
     */
    public synchronized String getAppName(Context context) {
        // labelRes is 0 when the label is not a string resource; getString then throws, and the
        // method returns null, giving a notification with no title.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 常驻通知栏
     */
    private void longExistNotification(Context context) {
        // The label is read from the service itself, not from the context argument.
        String appName = getAppName(this);
        Intent notificationIntent = new Intent(this, GlassesActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification;
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_one_id = "1234";//第一个渠道ID
            String channel_one_name = "1234";//第一个渠道的名字
            // Creating a channel whose id already exists does not add a second channel, so
            // repeating this on every start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(channel_one_id, channel_one_name, NotificationManager.IMPORTANCE_HIGH);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }

            Notification.Builder builder = new Notification.Builder(context, channel_one_id)
                    .setChannelId(channel_one_id)
                    .setContentTitle(appName)
                    .setContentText("运行中...")
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.app_logo)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false);
            notification = builder.build();
            // These flags keep the notification from being swiped away or cleared by "clear all".
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        } else {
            // Before Android O the channel id passed here is ignored. A different small icon from
            // the O branch is used.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "1234")
                    .setContentTitle(appName)
                    .setContentText("运行中...")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent).setAutoCancel(false);
            notification = builder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        }

        if (manager != null) {
            manager.notify(111, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Passing null removes every pending message, which ends the 2-second loop. The field
            // is cleared after this, so no queued message can reschedule it.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        BluetoothManager.getManager().removeConnectListener(this);
    }

    class Myhandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage: NotificationServicer is running!!");
            // Each handled message queues the next one, so the loop runs until onDestroy removes
            // the queued message.
            mHandler.sendEmptyMessageDelayed(0, 2000);
        }

    }
}
