/*
 * Checks that DfuUtil drives the Nordic DFU service. First, startUpdate must start DfuService with
 * the device address and file path as extras, and the notification the running service posts must
 * open FirmwareUpdateActivity. Next, a local broadcast receiver records the EXTRA_ACTION of each
 * DFU broadcast. With it the test shows that abortDevice sends nothing while ActivityManager lists
 * no running DfuService, and exactly one ACTION_ABORT once it does. Last, dispose must stop the
 * service. The steps share the app context and the actions list, so they have to run in this
 * order.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.clj.teaiyang.service.DfuService;
import com.clj.teaiyang.utils.DfuUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuUtilTest {

    @Test
    public void startUpdateStartsDfuServiceAndAbortReachesItOnlyWhileItRuns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every action value the receiver sees is added here; -1 marks a broadcast that has no
        // EXTRA_ACTION.
        List<Integer> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, -1));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        DfuUtil.getInstance().startUpdate(app, "C0:11:22:33:44:55", "teaiyang", "/sdcard/dfu.zip");
        // Robolectric records startService calls instead of running them, so the intent is taken
        // from the shadow application and checked directly.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals("C0:11:22:33:44:55", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/sdcard/dfu.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        // the service runs; its notification (here: the missing file's error) opens the firmware screen
        Robolectric.buildService(DfuService.class, started).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service reports the missing file by posting a notification, so the test waits until
        // one exists before reading it.
        TestEnv.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // The notification's PendingIntent holds the intent it wraps, and that intent names the
        // screen a tap opens.
        Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FirmwareUpdateActivity.class.getName(), opens.getComponent().getClassName());

        DfuUtil.getInstance().abortDevice(app);
        TestEnv.waitFor(() -> true);
        // No DfuService is listed as running yet, so abortDevice must not broadcast, and the list
        // must still be empty.
        assertEquals(Collections.emptyList(), actions);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DfuService.class);
        // Robolectric's ActivityManager lists no services until it is told to. Listing DfuService
        // here is what makes abortDevice treat an update as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        DfuUtil.getInstance().abortDevice(app);
        TestEnv.waitFor(() -> !actions.isEmpty());
        // Exactly one broadcast, carrying the abort action, must arrive; a second broadcast or a
        // different action fails the equality.
        assertEquals(Collections.singletonList(DfuBaseService.ACTION_ABORT), actions);

        DfuUtil.getInstance().dispose(app, null);
        // dispose, even with a null second argument, must stop DfuService, which Robolectric
        // records as a stopped-service intent.
        assertEquals(DfuService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
