/*
 * Drives FirmwareUpdateActivity against simulated glasses and a test server. serve writes the
 * OTA.properties and firmware file that the activity fetches, connect picks the glasses from the
 * scan dialog, and sure confirms the version dialog. Each test then checks what reached the
 * glasses' flash, which toast showed and whether the screen finished. The Glasses subclass can
 * drop the link when an OTA write starts with a chosen command byte, which lets one test cut the
 * update off during the erase. The firmware is 10000 bytes from a fixed seed, so every run writes
 * the same image.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.teaiyang.dialog.VerDialog;
import com.clj.teaiyang.firmware.BluetoothLeClass;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import glasses.Glasses;

/** J12 firmware update over Bluetooth, from FirmwareUpdateActivity to the glasses' flash. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private static final byte[] FIRMWARE = new byte[10000];
    static {
        new Random(12).nextBytes(FIRMWARE);
    }
    /**
     * Grows by one for each test, so every test's glasses get a new address: the first ends in 01,
     * the tenth in 0A.
     */
    private static int devices;
    @Rule
    public final TestEnv.Api api = new TestEnv.Api();
    private Glasses glasses;
    private FirmwareUpdateActivity activity;
    /** The OTA command at which the glasses drop the link instead of answering. */
    private int dropAt = -1;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        glasses = new Glasses("teaiyang", String.format("C0:FF:EE:00:01:%02X", ++devices)) {
            @Override
            protected void received(Client client, UUID characteristic, byte[] value) {
                // Only writes to OTA_WRITE whose first byte equals dropAt are swallowed. The drop
                // is posted to the main looper instead of running inside the write callback, and
                // every other write reaches the normal Glasses handling.
                if (OTA_WRITE.equals(characteristic) && value[0] == dropAt) {
                    new Handler(Looper.getMainLooper()).post(this::drop);
                } else {
                    super.received(client, characteristic, value);
                }
            }
        };
        // setup takes the activity through create, start and resume and makes it visible, so its
        // buttons can be clicked at once.
        activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // BleManager is a singleton shared by all tests, so a scan left running is cancelled
        // before the next test starts.
        BleManager.getInstance().cancelScan();
    }

    /** OTA.properties for version 2 with firmware as its file; null: no file. */
    private void serve(byte[] firmware) throws Exception {
        // id and version are the same in every call; without a file line the config names no
        // firmware to fetch.
        String props = "id=2\nversion=2.0\n";
        if (firmware != null) {
            // The image is written beside OTA.properties in api's root, and the file=fw.bin line
            // names it.
            Files.write(new File(api.getRoot(), "fw.bin").toPath(), firmware);
            props += "file=fw.bin\n";
        }
        Files.write(new File(api.getRoot(), "OTA.properties").toPath(), props.getBytes());
    }

    private boolean connected() {
        return BleManager.getInstance().isConnected(new BleDevice(glasses.device, 0));
    }

    /** btnConnect, then connect on the glasses' row of the device dialog. */
    private void connect() throws InterruptedException {
        activity.findViewById(R.id.btn_connect_blt).performClick();
        // The scan dialog is the latest AlertDialog, and exactly one device, these glasses, must
        // appear in its list.
        ListView list = ShadowAlertDialog.getLatestDialog().findViewById(R.id.list_device);
        TestEnv.waitFor(() -> list.getAdapter().getCount() == 1);
        // getView builds the row directly, so its connect button can be clicked without the list
        // ever being laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_connect).performClick();
        TestEnv.waitFor(this::connected);
    }

    /** The button of the 固件升级 dialog that update opened. */
    private static void sure() {
        Dialog ver = ShadowDialog.getLatestDialog();
        // Checking the title first makes sure the click lands on the version dialog and not on the
        // earlier scan dialog.
        assertEquals("固件升级", ((TextView) ver.findViewById(R.id.tv_title)).getText().toString());
        ver.findViewById(R.id.btn_sure).performClick();
    }

    private static byte[] image(Glasses glasses, int addr) {
        // Copies FIRMWARE.length bytes of flash from addr. With addr 81920 that is bytes 81920 to
        // 91919.
        return Arrays.copyOfRange(glasses.flash, addr, addr + FIRMWARE.length);
    }

    @Test
    public void j12UpdateWritesTheServedFirmwareToTheGlasses() throws Exception {
        serve(FIRMWARE);
        connect();
        activity.findViewById(R.id.btn_update).performClick();
        sure();
        TestEnv.waitFor(activity::isFinishing);
        assertEquals("正在更新", TestEnv.toast());
        // 5 * 16 * 1024 = 81920. The image must be found there, and the glasses' bank must hold
        // that address afterwards.
        assertArrayEquals(FIRMWARE, image(glasses, 5 * 16 * 1024));
        assertEquals(5 * 16 * 1024, glasses.bank);
    }

    @Test
    public void linkLostWhileErasingEndsTheUpdate() throws Exception {
        // The glasses drop the link at the first page-erase command, so the update must end with
        // the failure toast while the screen stays open.
        dropAt = FirmwareUpdateActivity.OTA_CMD_PAGE_ERASE;
        serve(FIRMWARE);
        connect();
        activity.findViewById(R.id.btn_update).performClick();
        sure();
        TestEnv.waitFor(() -> "更新失败".equals(TestEnv.toast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void updateWithoutConnectedGlassesAsksToConnect() throws Exception {
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals("请连接蓝牙!", TestEnv.toast());
        // performClick and a direct onClick call show different toasts, so both ways into the
        // handler are checked before connecting.
        activity.onClick(activity.findViewById(R.id.btn_update));
        assertEquals("请先连接蓝牙!", TestEnv.toast());
        connect();
        glasses.drop();
        // After the drop the glasses must read as disconnected again, and the update button must
        // then behave as it did before any connection and open no VerDialog.
        TestEnv.waitFor(() -> !connected());
        activity.findViewById(R.id.btn_update).performClick();
        assertEquals("请连接蓝牙!", TestEnv.toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof VerDialog);
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyUrlOrTooSmallFileWritesNothing() throws Exception {
        // A config without a file line must end in the empty-URL toast.
        serve(null);
        connect();
        activity.findViewById(R.id.btn_update).performClick();
        sure();
        TestEnv.waitFor(() -> "升级链接为空!".equals(TestEnv.toast()));
        // A 99-byte firmware file must be rejected with the invalid-config toast.
        serve(new byte[99]);
        activity.findViewById(R.id.btn_update).performClick();
        sure();
        TestEnv.waitFor(() -> "请选择有效的配置文件".equals(TestEnv.toast()));
        assertFalse(activity.isFinishing());
        // Nothing may reach flash: it must still equal a new array of the same length.
        assertArrayEquals(new byte[glasses.flash.length], glasses.flash);
    }

    @Test
    public void device8010WritesTheOtherBankAnd8010HTheAnsweredAddress() throws Exception {
        serve(FIRMWARE);
        // Starting with bank at 81920, the update must write the other bank, at address 0.
        glasses.bank = 5 * 16 * 1024;
        connect();
        activity.onClick(activity.findViewById(R.id.btn_update));
        sure();
        TestEnv.waitFor(activity::isFinishing);
        assertArrayEquals(FIRMWARE, image(glasses, 0));
        // This device must end with mtuSize 247; the next device, with nvdsType 0x10, must end
        // with 512.
        assertEquals(247, BluetoothLeClass.getInstance().mtuSize);

        // With nvdsType 0x10 and bank 40960, the glasses must be written at the address they
        // report, 40960.
        glasses.nvdsType = 0x10;
        glasses.bank = 40960;
        // A new activity is built because the first one finished after its update.
        activity = Robolectric.buildActivity(FirmwareUpdateActivity.class).setup().get();
        connect();
        activity.findViewById(R.id.btn_update).performClick();
        sure();
        TestEnv.waitFor(activity::isFinishing);
        assertArrayEquals(FIRMWARE, image(glasses, 40960));
        assertEquals(512, BluetoothLeClass.getInstance().mtuSize);
    }
}
