/*
 * Runs the account screens in Robolectric against the server and waitFor inherited from AppHost;
 * server.codeFor gives the code sent to a number, or null if none was sent. Helpers start a screen
 * through setup, type into fields, click and then drain the main Looper, and waitFor polls for
 * toasts or session changes that arrive after a server reply. Each test registers a fresh random
 * number, so tests do not share accounts.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirira.happysongs.ui.userCenter.LoginActivity;
import com.mirira.happysongs.ui.userCenter.MyWebviewActivity;
import com.mirira.happysongs.ui.userCenter.RgisterActivity;
import com.mirira.happysongs.ui.userCenter.UserCenterActivity;
import com.mirira.happysongs.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** Login, register with the printed code, reset password, and the agreement / privacy page. */
public class AccountTest extends AppHost {
    private static final String BAD_PHONE = "请输入正确的手机号码";

    /**
     * "15" followed by a number from 100000000 to 999999999 gives an 11-digit number from
     * 15100000000 to 15999999999.
     */
    static String newMobile() {
        return "15" + (100000000 + new Random().nextInt(900000000));
    }

    private static <A extends Activity> A start(Class<A> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is ready for
        // input when this returns.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Cleared first so that a toast from an earlier step cannot satisfy the next assertion.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // Runs the work posted to the main thread by the click; results that depend on a server
        // reply still need awaitToast or waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Opens the register or reset screen through its login-screen button and asks for a code. */
    private static RgisterActivity codeScreen(int button, String mobile) throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, button);
        // Robolectric only records the Intent from the login screen, so the test builds the next
        // screen from that Intent, keeping any extras the button set.
        RgisterActivity r = start(RgisterActivity.class, shadowOf(login).getNextStartedActivity());
        type(r, R.id.edt_activity_login_phone, mobile);
        click(r, R.id.but_code);
        awaitToast("验证码发送成功...");
        return r;
    }

    private static void submit(RgisterActivity r, String code, String password) {
        type(r, R.id.edt_activity_login_code, code);
        type(r, R.id.edt_activity_login_password, password);
        click(r, R.id.but_regitser);
    }

    private static void register(String mobile, String password) throws Exception {
        submit(codeScreen(R.id.but_regitser, mobile), server.codeFor(mobile), password);
        awaitToast("注册成功...");
        // Registering leaves the new user logged in, so the session is cleared to let the caller
        // start logged out.
        UserSession.clearUser();
    }

    private static void login(LoginActivity a, String mobile, String password) {
        type(a, R.id.edt_activity_login_phone, mobile);
        type(a, R.id.edt_activity_login_password, password);
        click(a, R.id.but_login);
    }

    private static void loginWorks(String mobile, String password) throws Exception {
        LoginActivity a = start(LoginActivity.class, null);
        login(a, mobile, password);
        // The session row appears only after the server reply, hence the wait.
        waitFor(() -> UserSession.getCurrentUser() != null);
        assertEquals(mobile, UserSession.getCurrentUser().getMobile());
        assertEquals(UserCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void login() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        LoginActivity a = start(LoginActivity.class, null);
        // A 10-digit number and, next, a 5-character password are refused on the device, so these
        // toasts are checked at once; secret2 passes the local check and is refused by the server,
        // hence the wait.
        login(a, "1381234567", "secret1");
        assertEquals(BAD_PHONE, ShadowToast.getTextOfLatestToast());
        login(a, mobile, "12345");
        assertEquals("密码输入有误!", ShadowToast.getTextOfLatestToast());
        login(a, mobile, "secret2");
        awaitToast("密码错误");
        assertNull(UserSession.getCurrentUser());
        assertNull(shadowOf(a).getNextStartedActivity());
        loginWorks(mobile, "secret1");
    }

    @Test
    public void registerWithPrintedCodeAndCountdown() throws Exception {
        String mobile = newMobile();
        RgisterActivity r = codeScreen(R.id.but_regitser, mobile);
        String code = server.codeFor(mobile);
        // Four digits, the length the local check in inputRulesAndServerRefusals accepts (1234)
        // while refusing three (123).
        assertTrue(code.matches("\\d{4}"));
        Button b = r.findViewById(R.id.but_code);
        assertFalse(b.isEnabled());
        // Right after sending, the button is disabled and counts down from 30; one idled second
        // makes it 29, and after 30 seconds in all it is enabled again with empty text.
        assertEquals("重新发送(30)", b.getText().toString());
        assertEquals(r.getResources().getColor(R.color.gray_80), b.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("重新发送(29)", b.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertTrue(b.isEnabled());
        assertEquals("", b.getText().toString());
        assertNotNull(b.getBackground());
        // Two more seconds change nothing, so the countdown has stopped instead of running below
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("", b.getText().toString());

        // Picks a code that cannot equal the real one: 1111 if the code is 0000, else 0000.
        submit(r, code.equals("0000") ? "1111" : "0000", "secret1");
        awaitToast("验证码错误");
        assertNull(UserSession.getCurrentUser());
        submit(r, code, "secret1");
        awaitToast("注册成功...");
        assertEquals(mobile, UserSession.getCurrentUser().getMobile());
        assertTrue(r.isFinishing());
    }

    @Test
    public void resetPassword() throws Exception {
        String mobile = newMobile();
        register(mobile, "secret1");
        // The forget button opens the same screen in reset mode; the two logins below check that
        // the old password is refused and the new one works.
        submit(codeScreen(R.id.but_forget, mobile), server.codeFor(mobile), "secret9");
        awaitToast("重置密码成功...");
        UserSession.clearUser();
        login(start(LoginActivity.class, null), mobile, "secret1");
        awaitToast("密码错误");
        loginWorks(mobile, "secret9");
    }

    @Test
    public void privacyPageLoadsItsUrlAndReloads() {
        LoginActivity a = start(LoginActivity.class, null);
        click(a, R.id.tv_secret);
        Intent intent = shadowOf(a).getNextStartedActivity();
        String url = intent.getStringExtra("url");
        assertTrue(url.endsWith("privacy.html"));
        MyWebviewActivity w = start(MyWebviewActivity.class, intent);
        WebView view = w.findViewById(R.id.webView);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) w.findViewById(R.id.tv_title)).getText().toString());
        // Loading another page first makes the next check prove that the reload button loads url
        // again.
        view.loadUrl("about:blank");
        click(w, R.id.ib_reset_load);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        // A failed load: the platform still reports the page finished, and the error layout stays.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        // A dynamic proxy builds the request: getUrl returns the page URL, isForMainFrame returns
        // true, and every other method returns null.
        WebResourceRequest page = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : m.getName().equals("isForMainFrame") ? (Object) true : null);
        client.onReceivedError(view, page, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        client.onPageFinished(view, url);
        assertEquals(View.VISIBLE, w.findViewById(R.id.lin_msg).getVisibility());
        assertEquals(View.GONE, view.getVisibility());
        // A clean start and finish afterwards clears the error, so the page shows again.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        assertEquals(View.GONE, w.findViewById(R.id.lin_msg).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void inputRulesAndServerRefusals() throws Exception {
        RgisterActivity r = start(RgisterActivity.class, null);
        // Each is refused on the device (empty, starting with 12, ten digits, a letter in eleven
        // characters): the button stays enabled and the server issues no code.
        for (String bad : new String[]{"", "12812345678", "1381234567", "1381234567a"}) {
            type(r, R.id.edt_activity_login_phone, bad);
            click(r, R.id.but_code);
            assertEquals(bad, BAD_PHONE, ShadowToast.getTextOfLatestToast());
            assertTrue(r.findViewById(R.id.but_code).isEnabled());
            assertNull(server.codeFor(bad));
        }
        String mobile = newMobile();
        type(r, R.id.edt_activity_login_phone, mobile);
        submit(r, "123", "secret1");
        assertEquals("验证码输入有误!", ShadowToast.getTextOfLatestToast());
        submit(r, "1234", "12345");
        assertEquals("密码输入有误!", ShadowToast.getTextOfLatestToast());

        // Extra type 1 opens the screen in reset mode, where the server refuses to send a code to
        // a number that was never registered.
        RgisterActivity reset = start(RgisterActivity.class, new Intent().putExtra("type", 1));
        type(reset, R.id.edt_activity_login_phone, mobile);
        click(reset, R.id.but_code);
        awaitToast("该手机号未注册");
        register(mobile, "secret1");
        // The first screen is in register mode, so it now refuses the number registered just
        // above.
        type(r, R.id.edt_activity_login_phone, mobile);
        click(r, R.id.but_code);
        awaitToast("该手机号已注册");
    }
}
