/*
 * Checkout job tests. They go from the cart or buy-now into OrderCreateActivity, then through the
 * address, shipping, coupon, bean and invoice screens, and submit with the captcha. Each test then
 * checks the order the stub stored. sub opens a child from the parent's pending for-result intent
 * and keeps it in request, so returnTo can hand the child's result back. Freight queries run on
 * their own threads, so orderScreen wraps the screen's freight task to count finished queries.
 * waitForFreight must then be called with 1, 2, 3 and so on, once for each query a step sets off.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.lorlavik.tekismmall.activity.AddAddressActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.OrderBeansChooseActivity;
import cn.lorlavik.tekismmall.activity.OrderChooseCouponActivity;
import cn.lorlavik.tekismmall.activity.OrderChooseInvoiceActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.activity.SelectAddressActivity;
import cn.lorlavik.tekismmall.fragment.CartFragment;
import cn.lorlavik.tekismmall.order.OrderCreateActivity;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.view.wheel.widget.WheelView;

public class CheckoutJobTest extends AppTest {

    /**
     * The intent of the last child opened; returnTo must run before the next sub call replaces it.
     */
    private Intent request;
    /**
     * Counts the freight queries finished on this test's order screen; JUnit makes a fresh
     * instance, and so a fresh count, per test.
     */
    private final AtomicInteger freightAnswers = new AtomicInteger();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the screen the parent started for result. */
    private <T extends Activity> T sub(Activity parent, Class<T> type) {
        // getNextStartedActivityForResult takes the intent off the queue, so each call returns the
        // next screen opened.
        request = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Opens the order screen the parent started, counting the freight queries that it finishes. */
    private OrderCreateActivity orderScreen(Activity parent) throws Exception {
        ActivityController<OrderCreateActivity> screen = Robolectric.buildActivity(OrderCreateActivity.class,
                shadowOf(parent).getNextStartedActivityForResult().intent);
        // The task is read and replaced before setup, so the wrapper is in place before the first
        // query runs. The count rises only after the original task returns.
        Field task = OrderCreateActivity.class.getDeclaredField("calcuteOrderFreightTask");
        task.setAccessible(true);
        Runnable query = (Runnable) task.get(screen.get());
        task.set(screen.get(), (Runnable) () -> {
            query.run();
            freightAnswers.incrementAndGet();
        });
        return screen.setup().get();
    }

    /**
     * Waits until the order screen has finished its n-th freight query and shown the answer. Each query runs on its own
     * thread and the last to finish sets the freight, so every step waits for its own query before the next.
     */
    private void waitForFreight(int n) throws Exception {
        // The check is for equality, so a step that sets off more queries than expected makes this
        // wait run into the timeout.
        waitUntil("freight answer " + n, () -> freightAnswers.get() == n);
        // The extra idle draws the answer the finished query posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished child's result back to the parent. */
    private void returnTo(Activity parent, Activity child) {
        // The child must already be finishing, because it sets its result before it finishes.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void waitForLoads(OrderCreateActivity order) throws Exception {
        // The order's data counts as loaded once the coupon and bean rows have click listeners,
        // the payment method is shown and the captcha image is set.
        waitUntil("the order's data", () -> order.findViewById(R.id.fl_coupon_order).hasOnClickListeners()
                && order.findViewById(R.id.fl_corebean_order).hasOnClickListeners()
                && text(order, R.id.tv_pay_method).equals("在线支付")
                && ((ImageView) order.findViewById(R.id.iv_validateCode)).getDrawable() != null);
    }

    /** Submits with the captcha the stand-in issued last and returns the payment screen's intent. */
    private Intent submit(OrderCreateActivity order) throws Exception {
        // lastCaptchaCode gives the code of the newest captcha the stub issued, the one the screen
        // shows after its last load.
        type(order, R.id.et_validateCode, stub.lastCaptchaCode());
        click(order, R.id.btn_order_submit);
        waitUntil("the order", order::isFinishing);
        Intent pay = shadowOf(order).getNextStartedActivity();
        assertEquals(ChoosePaymentPlatformActivity.class.getName(), pay.getComponent().getClassName());
        // errCode 0 on the payment intent marks an order that was created.
        assertEquals(0, pay.getIntExtra("errCode", -1));
        return pay;
    }

    @Test
    public void checkOutTheCartWithAnotherAddressCouponBeansAndInvoice() throws Exception {
        loginAs(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("flag", "cart")).setup().get();
        CartFragment cart = CartJobTest.cartTab(main);
        // Choosing all rows before checkout puts both cart rows into the order.
        cart.cb_chooseAll.performClick();
        cart.checkout.performClick();
        OrderCreateActivity order = orderScreen(main);
        waitForLoads(order);
        waitForFreight(2); // one query when the address loads, one when the shipping methods do
        // Goods of 487.00 plus freight of 10.00 give 497.00.
        assertEquals("497.00", text(order, R.id.tv_totalPrice));
        assertEquals("张三", text(order, R.id.tv_consignee));
        assertEquals("快递", text(order, R.id.tv_shipping_method));
        assertEquals("(含运费: 10.00)", text(order, R.id.tv_freight));

        order.findViewById(R.id.ll_addressInfo).performClick();
        SelectAddressActivity select = sub(order, SelectAddressActivity.class);
        ListView addresses = select.findViewById(R.id.addressListView);
        waitUntil("the addresses", () -> addresses.getAdapter() != null && addresses.getAdapter().getCount() == 2);
        // Picking the second address updates the full address and sets off freight query 3.
        addresses.performItemClick(null, 1, 1);
        returnTo(order, select);
        waitUntil("the address", () -> text(order, R.id.tv_full_address).equals("广东省广州市天河区天河路2号"));
        waitForFreight(3);

        // Shipping choice 1 in the dialog sets off query 4. The total goes from 497.00 to 507.00,
        // so freight is now 20.00.
        order.findViewById(R.id.fl_shipping_row).performClick();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_choose_lst)).performItemClick(null, 1, 1);
        waitForFreight(4);
        assertEquals("507.00", text(order, R.id.tv_totalPrice));

        order.findViewById(R.id.fl_coupon_order).performClick();
        OrderChooseCouponActivity coupons = sub(order, OrderChooseCouponActivity.class);
        ListView couponList = coupons.findViewById(R.id.lv_usecoupon);
        waitUntil("the coupons", () -> couponList.getChildCount() == 2);
        ListAdapter offered = couponList.getAdapter();
        // Row 0 is drawn into the view made for row 1, to check that a reused row still shows
        // tv_yuan_usecoupon.
        View reused = offered.getView(0, offered.getView(1, null, couponList), couponList);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.tv_yuan_usecoupon).getVisibility());
        couponList.getChildAt(0).performClick();
        click(coupons, R.id.ok_corebeans);
        returnTo(order, coupons);
        waitUntil("the coupon", () -> text(order, R.id.tv_coupon_code).equals("可优惠10.00"));
        // A 10.00 coupon: 507.00 - 10.00 = 497.00.
        assertEquals("497.00", text(order, R.id.tv_totalPrice));

        order.findViewById(R.id.fl_corebean_order).performClick();
        OrderBeansChooseActivity beans = sub(order, OrderBeansChooseActivity.class);
        // The member has 500 beans. 200 of them take off 2.00, so 497.00 becomes 495.00.
        assertEquals("500", text(beans, R.id.tv_number_mycorebeans));
        type(beans, R.id.num_mycorebeans, "200");
        click(beans, R.id.ok_corebeans);
        returnTo(order, beans);
        waitUntil("the beans", () -> text(order, R.id.tv_order_bean_price).equals("可抵扣2.00"));
        assertEquals("495.00", text(order, R.id.tv_totalPrice));

        order.findViewById(R.id.fl_invoice_c).performClick();
        OrderChooseInvoiceActivity invoice = sub(order, OrderChooseInvoiceActivity.class);
        // The first invoice type shows a fixed title. Type 1 enables the title field and needs a
        // title and a taxpayer number.
        waitUntil("the personal title", () -> text(invoice, R.id.edt_head_invoice).equals("个人"));
        ((Spinner) invoice.findViewById(R.id.sp_invoice)).setSelection(1);
        waitUntil("the company title", () -> invoice.findViewById(R.id.edt_head_invoice).isEnabled());
        type(invoice, R.id.edt_head_invoice, "特科公司");
        type(invoice, R.id.edt_taxpayer, "91440101");
        click(invoice, R.id.btn_ok_invoice);
        returnTo(order, invoice);
        waitUntil("the invoice", () -> text(order, R.id.tv_invoice_title).contains("特科公司"));

        Intent pay = submit(order);
        assertEquals("495.00", pay.getBundleExtra("data").getString("totleprice"));
        // The stored order repeats what the screen showed: 495.00, the chosen coupon, 200 beans,
        // shipping method 2, the new address and the company title. The cart is emptied
        // afterwards.
        JSONObject o = stub.find("orders", "sn", pay.getBundleExtra("data").getString("orderSn"));
        assertEquals(495.0, o.getDouble("amount"), 0.001);
        assertEquals("CP0901", o.getString("couponCode"));
        assertEquals(200, o.getInt("beanCount"));
        assertEquals(2, o.getInt("shippingMethod"));
        assertTrue(o.getString("address").endsWith("天河路2号"));
        assertTrue(o.getJSONObject("invoice").getString("companyTitle").contains("特科公司"));
        assertTrue(stub.mine("cartItems", stub.find("members", "id", 1)).isEmpty());
    }

    @Test
    public void buyNowWithANewAddress() throws Exception {
        loginAs(2);
        // Member 2 has no address, so the order screen offers the no-address row.
        ProductDetailActivity page = CartJobTest.productPage(6);
        click(page, R.id.tv_toBuy);
        OrderCreateActivity order = Robolectric.buildActivity(OrderCreateActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        waitForLoads(order);
        waitUntil("no address", () -> order.findViewById(R.id.ll_noAddress).hasOnClickListeners());
        // Any captcha will do here, because the missing address is refused before it is checked.
        type(order, R.id.et_validateCode, "1234");
        click(order, R.id.btn_order_submit);
        assertEquals("请先设置收货地址", toast());

        order.findViewById(R.id.ll_noAddress).performClick();
        AddAddressActivity add = sub(order, AddAddressActivity.class);
        type(add, R.id.et_address_consignee, "李四");
        type(add, R.id.et_address_phone, "12345");
        click(add, R.id.btn_save);
        // A five-digit phone number is refused before anything is saved.
        assertEquals("请输入正确联系电话", toast());
        type(add, R.id.et_address_phone, "13800000002");
        type(add, R.id.et_address_zipcode, "310000");
        type(add, R.id.et_address_detail, "文三路3号");
        ((WheelView) add.findViewById(R.id.wv_province)).setCurrentItem(2);
        // Moving the province wheel to item 2 rewrites the whole area label, including city and
        // district.
        assertEquals("浙江省杭州市西湖区", text(add, R.id.tv_address_areaname));
        click(add, R.id.btn_save);
        waitUntil("the saved address", add::isFinishing);
        returnTo(order, add);
        waitUntil("the address", () -> text(order, R.id.tv_full_address).equals("浙江省杭州市西湖区文三路3号"));

        Intent pay = submit(order);
        JSONObject o = stub.find("orders", "sn", pay.getBundleExtra("data").getString("orderSn"));
        assertEquals(2, o.getLong("member"));
        assertEquals(6, o.getJSONArray("items").getJSONObject(0).getLong("product"));
        // 309.00 is product 6's 299.00 plus 10.00 freight.
        assertEquals(309.0, o.getDouble("amount"), 0.001);
        assertEquals("李四", o.getString("consignee"));
    }

    @Test
    public void checkoutRefusesAMissingOrWrongCaptchaTooManyBeansAndAnUntitledInvoice() throws Exception {
        loginAs(1);
        // A one-item product order is built by hand and passed in the ORDER_CREATE_MODEL extra, so
        // no cart or product page is needed.
        OrderCreateModel model = new OrderCreateModel();
        model.setOrderType(OrderCreateModel.OrderType.product);
        // OrderCreateItem is an inner class, so it is created through the model instance.
        OrderCreateModel.OrderCreateItem item = model.new OrderCreateItem();
        item.setProductId(6);
        item.setQuantity(1);
        item.setPrice(299);
        item.setStock(80);
        model.getItems().add(item);
        OrderCreateActivity order = Robolectric.buildActivity(OrderCreateActivity.class,
                new Intent().putExtra("ORDER_CREATE_MODEL", model)).setup().get();
        waitForLoads(order);
        waitUntil("the address", () -> text(order, R.id.tv_consignee).equals("张三"));
        // With no captcha, the submit is refused at once. A wrong captcha is refused only after a
        // reply, which is why the wait also needs the button enabled again.
        click(order, R.id.btn_order_submit);
        assertEquals("请先输入验证码", toast());
        type(order, R.id.et_validateCode, "abcd");
        click(order, R.id.btn_order_submit);
        waitUntil("the refusal", () -> "验证码错误".equals(toast()) && order.findViewById(R.id.btn_order_submit).isEnabled());
        assertFalse(order.isFinishing());

        order.findViewById(R.id.fl_corebean_order).performClick();
        OrderBeansChooseActivity beans = sub(order, OrderBeansChooseActivity.class);
        // 501 is one more than the 500 beans available and is refused with a toast. 99999999999 is
        // beyond int range and also keeps the screen open.
        type(beans, R.id.num_mycorebeans, "501");
        click(beans, R.id.ok_corebeans);
        assertEquals("输入的芯豆数量不能大于可用芯豆数量", toast());
        assertFalse(beans.isFinishing());
        type(beans, R.id.num_mycorebeans, "99999999999");
        click(beans, R.id.ok_corebeans);
        assertFalse(beans.isFinishing());

        order.findViewById(R.id.fl_invoice_c).performClick();
        OrderChooseInvoiceActivity invoice = sub(order, OrderChooseInvoiceActivity.class);
        waitUntil("the personal title", () -> text(invoice, R.id.edt_head_invoice).equals("个人"));
        ((Spinner) invoice.findViewById(R.id.sp_invoice)).setSelection(1);
        waitUntil("the company title", () -> invoice.findViewById(R.id.edt_head_invoice).isEnabled());
        // With the company type chosen and no title typed, OK is refused and the taxpayer field
        // stays shown.
        click(invoice, R.id.btn_ok_invoice);
        assertEquals("请输入发票抬头", toast());
        assertFalse(invoice.isFinishing());
        assertEquals(View.VISIBLE, invoice.findViewById(R.id.edt_taxpayer).getVisibility());
    }
}
