/*
 * Gives account-screen tests a way to open screens that are all torn down after each test. It also
 * provides helpers to read the app's SP preferences, wait for the next started screen and log in
 * through LoginActivity.
 */
package cn.lorlavik.tekismmall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.lorlavik.tekismmall.activity.LoginActivity;

/** Base of the account-area job tests: screens opened here are destroyed after each test, so their threads (countdowns, image loads) stop drawing into the next one. */
public abstract class ScreenTest extends AppTest {

    /**
     * Holds every controller that open creates, until closeScreens runs after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    @After
    public void closeScreens() {
        // Pause, stop and destroy follow the lifecycle order from the resumed state that setup
        // left each screen in.
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    protected static SharedPreferences sp() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE);
    }

    /** Waits for the next activity the given one starts and returns its intent. */
    protected static Intent started(Activity activity) throws Exception {
        // A one-slot array lets the lambda hand back the intent it read. This is needed because
        // getNextStartedActivity removes what it returns, so it cannot be called a second time.
        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Logs in on a LoginActivity opened with the intent and waits until it closes. */
    protected LoginActivity login(Intent intent, String name, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class, intent);
        type(login, R.id.login_name, name);
        type(login, R.id.login_password, password);
        click(login, R.id.login_login);
        // The login screen finishing is the sign the login went through.
        waitUntil("the login", login::isFinishing);
        return login;
    }
}
