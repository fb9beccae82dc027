/*
 * Drives LaunchActivity through its consent dialog while TestEnv.Api serves app-upgrade.properties
 * and the apk from a per-test temporary folder. Version id 2 must lead through a VerDialog
 * download to the unknown-sources settings and then the installer, and a failed download must lead
 * to a retry button. No properties file, or id 1, must route to LoginActivity, or to
 * GlassesActivity once a user is stored. Every asynchronous step is awaited through
 * TestEnv.waitFor.
 */
package com.clj.teaiyang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clj.teaiyang.dialog.VerDialog;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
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


/** J2 app update and J3 routing, from LaunchActivity's 同意. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Seed 1 gives the same 50000 bytes on every run, so the downloaded file can be compared byte
     * for byte.
     */
    private static final byte[] APK = new byte[50000];
    static {
        new java.util.Random(1).nextBytes(APK);
    }
    @Rule
    public final TestEnv.Api api = new TestEnv.Api();

    /**
     * newerVersionDownloadsAndInstalls turns the permission on, while the other tests expect the
     * settings screen that the app opens when it is off.
     */
    @After
    public void tearDown() {
        // Robolectric keeps this setting from one test to the next.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** Serves app-upgrade version id from file (null: no version), starts LaunchActivity and agrees. */
    private LaunchActivity agree(int id, String file) throws Exception {
        // With file null nothing is written, so the server has no app-upgrade.properties for the
        // app to read.
        if (file != null) {
            Files.write(api.newFile("app-upgrade.properties").toPath(),
                    ("id=" + id + "\nversion=1.1\nfile=" + file + "\n").getBytes());
        }
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // setup brings the activity to resumed, with the consent dialog as the latest AlertDialog;
        // clicking its tv_agree starts the version check that these tests observe.
        ShadowAlertDialog.getLatestDialog().getWindow().findViewById(R.id.tv_agree).performClick();
        return a;
    }

    /**
     * Waits until the activity has started another one, then takes that intent off the queue, so
     * two calls in a row return two different intents.
     */
    private static Intent next(Activity a) throws InterruptedException {
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        Files.write(api.newFile("app.apk").toPath(), APK);
        LaunchActivity a = agree(2, "app.apk");
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerDialog);
        Dialog ver = ShadowDialog.getLatestDialog();
        assertEquals("版本升级", ((TextView) ver.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("最新版本:1.1", ((TextView) ver.findViewById(R.id.tv_version)).getText().toString());
        ver.findViewById(R.id.btn_sure).performClick();

        Intent settings = next(a);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen only opens after the download, so by then the progress must read 100
        // and installApp.apk must hold exactly APK.
        assertEquals(100, ((ProgressBar) ver.findViewById(R.id.progress_bar)).getProgress());
        File apk = new File(a.getExternalFilesDir("download"), "installApp.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

        // Settings answers RESULT_CANCELED even when the user allowed the app to install.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Despite RESULT_CANCELED, the app must go on to the installer, judging by the permission
        // set just above.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent install = next(a);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.clj.teaiyang.fileProvider/download/installApp.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        // No app.apk exists yet, so the download must fail and show the 下载失败 toast.
        LaunchActivity a = agree(2, "app.apk");
        TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VerDialog);
        Dialog ver = ShadowDialog.getLatestDialog();
        TextView sure = ver.findViewById(R.id.btn_sure);
        sure.performClick();
        TestEnv.waitFor(() -> "下载失败".equals(TestEnv.toast()));
        assertEquals("重试", sure.getText().toString());
        assertEquals(View.VISIBLE, sure.getVisibility());
        assertEquals(View.GONE, ver.findViewById(R.id.progress_bar).getVisibility());

        Files.write(api.newFile("app.apk").toPath(), APK);
        sure.performClick();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next(a).getAction());
    }

    @Test
    public void noNewerVersionRoutesByStoredUser() throws Exception {
        // Without a properties file, and then with id 1, the app must route to LoginActivity.
        assertEquals(LoginActivity.class.getName(), next(agree(0, null)).getComponent().getClassName());
        LaunchActivity a = agree(1, "app.apk");
        assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
        TestEnv.waitFor(a::isFinishing);

        Hawk.put("userinfo", new LoginBean());
        // agree is not reused here because newFile would fail on the app-upgrade.properties
        // already written in this test, which still serves id 1.
        LaunchActivity b = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ShadowAlertDialog.getLatestDialog().getWindow().findViewById(R.id.tv_agree).performClick();
        assertEquals(GlassesActivity.class.getName(), next(b).getComponent().getClassName());
    }
}
