/*
 * Tests GlassesActivity against simulated glasses and a test server. It covers scanning and
 * connecting from the device dialog, disconnecting, reconnecting after a link drop, the commands
 * each mode button writes, and status frames that become a battery percentage and an upload. It
 * also covers the select-only behaviour for member id 111. Helpers click views, read texts and
 * click a button on the glasses' row in the scan dialog. ThreadSleep makes SystemClock.sleep block
 * in real time off the main thread, so steps that involve the reconnect thread wait with
 * Thread.sleep, while main-looper time moves only through idleFor.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.teaiyang.operation.OperationActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import glasses.Glasses;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlassesActivityTest.ThreadSleep.class)
public class GlassesActivityTest {
    /**
     * Grows by one with each mac call, so every Glasses built in this class gets its own address.
     */
    private static int devices;
    @Rule
    public final TestEnv.Api api = new TestEnv.Api();
    private Glasses glasses;
    private ActivityController<GlassesActivity> controller;
    private GlassesActivity activity;

    /**
     * On a phone SystemClock.sleep blocks its thread; Robolectric only moves its clock on, which
     * turns GlassesActivity's reconnect thread into a busy loop. Off the main thread it blocks here.
     */
    @Implements(SystemClock.class)
    public static class ThreadSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            // On the main thread the paused clock is only moved forward, so looper-driven timing
            // stays under the test's control.
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowPausedSystemClock.sleep(ms);
            } else {
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    // Sets the interrupt flag again so the sleeping thread can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        glasses = new Glasses("teaiyang", mac());
        // The controller is kept so that a test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(GlassesActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        BleManager.getInstance().cancelScan();
    }

    private static String mac() {
        // %02X gives two hex digits: the first call yields an address ending in 01, the eleventh
        // in 0B.
        return String.format("C0:FF:EE:00:00:%02X", ++devices);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** btnConnect's device dialog, once its scan has listed count devices. */
    private ListAdapter deviceList(int count) throws InterruptedException {
        click(R.id.btn_connect);
        ListView list = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list_device);
        // The scan fills the list over time, so the test waits until it holds exactly count
        // devices.
        TestEnv.waitFor(() -> list.getAdapter().getCount() == count);
        return list.getAdapter();
    }

    /** Clicks a button on the glasses' row of the list. */
    private void clickRow(ListAdapter list, int button) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row whose MAC matches the glasses is clicked. The button must be visible first,
            // or the assertion fails before any click.
            if (((BleDevice) list.getItem(i)).getMac().equals(glasses.device.getAddress())) {
                View view = list.getView(i, null, null).findViewById(button);
                assertEquals(View.VISIBLE, view.getVisibility());
                view.performClick();
            }
        }
    }

    private static void idleFor(Duration time) {
        // Runs main-looper tasks due within time and moves the clock forward, so mode timers fire
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private boolean connected() {
        return BleManager.getInstance().isConnected(new BleDevice(glasses.device, 0));
    }

    private void connect() throws InterruptedException {
        clickRow(deviceList(1), R.id.btn_connect);
        TestEnv.waitFor(this::connected);
    }

    @Test
    public void j8ScanConnectDisconnectDetailReconnect() throws Exception {
        ListAdapter list = deviceList(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Ten seconds of looper time pass before a second device appears; refresh must then list
        // both.
        idleFor(Duration.ofSeconds(10));
        new Glasses("teaiyang", mac());
        dialog.findViewById(R.id.refresh).performClick();
        TestEnv.waitFor(() -> list.getCount() == 2);
        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        idleFor(Duration.ofSeconds(10));

        clickRow(deviceList(2), R.id.btn_connect);
        // The button shows the connected text as soon as connect is clicked, before the link is
        // up.
        assertEquals("蓝牙已连接", text(R.id.btn_connect));
        TestEnv.waitFor(this::connected);
        click(R.id.btn_connect);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙未连接", text(R.id.btn_connect));
        // A real-time wait, because reconnects come from a thread outside the looper. 2.5 s covers
        // the 2 s delay, and no reconnect may follow a disconnect the user chose.
        Thread.sleep(2500); // a reconnect after a drop comes 2 s on; this one must not come
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(connected());

        // Opened again while the glasses connect, the dialog lists them as connected, with their detail.
        clickRow(deviceList(2), R.id.btn_connect);
        // The dialog is opened again while the link is still being made, so the test sees rows for
        // a device that is connecting.
        ListAdapter connecting = deviceList(2);
        TestEnv.waitFor(this::connected);
        clickRow(connecting, R.id.btn_detail);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The detail intent is launched as a real OperationActivity to check that it carries the
        // glasses' MAC.
        ActivityController<OperationActivity> operation = Robolectric.buildActivity(OperationActivity.class, detail).setup();
        assertEquals(glasses.device.getAddress(), ((TextView) operation.get().findViewById(R.id.txt_mac)).getText().toString());

        // After a drop GlassesActivity connects again and restores the mode.
        mode(R.id.btn_protect);
        glasses.drop();
        TestEnv.waitFor(() -> operation.get().isFinishing());
        assertEquals("蓝牙未连接", text(R.id.btn_connect));
        assertFalse(activity.findViewById(R.id.btn_protect).isSelected());
        // Cleared right before the reconnect, so the list holds only what the reconnect writes:
        // protect's EE6401.
        glasses.commands.clear();
        TestEnv.waitFor(this::connected);
        assertEquals("蓝牙已连接", text(R.id.btn_connect));
        assertTrue(activity.findViewById(R.id.btn_protect).isSelected());
        assertEquals(Arrays.asList("EE6401"), glasses.commands);
        Thread.sleep(2500); // the reconnect thread's last connect() comes within 2 s: let it end in this test
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectLoopEndsWithTheScreen() throws Exception {
        connect();
        AtomicInteger attempts = new AtomicInteger();
        // The interceptor counts connect attempts while the glasses never answer, as if they were
        // out of range.
        shadowOf(glasses.device).setGattConnectionInterceptor(gatt -> attempts.incrementAndGet()); // out of range
        glasses.drop();
        TestEnv.waitFor(() -> attempts.get() > 0);
        // The reconnect loop must stop once the screen is destroyed.
        controller.pause().stop().destroy();
        int closed = attempts.get();
        Thread.sleep(5000); // a connect every 2 s; one may already be on its way
        // At one attempt every 2 s, a loop that kept running would add two or more attempts in 5
        // s. Only the one already under way is allowed.
        assertTrue(attempts.get() <= closed + 1);
    }

    /**
     * Every mode button. mode checks all of them so that exactly one is selected.
     */
    private static final int[] MODES = {R.id.btn_smart, R.id.btn_protect, R.id.btn_relax, R.id.btn_training,
            R.id.btn_experience, R.id.btn_sport, R.id.btn_sleep};

    /** Clicks a mode button and checks that it alone is selected. */
    private void mode(int id) {
        click(id);
        for (int other : MODES) {
            assertEquals(other == id, activity.findViewById(other).isSelected());
        }
    }

    @Test
    public void j9ModesWriteTheirCommands() throws Exception {
        connect();
        mode(R.id.btn_protect);
        assertEquals(Arrays.asList("EE6401", "EE6800", "EE6401"), glasses.commands);

        glasses.commands.clear();
        // Smart's last command depends on the hour the test runs: EE6400 from noon on, EE640001
        // before noon.
        boolean afternoon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        mode(R.id.btn_smart);
        assertEquals(Arrays.asList("EE6401", "EE6800", afternoon ? "EE6400" : "EE640001"), glasses.commands);
        // A second click on smart while it is already selected must write nothing, so the count
        // stays at 3.
        mode(R.id.btn_smart); // already on: the glasses stay in smart mode
        assertEquals(3, glasses.commands.size());
        idleFor(Duration.ofMinutes(30));
        // Thirty minutes of looper time must write exactly two timed commands, at indices 3 and 4.
        assertEquals(Arrays.asList("EE67000300", "EE67000400"), glasses.commands.subList(3, 5));

        glasses.commands.clear();
        // From 15:00 on, training also writes EE67000208, and EE67000200 fifteen minutes later.
        // Before 15:00 neither timed command is written.
        boolean training = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 15;
        mode(R.id.btn_training);
        List<String> train = new ArrayList<>(Arrays.asList("EE6401", "EE6800", "EE6401", "EE6800", "EE6403"));
        if (training) {
            train.add("EE67000208");
        }
        assertEquals(train, glasses.commands);
        idleFor(Duration.ofMinutes(15));
        if (training) {
            train.add("EE67000200");
        }
        assertEquals(train, glasses.commands);
    }

    /** Clicks protect (three commands, three status notifications) and returns the last upload. */
    private Map<String, String> protectAndUpload() throws InterruptedException {
        // Each of protect's three commands brings one status notification and one upload. The last
        // of them is at index before + 2; with 4 uploads before, that is index 6.
        int before = api.server.rangings.size();
        click(R.id.btn_protect);
        TestEnv.waitFor(() -> api.server.rangings.size() == before + 3);
        return api.server.rangings.get(before + 2);
    }

    @Test
    public void j10StatusShowsPowerAndUploads() throws Exception {
        // member_id is stored before connecting so that the uploads carry it.
        Hawk.put("member_id", "1001");
        glasses.distance = 42;
        glasses.temperature = 36.75f;
        glasses.illuminance = 250.5f;
        // 3650 mV must show as 71% on screen and upload as 71.
        glasses.battery = 3650;
        connect();
        Map<String, String> q = protectAndUpload();
        assertEquals("电量:71%", text(R.id.tv_power));
        assertEquals("1001", q.get("memberId"));
        assertEquals(glasses.device.getAddress(), q.get("mac"));
        assertEquals(glasses.device.getAddress(), q.get("bluetoothId"));
        assertEquals("42", q.get("ranging"));
        assertEquals("36.75", q.get("head_temperature"));
        assertEquals("250.5", q.get("illuminance"));
        assertEquals("71", q.get("remaining_capacity"));
        assertEquals("EE6401", q.get("usage_mode"));
    }

    @Test
    public void statusFramesShortIgnoredAndPowerBands() throws Exception {
        Hawk.put("member_id", "1001");
        connect();
        String power = text(R.id.tv_power);
        // A 14-byte status frame is too short and must leave the power text unchanged.
        glasses.notifyClients(Glasses.UART_NOTIFY, new byte[14]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(power, text(R.id.tv_power));

        // Each pair of values sits on either side of a band edge: 3601 gives 43 but 3600 gives 42,
        // 3441 gives 19 but 3440 gives 18, and so on down to 2800, which gives 0.
        int[] millivolts = {3700, 3601, 3600, 3441, 3440, 3141, 3140, 2801, 2800};
        String[] percent = {"100", "43", "42", "19", "18", "7", "6", "1", "0"};
        for (int i = 0; i < millivolts.length; i++) {
            glasses.battery = millivolts[i];
            assertEquals(percent[i], protectAndUpload().get("remaining_capacity"));
        }
    }

    @Test
    public void reSelectedButtonSelectsTheCommandsMode() {
        String[] commands = {"EE640001", "EE6400", "EE6401", "EE6403", "EE6409", "EE6402", "EE67000100"};
        // 0 matches no button, so EE67000100 must leave every mode button unselected.
        int[] buttons = {R.id.btn_smart, R.id.btn_smart, R.id.btn_protect, R.id.btn_training, R.id.btn_experience,
                R.id.btn_relax, 0};
        for (int i = 0; i < commands.length; i++) {
            // Clears the selection so that each command starts with nothing selected.
            activity.closeBtnView();
            activity.reSelectedButton(commands[i]);
            for (int button : MODES) {
                // The command is the assertion message, so a failure names the command that caused
                // it.
                assertEquals(commands[i], button == buttons[i], activity.findViewById(button).isSelected());
            }
        }
    }

    @Test
    public void member111OnlySelectsAndToasts() throws Exception {
        connect();
        // Set after connecting. From here on the buttons only select and toast, and no command may
        // reach the glasses.
        Hawk.put("member_id", "111");
        int[] buttons = {R.id.btn_protect, R.id.btn_smart, R.id.btn_training};
        String[] toasts = {"当前防控模式已选中", "当前智能模式已选中", "当前训练模式已选中"};
        for (int i = 0; i < buttons.length; i++) {
            mode(buttons[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        click(R.id.btn_connect);
        assertTrue(activity.findViewById(R.id.btn_connect).isSelected());
        assertEquals("当前按钮已选中", ShadowToast.getTextOfLatestToast());
        // The looper is idled so that any command still queued would have been written before the
        // empty check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(glasses.commands.isEmpty());
    }

    @Test
    public void notConnectedModeOpensDialogListingOnlyTeaiyang() {
        // Only a device named exactly teaiyang may be listed; teaiyang-2 and band must be filtered
        // out.
        new Glasses("teaiyang-2", mac());
        new Glasses("band", mac());
        click(R.id.btn_protect);
        ListView list = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list_device);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(glasses.device.getAddress(), ((BleDevice) list.getAdapter().getItem(0)).getMac());
        // Without a connection, protect opens the scan dialog and stays unselected.
        assertFalse(activity.findViewById(R.id.btn_protect).isSelected());
    }
}
