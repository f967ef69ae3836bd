/*
 * Covers start-up: the splash opening the guide on first run, swipes through the guide, and the
 * splash later opening an ad or the home screen once the ad image is downloaded. It also checks
 * that back presses cancel delayed starts and that the home screen clears a stale token. Delays
 * run on the main looper, so the tests advance it by hand with idleFor instead of sleeping.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.lorlavik.tekismmall.activity.AdvertisementActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.StartActivity;
import cn.lorlavik.tekismmall.activity.StartPagerActivity;
import cn.lorlavik.tekismmall.model.AdModel;
import cn.lorlavik.tekismmall.util.FileUtil;

public class StartJobTest extends AppTest {

    @Test
    public void firstRunShowsTheGuideThenAnAdOrTheHome() throws Exception {
        StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The splash's delayed start only runs when the main looper is moved on by two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(StartPagerActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // The splash closes itself when it hands over.
        assertTrue(first.isFinishing());
        StartPagerActivity guide = Robolectric.buildActivity(StartPagerActivity.class).setup().get();
        ViewFlipper pages = guide.findViewById(R.id.image_pager);
        // one swipe to the next page more than the guide has
        for (int i = 0; i < 3; i++) {
            // A press at x 300 released at x 100 is a leftward drag of 200 pixels, which the
            // flipper takes as a swipe to the next page.
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
            pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
        }
        // Three swipes end on child 2, so the guide stops at its last page and does not wrap.
        assertEquals(2, pages.getDisplayedChild());

        // Deleting the cached ad image lets the test see the next splash download it again.
        File ad = new File(FileUtil.getAdPhotoDir() + "user_photo_ad.jpg");
        ad.delete();
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitUntil("the ad image", ad::exists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(later).getNextStartedActivity();
        String target = next.getComponent().getClassName();
        // Either target passes; the test only needs the splash to move on once the image exists.
        assertTrue(target, target.equals(AdvertisementActivity.class.getName())
                || target.equals(MainActivity.class.getName()));
    }

    @Test
    public void backOnTheSplashOrTheAdOpensNothingLater() throws Exception {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ActivityController<AdvertisementActivity> ad = Robolectric.buildActivity(AdvertisementActivity.class,
                new Intent().putExtra("ad", new AdModel())).setup();
        for (ActivityController<?> screen : Arrays.asList(start, ad)) {
            // Back is pressed before destroy, so any start the screen scheduled must be dropped.
            screen.get().onBackPressed();
            screen.pause().stop().destroy();
        }
        // Four seconds covers both screens' delays, and nothing may be started after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNull(nextStarted(start.get()));
        assertNull(nextStarted(ad.get()));
    }

    @Test
    public void homeShowsTheModulesAndAStaleLoginIsCleared() throws Exception {
        // commit writes synchronously, so MainActivity sees the expired token and device when it
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup modules = main.findViewById(R.id.home_container);
        // Home modules are added asynchronously, and at least six must appear.
        waitUntil("the home modules", () -> modules.getChildCount() >= 6);
        // Home's login check must remove the expired token.
        waitUntil("the login check", () -> main.getSharedPreferences("SP", Context.MODE_PRIVATE)
                .getString("token", null) == null);
        assertNull(main.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("token", null));
    }
}
