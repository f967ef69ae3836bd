/*
 * Shared base for the Robolectric job tests. Before each test it snapshots the live threads and
 * resets the shared stub server. After each test it waits out the app threads started since that
 * snapshot. Tests drive screens on the paused main looper and poll with waitUntil, because the app
 * answers from worker threads that post back to that looper. loginAs writes the stored login the
 * app reads, so it must run before the screen under test is built.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.lorlavik.tekismmall.stub.MallStub;

/** Base of the job tests: the stand-in, waiting for the app's threads, and a stored login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Shared across all tests through StubServer.get(); startStub resets it before every test.
     */
    protected MallStub stub;
    /**
     * Threads already alive when the test began; settleThreads waits only on threads outside this
     * set.
     */
    private Set<Thread> threadsBefore;

    @Before
    public void startStub() throws Exception {
        // Copied into a HashSet so the snapshot stays fixed while threads start and stop.
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
        stub = StubServer.get();
        stub.reset();
    }

    /**
     * Lets the app's threads that this test started finish their work (or park), so that none of them answers into the
     * next test: a late session check would clear its login, a late home load would draw into a destroyed screen.
     */
    @After
    public void settleThreads() throws InterruptedException {
        // One 20 s budget covers all threads together, not each thread, so a stuck thread cannot
        // hold the run past it.
        long end = System.currentTimeMillis() + 20000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // A thread is waited on only if it is new, is not the test thread itself and is still
            // in app code. Once the deadline passes, every remaining thread is skipped at once.
            while (!threadsBefore.contains(t) && t != Thread.currentThread() && working(t) && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
    }

    /** True while the thread runs the app's code and isn't parked; a thread that has just started has no frames yet. */
    private static boolean working(Thread t) {
        // Waiting, timed-waiting, new and terminated threads all count as parked or done.
        if (t.getState() != Thread.State.RUNNABLE && t.getState() != Thread.State.BLOCKED) return false;
        StackTraceElement[] stack = t.getStackTrace();
        for (StackTraceElement e : stack) {
            // Stub frames share the app's package root and are excluded, so a thread that only
            // serves stub requests is not waited on.
            if (e.getClassName().startsWith("cn.lorlavik.tekismmall.") && !e.getClassName().startsWith(MallStub.class.getPackage().getName())) return true;
        }
        // A live runnable thread with an empty stack is taken as just started, so it is waited on
        // rather than skipped.
        return stack.length == 0 && t.isAlive();
    }

    /** Runs the paused main looper until the condition holds (the app's threads post back to it); fails after 20 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs every callback the app's threads have posted so far, so the
            // condition sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Exceptions and failed assertions thrown by the condition, such as a view not yet
                // inflated, count as not yet true.
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (RuntimeException | AssertionError e) {
                // not there yet
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the session checks (login_check) that MainActivity starts have finished. */
    protected static void awaitSessionChecks() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by their subclass's simple name. Each join may take up to 20 s,
            // so the total has no single bound.
            if (t.getClass().getSimpleName().equals("LoginStatusCheck")) t.join(20000);
        }
    }

    /** The class name of the next activity the given one started, or null. */
    protected static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so a second call returns the
        // activity started after it.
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
        // commit writes synchronously, so the values are stored before the app reads them;
        // loginAs(2) stores token-2 and device-2.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "token-" + member).putString("device", "device-" + member).commit();
    }
}
