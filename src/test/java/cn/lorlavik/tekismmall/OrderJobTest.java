/*
 * Runs member 1's orders through the list, detail, cancel, receipt, tracking and comment screens,
 * and checks both the screens and the orders stored in stub. The seed holds one order of each kind
 * named by the constants. stub.shipOrder moves an order to status 4, and the stored status reads
 * -1 once an order is cancelled and 0 once it is received. Screens load asynchronously, so the
 * helpers wait for a ready sign: list() for an order count, detail() for a status text, dialog()
 * for a dialog view. Several tests open a second copy of a screen so they can act on an order that
 * has already changed.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.lorlavik.tekismmall.activity.AccountCommentActivity;
import cn.lorlavik.tekismmall.activity.AccountLookShippingActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.OrderAllActivity;
import cn.lorlavik.tekismmall.activity.OrderDetailActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.adapter.FragmentAdapter;
import cn.lorlavik.tekismmall.model.OrderDetailModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.view.AccountCommentItemWidget;

public class OrderJobTest extends AppTest {

    // member 1's seed orders: unpaid, paid (awaiting shipping), shipped, completed with one item to comment
    private static final String UNPAID = "2024030100001", PAID = "2024030200002", SHIPPED = "2024030300003",
            DONE = "2024030400004";
    /**
     * Tags under which the cancel-reason dialog and the warning dialog are added.
     */
    private static final String REASON = "ORDER_CANCEL_REASON_FRAGMENT", WARN = "WARN_DIALOG_FRAGMENT";

    private static OrderAllActivity orders(int status) {
        loginAs(1);
        // The status extra picks the starting tab; in these tests it equals the tab index that is
        // read later.
        return Robolectric.buildActivity(OrderAllActivity.class, new Intent().putExtra("status", status)).setup().get();
    }

    private static View page(OrderAllActivity a, int tab) {
        return ((FragmentAdapter) ((ViewPager) a.findViewById(R.id.vp_pager)).getAdapter()).getItem(tab).getView();
    }

    /** The tab's order list once it holds the given number of orders. */
    private static ListView list(OrderAllActivity a, int tab, int count) throws Exception {
        // The list is looked up again on every poll, since the page and its list may not exist
        // when waiting starts.
        Callable<ListView> lv = () -> ((PullToRefreshListView) page(a, tab).findViewById(R.id.lv_orders)).getRefreshableView();
        waitUntil("the orders", () -> lv.call().getAdapter().getCount() == count);
        return lv.call();
    }

    private static View row(ListView lv, int position) {
        // Builds a fresh row from the adapter with no convert view, so it works for rows off
        // screen and leaves the shown list alone.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The labels of a list row's visible buttons. */
    private static String buttons(View row) {
        StringBuilder sb = new StringBuilder();
        // Buttons are read in a fixed order (cancel, tracking, receive, comment, pay), so the
        // result compares as one string; a row with no visible buttons gives an empty string.
        for (int id : new int[] {R.id.btn_cancel, R.id.btn_shipping_query, R.id.btn_recieve, R.id.btn_comment, R.id.btn_topay}) {
            if (row.findViewById(id).getVisibility() == View.VISIBLE) {
                sb.append(text(row, id)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static OrderDetailActivity detail(String sn) throws Exception {
        loginAs(1);
        OrderDetailModel m = new OrderDetailModel();
        // Only the sn is passed in; the screen fetches the rest, and a non-empty status text shows
        // that it has.
        m.setSn(sn);
        OrderDetailActivity a = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent().putExtra(OrderDetailModel.DATA_KEY, m)).setup().get();
        waitUntil("the order detail", () -> !text(a, R.id.tv_status_text).isEmpty());
        return a;
    }

    private static AccountCommentActivity comment(String sn) {
        loginAs(1);
        return Robolectric.buildActivity(AccountCommentActivity.class, new Intent().putExtra("sn", sn)).setup().get();
    }

    private static AccountCommentItemWidget commentRow(AccountCommentActivity a, int position) throws Exception {
        ListView lv = a.findViewById(R.id.lv_comment);
        waitUntil("the items", () -> lv.getAdapter() != null);
        return (AccountCommentItemWidget) row(lv, position);
    }

    private static View dialog(Activity a, String tag) throws Exception {
        // Polls until the tagged dialog has a view, so that its OK can be pressed.
        waitUntil("the dialog", () -> a.getFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void ok(Activity a, String tag) throws Exception {
        dialog(a, tag).findViewById(R.id.btn_ok).performClick();
    }

    private static void pullToRefresh(OrderAllActivity a, int tab) {
        View v = page(a, tab).findViewById(R.id.lv_orders);
        // All events share one uptime stamp: a press at y=5 pulled down to y=400 before the lift.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
    }

    private int status(String sn) throws Exception {
        // The order's status as stored in stub, not as shown on screen.
        return stub.find("orders", "sn", sn).getInt("status");
    }

    private String logs(String sn) throws Exception {
        return stub.find("orders", "sn", sn).getJSONArray("logs").toString();
    }

    @Test
    public void aRefreshRefusedForAnExpiredLoginEnds() throws Exception {
        OrderAllActivity a = orders(0);
        // Five orders show that the first page loaded before the token is replaced.
        list(a, 0, 5);
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").commit();
        pullToRefresh(a, 0);
        PullToRefreshListView refresh = page(a, 0).findViewById(R.id.lv_orders);
        // The refresh starts, and it must still end although the server refuses the expired token.
        assertTrue(refresh.isRefreshing());
        waitUntil("the refresh to end", () -> !refresh.isRefreshing());
    }

    @Test
    public void myOrdersListByTabWithPagingAndStatusButtons() throws Exception {
        OrderAllActivity a = orders(0);
        ListView all = list(a, 0, 5);
        assertTrue(all.getChildCount() > 0);
        // Each row's buttons follow its status, and the cancelled order shows none; row 2 is the
        // completed order and row 3 the shipped one, as the taps below confirm.
        assertEquals("已取消", text(row(all, 0), R.id.tv_order_status));
        assertEquals("", buttons(row(all, 0)));
        assertEquals("查看物流", buttons(row(all, 1)));
        assertEquals("查看物流 评价", buttons(row(all, 2)));
        ListView done = row(all, 2).findViewById(R.id.lv_order_item_list);
        // Item 1 of the completed order has no spec and is drawn into item 0's view, so the spec
        // text must be cleared.
        assertEquals("", text(done.getAdapter().getView(1, row(done, 0), done), R.id.tv_item_spec));
        assertEquals("查看物流 确认收货", buttons(row(all, 3)));
        assertEquals("取消订单", buttons(row(all, 4)));
        row(all, 2).findViewById(R.id.btn_comment).performClick();
        assertEquals(DONE, shadowOf(a).getNextStartedActivity().getStringExtra("sn"));
        ListView items = row(all, 3).findViewById(R.id.lv_order_item_list);
        // Tapping an item inside an order opens that order's detail, here the shipped one.
        items.performItemClick(row(items, 0), 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(SHIPPED, ((OrderDetailModel) detail.getSerializableExtra(OrderDetailModel.DATA_KEY)).getSn());
        all.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        // The list's own scroll listener is read by reflection and given an idle state at row 4,
        // the last loaded row, which loads the next page and brings the count to six.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(all, "mOnScrollListener");
        scroll.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        list(a, 0, 6);
        // The sixth order is unpaid, so it offers cancel and pay; pay passes the total without the
        // ￥ sign in the data bundle.
        assertEquals("取消订单 去支付", buttons(row(all, 5)));
        assertEquals("￥5009.00", text(row(all, 5), R.id.tv_total_price));
        row(all, 5).findViewById(R.id.btn_topay).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(ChoosePaymentPlatformActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("5009.00", pay.getBundleExtra("data").getString("totleprice"));

        // The awaiting-comment header moves the pager to tab 4, whose single order holds two
        // items.
        click(a, R.id.ll_wait_comment);
        assertEquals(4, ((ViewPager) a.findViewById(R.id.vp_pager)).getCurrentItem());
        assertEquals("共2件商品", text(row(list(a, 4, 1), 0), R.id.tv_total_count));
    }

    @Test
    public void orderDetailShowsTheOrder() throws Exception {
        OrderDetailActivity a = detail(SHIPPED);
        // The shipped order shows freight 10.00, amount 487.00, two items and three timestamped
        // log entries, and offers only confirm and tracking.
        assertEquals("已发货", text(a, R.id.tv_status_text));
        assertEquals("已使用顺丰速运为您发货, 运单号:SF1000000003", text(a, R.id.tv_order_shipping_info));
        assertEquals("收货人: 张三", text(a, R.id.tv_order_consignee));
        assertEquals("￥10.00", text(a, R.id.tv_order_freight));
        assertEquals("￥487.00", text(a, R.id.tv_order_amount));
        ListView items = a.findViewById(R.id.lv_order_item_list);
        assertEquals(2, items.getAdapter().getCount());
        assertEquals("机械键盘 K87", text(row(items, 0), R.id.tv_itemfullname_od));
        ListView logs = a.findViewById(R.id.lv_order_log_list);
        assertEquals(3, logs.getAdapter().getCount());
        assertTrue(text(row(logs, 0), R.id.tv_time_log).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_order_detail_confirm).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_order_detail_shippingquery).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_order_detail_cancel).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_order_pay).getVisibility());
    }

    @Test
    public void cancelAnUnpaidOrderFromTheDetail() throws Exception {
        OrderDetailActivity a = detail(UNPAID);
        assertEquals("暂无物流信息", text(a, R.id.tv_order_shipping_info));
        click(a, R.id.btn_order_detail_cancel);
        // OK without picking a reason sends the default one, which the stored log records.
        ok(a, REASON);
        waitUntil("the cancel", () -> "已取消".equals(text(a, R.id.tv_status_text)));
        assertEquals("订单取消成功!", toast());
        assertEquals(View.GONE, a.findViewById(R.id.btn_order_detail_cancel).getVisibility());
        assertEquals(-1, status(UNPAID));
        assertTrue(logs(UNPAID).contains("我不想买了"));
    }

    @Test
    public void cancelAnUnpaidOrderFromTheList() throws Exception {
        OrderAllActivity a = orders(1);
        row(list(a, 1, 1), 0).findViewById(R.id.btn_cancel).performClick();
        // Picks the third reason before OK; its text ends up in the order's log.
        View dialog = dialog(a, REASON);
        ((RadioGroup) dialog.findViewById(R.id.rg_reason)).getChildAt(2).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        waitUntil("the cancel", () -> logs(UNPAID).contains("付款遇到问题"));
        assertEquals(-1, status(UNPAID));
        // The unpaid tab reloads after the cancel and is then empty.
        waitUntil("the refreshed list", () -> page(a, 1).findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void confirmReceiptFromTheDetail() throws Exception {
        OrderDetailActivity a = detail(SHIPPED);
        click(a, R.id.btn_order_detail_confirm);
        // Receipt is confirmed in a warning dialog first; afterwards the stored status is 0 and
        // the confirm button is hidden.
        assertEquals("确定要确认收货吗?", text(dialog(a, WARN), R.id.tv_message));
        ok(a, WARN);
        waitUntil("the receipt", () -> "已完成".equals(text(a, R.id.tv_status_text)));
        assertEquals("确认收货成功!", toast());
        assertEquals(View.GONE, a.findViewById(R.id.btn_order_detail_confirm).getVisibility());
        assertEquals(0, status(SHIPPED));
    }

    @Test
    public void confirmReceiptOfAnOrderTheShopShippedFromTheList() throws Exception {
        // Ships the paid order first, so tab 3 lists it as the second of two rows, next to the
        // seed's shipped order.
        assertTrue(stub.shipOrder(PAID));
        OrderAllActivity a = orders(3);
        View shipped = row(list(a, 3, 2), 1);
        assertEquals("Tekism 蓝牙耳机", text(row(shipped.findViewById(R.id.lv_order_item_list), 0), R.id.tv_item_name));
        assertEquals("查看物流 确认收货", buttons(shipped));
        shipped.findViewById(R.id.btn_recieve).performClick();
        assertEquals("确定要确认收货吗?", text(dialog(a, WARN), R.id.tv_message));
        ok(a, WARN);
        waitUntil("the receipt", () -> status(PAID) == 0);
        // Only PAID moved to 0; SHIPPED keeps status 4.
        assertEquals(4, status(SHIPPED));
        // After the receipt the tab drops to one order, and a pull-to-refresh keeps it at one.
        list(a, 3, 1);
        pullToRefresh(a, 3);
        list(a, 3, 1);
    }

    @Test
    public void trackShippingFromTheDetail() throws Exception {
        OrderDetailActivity d = detail(SHIPPED);
        click(d, R.id.btn_order_detail_shippingquery);
        Intent next = shadowOf(d).getNextStartedActivity();
        // The tracking request carries the sn, and the tracking screen is then built from that
        // same intent.
        assertEquals(SHIPPED, next.getStringExtra("sn"));
        AccountLookShippingActivity a = Robolectric.buildActivity(AccountLookShippingActivity.class, next).setup().get();
        // The progress bar hides once the tracking data is in.
        waitUntil("the shipping", () -> a.findViewById(R.id.frame_progressbar).getVisibility() == View.GONE);
        assertEquals("快递公司：顺丰速运", text(a, R.id.tv_tranComp));
        assertEquals("SF1000000003", text(a, R.id.tv_trackNo));
        assertEquals("运输中", text(a, R.id.tv_statusMsg));
        ListView traces = a.findViewById(R.id.lv_shippingTraces);
        assertEquals(2, traces.getAdapter().getCount());
        // Trace row 1 is drawn into row 0's view and must still show its horizontal line.
        assertEquals(View.VISIBLE, traces.getAdapter().getView(1, row(traces, 0), traces).findViewById(R.id.view_horizontalLine).getVisibility());
    }

    @Test
    public void commentACompletedOrdersItem() throws Exception {
        AccountCommentActivity a = comment(DONE);
        AccountCommentItemWidget open = commentRow(a, 0), done = commentRow(a, 1);
        // Item 1 was commented on before, so saving is disabled and the box holds a notice.
        assertFalse(done.tv_save.isEnabled());
        assertEquals("您已评论过此商品！", done.et_comment.getText().toString());
        open.tv_save.performClick();
        assertEquals("请先输入评论内容", toast());
        open.rb_comment.setRating(3);
        // Inserting 1000 characters leaves 200, the box's input limit.
        open.et_comment.getText().insert(0, "好".repeat(1000));
        assertEquals(200, open.et_comment.length());
        open.et_comment.setText("手感不错");
        open.tv_save.performClick();
        waitUntil("the comment", () -> "发表评论成功".equals(toast()));
        // A saved comment finishes the screen.
        assertTrue(a.isFinishing());

        // The new comment comes first on product 1's comment tab, with the rating of 3 that was
        // given.
        ProductDetailActivity p = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("proId", "1")).setup().get();
        click(p, R.id.ll_tab4);
        waitUntil("the comments", () -> "手感不错".equals(text(row(p.findViewById(R.id.lv_comments), 0), R.id.tv_content)));
        View first = row(p.findViewById(R.id.lv_comments), 0);
        assertEquals(3f, ((RatingBar) first.findViewById(R.id.rb_score)).getRating(), 0);
    }

    @Test
    public void detailActionsFailWhenTheShopActedFirst() throws Exception {
        // The detail is loaded while the order is still only paid; shipping it afterwards makes
        // the cancel fail on the server, and the status stays 4.
        OrderDetailActivity paid = detail(PAID);
        assertTrue(stub.shipOrder(PAID));
        click(paid, R.id.btn_order_detail_cancel);
        ok(paid, REASON);
        waitUntil("the refusal", () -> "订单取消失败".equals(toast()));
        assertEquals(4, status(PAID));

        // Two details of the same shipped order: the first confirms receipt, so the stale one's
        // confirm is refused.
        OrderDetailActivity first = detail(SHIPPED), stale = detail(SHIPPED);
        click(first, R.id.btn_order_detail_confirm);
        ok(first, WARN);
        waitUntil("the receipt", () -> "确认收货成功!".equals(toast()));
        click(stale, R.id.btn_order_detail_confirm);
        ok(stale, WARN);
        waitUntil("the refusal", () -> "确认收货失败!".equals(toast()));
    }

    @Test
    public void aCommentTheShopRefusesCanBeSentAgain() throws Exception {
        // Two comment screens for one order: the second send of item 0 is refused, and that screen
        // stays open with saving enabled for another try.
        AccountCommentActivity first = comment(DONE), stale = comment(DONE);
        AccountCommentItemWidget row1 = commentRow(first, 0), row2 = commentRow(stale, 0);
        row1.et_comment.setText("很好");
        row1.tv_save.performClick();
        waitUntil("the comment", () -> "发表评论成功".equals(toast()));
        row2.et_comment.setText("很好");
        row2.tv_save.performClick();
        waitUntil("the refusal", () -> "发表评论失败".equals(toast()));
        assertFalse(stale.isFinishing());
        assertTrue(commentRow(stale, 0).tv_save.isEnabled());
    }

    @Test
    public void anExpiredLoginOpensLogin() throws Exception {
        OrderAllActivity a = orders(3);
        View shipped = row(list(a, 3, 1), 0);
        // Deleting token-1 from stub's tokens ends the session on the server side only, so the
        // next request is refused and login opens.
        stub.remove("tokens", stub.find("tokens", "token", "token-1"));
        shipped.findViewById(R.id.btn_recieve).performClick();
        ok(a, WARN);
        waitUntil("the login", () -> LoginActivity.class.getName().equals(nextStarted(a)));

        AccountCommentActivity c = comment(DONE);
        // The refused session also sends the comment screen to login, along with a timeout toast.
        waitUntil("the login", () -> LoginActivity.class.getName().equals(nextStarted(c)));
        assertEquals("连接超时，请重新登录", toast());
    }
}
