/*
 * Covers the product detail screen. It loads a product either by proId or from a model, swaps to
 * sibling products when another spec value is chosen, and keeps the quantity within limits. It
 * also checks the picture, parameter and comment tabs, the tab line moved by a swipe, the no-data
 * case and adding to favourites. Data comes from stub, which some tests edit before opening the
 * screen so that a limit or a page count is known. Loads finish asynchronously, so checks wait on
 * a shown text, an adapter or a row count; tab finds a tab's fragment view, and rows counts data
 * rows without list headers or footers.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.AccountCollectionActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.fragment.CommentFragment;
import cn.lorlavik.tekismmall.fragment.DetailFragment;
import cn.lorlavik.tekismmall.fragment.ParameterFragment;
import cn.lorlavik.tekismmall.fragment.ProductFragment;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.model.ProductItem;

public class ProductJobTest extends AppTest {

    @Test
    public void theProductShowsAndAnotherSpecValueLoadsTheSibling() throws Exception {
        ProductDetailActivity activity = open("1");
        assertEquals("Tekism T1 手机", text(activity, R.id.tv_product_name));
        assertEquals("￥1999.00", text(activity, R.id.tv_product_price));
        assertEquals("(1/3)", text(activity, R.id.tv_current_image));
        ListView specs = activity.findViewById(R.id.lv_product_speclist);
        // Picking the other value in the first spec row loads a sibling product, seen as id 2 with
        // a stock of 30.
        chooseSpec(specs, 0, "白色");
        waitUntil("the white sibling", () -> text(activity, R.id.tv_product_stock).equals("库存30件"));
        assertEquals(2, activity.getDataModel().getId());

        // The current adapter is kept so the wait can see the spec list rebuilt after the second
        // choice, which leaves the stock at 30.
        ListAdapter shown = specs.getAdapter();
        chooseSpec(specs, 1, "128G");
        waitUntil("the check", () -> specs.getAdapter() != shown);
        assertEquals("库存30件", text(activity, R.id.tv_product_stock));
        // Switching the first row back while 128G stays chosen reaches a sibling with a stock of 0
        // and a higher price.
        chooseSpec(specs, 0, "黑色");
        waitUntil("the black 128G sibling", () -> text(activity, R.id.tv_product_stock).equals("库存0件"));
        assertEquals("￥2399.00", text(activity, R.id.tv_product_price));
        // Passes once no live thread is running code of ProductFragment or its nested classes, so
        // no background check from this test can overlap the next one.
        waitUntil("the checks to end", () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(ProductFragment.class.getName())));
    }

    @Test
    public void theQuantityStaysBetweenOneAndTheStock() throws Exception {
        // Setting stock 2 on the stub record before opening fixes the upper limit. Decreasing from
        // the starting 1 is refused, one increase reaches 2, and the next increase is refused.
        stub.find("products", "id", 4).put("stock", 2);
        ProductDetailActivity activity = open("4");
        click(activity, R.id.btn_decrease);
        assertEquals("最小选择数量为1", toast());
        click(activity, R.id.btn_increase);
        click(activity, R.id.btn_increase);
        assertEquals("最大可购买数量为2", toast());
        assertEquals("2", text(activity, R.id.tv_currCount));
    }

    @Test
    public void theTabsShowPicturesParametersAndCommentsByTypePageByPage() throws Exception {
        JSONArray comments = stub.list("comments");
        // Twelve copies of comment entry 1 get new ids 900 to 911 and score 100, keeping its other
        // fields, which gives enough comments for a second page.
        for (int i = 0; i < 12; i++) {
            comments.put(new JSONObject(comments.getJSONObject(1).toString()).put("id", 900 + i).put("score", 100));
        }
        // This test opens the screen from a ProductDetailModel under PRODUCT_DETAIL_DATA rather
        // than from a proId.
        ProductDetailModel model = new ProductDetailModel();
        model.setId(1);
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("PRODUCT_DETAIL_DATA", model)).setup().get();

        click(activity, R.id.ll_tab2);
        ListView pictures = tab(activity, DetailFragment.class).findViewById(R.id.lv_images);
        waitUntil("the pictures", () -> pictures.getAdapter() != null);
        assertEquals(2, pictures.getAdapter().getCount());

        click(activity, R.id.ll_tab3);
        ListView groups = tab(activity, ParameterFragment.class).findViewById(R.id.lv_product_parameters);
        waitUntil("the parameters", () -> groups.getAdapter() != null);
        assertEquals(2, groups.getAdapter().getCount());
        // getView builds a fresh group row, and the nested list inside it holds that group's
        // parameters.
        View group = groups.getAdapter().getView(0, null, groups);
        assertEquals("主体", ((TextView) group.findViewById(R.id.tv_groupName)).getText().toString());
        assertEquals(2, ((ListView) group.findViewById(R.id.lv_parameters)).getAdapter().getCount());

        click(activity, R.id.ll_tab4);
        View page = tab(activity, CommentFragment.class);
        ListView list = page.findViewById(R.id.lv_comments);
        // The first page holds 10 rows; scrolling to the end below loads the other 6, reaching 16,
        // the same figure the first counter shows.
        waitUntil("the first page", () -> rows(list) == 10);
        String[] counts = {"16", "1", "14", "1", "1"};
        int[] ids = {R.id.tv_num1, R.id.tv_num2, R.id.tv_num3, R.id.tv_num4, R.id.tv_num5};
        for (int i = 0; i < 5; i++) {
            assertEquals(counts[i], ((TextView) page.findViewById(ids[i])).getText().toString());
        }
        CategoryJobTest.scrollToEnd(list);
        waitUntil("the second page", () -> rows(list) == 16);
        // The bad-comment filter narrows the list to a single row.
        page.findViewById(R.id.ll_badcomment).performClick();
        waitUntil("the bad comment", () -> rows(list) == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("电池不耐用", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
    }

    @Test
    public void aSwipeMovesTheTabLine() throws Exception {
        ProductDetailActivity activity = open("1");
        View pager = activity.findViewById(R.id.id_page_vp);
        // Each pair is an action and an x position, with y fixed at 400. The drag runs left from
        // 300 to 150, and the test expects the tab line's left margin to rise above zero.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_MOVE, 150}}) {
            pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 400, 0));
        }
        View line = activity.findViewById(R.id.id_tab_line_iv);
        assertTrue(((LinearLayout.LayoutParams) line.getLayoutParams()).leftMargin > 0);
    }

    @Test
    public void anUnknownProductShowsNoDataAndBackReturns100() throws Exception {
        // Id 999 matches no stub product, so the screen, the pictures tab and then the comments
        // tab each show their no-data view.
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("proId", "999")).setup().get();
        View none = activity.findViewById(R.id.product_no_data);
        View pictures = tab(activity, DetailFragment.class).findViewById(R.id.no_data);
        waitUntil("no product", () -> none.getVisibility() == View.VISIBLE && pictures.getVisibility() == View.VISIBLE);
        click(activity, R.id.ll_tab4);
        View comments = tab(activity, CommentFragment.class).findViewById(R.id.no_data);
        waitUntil("no comments", () -> comments.getVisibility() == View.VISIBLE);

        // The back icon finishes the screen with result code 100.
        click(activity, R.id.iv_back2List);
        assertEquals(100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHeartAddsTheProductToTheMembersFavourites() throws Exception {
        loginAs(1);
        ProductDetailActivity activity = open("1");
        click(activity, R.id.iv_heart);
        waitUntil("the answer", () -> "添加收藏成功".equals(toast()));
        ImageView heart = activity.findViewById(R.id.iv_heart);
        // getCreatedFromResId shows which drawable resource the heart was set from after the add.
        assertEquals(R.drawable.heart_highlight, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // Member 1's favourites then list three items, with product 1 first.
        AccountCollectionActivity favourites = Robolectric.buildActivity(AccountCollectionActivity.class).setup().get();
        ListView list = favourites.findViewById(R.id.goods_listview);
        waitUntil("the favourites", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, ((ProductItem) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void theHeartFailsWithoutALogin() throws Exception {
        // Without a login the add is refused, and the heart keeps a drawable other than the
        // highlight.
        ProductDetailActivity activity = open("1");
        click(activity, R.id.iv_heart);
        waitUntil("the answer", () -> "添加收藏失败".equals(toast()));
        ImageView heart = activity.findViewById(R.id.iv_heart);
        assertNotEquals(R.drawable.heart_highlight, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    /** Opens the product as the lists do (extra proId) and waits until it shows. */
    private ProductDetailActivity open(String id) throws Exception {
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("proId", id)).setup().get();
        // The stock text stays empty until the product arrives, so the wait ends once it is
        // filled.
        waitUntil("the product", () -> !text(activity, R.id.tv_product_stock).isEmpty());
        return activity;
    }

    /** Taps the value with the given text in the row of the spec list. */
    private static void chooseSpec(ListView specs, int row, String value) {
        // getView builds a new row from the adapter rather than using the one on screen. The
        // parent of each matching value text is clicked, and there is no break, so every value
        // with that text is tapped.
        ViewGroup values = specs.getAdapter().getView(row, null, specs).findViewById(R.id.ll_val_list);
        for (int i = 0; i < values.getChildCount(); i++) {
            TextView tv = values.getChildAt(i).findViewById(R.id.tv_value_item);
            if (tv.getText().toString().equals(value)) {
                ((View) tv.getParent()).performClick();
            }
        }
    }

    /**
     * Returns the view of the first fragment of that type held by the support fragment manager, or
     * null when there is none.
     */
    private static View tab(ProductDetailActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with headers or footers wraps its adapter, so the wrapped count is used.
        // Returning -1 while no adapter is set keeps a wait on a row count from passing early.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount()
                : a == null ? -1 : a.getCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
