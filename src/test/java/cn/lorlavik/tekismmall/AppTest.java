package cn.lorlavik.tekismmall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.lorlavik.tekismmall.stub.MallStub;

/** Base of the job tests: the stand-in, waiting for the app's threads, and a stored login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MallStub stub;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.get();
        stub.reset();
    }

    /** Runs the paused main looper until the condition holds (the app's threads post back to it); fails after 20 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (RuntimeException | AssertionError e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The class name of the next activity the given one started, or null. */
    protected static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The text of the latest toast, or null. */
    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types into the text field with the given id. */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view with the given id. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Stores a seed member's ready login as the app keeps it (prefs "SP"). */
    protected static void loginAs(int member) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "token-" + member).putString("device", "device-" + member).commit();
    }
}
