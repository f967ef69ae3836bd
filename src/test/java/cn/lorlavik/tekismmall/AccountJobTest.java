package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import cn.lorlavik.tekismmall.activity.AccountAddressActivity;
import cn.lorlavik.tekismmall.activity.AccountCollectionActivity;
import cn.lorlavik.tekismmall.activity.AccountDataActivity;
import cn.lorlavik.tekismmall.activity.AddBillActivity;
import cn.lorlavik.tekismmall.activity.ApplyListActivity;
import cn.lorlavik.tekismmall.activity.BrowseHistoryActivity;
import cn.lorlavik.tekismmall.activity.CoreBeansActivity;
import cn.lorlavik.tekismmall.activity.CouponActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.activity.MainActivity;
import cn.lorlavik.tekismmall.activity.OrderAllActivity;
import cn.lorlavik.tekismmall.activity.QuestionActivity;
import cn.lorlavik.tekismmall.activity.Setting;
import cn.lorlavik.tekismmall.activity.SettingActivity;
import cn.lorlavik.tekismmall.fragment.NotificationService;

public class AccountJobTest extends AppTest {

    private static MainActivity accountTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("flag", "account");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static DialogFragment dialog(Activity a, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void memberCentreShowsTheMemberAndOpensEachEntry() throws Exception {
        loginAs(1);
        MainActivity main = accountTab();
        TextView name = main.findViewById(R.id.tv_username);
        waitUntil("the member", () -> "13800000001".equals(name.getText().toString()));
        assertEquals("金牌会员", ((TextView) main.findViewById(R.id.tv_level_pc)).getText().toString());
        ImageView rank = main.findViewById(R.id.img_level);
        assertEquals(R.drawable.gold, shadowOf(rank.getDrawable()).getCreatedFromResId());
        int[] entries = {R.id.ll_orderall, R.id.ll_paying, R.id.ll_collection, R.id.ly_browsinghistory, R.id.ly_peas,
                R.id.ly_aftersale, R.id.ly_account, R.id.ly_discount, R.id.iv_setting};
        Class<?>[] screens = {OrderAllActivity.class, OrderAllActivity.class, AccountCollectionActivity.class,
                BrowseHistoryActivity.class, CoreBeansActivity.class, ApplyListActivity.class, AccountAddressActivity.class,
                CouponActivity.class, Setting.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 1) assertEquals(1, next.getIntExtra("status", -1));
            if (i == 8) assertEquals("13800000001", next.getStringExtra("username"));
        }
    }

