/*
 * Checks the member's own lists (favourites, browse history, coupons and bean log), each loaded
 * from stub after loginAs(1) and shown in a ListView. row() reads what is on screen, so a test
 * scrolls with setSelection before it reads a far row, while direct getView calls with a convert
 * view check that reused rows are reset. Paging is driven by scrollToEnd, which hands an idle
 * scroll state to the list's listener so that the next page loads. Deleting goes through an edit
 * mode and a count on the delete button, and for favourites also a confirming dialog.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.lorlavik.tekismmall.activity.AccountCollectionActivity;
import cn.lorlavik.tekismmall.activity.BrowseHistoryActivity;
import cn.lorlavik.tekismmall.activity.CoreBeansActivity;
import cn.lorlavik.tekismmall.activity.CouponActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MoreCoreBeansActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.view.CustomizedListView;

public class MemberListsJobTest extends AppTest {

    /**
     * Idles first so that the list lays out its rows, then turns the adapter position into a child
     * index by subtracting the first visible position; a row that is off screen gives null.
     */
    private static View row(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm(Activity a) {
        // Lets the warning dialog attach before its OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT");
        d.getView().findViewById(R.id.btn_ok).performClick();
    }

    /** Scrolls to the end and lets the scroll come to rest there. */
    private static void scrollToEnd(ListView list, AbsListView.OnScrollListener listener) {
        // No real fling happens, so once the selection has laid out the last row, the idle state
        // is passed to the listener by hand; that idle-at-end event asks for the next page.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static String proId(Activity a) {
        // Asserts that the tap opened the product screen and returns its proId extra, which is a
        // String.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("proId");
    }

    @Test
    public void favouritesAreListedOpenedAndDeleted() throws Exception {
        loginAs(1);
        AccountCollectionActivity favs = Robolectric.buildActivity(AccountCollectionActivity.class).setup().get();
        ListView rows = favs.findViewById(R.id.goods_listview);
        // Member 1 has two favourites in the seed data.
        waitUntil("the favourites", () -> rows.getAdapter().getCount() == 2);
        assertEquals("55英寸 4K 电视", text(row(rows, 0), R.id.tv_name));
        assertEquals("￥4999.00", text(row(rows, 1), R.id.tv_price));
        shadowOf(rows).performItemClick(0);
        assertEquals("8", proId(favs));

        // The toggle enters edit mode; a delete with nothing checked is still confirmed, and only
        // after that is it refused with a toast.
        click(favs, R.id.tb_favourites);
        click(favs, R.id.btn_delete);
        confirm(favs);
        assertEquals("请先选择删除的商品！^_^", toast());
        row(rows, 0).findViewById(R.id.cb_delete).performClick();
        assertEquals("删除(1)", ((TextView) favs.findViewById(R.id.btn_delete)).getText().toString());
        click(favs, R.id.btn_delete);
        confirm(favs);
        // Afterwards the stored favourite for product 8 is gone, while member 1 keeps one.
        waitUntil("the deletion", () -> rows.getAdapter().getCount() == 1);
        assertEquals("Tekism Book 14 笔记本", text(row(rows, 0), R.id.tv_name));
        assertNull(stub.find("favourites", "product", 8));
        assertEquals(1, stub.all("favourites", "member", 1).size());
    }

    @Test
    public void aFavouriteWithoutSpecShowsNoneInAReusedRow() throws Exception {
        loginAs(1);
        // Adds a favourite of product 1 with no spec, which appears as row 1.
        stub.list("favourites").put(new JSONObject().put("id", 703).put("member", 1).put("product", 1).put("createDate", "2024-03-03 10:00:00"));
        AccountCollectionActivity favs = Robolectric.buildActivity(AccountCollectionActivity.class).setup().get();
        ListView rows = favs.findViewById(R.id.goods_listview);
        waitUntil("the favourites", () -> rows.getAdapter().getCount() == 3);
        ListAdapter shown = rows.getAdapter();
        assertEquals("黑色 64G", text(shown.getView(0, null, rows), R.id.tv_specif));
        // Row 1 is drawn into the view made for row 0, which showed a spec, so the adapter must
        // clear tv_specif and not keep the old text.
        assertEquals("", text(shown.getView(1, shown.getView(0, null, rows), rows), R.id.tv_specif));
    }

    @Test
    public void historyPagesOpensAndDeletesTheSelectedEntries() throws Exception {
        loginAs(1);
        // Ten more entries on top of the two in the seed make twelve: a first page of ten and a
        // second page of two.
        for (int i = 0; i < 10; i++) {
            stub.list("histories").put(new JSONObject().put("id", 850 + i).put("member", 1).put("product", 7)
                    .put("accessDate", "2024-02-1" + i + " 10:00:00").put("userIp", "127.0.0.1").put("type", 1));
        }
        BrowseHistoryActivity history = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
        PullToRefreshListView pull = history.findViewById(R.id.myfoot_listview);
        ListView rows = pull.getRefreshableView();
        waitUntil("the first page", () -> rows.getAdapter().getCount() == 10);
        assertEquals("机械键盘 K87", text(row(rows, 0), R.id.tv_name));
        scrollToEnd(rows, shadowOf(rows).getOnScrollListener());
        waitUntil("the second page", () -> rows.getAdapter().getCount() == 12);
        // Back to the top, so that row 1 is on screen before the tap.
        rows.setSelection(0);
        shadowOf(rows).performItemClick(1);
        assertEquals("4", proId(history));

        click(history, R.id.btn_history_edit);
        click(history, R.id.btn_remove_myfoot);
        assertEquals("请先选择删除的商品！^_^", toast());
        // The first two rows are the seed entries 801 and 802, so removing them leaves ten rows
        // and ten stored entries for member 1.
        row(rows, 0).findViewById(R.id.cb_select).performClick();
        row(rows, 1).findViewById(R.id.cb_select).performClick();
        assertEquals("删除(2)", ((TextView) history.findViewById(R.id.btn_remove_myfoot)).getText().toString());
        click(history, R.id.btn_remove_myfoot);
        waitUntil("the deletion", () -> "删除成功".equals(toast()));
        assertEquals(10, rows.getAdapter().getCount());
        assertNull(stub.find("histories", "id", 801));
        assertNull(stub.find("histories", "id", 802));
        assertEquals(10, stub.all("histories", "member", 1).size());
    }

    @Test
    public void couponsAreShownByTab() throws Exception {
        loginAs(1);
        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ListView rows = coupons.findViewById(R.id.lv_coupon);
        // The adapter is set only once the coupons arrive, so null is checked first.
        waitUntil("the unused coupons", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertEquals("满100减10", text(row(rows, 0), R.id.tv_title_coupon));
        assertEquals("9.0折", text(row(rows, 1), R.id.tv_price_item_coupon));
        assertEquals("有效期：2024-01-01 00:00:00-2099-12-31 23:59:59", text(row(rows, 2), R.id.tv_time_item_coupon));
        ListAdapter unused = rows.getAdapter();
        // Row 0, a fixed-value coupon, is drawn into the view made for row 1, a rate coupon, and
        // must show the ￥ sign again.
        assertEquals("￥", text(unused.getView(0, unused.getView(1, null, rows), rows), R.id.tv_y_coupon));

        int[] tabs = {R.id.btn_used_coupon, R.id.btn_outdata_coupon};
        String[] names = {"满100减10", "全场9折"};
        for (int i = 0; i < tabs.length; i++) {
            // Each tab sets a new adapter, so the old one is kept to tell when the switch has
            // happened; the used and expired tabs each hold one coupon and hide its use button.
            ListAdapter before = rows.getAdapter();
            click(coupons, tabs[i]);
            waitUntil("the tab", () -> rows.getAdapter() != before);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals(names[i], text(row(rows, 0), R.id.tv_title_coupon));
            assertEquals(View.GONE, row(rows, 0).findViewById(R.id.img_use_coupon).getVisibility());
        }
    }

    @Test
    public void beansShowTheBalanceAndTheLogPageByPage() throws Exception {
        loginAs(1);
        CoreBeansActivity beans = Robolectric.buildActivity(CoreBeansActivity.class).setup().get();
        ListView recent = beans.findViewById(R.id.lv_beans);
        waitUntil("the beans", () -> recent.getAdapter() != null);
        assertEquals("500", ((TextView) beans.findViewById(R.id.tv_totalbeans_beans)).getText().toString());
        assertEquals("500", ((TextView) beans.findViewById(R.id.tv_finishbeans_beans)).getText().toString());
        assertEquals(3, recent.getAdapter().getCount());
        assertEquals("-100", text(row(recent, 0), R.id.tv_beans_item_beans));
        click(beans, R.id.fl_more_beans);
        assertEquals(MoreCoreBeansActivity.class.getName(), nextStarted(beans));

        // Ten more log entries give a first page of eleven rows, and fourteen once the next page
        // is in.
        for (int i = 0; i < 10; i++) {
            stub.list("beanLogs").put(new JSONObject().put("id", 1100 + i).put("member", 1).put("opValue", "5")
                    .put("createDate", "2023-05-1" + i + " 10:00:00").put("beanType", "1").put("memo", "签到"));
        }
        MoreCoreBeansActivity more = Robolectric.buildActivity(MoreCoreBeansActivity.class).setup().get();
        CustomizedListView log = more.findViewById(R.id.lv_morecorebeans);
        waitUntil("the first page", () -> log.getCount() == 11);
        // CustomizedListView is its own scroll listener, so it is passed as both the list and the
        // listener.
        scrollToEnd(log, log);
        waitUntil("the second page", () -> log.getCount() == 14);
        // Brings row 12, one of the added entries, on screen so that row() can find it.
        log.setSelection(12);
        assertEquals("签到", text(row(log, 12), R.id.tv_num_item_beans));
    }

    @Test
    public void anExpiredLoginSendsTheListsToLogin() throws Exception {
        // Writes an expired token straight into the "SP" preferences; favourites and history
        // answer it by opening login, coupons only by a failure toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        AccountCollectionActivity favs = Robolectric.buildActivity(AccountCollectionActivity.class).setup().get();
        waitUntil("login from favourites", () -> LoginActivity.class.getName().equals(nextStarted(favs)));
        BrowseHistoryActivity history = Robolectric.buildActivity(BrowseHistoryActivity.class).setup().get();
        waitUntil("login from history", () -> LoginActivity.class.getName().equals(nextStarted(history)));
        Robolectric.buildActivity(CouponActivity.class).setup();
        waitUntil("the coupon failure", () -> "获取优惠券失败".equals(toast()));
    }
}
