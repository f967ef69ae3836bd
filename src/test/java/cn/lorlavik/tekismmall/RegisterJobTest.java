/*
 * Drives the four registration steps and the login screen through taps and typed text, checking
 * which screen each step starts and which toast it shows. sendCode opens step one and submits a
 * mobile. The first test follows a good mobile through to step four and then logs in. The second
 * feeds each step bad input. Every screen is opened through ScreenTest.open, so each one is
 * destroyed after its test.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import cn.lorlavik.tekismmall.activity.RegisterFail2Activity;
import cn.lorlavik.tekismmall.activity.RegisterStp1Activity;
import cn.lorlavik.tekismmall.activity.RegisterStp2Activity;
import cn.lorlavik.tekismmall.activity.RegisterStp3Activity;
import cn.lorlavik.tekismmall.activity.RegisterStp4Activity;

public class RegisterJobTest extends ScreenTest {

    /**
     * Step one is opened with tab index 2 in its intent. The caller reads the outcome from the
     * returned screen's toasts and started intents.
     */
    private RegisterStp1Activity sendCode(String mobile) {
        RegisterStp1Activity stp1 = open(RegisterStp1Activity.class,
                new Intent().putExtra("tabIndex", 2));
        type(stp1, R.id.phone, mobile);
        click(stp1, R.id.register_next);
        return stp1;
    }

    @Test
    public void registerWithAnSmsCodeThenLogIn() throws Exception {
        String mobile = "13900000009";
        Intent toStp2 = started(sendCode(mobile));
        assertEquals(RegisterStp2Activity.class.getName(), toStp2.getComponent().getClassName());
        RegisterStp2Activity stp2 = open(RegisterStp2Activity.class, toStp2);
        // The code typed is the one stub holds for this mobile, so step two accepts it and starts
        // step three.
        type(stp2, R.id.register_code, stub.smsCode(mobile));
        click(stp2, R.id.register_next);
        RegisterStp3Activity stp3 = open(RegisterStp3Activity.class, started(stp2));
        type(stp3, R.id.pwd, "pass123");
        type(stp3, R.id.repwd, "pass123");
        click(stp3, R.id.register_next);
        assertEquals(RegisterStp4Activity.class.getName(), started(stp3).getComponent().getClassName());
        login(new Intent(), mobile, "pass123");
        // A stored token shows that the login reached the server and succeeded, not just that the
        // login screen closed.
        assertNotNull(sp().getString("token", null));
    }

    @Test
    public void registerRefusesABadMobileAWrongCodeAndBadPasswords() throws Exception {
        RegisterStp1Activity stp1 = sendCode("1390000");
        assertEquals("手机号码格式有误", toast());
        // After the format refusal, the refused mobile is cleared from the field.
        assertEquals("", ((TextView) stp1.findViewById(R.id.phone)).getText().toString());
        // This second mobile leads to RegisterFail2Activity instead of step two, and the mobile
        // travels as an extra.
        Intent fail = started(sendCode("13800000002"));
        assertEquals(RegisterFail2Activity.class.getName(), fail.getComponent().getClassName());
        assertEquals("13800000002", fail.getStringExtra("mobile"));

        // Step two is opened straight from its own extras. The refusal toast only comes after a
        // server round trip, so the test waits for it.
        RegisterStp2Activity stp2 = open(RegisterStp2Activity.class,
                new Intent().putExtra("mobile", "13900000008").putExtra("authtoken", "none"));
        type(stp2, R.id.register_code, "1234");
        click(stp2, R.id.register_next);
        waitUntil("the refusal", () -> "验证码输入不正确".equals(toast()));

        RegisterStp3Activity stp3 = open(RegisterStp3Activity.class,
                new Intent().putExtra("mobile", "13900000008"));
        type(stp3, R.id.pwd, "abc");
        type(stp3, R.id.repwd, "abd");
        click(stp3, R.id.register_next);
        assertEquals("两次输入密码不一致！", toast());
        // Matching three-letter passwords pass the equality check, so the next refusal is for
        // length.
        type(stp3, R.id.repwd, "abc");
        click(stp3, R.id.register_next);
        waitUntil("the refusal", () -> "密码长度至少六位！".equals(toast()));
    }
}
