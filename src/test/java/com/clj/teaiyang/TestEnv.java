package com.clj.teaiyang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import api.ApiServer;

/** What the tests share: the API stand-in behind the proxy setting, waiting, the last toast. */
final class TestEnv {

    /** The API stand-in for one test: its files in this temporary folder, the proxy setting pointed at it. */
    static final class Api extends TemporaryFolder {
        ApiServer server;

        @Override
        protected void before() throws Throwable {
            super.before();
            server = ApiServer.start(0, getRoot());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }

        @Override
        protected void after() {
            server.stop();
            super.after();
        }
    }

    /** Runs the main looper until done holds; fails after 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the last toast shown through ToastUtil, or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }
}
