/*
 * Checks the payment screen's UnionPay, Alipay and WeChat choices, and the result screen, against
 * the order records held in stub, with member 1 logged in through loginAs. payScreen builds the
 * payment screen from an order number and a total inside a data bundle. Every tap is answered
 * asynchronously, so each check waits on a started activity or on a dialog that CartJobTest finds
 * by its tag. Whether the UnionPay plugin counts as installed is the static UPPayAssistEx flag,
 * which is switched on only around the one step that needs it.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.unionpay.UPPayAssistEx;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.TransactionResultActivity;

public class PayJobTest extends AppTest {

    private static final String UNPAID = "2024030100001";

    /**
     * Kept as a field so the wait's lambda can store the intent it polled, since
     * getNextStartedActivity removes it from the queue.
     */
    private Intent result;

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The screen shows the orderSn and totleprice values from the data bundle, as the first test
     * asserts. setup() takes it through create, start and resume, so its views are filled before
     * any check.
     */
    private static ChoosePaymentPlatformActivity payScreen(String sn) {
        Bundle data = new Bundle();
        data.putString("orderSn", sn);
        data.putString("totleprice", "5009.00");
        return Robolectric.buildActivity(ChoosePaymentPlatformActivity.class,
                new Intent().putExtra("errCode", 0).putExtra("data", data)).setup().get();
    }

    @Test
    public void alipayAnswersUnpaidAndTheResultOffersToPayAgain() throws Exception {
        loginAs(1);
        ChoosePaymentPlatformActivity pay = payScreen(UNPAID);
        assertEquals(UNPAID, text(pay, R.id.tv_sn));
        assertEquals("5009.00", text(pay, R.id.tv_price_cp));
        click(pay, R.id.alipay);
        waitUntil("the result screen", () -> (result = shadowOf(pay).getNextStartedActivity()) != null);
        assertEquals(TransactionResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(UNPAID, result.getStringExtra("orderSn"));
        TransactionResultActivity done = Robolectric.buildActivity(TransactionResultActivity.class, result).setup().get();
        assertEquals("支付失败!", text(done, R.id.tv_pr_pr));
        assertEquals("重新支付", text(done, R.id.btn_seeorder_pr));
        // Tapping pay-again only closes the result screen, and the order in stub keeps status 1.
        click(done, R.id.btn_seeorder_pr);
        assertTrue(done.isFinishing());
        assertEquals(1, stub.find("orders", "sn", UNPAID).getInt("status"));
    }

    @Test
    public void unionPayAsksForItsPluginAndWeChatIsNotInstalled() throws Exception {
        loginAs(1);
        ChoosePaymentPlatformActivity pay = payScreen(UNPAID);
        click(pay, R.id.iv_unionpay);
        waitUntil("the plugin question", () -> "完成购买需要安装或者更新银联支付控件，确定要继续?"
                .equals(CartJobTest.dialogText(pay, "WARN_DIALOG_FRAGMENT")));
        // By the time the question shows, the stub has stored a unionTn of 21 characters on the
        // order, and the plugin launch below must carry that same value as tn.
        assertEquals(21, stub.find("orders", "sn", UNPAID).getString("unionTn").length());
        // Confirming while the plugin still counts as missing starts no activity.
        CartJobTest.dialog(pay, "WARN_DIALOG_FRAGMENT").findViewById(R.id.btn_ok).performClick();
        assertNull(shadowOf(pay).getNextStartedActivity());

        UPPayAssistEx.setInstalled(true);
        // The flag is static, so finally resets it; later tests stay on the not-installed path
        // even if the wait fails.
        try {
            click(pay, R.id.iv_unionpay);
            // peek leaves the request queued for the get that follows.
            waitUntil("the plugin", () -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        } finally {
            UPPayAssistEx.setInstalled(false);
        }
        Intent plugin = shadowOf(pay).getNextStartedActivityForResult().intent;
        assertEquals(stub.find("orders", "sn", UNPAID).getString("unionTn"), plugin.getStringExtra("tn"));
        // A cancel answer from the plugin makes the payment screen open its next screen with
        // result 2.
        shadowOf(pay).receiveResult(plugin, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        assertEquals(2, shadowOf(pay).getNextStartedActivity().getIntExtra("result", -1));

        click(pay, R.id.wepay);
        waitUntil("the WeChat notice", () -> "请先安装手机微信!".equals(CartJobTest.dialogText(pay, "INFO_DIALOG_FRAGMENT")));
    }

    @Test
    public void aPaidOrderIsRefusedAndASuccessIsShown() throws Exception {
        loginAs(1);
        // Per the test's name this order is already paid; its UnionPay request fails, and only the
        // network-failure notice shows.
        ChoosePaymentPlatformActivity pay = payScreen("2024030200002");
        click(pay, R.id.iv_unionpay);
        waitUntil("the failure", () -> "网络连接失败, 请重试!".equals(CartJobTest.dialogText(pay, "INFO_DIALOG_FRAGMENT")));

        // Result 0 gives the success text and hides the pay-again button; back-home then starts
        // MainActivity.
        TransactionResultActivity done = Robolectric.buildActivity(TransactionResultActivity.class,
                new Intent().putExtra("result", 0).putExtra("orderSn", UNPAID)).setup().get();
        assertEquals("订单支付成功！", text(done, R.id.tv_pr_pr));
        assertEquals(View.GONE, done.findViewById(R.id.btn_seeorder_pr).getVisibility());
        click(done, R.id.btn_backhomepage_pr);
        assertEquals(MainActivity.class.getName(), nextStarted(done));
    }
}
