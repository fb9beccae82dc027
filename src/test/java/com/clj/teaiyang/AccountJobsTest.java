/*
 * Robolectric tests of the account screens against the api rule's server, which records texted
 * messages in sms and accounts in members keyed by phone number. Helpers start an activity through
 * its full setup, fill fields, fetch a freshly sent code and return the class of the next started
 * screen. Each test then drives the activities through their public click methods and checks
 * toasts, Hawk keys and the server's records.
 */
package com.clj.teaiyang;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;


/** J4 SMS code, J5 login, J6 register, J7 personal info, J16 session expiry, and their checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PHONE = "13912345678";
    /**
     * The rule supplies the server whose sms list and members map the tests inspect; its newFile
     * and stop are also used below.
     */
    @Rule
    public final TestEnv.Api api = new TestEnv.Api();

    private static <T extends Activity> T start(Class<T> type) {
        // setup() runs the activity through create, start, resume and visible, so the returned
        // activity is on screen.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String started(Activity a) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so successive calls return successive
        // screens.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Runs a getCode click and returns the code the stand-in texted to mobile. */
    private String code(Runnable click, String mobile) throws InterruptedException {
        // The count taken before the click picks out this click's message even when earlier steps
        // already sent others.
        int sent = api.server.sms.size();
        click.run();
        TestEnv.waitFor(() -> api.server.sms.size() > sent && "发送成功".equals(TestEnv.toast()));
        String sms = api.server.sms.get(sent);
        assertTrue(sms.startsWith(mobile + " "));
        // Example: a message "13912345678 ...验证码是482913..." yields "482913"; a message without six
        // digits after that marker comes back whole.
        return sms.replaceAll(".*验证码是(\\d{6}).*", "$1");
    }

    private void codeLogin(LoginActivity a, String mobile) throws InterruptedException {
        fill(a, R.id.et_phone, mobile);
        fill(a, R.id.et_code, code(() -> a.getCode(a.findViewById(R.id.bt_getcode)), mobile));
        a.login(null);
        // The login screen finishing is the sign of success; failed logins keep it open.
        TestEnv.waitFor(a::isFinishing);
    }

    private String register(String mobile) throws InterruptedException {
        RegisterActivity r = start(RegisterActivity.class);
        fill(r, R.id.et_phone, mobile);
        fill(r, R.id.et_code, code(() -> r.getcode(r.findViewById(R.id.get_code)), mobile));
        ((CheckBox) r.findViewById(R.id.ck_zhuce)).setChecked(true);
        // Registration is refused unless the agreement box is ticked first, as inputChecks shows.
        r.btnRegiter(null);
        return started(r);
    }

    @Test
    public void smsCodeCountsDown() throws Exception {
        LoginActivity a = start(LoginActivity.class);
        TextView button = a.findViewById(R.id.bt_getcode);
        fill(a, R.id.et_phone, PHONE);
        code(button::performClick, PHONE);
        // Right after sending, the button shows 60 seconds left and cannot be clicked again.
        assertEquals("60", button.getText().toString());
        assertFalse(button.isClickable());
        // Moving the clock 60 seconds and draining the main looper runs the pending countdown
        // steps, so the button resets.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("发送验证码", button.getText().toString());
        assertTrue(button.isClickable());
    }

    @Test
    public void loginByCodeAndByPassword() throws Exception {
        // Gives the server a password account; the second login puts the password in the code
        // field.
        Files.write(api.newFile("accounts.properties").toPath(), "13800000000=secret\n".getBytes());
        LoginActivity a = start(LoginActivity.class);
        codeLogin(a, PHONE);
        assertEquals(GlassesActivity.class.getName(), started(a));
        String id = api.server.members.get(PHONE).get("id");
        // After a code login, the user info and both id keys in Hawk all hold the id the server
        // gave this number.
        assertEquals(id, ((LoginBean) Hawk.get("userinfo")).getId());
        assertEquals(id, Hawk.get("member_id"));
        assertEquals(id, Hawk.get("user_id"));

        LoginActivity b = start(LoginActivity.class);
        fill(b, R.id.et_phone, "13800000000");
        fill(b, R.id.et_code, "secret");
        b.login(null);
        TestEnv.waitFor(b::isFinishing);
        assertEquals(GlassesActivity.class.getName(), started(b));
        assertEquals(api.server.members.get("13800000000").get("id"), Hawk.get("user_id"));
    }

    @Test
    public void registerOpensByPerfect() throws Exception {
        LoginActivity before = start(LoginActivity.class);
        // A different number logs in first, so the later checks show that registering switches the
        // session to the new account.
        codeLogin(before, "13166667777");
        started(before);
        // A new account has perfect "0", so registration leads to the personal info screen rather
        // than the main one.
        assertEquals(PersonInfoActivity.class.getName(), register(PHONE));
        assertTrue(Hawk.contains("userinfo"));
        assertEquals(api.server.members.get(PHONE).get("id"), Hawk.get("member_id"));
        assertEquals("0", api.server.members.get(PHONE).get("perfect"));
        PersonInfoActivity p = start(PersonInfoActivity.class);
        fill(p, R.id.et_name, "新用户");
        fill(p, R.id.et_age, "11");
        p.btnAdd(null);
        TestEnv.waitFor(p::isFinishing);
        assertEquals("新用户", api.server.members.get(PHONE).get("name"));
        assertEquals("11", api.server.members.get(PHONE).get("age"));
        // Saving changed only the newly registered account, not the one logged in before.
        assertEquals("0", api.server.members.get("13166667777").get("perfect"));
        // Once the info is saved, registering the same number again goes straight to the main
        // screen and creates no second account.
        assertEquals(GlassesActivity.class.getName(), register(PHONE));
        assertEquals(2, api.server.members.size());

        RegisterActivity r = start(RegisterActivity.class);
        r.showAgreement(r.findViewById(R.id.tv_agreement));
        Intent web = shadowOf(r).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("用户协议", web.getStringExtra("title"));
        r.goBack(null);
        assertTrue(r.isFinishing());
    }

    @Test
    public void personInfoNeedsLoginThenSaves() throws Exception {
        PersonInfoActivity p = start(PersonInfoActivity.class);
        // Without a saved login the screen opens LoginActivity, yet it stays open itself.
        assertEquals(LoginActivity.class.getName(), started(p));
        p.btnAdd(null);
        TestEnv.waitFor(() -> "用户不存在".equals(TestEnv.toast()));
        assertFalse(p.isFinishing());
        codeLogin(start(LoginActivity.class), PHONE);

        int[] ids = {R.id.et_name, R.id.et_guardian_mobile, R.id.et_first_mobile, R.id.et_age,
                R.id.et_left_eye, R.id.et_right_eye, R.id.et_eye_od, R.id.et_eye_os,
                R.id.et_naked_eye_od, R.id.et_naked_eye_os, R.id.et_ety_tongju, R.id.et_check_eye,
                R.id.et_left_eye_dc, R.id.et_left_eye_ds, R.id.et_right_eye_dc, R.id.et_right_eye_ds};
        String[] keys = {"name", "urgentTelephone", "myTelephone", "age", "CornealLeft", "CornealRight",
                "axisOd", "axisOs", "nakedOd", "nakedOs", "astiPup", "correctOs",
                "degreesLeftDc", "degreesLeftDs", "degreesRightDc", "degreesRightDs"};
        for (int i = 0; i < ids.length; i++) {
            // The first field gets a name and field i gets the text of i, so each stored value
            // shows which field it came from.
            fill(p, ids[i], i == 0 ? "张三" : String.valueOf(i));
        }
        p.btnAdd(null);
        TestEnv.waitFor(p::isFinishing);
        assertEquals("保存成功", TestEnv.toast());
        Map<String, String> member = api.server.members.get(PHONE);
        for (int i = 0; i < ids.length; i++) {
            // ids and keys pair up by index; the key is the failure message, naming the field that
            // was stored wrongly.
            assertEquals(keys[i], i == 0 ? "张三" : String.valueOf(i), member.get(keys[i]));
        }
        assertEquals("1", member.get("perfect"));
    }

    @Test
    public void sessionExpiryReturnsToLogin() throws Exception {
        // A one-element array, so the server handler, a lambda, reads whatever answer the test
        // puts in later.
        String[] answer = {"{\"status\":4004,\"msg\":\"未登录,跳转到登录页面\"}"};
        // Port 0 lets the system choose a free port, which is read back below for the proxy
        // setting.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer[0].getBytes(UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Routing plain HTTP through this proxy makes the app's requests receive answer[0]
        // whatever their path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Hawk.put("userinfo", new LoginBean());
            RegisterActivity other = start(RegisterActivity.class);
            LaunchActivity launch = start(LaunchActivity.class);
            // LaunchActivity first shows a dialog whose agree button must be tapped before it goes
            // on.
            ShadowAlertDialog.getLatestDialog().getWindow().findViewById(R.id.tv_agree).performClick();
            TestEnv.waitFor(() -> "未登录,跳转到登录页面".equals(TestEnv.toast()));
            assertFalse(Hawk.contains("userinfo"));
            assertEquals(LoginActivity.class.getName(), started(launch));
            // The expired answer also finishes the other open screen, not just the launcher.
            assertTrue(other.isFinishing());
            assertTrue(launch.isFinishing());

            // An answer that is not JSON, or has no data, fails the version check: the app goes on to login.
            for (String broken : new String[] {"<html>", "{\"status\":200,\"msg\":\"成功\"}"}) {
                answer[0] = broken;
                LaunchActivity again = start(LaunchActivity.class);
                ShadowAlertDialog.getLatestDialog().getWindow().findViewById(R.id.tv_agree).performClick();
                assertEquals(LoginActivity.class.getName(), started(again));
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void inputChecks() {
        LoginActivity l = start(LoginActivity.class);
        l.getCode(null);
        assertEquals("请输入手机号", TestEnv.toast());
        // An 11-digit number can still be rejected as malformed, while PHONE is accepted.
        fill(l, R.id.et_phone, "12345678901");
        l.getCode(null);
        assertEquals("请输入正确的手机号", TestEnv.toast());
        l.login(null);
        assertEquals("请输入正确的手机号", TestEnv.toast());
        fill(l, R.id.et_phone, PHONE);
        l.login(null);
        assertEquals("请输入手机验证码", TestEnv.toast());

        RegisterActivity r = start(RegisterActivity.class);
        r.btnRegiter(null);
        assertEquals("请输入手机号", TestEnv.toast());
        fill(r, R.id.et_phone, "1391234567");
        r.getcode(null);
        assertEquals("请输入正确的手机号", TestEnv.toast());
        fill(r, R.id.et_phone, PHONE);
        r.btnRegiter(null);
        assertEquals("请输入验证码", TestEnv.toast());
        fill(r, R.id.et_code, "123456");
        r.btnRegiter(null);
        assertEquals("请阅读并勾选协议", TestEnv.toast());
        // The refused code request left the button label unchanged, and none of these attempts
        // opened another screen.
        assertEquals("发送验证码", ((TextView) r.findViewById(R.id.get_code)).getText().toString());
        assertNull(shadowOf(r).getNextStartedActivity());
    }

    @Test
    public void refusalsAndFailures() throws Exception {
        LoginActivity l = start(LoginActivity.class);
        fill(l, R.id.et_phone, PHONE);
        fill(l, R.id.et_code, "123456");
        l.login(null);
        TestEnv.waitFor(() -> "登录失败，请检测账号密码".equals(TestEnv.toast()));
        assertFalse(Hawk.contains("user_id"));
        assertFalse(l.isFinishing());

        RegisterActivity r = start(RegisterActivity.class);
        fill(r, R.id.et_phone, PHONE);
        fill(r, R.id.et_code, "123456");
        ((CheckBox) r.findViewById(R.id.ck_zhuce)).setChecked(true);
        r.btnRegiter(null);
        TestEnv.waitFor(() -> "验证码错误".equals(TestEnv.toast()));
        assertFalse(Hawk.contains("userinfo"));

        // With the server down, sending a code fails and nothing is recorded; the phone number
        // filled in earlier is reused.
        api.server.stop();
        l.getCode(null);
        TestEnv.waitFor(() -> "发送失败".equals(TestEnv.toast()));
        assertTrue(api.server.members.isEmpty() && api.server.sms.isEmpty());
    }
}