    @Test
    public void memberCentreClearsAnExpiredLoginAndLoadsAgainAfterANewLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the login expires after the start's session check, which would otherwise clear it before the tab opens
        awaitSessionChecks();
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        click(main, R.id.btn_my);
        waitUntil("the login screen", () -> "登录超时或获取数据异常".equals(toast()));
        assertNull(dialog(main, "LOADING_DLG_FRAGMENT"));
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(MainActivity.NavTab.account.index(), request.intent.getIntExtra("tabIndex", -1));
        assertNull(main.getSharedPreferences("SP", Context.MODE_PRIVATE).getString("token", null));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        type(login, R.id.login_name, "13800000001");
        type(login, R.id.login_password, "abc123");
        click(login, R.id.login_login);
        waitUntil("the login", login::isFinishing);
        shadowOf(main).receiveResult(request.intent, 2000, shadowOf(login).getResultIntent());
        TextView name = main.findViewById(R.id.tv_username);
        waitUntil("the member", () -> "13800000001".equals(name.getText().toString()));
        assertTrue(main.findViewById(R.id.ll_paying).isEnabled());
        click(main, R.id.ll_paying);
        assertEquals(OrderAllActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void settingsShowAndClearTheCacheAndOpenTheirScreens() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "img.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Setting.class)
                .putExtra("username", "13800000001").putExtra("headurl", "");
        Setting setting = Robolectric.buildActivity(Setting.class, intent).setup().get();
        TextView size = setting.findViewById(R.id.tv_set_cleardata);
        waitUntil("the cache size", () -> "2.00KB".equals(size.getText().toString()));
        click(setting, R.id.ll_clear);
        dialog(setting, "WARN_DIALOG_FRAGMENT").getView().findViewById(R.id.btn_ok).performClick();
        assertEquals("成功清除缓存！", toast());
        assertEquals("0K", size.getText().toString());
        assertTrue(!cached.exists());

        int[] entries = {R.id.ll_addreaa_set, R.id.ll_bill_set, R.id.ll_about, R.id.ll_question, R.id.ll_personalinfo};
        Class<?>[] screens = {AccountAddressActivity.class, AddBillActivity.class, SettingActivity.class,
                QuestionActivity.class, AccountDataActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(setting, entries[i]);
            Intent next = shadowOf(setting).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        click(setting, R.id.img_back_set);
        Intent back = shadowOf(setting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("account", back.getSerializableExtra("flag"));
    }

    @Test
    public void aboutSaysCurrentWhenUpToDate() throws Exception {
        SettingActivity about = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView newest = about.findViewById(R.id.tv_newest);
        waitUntil("the newest version", () -> "1.0".equals(newest.getText().toString()));
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_current)).getText().toString());
        click(about, R.id.btn_update);
        assertEquals("当前已是最高版本！", toast());
        assertNull(dialog(about, "UPGRADING_DLG_FRAGMENT"));
    }

    /** The only test that reaches FileProvider, whose paths stay cached from the first test's files dir. */
    @Test
    public void aboutDownloadsANewerPackageAndOpensTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        stub.db.getJSONObject("appVersion").put("versionCode", "1.1").put("updateContent", "新功能");
        SettingActivity about = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView newest = about.findViewById(R.id.tv_newest);
        waitUntil("the newest version", () -> "1.1".equals(newest.getText().toString()));
        assertEquals("新功能", ((TextView) about.findViewById(R.id.tv_changeInfo)).getText().toString());
        click(about, R.id.btn_update);
        waitUntil("the installer", () -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(about.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mall.apk");
        assertEquals("PK\u0003\u0004tekismmall-1.0", new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1"));
    }

    @Test
    public void aboutCancelledWhileDownloadingOpensNoInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        stub.db.getJSONObject("appVersion").put("versionCode", "1.1");
        SettingActivity about = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView newest = about.findViewById(R.id.tv_newest);
        waitUntil("the newest version", () -> "1.1".equals(newest.getText().toString()));
        click(about, R.id.btn_update);
        about.getFragmentManager().executePendingTransactions();
        DialogFragment upgrading = (DialogFragment) about.getFragmentManager().findFragmentByTag("UPGRADING_DLG_FRAGMENT");
        upgrading.getView().findViewById(R.id.btn_cancel).performClick();
        settleThreads();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void homeFindingANewerVersionPostsTheUpdateNotification() throws Exception {
        stub.db.getJSONObject("appVersion").put("versionCode", "2.0");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the upgrade", () -> shadowOf(main).peekNextStartedService() != null);
        Intent start = shadowOf(main).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        DialogFragment upgrade = dialog(main, "UPGRADE_DLG_FRAGMENT");
        assertEquals("目前有新版程序发布, 是否对软件进行升级?",
                ((TextView) upgrade.getView().findViewById(R.id.tv_message)).getText().toString());

        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the notification", () -> shadowOf(notifications).size() == 1);
        assertEquals("发现新版本, 点击立即更新",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void feedbackRefusesEmptyTextAndReachesTheStandIn() throws Exception {
        loginAs(1);
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        click(question, R.id.btn_submit);
        assertEquals("请输入反馈内容", toast());
        type(question, R.id.et_question, "希望支持夜间模式");
        click(question, R.id.btn_submit);
        waitUntil("the reply", question::isFinishing);
        assertEquals("提交成功", toast());
        JSONObject feedback = stub.db.getJSONArray("feedbacks").getJSONObject(0);
        assertEquals("希望支持夜间模式", feedback.getString("content"));
        assertEquals(1, feedback.getLong("member"));
    }

    @Test
    public void feedbackFailsWhenTheLoginHasExpired() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class).setup().get();
        type(question, R.id.et_question, "无法下单");
        click(question, R.id.btn_submit);
        waitUntil("the reply", () -> "提交失败，请重试".equals(toast()));
        assertTrue(!question.isFinishing());
        assertEquals(0, stub.db.getJSONArray("feedbacks").length());
    }
}
