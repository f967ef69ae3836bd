/*
 * Runs login, the session check and logout through the real screens, using the open, click, type,
 * login and loginAs helpers of ScreenTest and reading the stored token through sp(). Server
 * answers come from stub, so each test starts from a known login state.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.Setting;

public class LoginJobTest extends ScreenTest {

    @Test
    public void loginFromTheAccountTabOpensIt() throws Exception {
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.btn_my);
        // The account tab starts LoginActivity for a result; the test runs that request itself and
        // hands the result code 2000 back through receiveResult, and that is what brings the
        // username onto the tab.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = login(request.intent, "13800000001", "abc123");
        assertEquals(2000, shadowOf(login).getResultCode());
        assertNotNull(sp().getString("token", null));
        shadowOf(main).receiveResult(request.intent, 2000, shadowOf(login).getResultIntent());
        waitUntil("the account tab", () -> "13800000001".equals(
                ((TextView) main.findViewById(R.id.tv_username)).getText().toString()));
    }

    @Test
    public void loginRefusesEmptyFieldsAndAsksForACaptchaAfterWrongPasswords() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent());
        // Fields are checked account first, then password, and each empty field stops the attempt
        // with its own toast.
        click(login, R.id.login_login);
        assertEquals("请输入账号", toast());
        type(login, R.id.login_name, "13800000002");
        click(login, R.id.login_login);
        assertEquals("请输入密码", toast());
        type(login, R.id.login_password, "wrong1");
        click(login, R.id.login_login);
        waitUntil("the refusal", () -> "密码输入错误".equals(toast()));
        // The second wrong password makes the server demand a captcha, whose image then loads as
        // the view's background.
        click(login, R.id.login_login);
        View captcha = login.findViewById(R.id.iv_validateCode);
        waitUntil("the captcha", () -> captcha.getBackground() != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_validateCode).getVisibility());
        // Cleared so that the next assertion sees the new toast and not the earlier refusal.
        ShadowToast.reset();
        click(login, R.id.login_login);
        assertEquals("请输入验证码", toast());
        Drawable image = captcha.getBackground();
        // Picks a code sure to differ from the last one issued: 4321 when that code is 1234,
        // otherwise 1234.
        type(login, R.id.login_validateCode, "1234".equals(stub.lastCaptchaCode()) ? "4321" : "1234");
        type(login, R.id.login_password, "abc123");
        click(login, R.id.login_login);
        waitUntil("the captcha refusal", () -> "验证码错误".equals(toast()));
        // A refused captcha loads a new image, seen here as a different background object.
        waitUntil("a new captcha", () -> captcha.getBackground() != image);
        assertFalse(login.isFinishing());
        assertNull(sp().getString("token", null));
        // Read after the refresh, so this is the code for the image now shown.
        type(login, R.id.login_validateCode, stub.lastCaptchaCode());
        click(login, R.id.login_login);
        waitUntil("the login", login::isFinishing);
        assertNotNull(sp().getString("token", null));
        // a new login screen starts a new session, which needs no captcha
        login(new Intent(), "13800000002", "abc123");
    }

    @Test
    public void sessionCheckKeepsALoginTheStandInKnows() throws Exception {
        // a stale token cleared at start is StartJobTest's case
        loginAs(2);
        open(MainActivity.class, new Intent());
        awaitSessionChecks();
        assertEquals("token-2", sp().getString("token", null));
    }

    @Test
    public void logoutClearsTheLoginAndOpensHome() throws Exception {
        loginAs(1);
        Setting setting = open(Setting.class, new Intent());
        click(setting, R.id.btn_logout);
        // Logout first asks in a dialog tagged WARN_DIALOG_FRAGMENT; its OK clears every stored
        // preference, starts MainActivity and finishes the settings screen.
        waitUntil("the warning", () -> setting.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT") != null);
        DialogFragment warn = (DialogFragment) setting.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT");
        warn.getView().findViewById(R.id.btn_ok).performClick();
        assertTrue(sp().getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), nextStarted(setting));
        assertTrue(setting.isFinishing());
    }
}
