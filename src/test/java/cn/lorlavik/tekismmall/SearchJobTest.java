/*
 * Exercises search from the title screen and from the keyword results screen. In
 * SearchTitleActivity one list shows saved keys until a search replaces its adapter with
 * SearchProductListAdapter, so the tests wait on the adapter type as well as the count. Results
 * arrive asynchronously and page in tens: twelve matches show ten rows, then twelve after
 * scrolling to the end. Keys searched in one screen appear as history in the next screen opened.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.activity.SearchActivity;
import cn.lorlavik.tekismmall.activity.SearchTitleActivity;
import cn.lorlavik.tekismmall.adapter.SearchProductListAdapter;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.view.SearchView;

public class SearchJobTest extends AppTest {

    @Test
    public void aKeyIsSearchedAndSavedAndAHistoryRowSearchesAgain() throws Exception {
        SearchTitleActivity first = Robolectric.buildActivity(SearchTitleActivity.class).setup().get();
        // The same list serves both history and results, so it is fetched once and watched
        // throughout.
        ListView list = results(first);
        search(first, "手机");
        // The first key matches three products.
        waitUntil("the phones", () -> list.getAdapter() instanceof SearchProductListAdapter && list.getCount() == 3);
        search(first, "耳机");
        waitUntil("only the earphones", () -> list.getCount() == 1);
        // With one earphone left, tapping row 0 opens its detail by product id.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("4", next.getStringExtra("proId"));

        SearchTitleActivity again = Robolectric.buildActivity(SearchTitleActivity.class).setup().get();
        ListView history = results(again);
        // Both keys were saved. Row 1 holds the key searched first, so the newer key is listed
        // first.
        assertEquals(2, history.getCount());
        View row = history.getAdapter().getView(1, null, history);
        assertEquals("手机", ((TextView) row.findViewById(R.id.tv_auto_content)).getText().toString());
        // The row's add button copies its key into the field, after which the list holds one row.
        row.findViewById(R.id.tv_auto_add).performClick();
        assertEquals("手机", field(again).getText().toString());
        assertEquals(1, history.getCount());
        // Tapping that remaining row runs the search again.
        history.performItemClick(null, 0, 0);
        waitUntil("the phones again", () -> history.getAdapter() instanceof SearchProductListAdapter
                && history.getCount() == 3);
    }

    @Test
    public void resultsPageOnAndNoResultSaysSo() throws Exception {
        CategoryJobTest.addProducts(12, "测试", 22);
        SearchTitleActivity activity = Robolectric.buildActivity(SearchTitleActivity.class).setup().get();
        ListView list = results(activity);
        search(activity, "测试");
        // Ten rows arrive on page one. Reaching the end fetches the other two.
        waitUntil("page 1", () -> list.getAdapter() instanceof SearchProductListAdapter && list.getCount() == 10);
        CategoryJobTest.scrollToEnd(list);
        waitUntil("page 2", () -> list.getCount() == 12);
        // The list keeps its scroll position when page two is appended, instead of jumping back to
        // the top.
        assertTrue(list.getFirstVisiblePosition() > 0);

        field(activity).performClick();
        search(activity, "没有这个");
        // An unknown key still installs the results adapter, now with an empty view that carries
        // the message.
        waitUntil("no result", () -> list.getAdapter() instanceof SearchProductListAdapter && list.getCount() == 0
                && list.getEmptyView() != null);
        assertEquals("没有商品!", ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void searchActivityListsAKeywordsResultsPageByPage() throws Exception {
        CategoryJobTest.addProducts(12, "测试", 22);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("keyword", "测试")).setup().get();
        // PullToRefreshListView wraps the real ListView, which is where the items live.
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        waitUntil("page 1", () -> list.getCount() == 10);
        CategoryJobTest.scrollToEnd(list);
        waitUntil("page 2", () -> list.getCount() == 12);
        list.performItemClick(null, 11, 11);
        // Position 11 is the twelfth product, and its id comes in the proId extra.
        assertEquals("111", shadowOf(activity).getNextStartedActivity().getStringExtra("proId"));

        SearchActivity none = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("keyword", "没有这个")).setup().get();
        View nodata = none.findViewById(R.id.no_data_sa);
        // With no match, the screen shows its no-data view.
        waitUntil("no result", () -> nodata.getVisibility() == View.VISIBLE);
    }

    private static EditText field(SearchTitleActivity activity) {
        return ((SearchView) activity.findViewById(R.id.search_view)).getEditText();
    }

    private static ListView results(SearchTitleActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.auto_listview)).getRefreshableView();
    }

    /** Types the key and presses the keyboard's search action. */
    private static void search(SearchTitleActivity activity, String key) {
        field(activity).setText(key);
        // The search runs from the field's editor action, the same path as the keyboard's search
        // key.
        field(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
