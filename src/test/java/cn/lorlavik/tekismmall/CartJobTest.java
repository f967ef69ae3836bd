/*
 * Cart job tests. They cover adding to the cart from a product page and through client
 * instructions, then editing, deleting and selecting rows on the cart tab. They also cover pull to
 * refresh on an empty cart and reloading the cart after a product opened from it. Each test builds
 * real activities, acts on their views, then waits for the worker threads' replies and checks both
 * the screen and the cart items the stub holds. quiet() is the barrier between steps: row counts
 * are read only after the last round of replies has been drawn.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.fragment.CartFragment;
import cn.lorlavik.tekismmall.instruction.ClientInstruction;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.view.ToggleButtonGroup;

public class CartJobTest extends AppTest {

    /**
     * The product id travels as a string extra. The wait ends once the stock line has been filled
     * from the stub's answer, which always starts with its label.
     */
    static ProductDetailActivity productPage(long id) throws Exception {
        ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("proId", String.valueOf(id))).setup().get();
        waitUntil("the product", () -> ((TextView) a.findViewById(R.id.tv_product_stock)).getText().toString().startsWith("库存"));
        return a;
    }

    /** MainActivity on the cart tab, once the cart has loaded. */
    static CartFragment cartTab(MainActivity main) throws Exception {
        // The fragment is looked up again on every poll because it may not be added yet. An
        // adapter on the list marks the first load as done.
        waitUntil("the cart", () -> quiet() && cart(main).isAdded() && rows(cart(main)).getAdapter() != null);
        return cart(main);
    }

    /** True when no cart worker thread runs and their replies are handled (a delete in edit mode sends a second round of updates). */
    static boolean quiet() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A class-name prefix match also catches CartFragment's nested and anonymous classes,
            // whose names start with the outer name plus $.
            if (t.getClass().getName().startsWith(CartFragment.class.getName())) return false;
        }
        // With no worker left, replies they posted may still be waiting on the looper.
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    static CartFragment cart(MainActivity main) {
        CartFragment found = null;
        // The last CartFragment in the manager wins; the result is null if none has been added.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof CartFragment) found = (CartFragment) f;
        }
        return found;
    }

    static ListView rows(CartFragment cart) {
        // The refreshable view is the inner ListView whose children are the drawn rows.
        return ((PullToRefreshListView) cart.getView().findViewById(R.id.lv_carts)).getRefreshableView();
    }

    static View dialog(Activity a, String tag) {
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment has that tag and when it has no view yet, so waitUntil keeps
        // polling.
        return f == null ? null : f.getView();
    }

    static String dialogText(Activity a, String tag) {
        View v = dialog(a, tag);
        return v == null ? null : ((TextView) v.findViewById(R.id.tv_message)).getText().toString();
    }

    /** Drags the cart list down and lets it go, as a pull to refresh does. */
    private static PullToRefreshListView pull(CartFragment cart) {
        PullToRefreshListView v = cart.getView().findViewById(R.id.lv_carts);
        // All events share one time stamp at x 50. y goes from 5 to 400, a drag of 395 pixels.
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_UP, 400}}) {
            // Events go straight to the list view, so its pull handling sees them as a user drag.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        return v;
    }

    private int quantity(long product) throws Exception {
        // Reads member 1's cart from the stub, not from the screen. A product absent from the cart
        // gives 0, which is how deletes are checked.
        for (JSONObject c : stub.mine("cartItems", stub.find("members", "id", 1))) {
            if (c.getLong("product") == product) return c.getInt("quantity");
        }
        return 0;
    }

    private static String rowText(CartFragment cart, int row, int id) {
        // getChildAt counts drawn children, so row is a position among the visible rows.
        return ((TextView) rows(cart).getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void addToCartFromTheProductPage() throws Exception {
        loginAs(1);
        ProductDetailActivity a = productPage(6);
        click(a, R.id.tv_add2cart);
        waitUntil("the toast", () -> "加入购物车成功".equals(toast()));
        assertEquals(1, quantity(6));
    }

    @Test
    public void addToCartRefusesNoStockAndAsksToLogIn() throws Exception {
        // No login is stored. Product 3 is refused on stock first, and only product 6 sends the
        // user to LoginActivity.
        ProductDetailActivity a = productPage(3);
        click(a, R.id.tv_add2cart);
        // Checked right after the click without waiting, so the stock refusal is shown on the main
        // thread before any reply.
        assertEquals("库存不足，无法加入购物车！", toast());
        ProductDetailActivity b = productPage(6);
        click(b, R.id.tv_add2cart);
        assertEquals(LoginActivity.class.getName(), nextStarted(b));
    }

    @Test
    public void cartInstructionsChangeTheCart() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a stored login, the instruction opens the login screen instead of changing the
        // cart.
        ClientInstruction.parse("lorlavik://cart/add/6/2").execute(main);
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        loginAs(1);
        ClientInstruction.parse("lorlavik://cart/add/6/2").execute(main);
        waitUntil("the add", () -> quantity(6) == 2);
        // After the add, MainActivity also switches to the cart tab.
        waitUntil("the cart tab", () -> ((ToggleButtonGroup) main.findViewById(R.id.btn_cart)).isChecked());
        ClientInstruction.parse("lorlavik://cart/update/4/5").execute(main);
        waitUntil("the update", () -> quantity(4) == 5);
        // An update on product 8, which is not in the cart, adds it with quantity 1.
        ClientInstruction.parse("lorlavik://cart/update/8/1").execute(main);
        waitUntil("the update that adds", () -> quantity(8) == 1);
        ClientInstruction.parse("lorlavik://cart/delete/7").execute(main);
        waitUntil("the delete", () -> quantity(7) == 0);
        ClientInstruction.parse("lorlavik://cart/add/3/1").execute(main);
        // Product 3 is the out-of-stock product from the earlier test, so this add ends in the
        // failure toast.
        waitUntil("the failure", () -> "指令执行失败".equals(toast()));
    }

    @Test
    public void editTheCart() throws Exception {
        loginAs(1);
        // The flag extra opens MainActivity directly on the cart tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("flag", "cart")).setup().get();
        CartFragment cart = cartTab(main);
        waitUntil("the rows", () -> rows(cart).getChildCount() == 2);
        assertEquals("× 2", rowText(cart, 0, R.id.tv_item_quantity));
        rows(cart).getChildAt(0).findViewById(R.id.cbx_check).performClick();
        // One checked row gives a count of 1 and 398.00. Choosing all adds the second row: 487.00
        // - 398.00 = 89.00 for it.
        assertEquals("结算(1)", cart.checkout.getText().toString());
        assertEquals("￥398.00", cart.tv_totalprice.getText().toString());
        cart.cb_chooseAll.performClick();
        assertEquals("结算(2)", cart.checkout.getText().toString());
        assertEquals("￥487.00", cart.tv_totalprice.getText().toString());

        // In edit mode, the row's increase button changes the count only on screen, from 2 to 3.
        click(main, R.id.btn_edit);
        rows(cart).getChildAt(0).findViewById(R.id.btn_increase).performClick();
        assertEquals("3", rowText(cart, 0, R.id.tv_item_count));
        // Leaving edit mode sends the new quantity and reloads the cart. Because the wait needs
        // product 4 at 3, row 0 is product 4.
        click(main, R.id.btn_edit);
        waitUntil("the update", () -> quiet() && quantity(4) == 3 && rows(cart).getAdapter() != null && rows(cart).getChildCount() == 2);
        assertEquals("操作成功", toast());
        assertEquals(2, rows(cart).getAdapter().getCount());

        click(main, R.id.btn_edit);
        // Deleting row 1 (product 7, as the later check shows) first asks in the
        // WARN_DIALOG_FRAGMENT dialog. Only its OK button sends the delete.
        rows(cart).getChildAt(1).findViewById(R.id.btn_item_delete).performClick();
        waitUntil("the question", () -> "确定要删除此项目?".equals(dialogText(main, "WARN_DIALOG_FRAGMENT")));
        dialog(main, "WARN_DIALOG_FRAGMENT").findViewById(R.id.btn_ok).performClick();
        waitUntil("the delete", () -> quiet() && rows(cart).getAdapter() != null && rows(cart).getChildCount() == 1);
        assertEquals("操作成功", toast());
        assertEquals(0, quantity(7));
        assertEquals(1, rows(cart).getAdapter().getCount());

        // Edit mode again: checking the one remaining row sets the delete button's count to 1. The
        // bulk delete asks its own question before emptying the cart.
        click(main, R.id.btn_edit);
        rows(cart).getChildAt(0).findViewById(R.id.cbx_check).performClick();
        assertEquals("删除(1)", cart.delete.getText().toString());
        cart.delete.performClick();
        waitUntil("the question", () -> "确定要删除所选项目".equals(dialogText(main, "WARN_DIALOG_FRAGMENT")));
        dialog(main, "WARN_DIALOG_FRAGMENT").findViewById(R.id.btn_ok).performClick();
        waitUntil("the emptied cart", () -> quiet() && rows(cart).getChildCount() == 0);
        assertEquals("操作成功", toast());
        assertTrue(stub.mine("cartItems", stub.find("members", "id", 1)).isEmpty());
    }

    @Test
    public void aPullOnAnEmptyCartLoadsItAgain() throws Exception {
        // Member 2's cart is empty, so the empty view shows.
        loginAs(2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("flag", "cart")).setup().get();
        waitUntil("the empty cart", () -> quiet() && cart(main).getView().findViewById(R.id.cart_empty).getVisibility() == View.VISIBLE);
        PullToRefreshListView refresh = pull(cart(main));
        // The 395-pixel drag is far enough to start a refresh; the wait then needs the reload to
        // end it.
        assertTrue(refresh.isRefreshing());
        waitUntil("the reload", () -> quiet() && !refresh.isRefreshing());
    }

    @Test
    public void emptyCheckoutIsRefusedAndAProductOpenedFromTheCartReloadsIt() throws Exception {
        loginAs(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("flag", "cart")).setup().get();
        CartFragment cart = cartTab(main);
        // Nothing is checked yet, so checkout shows the notice in INFO_DIALOG_FRAGMENT instead of
        // opening the order screen.
        cart.checkout.performClick();
        waitUntil("the notice", () -> "请至少选择一项进行结算".equals(dialogText(main, "INFO_DIALOG_FRAGMENT")));

        waitUntil("the rows", () -> rows(cart).getChildCount() == 2);
        // The thumbnail opens the product for result, so MainActivity hears when the page closes.
        rows(cart).getChildAt(0).findViewById(R.id.iv_thumbnail).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, open).setup().get();
        waitUntil("the product", () -> ((TextView) page.findViewById(R.id.tv_product_stock)).getText().length() > 0);
        click(page, R.id.tv_add2cart);
        waitUntil("the toast", () -> "加入购物车成功".equals(toast()));
        click(page, R.id.iv_back2List);
        // Activities built separately are not linked, so the page's result is handed back by hand.
        // The reloaded cart then shows row 0 going from 2 to 3 while still holding 2 rows.
        shadowOf(main).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitUntil("the reloaded cart", () -> quiet() && "× 3".equals(rowText(cart, 0, R.id.tv_item_quantity)));
        assertEquals(2, rows(cart).getAdapter().getCount());
    }
}
