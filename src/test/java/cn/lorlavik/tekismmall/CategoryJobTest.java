/*
 * Category job tests. They cover the paged product list in CartgoryActivity, its empty state, and
 * the category tree in ProductCategoryFragment hosted in a plain Activity. addProducts grows the
 * stub's product table so a category fills more than one page. scrollToEnd and pull reproduce the
 * scroll and drag gestures the list listens for. The tests read the list's counts and the
 * activity's dataModel to see which pages have loaded.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cn.lorlavik.tekismmall.activity.CartgoryActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.fragment.ProductCategoryFragment;
import cn.lorlavik.tekismmall.model.CategoryProductModel;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;

public class CategoryJobTest extends AppTest {

    @Test
    public void pagesLoadAsTheLastRowShowsUntilAnEmptyPageAndARowOpensTheProduct() throws Exception {
        // Page 1 holds 10 rows and page 2 adds 5, giving 15. Page 3 comes back empty and marks the
        // model complete.
        addProducts(12, "键盘", 22);
        CartgoryActivity activity = Robolectric.buildActivity(CartgoryActivity.class,
                new Intent().putExtra("id", 2L)).setup().get();
        PullToRefreshListView refresh = activity.findViewById(R.id.lv_cartgory);
        ListView list = refresh.getRefreshableView();
        waitUntil("page 1", () -> list.getCount() == 10);
        scrollToEnd(list);
        waitUntil("page 2", () -> list.getCount() == 15);
        // dataModel is private, so it is read by reflection to see the page counter.
        CategoryProductModel model = ReflectionHelpers.getField(activity, "dataModel");
        scrollToEnd(list);
        // The test waits on isComplete because an empty page adds no rows to wait for.
        waitUntil("the empty page 3", model::isComplete);
        // A further scroll after completion loads nothing; the counter stays at 3.
        scrollToEnd(list);
        assertEquals(3, model.getCurrent());

        // A pull reloads from the start and ends with the same 15 rows.
        pull(refresh);
        waitUntil("the refreshed pages", () -> !refresh.isRefreshing());
        assertEquals(15, list.getCount());

        ProductItem first = (ProductItem) list.getItemAtPosition(0);
        // Clicking row 0 opens the product page with that item's id as the proId string extra.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(first.getId()), next.getStringExtra("proId"));
    }

    @Test
    public void aCategoryWithoutProductsShowsNoData() throws Exception {
        // Category 99 has no products, so the no-data view is shown.
        CartgoryActivity activity = Robolectric.buildActivity(CartgoryActivity.class,
                new Intent().putExtra("id", 99L)).setup().get();
        View nodata = activity.findViewById(R.id.nodata_cartgory);
        waitUntil("no data", () -> nodata.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theCategoryTreeListsParentsWithTheirSonsAndASonOpensItsList() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow adds the fragment at once, so its list can be found right after.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, new ProductCategoryFragment()).commitNow();
        ListView list = host.findViewById(R.id.lv_category);
        waitUntil("the tree", () -> list.getAdapter() != null);
        // There are three parent rows. Each row's fl_category_son holds its son categories as text
        // views.
        assertEquals(3, list.getAdapter().getCount());
        // getView builds a fresh row from the adapter, so the test does not depend on layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("手机数码", ((TextView) row.findViewById(R.id.tv_category_name)).getText().toString());
        ViewGroup sons = row.findViewById(R.id.fl_category_son);
        assertEquals("耳机", ((TextView) sons.getChildAt(1)).getText().toString());
        sons.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(CartgoryActivity.class.getName(), next.getComponent().getClassName());
        // The son's id reaches the next screen as the string 11, read as a Serializable extra.
        assertEquals("11", next.getSerializableExtra("id"));

        // Replacing the categories with an empty array makes the next tree load end in the failure
        // toast.
        stub.db.put("categories", new JSONArray());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        other.getFragmentManager().beginTransaction().add(android.R.id.content, new ProductCategoryFragment()).commitNow();
        waitUntil("the failure", () -> "获取数据失败，稍后重试".equals(toast()));
    }

    @Test
    public void aCategoryTreeAddedDetachedLoadsOnceAttached() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ProductCategoryFragment tree = new ProductCategoryFragment();
        // Added and detached in one transaction, the fragment gets its view only when it is
        // attached.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, tree).detach(tree).commitNow();
        // Settling the threads and idling the looper first lets any earlier work finish, so the
        // wait below sees only what attach starts.
        settleThreads();
        shadowOf(Looper.getMainLooper()).idle();
        host.getFragmentManager().beginTransaction().attach(tree).commitNow();
        ListView list = host.findViewById(R.id.lv_category);
        waitUntil("the tree", () -> list.getAdapter() != null);
    }

    /** Adds n products named "name n" to the category. */
    static void addProducts(int n, String name, long category) throws Exception {
        // The stub's list is changed in place, so the added products stay until the stub is reset.
        JSONArray products = StubServer.get().list("products");
        for (int i = 0; i < n; i++) {
            // Each copy is a deep copy of the product at index 5, made through its JSON text, so
            // the original is untouched.
            JSONObject p = new JSONObject(products.getJSONObject(5).toString());
            // Ids start at 100: with n = 12 they run from 100 to 111, named name 0 to name 11.
            products.put(p.put("id", 100 + i).put("name", name + " " + i).put("category", category));
        }
    }

    /** Scrolls the list to its last row and lets it come to rest there. */
    static void scrollToEnd(ListView list) {
        // Selecting the last row brings it into view; 100 ms of looper time lets the list lay out.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Reports scroll state 1 (touch scroll) and then 0 (idle), as a finished scroll would, so
        // the list's scroll listener runs its end-of-list check.
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange", ClassParameter.from(int.class, 1));
        ReflectionHelpers.callInstanceMethod(list, "reportScrollStateChange", ClassParameter.from(int.class, 0));
    }

    /** Pulls the list down far enough to refresh and lets go. */
    static void pull(View refresh) {
        // Unlike the cart's pull, events start at y 0 and first move only 40, then 400, at x 100
        // with time 0.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
    }
}
