/*
 * Drives the home screen of MainActivity against the module list that stub keeps under
 * "homeModules". The screen reads that list when the activity is set up, so each test edits the
 * list first and builds the activity after. Loading is asynchronous, so waitUntil polls a view
 * condition, usually the child count of home_container, instead of asserting at once. images()
 * gathers ImageViews in layout order so that taps can be aimed at single items.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import cn.lorlavik.tekismmall.activity.CartgoryActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.activity.QRCodeCaptureActivity;
import cn.lorlavik.tekismmall.activity.SearchTitleActivity;
import cn.lorlavik.tekismmall.activity.WebShowActivity;
import cn.lorlavik.tekismmall.fragment.NetworkOfflineDlgFragment;
import cn.lorlavik.tekismmall.model.ProductDetailModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshScrollView;
import cn.lorlavik.tekismmall.view.PageAwareViewFlipper;

public class HomeJobTest extends AppTest {

    @Test
    public void homeShowsTheModulesWithImagesAndAPullReloads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup home = main.findViewById(R.id.home_container);
        // The seed modules lay out as seven children of home_container; reaching that count is the
        // sign that the page has loaded.
        waitUntil("the modules", () -> home.getChildCount() == 7);
        List<ImageView> images = images(home);
        // images() also searches nested groups, so these fourteen span every module, not only the
        // direct children.
        assertEquals(14, images.size());
        // Drawables arrive after the views exist, so this waits a second time, until all fourteen
        // are set.
        waitUntil("the images", () -> images.stream().allMatch(i -> i.getDrawable() != null));

        // Cuts the list down to its fifth module before the pull, so the reload can be told apart
        // from the first load: one module lays out as two children, as in the unknown-type test.
        JSONArray modules = stub.list("homeModules");
        JSONObject last = modules.getJSONObject(4);
        stub.db.put("homeModules", new JSONArray().put(last));
        PullToRefreshScrollView refresh = main.findViewById(R.id.prs_scroll);
        // A press at y=0, moves to y=40 and y=400 and a lift at y=400, all at x=100, make a
        // downward pull long enough to start a refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
        }
        // Refreshing must already be on when the lift is handled, before any reload has finished.
        assertTrue(refresh.isRefreshing());
        waitUntil("the reloaded page", () -> home.getChildCount() == 2 && !refresh.isRefreshing());
    }

    @Test
    public void aTapFollowsTheLinkAsProcessClickEventDecides() throws Exception {
        // Rewrites the links of module 1's first four items before the activity reads them, one
        // link of each form: a web address, an app-scheme product link, a bare number and "0".
        JSONArray items = stub.list("homeModules").getJSONObject(1).getJSONArray("items");
        String[] links = {"https://m.shop.example/a.htm", "lorlavik://product/4", "11", "0"};
        for (int i = 0; i < 4; i++) {
            items.getJSONObject(i).put("link", links[i]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup home = main.findViewById(R.id.home_container);
        waitUntil("the modules", () -> home.getChildCount() == 7);
        // Module 1 is the second child of home, and its ImageViews come back in item order, so
        // index i taps the item whose link is links[i].
        List<ImageView> grid = images((ViewGroup) home.getChildAt(1));

        grid.get(0).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebShowActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(links[0], web.getStringExtra("url"));
        assertNull(nextStarted(main));
        grid.get(1).performClick();
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The trailing 4 of the product link becomes the id of the ProductDetailModel that is
        // passed on.
        assertEquals(4, ((ProductDetailModel) product.getSerializableExtra("PRODUCT_DETAIL_DATA")).getId());
        grid.get(2).performClick();
        Intent category = shadowOf(main).getNextStartedActivity();
        assertEquals(CartgoryActivity.class.getName(), category.getComponent().getClassName());
        // The category id travels as a boxed Long, so it is compared with 11L; an Integer 11 would
        // not be equal.
        assertEquals(11L, category.getSerializableExtra("id"));
        grid.get(3).performClick();
        assertNull(nextStarted(main));

        PageAwareViewFlipper slides = (PageAwareViewFlipper) ((ViewGroup) home.getChildAt(0)).getChildAt(0);
        // Pressing at x=300 and lifting at x=100 is a leftward swipe of 200 pixels, which moves
        // from slide 0 to slide 1.
        touch(slides, 300, 100);
        assertEquals(1, slides.getDisplayedChild());
        // Pressing and lifting at the same x is a tap, which follows the shown slide's link, here
        // a category.
        touch(slides, 100, 100);
        assertEquals(CartgoryActivity.class.getName(), nextStarted(main));

        // The search bar's first child opens the text search, and its first ImageView opens the QR
        // code scanner.
        View search = main.findViewById(R.id.search_view);
        ((ViewGroup) search).getChildAt(0).performClick();
        assertEquals(SearchTitleActivity.class.getName(), nextStarted(main));
        images((ViewGroup) search).get(0).performClick();
        assertEquals(QRCodeCaptureActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void aModuleOfAnUnknownTypeIsSkipped() throws Exception {
        JSONObject last = stub.list("homeModules").getJSONObject(4);
        stub.db.put("homeModules", new JSONArray().put(new JSONObject().put("type", "video")).put(last));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup home = main.findViewById(R.id.home_container);
        waitUntil("the known module", () -> home.getChildCount() == 2);
    }

    @Test
    public void theOfflineNoticeStopsCheckingOnceClosed() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Counts how often the callback given to showDailog runs.
        int[] connected = {0};
        NetworkOfflineDlgFragment.showDailog(host, () -> connected[0]++);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment notice = (DialogFragment) host.getFragmentManager().findFragmentByTag(NetworkOfflineDlgFragment.dialogTag);
        notice.getView().findViewById(R.id.nowifi).performClick();
        // After nowifi is tapped, eleven seconds of looper time must bring exactly one callback
        // run, so no repeating check outlives the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, connected[0]);
    }

    @Test
    public void aSlideShowWithoutAWidthKeepsItsHeight() throws Exception {
        // With no width in the slideshow's attr, its container must keep a height of 300 rather
        // than derive one from a width.
        stub.list("homeModules").getJSONObject(0).getJSONObject("attr").remove("width");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup home = main.findViewById(R.id.home_container);
        waitUntil("the modules", () -> home.getChildCount() == 7);
        assertEquals(300, home.getChildAt(0).getLayoutParams().height);
    }

    /** A finger pressed at x=from and lifted at x=to on the slides. */
    private static void touch(View slides, int from, int to) {
        slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 50, 0));
        slides.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 50, 0));
    }

    /**
     * Walks the tree depth first in child order, so the list follows layout order; a group holding
     * no ImageViews gives an empty list.
     */
    static List<ImageView> images(ViewGroup group) {
        List<ImageView> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ImageView) {
                found.add((ImageView) child);
            } else if (child instanceof ViewGroup) {
                found.addAll(images((ViewGroup) child));
            }
        }
        return found;
    }
}
