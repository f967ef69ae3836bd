/*
 * Exercises password recovery through the real screens, using codes read from stub so each step
 * submits what the stub issued. The captcha screen hands off either to the reset screen or to the
 * SMS step, and a successful reset writes the new password into the stub's member record.
 * findPassword and reset each fill one screen and press next, then return at once; the caller
 * waits for the asynchronous answer. The tests either follow the chain through to a login with the
 * new password, or walk the refusal toasts one field at a time.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cn.lorlavik.tekismmall.activity.FindPasswordActivity;
import cn.lorlavik.tekismmall.activity.ForgetPasswordStp2Activity;
import cn.lorlavik.tekismmall.activity.PasswdResetActivity;

public class PasswordJobTest extends ScreenTest {

    /**
     * Waits for the captcha image before typing, so the code read from stub belongs to the captcha
     * this screen has loaded. An empty mobile still goes through every step, and the refusal test
     * relies on that.
     */
    private FindPasswordActivity findPassword(String mobile) throws Exception {
        FindPasswordActivity find = open(FindPasswordActivity.class, new Intent());
        ImageView captcha = find.findViewById(R.id.iv_validateCode);
        waitUntil("the captcha", () -> captcha.getDrawable() != null);
        type(find, R.id.et_username, mobile);
        type(find, R.id.et_validateCode, stub.lastCaptchaCode());
        click(find, R.id.btn_next);
        return find;
    }

    private PasswdResetActivity reset(Intent intent, String code, String password) {
        PasswdResetActivity reset = open(PasswdResetActivity.class, intent);
        type(reset, R.id.et_mailtoken, code);
        type(reset, R.id.et_first, password);
        type(reset, R.id.et_second, password);
        click(reset, R.id.btn_next);
        return reset;
    }

    @Test
    public void findPasswordThenLogInWithTheNewOne() throws Exception {
        FindPasswordActivity find = findPassword("13800000002");
        IntentForResult[] request = new IntentForResult[1];
        // The one-slot array lets the lambda keep the request it polled.
        // getNextStartedActivityForResult removes it from the queue, so a second call would find
        // nothing.
        waitUntil("the reset screen", () -> (request[0] = shadowOf(find).getNextStartedActivityForResult()) != null);
        PasswdResetActivity reset = reset(request[0].intent, stub.smsCode("13800000002"), "newpass1");
        waitUntil("the reset", reset::isFinishing);
        assertEquals("找回密码成功，请重新登录", toast());
        // The reset screen was opened on its own, so its result code is handed back to the captcha
        // screen here, which is then expected to finish.
        shadowOf(find).receiveResult(request[0].intent, shadowOf(reset).getResultCode(), null);
        assertTrue(find.isFinishing());
        login(new Intent(), "13800000002", "newpass1");
    }

    @Test
    public void findPasswordRefusesMissingFieldsAnUnknownMobileAndAWrongCaptcha() throws Exception {
        FindPasswordActivity find = findPassword("");
        assertEquals("请输入手机号", toast());
        type(find, R.id.et_username, "13899999999");
        // Clearing the captcha while a mobile is filled in makes the captcha-missing check the one
        // that fires.
        type(find, R.id.et_validateCode, "");
        click(find, R.id.btn_next);
        assertEquals("请输入验证码", toast());
        type(find, R.id.et_validateCode, stub.lastCaptchaCode());
        click(find, R.id.btn_next);
        waitUntil("the refusal", () -> "手机号不存在".equals(toast()));
        type(find, R.id.et_username, "13800000002");
        // A known mobile with a made-up captcha separates the captcha refusal from the
        // unknown-mobile one.
        type(find, R.id.et_validateCode, "abcd");
        click(find, R.id.btn_next);
        waitUntil("the refusal", () -> "验证码输入错误".equals(toast()));
    }

    @Test
    public void passwordResetRefusesMismatchedOrShortPasswordsAndAWrongSmsCode() throws Exception {
        // The reset screen opens without the captcha step, so the token and code were never issued
        // by the stub, and the SMS code is refused.
        PasswdResetActivity reset = reset(new Intent().putExtra("username", "13800000002")
                .putExtra("authtoken", "none"), "123456", "newpass1");
        waitUntil("the refusal", () -> "短信验证码错误".equals(toast()));
        // Only the second field changes, so the mismatch check fires on the screen itself and the
        // toast is there at once, with no wait.
        type(reset, R.id.et_second, "newpass2");
        click(reset, R.id.btn_next);
        assertEquals("两次输入密码不一致", toast());
        type(reset, R.id.et_first, "abc12");
        // The two values differ only by surrounding spaces, yet the expected toast is the length
        // refusal, not the mismatch one.
        type(reset, R.id.et_second, " abc12 ");
        click(reset, R.id.btn_next);
        assertEquals("请确保密码长度在6到20之间", toast());
    }

    @Test
    public void forgetPasswordSmsStepResendsThenOpensTheReset() throws Exception {
        String mobile = "13800000004";
        String authtoken = started(findPassword(mobile)).getStringExtra("authtoken");
        ForgetPasswordStp2Activity stp2 = open(ForgetPasswordStp2Activity.class,
                new Intent().putExtra("mobile", mobile).putExtra("authtoken", authtoken));
        // the 120 s countdown ends
        Field handler = ForgetPasswordStp2Activity.class.getDeclaredField("codeCheckHandler");
        // codeCheckHandler is private, so it is reached by reflection and given the message
        // directly instead of the test waiting out the timer.
        handler.setAccessible(true);
        ((Handler) handler.get(stp2)).sendEmptyMessage(5);
        // Idling the main looper runs the handler before the timer is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the first SMS code so the wait below can tell that tapping the timer made the stub
        // issue a new one.
        String first = stub.smsCode(mobile);
        click(stp2, R.id.fpstep2_timer);
        waitUntil("a new code", () -> !first.equals(stub.smsCode(mobile)));
        type(stp2, R.id.fpstep2_code, stub.smsCode(mobile));
        click(stp2, R.id.fpstep2_next);
        PasswdResetActivity reset = reset(started(stp2), stub.smsCode(mobile), "newpass4");
        waitUntil("the reset", reset::isFinishing);
        // Reads the member record from stub, proving the password was stored under the mobile that
        // went through the SMS step.
        assertEquals("newpass4", stub.find("members", "mobile", mobile).getString("password"));
    }
}
