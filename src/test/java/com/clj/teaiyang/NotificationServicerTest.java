/*
 * Tests NotificationServicer: the ongoing notification it posts, the "is running" log line it
 * writes every two seconds, and its reconnect one second after the glasses drop. After the flag is
 * set, the test checks that no further reconnect appears once App.isNormalDisConnectBle is true.
 * The service is built from the intent that GlassesActivity starts, and heartbeats are counted in
 * Robolectric's captured log.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import glasses.Glasses;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicerTest {

    @After
    public void tearDown() {
        // isNormalDisConnectBle is static, so it is reset to keep this test's value out of the
        // next test.
        App.isNormalDisConnectBle = false;
    }

    private static long heartbeats() {
        return ShadowLog.getLogsForTag("NotificationServicer").stream()
                .filter(log -> log.msg.contains("is running")).count();
    }

    @Test
    public void j11NotificationHeartbeatAndReconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(GlassesActivity.class).setup();
        // Setting up GlassesActivity starts the service, but Robolectric only records that, so the
        // service is built and started by hand from the same intent.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationServicer.class, start).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(111);
        assertEquals("智能眼镜", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(GlassesActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Pending tasks run first so that beats counts only what has already happened; four more
        // seconds of looper time must then add exactly two heartbeats.
        shadowOf(Looper.getMainLooper()).idle();
        long beats = heartbeats();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(beats + 2, heartbeats());

        Glasses glasses = new Glasses("teaiyang", "C0:FF:EE:00:01:01");
        BleDevice device = new BleDevice(glasses.device, 0);
        BluetoothManager.getManager().connectDevice(device);
        TestEnv.waitFor(() -> BleManager.getInstance().isConnected(device));
        glasses.drop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BleManager.getInstance().isConnected(device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        // 999 ms after the drop there must still be only the first GATT; the next millisecond must
        // bring the reconnect.
        assertEquals(1, shadowOf(glasses.device).getBluetoothGatts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        TestEnv.waitFor(() -> BleManager.getInstance().isConnected(device));

        App.isNormalDisConnectBle = true;
        glasses.drop();
        // With the disconnect marked as normal, two seconds pass. The second GATT is the earlier
        // reconnect, and no third may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, shadowOf(glasses.device).getBluetoothGatts().size());
        assertFalse(BleManager.getInstance().isConnected(device));
    }
}
