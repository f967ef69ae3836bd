/*
 * Robolectric scenarios for the account data screen, run as member 3 against the backend held in
 * stub. One test changes the head picture through the pick and crop results, then binds a mobile
 * number with an SMS code. The other checks that an already bound mobile and a wrong code are both
 * refused. Each step waits for the asynchronous reply by polling a toast or screen text.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

import cn.lorlavik.tekismmall.activity.AccountDataActivity;

public class AccountDataJobTest extends ScreenTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AccountDataActivity profile() throws Exception {
        // Member 3's username is wangwu, which the profile must show before any step runs.
        loginAs(3);
        AccountDataActivity data = open(AccountDataActivity.class, new Intent());
        waitUntil("the profile", () -> "wangwu".equals(text(data, R.id.username)));
        return data;
    }

    /** Taps the mobile row and returns the bind dialog's view. */
    private View bindDialog(AccountDataActivity data) throws Exception {
        click(data, R.id.ll_mobile);
        // The bind dialog is a fragment found by its tag once its transaction has run.
        waitUntil("the dialog", () -> data.getFragmentManager().findFragmentByTag("MOBILE_DLG_TAG") != null);
        return data.getFragmentManager().findFragmentByTag("MOBILE_DLG_TAG").getView();
    }

    @Test
    public void profileHeadUploadAndMobileBinding() throws Exception {
        AccountDataActivity data = profile();
        assertEquals("王五", text(data, R.id.name));

        click(data, R.id.fl_head);
        // Picks the photo entry of the popup opened by the head row.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_photo).performClick();
        Intent pick = shadowOf(data).getNextStartedActivityForResult().intent;
        // the gallery's row for the picked image
        shadowOf(data.getContentResolver()).setCursor(new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }
        });
        shadowOf(data).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Returning the picked image starts a crop request whose output URI is checked next.
        Intent crop = shadowOf(data).getNextStartedActivityForResult().intent;
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Field picked = AccountDataActivity.class.getDeclaredField("uploadHead");
        picked.setAccessible(true);
        // The file held in uploadHead must be the crop's output, since the image copied there next
        // is what gets uploaded.
        assertEquals(out.getPath(), ((File) picked.get(data)).getPath());
        Files.copy(Paths.get("stubs/backend/placeholder.png"), Paths.get(out.getPath()), StandardCopyOption.REPLACE_EXISTING);
        // A null data intent is enough here; the screen reads the cropped image from the output
        // file.
        shadowOf(data).receiveResult(crop, Activity.RESULT_OK, null);
        waitUntil("the upload", () -> "上传成功！".equals(toast()));
        // The backend stores the new head under a name containing head3_, after member 3's id.
        assertTrue(stub.find("members", "id", 3).getString("head").contains("head3_"));

        View dialog = bindDialog(data);
        ((TextView) dialog.findViewById(R.id.txt_mobile)).setText("12345");
        dialog.findViewById(R.id.btn_send_code).performClick();
        // 12345 is refused before any request is sent, so the toast is read at once without
        // waiting.
        assertEquals("非法手机号", toast());
        ((TextView) dialog.findViewById(R.id.txt_mobile)).setText("13900000007");
        dialog.findViewById(R.id.btn_send_code).performClick();
        // The backend records the code it sends, and the test then types that code in.
        waitUntil("the SMS code", () -> stub.smsCode("13900000007") != null);
        ((TextView) dialog.findViewById(R.id.txt_code)).setText(stub.smsCode("13900000007"));
        dialog.findViewById(R.id.btn_next).performClick();
        waitUntil("the binding", () -> "绑定成功".equals(toast()));
        assertEquals("13900000007", text(data, R.id.phone));
        assertEquals("13900000007", stub.find("members", "id", 3).getString("mobile"));
    }

    @Test
    public void bindingRefusesATakenMobileAndAWrongCode() throws Exception {
        AccountDataActivity data = profile();
        View dialog = bindDialog(data);
        ((TextView) dialog.findViewById(R.id.txt_mobile)).setText("13800000001");
        dialog.findViewById(R.id.btn_send_code).performClick();
        waitUntil("the refusal", () -> "该手机号码已被绑定".equals(toast()));
        ((TextView) dialog.findViewById(R.id.txt_mobile)).setText("13900000006");
        ((TextView) dialog.findViewById(R.id.txt_code)).setText("1234");
        dialog.findViewById(R.id.btn_next).performClick();
        waitUntil("the refusal", () -> "短信验证码错误".equals(toast()));
        // Neither refusal changed the stored mobile, which stays empty.
        assertEquals("", stub.find("members", "id", 3).getString("mobile"));
        // Tapping the row again opens a new dialog instance rather than returning the earlier
        // view.
        assertNotSame(dialog, bindDialog(data));
    }
}
