package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import cn.lorlavik.tekismmall.activity.ApplyCreateServiceActivity;
import cn.lorlavik.tekismmall.activity.ApplyListActivity;
import cn.lorlavik.tekismmall.view.wheel.widget.WheelView;

public class AfterSalesJobTest extends AppTest {

    private static final String ORDER = "2024030400004";

    @Test
    public void applyForAnOrderWithAreaAndPhotos() throws Exception {
        loginAs(1);
        ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.lv_order_list);
        waitUntil("the orders", () -> orders.getAdapter().getCount() > 0);
        View order = row(orders, 0);
        assertEquals(ORDER, ((TextView) order.findViewById(R.id.tv_order_sn)).getText().toString());
        row(order.findViewById(R.id.lv_item_lst), 0).findViewById(R.id.btn_item_apply).performClick();
        Intent start = shadowOf(list).getNextStartedActivity();
        assertEquals(ORDER, start.getStringExtra("sn"));

        ApplyCreateServiceActivity form = Robolectric.buildActivity(ApplyCreateServiceActivity.class, start).setup().get();
        TextView sn = form.findViewById(R.id.edt_sn_servive);
        waitUntil("the form", () -> ORDER.equals(sn.getText().toString()));
        assertEquals("张三", text(form, R.id.edt_name_service));
        assertEquals("北京市北京市东城区", text(form, R.id.edt_customeraddress_service));
        click(form, R.id.btn_exchange_applyservice);
        ((CheckBox) row(form.findViewById(R.id.lv_applyservice), 1).findViewById(R.id.cb_select)).setChecked(true);

        click(form, R.id.edt_customeraddress_service);
        shadowOf(form.getMainLooper()).idle();
        DialogFragment area = (DialogFragment) form.getFragmentManager().findFragmentByTag("AREA_SELECT_DIALOG_FRAGMENT");
        ((WheelView) area.getDialog().findViewById(R.id.id_province_pop)).setCurrentItem(1);
        ((WheelView) area.getDialog().findViewById(R.id.id_city_pop)).setCurrentItem(1);
        area.getDialog().findViewById(R.id.btn_ok_pop).performClick();
        assertEquals("广东省深圳市南山区", text(form, R.id.edt_customeraddress_service));

        pickPhoto(form, R.id.img_add2_apply, new File("stubs/backend/placeholder.png"));
        waitUntil("the upload", () -> !"".equals(ReflectionHelpers.getField(form, "urlpath2")));
        type(form, R.id.edt_question_apply, "屏幕闪烁");
        click(form, R.id.btn_submit_applyservice);
        waitUntil("the application", () -> form.isFinishing());
        assertEquals("申请成功！", toast());
        assertEquals(6001, shadowOf(form).getResultCode());
        JSONObject apply = stub.find("applies", "order", ORDER);
        assertEquals(2, apply.getInt("type"));
        assertEquals(440305, apply.getLong("areaId"));
        assertEquals(506, apply.getJSONArray("items").getJSONObject(0).getLong("id"));
        assertEquals(1, apply.getJSONArray("productImages").length());
    }

    /** Hands the screen a photo as the gallery would: a content Uri whose DATA column is the file's path. */
    private static void pickPhoto(Activity activity, int imageId, File source) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo-" + source.getName());
        Files.copy(source.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
        ShadowContentResolver.registerProviderInternal(uri.getAuthority(), new ContentProvider() {
            @Override
            public Cursor query(Uri u, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                cursor.addRow(new Object[]{photo.getPath()});
                return cursor;
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri u) {
                return null;
            }

            @Override
            public Uri insert(Uri u, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri u, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri u, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        click(activity, imageId);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
