/*
 * Drives the address screens end to end under Robolectric: each test logs in with the inherited
 * loginAs, builds AccountAddressActivity or AddAddressActivity, taps and types, then checks both
 * the rendered rows and the records held in stub. Results the list would get back from the form
 * are delivered by hand with receiveResult, because Robolectric records a started activity instead
 * of running it. Asynchronous loads are awaited with named waitUntil conditions rather than
 * sleeps, so every step starts only once the screen or stub shows the expected state.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.lorlavik.tekismmall.activity.AccountAddressActivity;
import cn.lorlavik.tekismmall.activity.AddAddressActivity;
import cn.lorlavik.tekismmall.activity.LoginActivity;
import cn.lorlavik.tekismmall.model.AddAddressModel;

public class AddressJobTest extends AppTest {

    /**
     * Idles the main looper for 100 ms of simulated time first so pending layout and posted work
     * finish; otherwise getChildAt can return null or a stale child after the adapter changed.
     * Only laid-out children are reachable, so i counts from the first visible row.
     */
    private static View row(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Opens the address list and waits until its adapter holds exactly count rows, so callers
     * start from a fully loaded list rather than a partial or empty one.
     */
    private AccountAddressActivity addresses(int count) throws Exception {
        AccountAddressActivity list = Robolectric.buildActivity(AccountAddressActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.lv_addresss_list);
        waitUntil("the addresses", () -> rows.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Builds the form from the given intent, fills three fields and presses save, then returns at
     * once without waiting, so each caller chooses to await finishing or a toast. The area picker
     * is never touched, so a save keeps whatever area the form already holds.
     */
    private static AddAddressActivity fill(Intent intent, String consignee, String phone, String detail) {
        AddAddressActivity form = Robolectric.buildActivity(AddAddressActivity.class, intent).setup().get();
        type(form, R.id.et_address_consignee, consignee);
        type(form, R.id.et_address_phone, phone);
        type(form, R.id.et_address_detail, detail);
        click(form, R.id.btn_save);
        return form;
    }

    @Test
    public void addressesAreListedAddedAndEdited() throws Exception {
        loginAs(1);
        // Member 1 starts with two addresses; row 0 shows the consignee and the full area name
        // joined with the street.
        AccountAddressActivity list = addresses(2);
        ListView rows = list.findViewById(R.id.lv_addresss_list);
        assertEquals("张三", text(row(rows, 0), R.id.tv_consignee));
        assertEquals("北京市北京市东城区长安街1号", text(row(rows, 0), R.id.tv_address));

        // The add button starts the form for a result; the same intent builds the form and later
        // carries its result back to the list.
        click(list, R.id.button_add);
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        AddAddressActivity form = fill(add, "李雷", "13900000009", "王府井9号");
        waitUntil("the saved address", form::isFinishing);
        // Result code 6000 marks a saved address; the new record belongs to member 1 and keeps the
        // area the form held without any pick.
        assertEquals(6000, shadowOf(form).getResultCode());
        JSONObject added = stub.find("addresses", "consignee", "李雷");
        assertEquals(1, added.getLong("member"));
        assertEquals(110101, added.getLong("areaId"));
        // Handing the form's result to the list makes it reload, so the row count grows from 2 to
        // 3.
        shadowOf(list).receiveResult(add, 6000, shadowOf(form).getResultIntent());
        waitUntil("the new row", () -> rows.getAdapter().getCount() == 3);

        // The edit button starts the form without asking for a result, hence
        // getNextStartedActivity rather than the ForResult variant; the form opens with that
        // address's fields filled in.
        row(rows, 1).findViewById(R.id.btn_address_edit).performClick();
        AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("张三", ((TextView) edit.findViewById(R.id.et_address_consignee)).getText().toString());
        assertEquals("广东省广州市天河区", ((TextView) edit.findViewById(R.id.tv_address_areaname)).getText().toString());
        // The loaded detail is kept so it can be restored after the empty-detail attempt.
        String detail = ((TextView) edit.findViewById(R.id.et_address_detail)).getText().toString();
        // An empty detail is refused only after the save round trip: the toast arrives
        // asynchronously and the form stays open, unlike the immediate checks on consignee and
        // phone.
        type(edit, R.id.et_address_detail, "");
        click(edit, R.id.btn_save);
        waitUntil("the refused edit", () -> "地址添加失败".equals(toast()));
        assertFalse(edit.isFinishing());
        type(edit, R.id.et_address_detail, detail);
        // A number with a dash is accepted as the phone, and the stored area stays the one the
        // form loaded (440106).
        type(edit, R.id.et_address_phone, "020-12345678");
        click(edit, R.id.btn_save);
        waitUntil("the edited address", edit::isFinishing);
        assertEquals(6000, shadowOf(edit).getResultCode());
        JSONObject edited = stub.find("addresses", "id", 602);
        assertEquals("020-12345678", edited.getString("phone"));
        assertEquals(440106, edited.getLong("areaId"));
    }

    @Test
    public void editingKeepsTheDistrictOfAOneCityProvince() throws Exception {
        loginAs(1);
        // Moves address 601 to 110105 before the list loads, so the form opens on that district;
        // saving without touching any field must write back the same areaId.
        stub.find("addresses", "id", 601).put("areaId", 110105).put("areaName", "北京市北京市朝阳区");
        AccountAddressActivity list = addresses(2);
        row(list.findViewById(R.id.lv_addresss_list), 0).findViewById(R.id.btn_address_edit).performClick();
        AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        click(edit, R.id.btn_save);
        waitUntil("the edited address", edit::isFinishing);
        assertEquals(110105, stub.find("addresses", "id", 601).getLong("areaId"));
    }

    @Test
    public void defaultIsSetAndAnAddressDeletedAfterConfirmation() throws Exception {
        loginAs(1);
        AccountAddressActivity list = addresses(2);
        ListView rows = list.findViewById(R.id.lv_addresss_list);
        // Keeps the current adapter so the test can tell when the list has reloaded: a reload
        // installs a new adapter instead of refreshing this one.
        ListAdapter shown = rows.getAdapter();
        row(rows, 1).findViewById(R.id.rb_default).performClick();
        // Making 602 the default also clears the flag on 601, so only one of the two holds
        // isDefault.
        waitUntil("the new default", () -> stub.find("addresses", "id", 602).getBoolean("isDefault"));
        assertFalse(stub.find("addresses", "id", 601).getBoolean("isDefault"));
        waitUntil("the reloaded list", () -> rows.getAdapter() != shown);
        assertTrue(((RadioButton) row(rows, 1).findViewById(R.id.rb_default)).isChecked());
        assertFalse(((RadioButton) row(rows, 0).findViewById(R.id.rb_default)).isChecked());

        row(rows, 0).findViewById(R.id.btn_address_delete).performClick();
        // The delete button only shows a confirmation; idling lets the dialog fragment commit so
        // findFragmentByTag can return it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) list.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT");
        assertEquals("确定要删除该地址?", ((TextView) confirm.getView().findViewById(R.id.tv_message)).getText().toString());
        confirm.getView().findViewById(R.id.btn_ok).performClick();
        // The record goes only after OK; success shows as a toast and the list then holds the
        // single remaining row.
        waitUntil("the deletion", () -> "删除成功".equals(toast()));
        assertNull(stub.find("addresses", "id", 601));
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void addingRefusesIncompleteInput() throws Exception {
        // Member 2 with an empty AddAddressModel gives a blank form; each fill builds a fresh
        // activity from the same intent.
        loginAs(2);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAddressActivity.class)
                .putExtra("ADD_ADDRESS_DATA", new AddAddressModel());
        fill(intent, "", "13900000009", "王府井9号");
        // Missing consignee, empty phone and the five-digit phone are refused before any request,
        // so the toast is read straight after the click.
        assertEquals("请输入收货地址", toast());
        fill(intent, "李雷", "", "王府井9号");
        assertEquals("请输入正确联系电话", toast());
        fill(intent, "李雷", "12345", "王府井9号");
        assertEquals("请输入正确联系电话", toast());
        AddAddressActivity noDetail = fill(intent, "李雷", "13900000009", "");
        waitUntil("the refusal", () -> "地址添加失败".equals(toast()));
        assertFalse(noDetail.isFinishing());
        // None of the four attempts adds a record; the collection stays at three.
        assertEquals(3, stub.db.getJSONArray("addresses").length());
    }

    @Test
    public void anExpiredLoginOpensLogin() throws Exception {
        // Stores a token and device as a logged-in app would, but with a token value the backend
        // refuses, so the list's first load fails and the screen starts LoginActivity instead of
        // showing rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        AccountAddressActivity list = Robolectric.buildActivity(AccountAddressActivity.class).setup().get();
        waitUntil("the login screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
