/*
 * Drives the VAT qualification screens inside AddBillActivity, which swaps fragments in one
 * container: the basic form, the certificate files step, the submit result, the status view and
 * the delegation letter tab. Each test logs in as a member whose record in stub decides the first
 * fragment: member 2 has none and starts on the form, while member 5 has a passed record and
 * starts on the status. Steps finish after server calls, so tests wait on the current fragment
 * class, a toast or an enabled button, then read saved records back from stub. The invoice tests
 * check how OrderChooseInvoiceActivity offers that qualification.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import cn.lorlavik.tekismmall.activity.AddBillActivity;
import cn.lorlavik.tekismmall.activity.ImageShowerActivity;
import cn.lorlavik.tekismmall.activity.OrderChooseInvoiceActivity;
import cn.lorlavik.tekismmall.fragment.AddTaxBasicFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxDelegateFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxFilesFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxStatusFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxSubmitFragment;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.stub.MemberServices;
import cn.lorlavik.tekismmall.view.wheel.widget.WheelView;

public class TaxJobTest extends AppTest {

    /**
     * This path is relative, so the tests must run from the project directory; this file uploads
     * successfully.
     */
    private static final File IMAGE = new File("stubs/backend/placeholder.png");
    /**
     * The company title on member 5's record in stub.
     */
    private static final String COMPANY = "杭州特科科技有限公司";

    @Test
    public void addsAQualificationWithItsFourCertificates() throws Exception {
        AddBillActivity bill = open(2, AddTaxBasicFragment.class);
        fillBasic(bill);
        chooseProvince(bill, 2);
        // Choosing province index 2 fills the area button with this full area text.
        assertEquals("浙江省杭州市西湖区", text(bill, R.id.btn_area_select));
        click(bill, R.id.btn_next);
        waitUntil("the files step", () -> content(bill) instanceof AddTaxFilesFragment);
        // Next saved the form as member 2's record, which is read here once the files step shows.
        JSONObject tax = stub.find("addTaxes", "member", 2);
        // The saved record holds the id of the chosen area.
        assertEquals(330106, tax.getLong("registerAreaId"));
        // The files step shows the company typed on the form.
        assertEquals("新科公司", text(bill, R.id.tv_company));

        int[] images = {R.id.img_tax_data, R.id.img_reg_cert, R.id.img_tax_cert, R.id.img_other_data};
        for (int id : images) {
            // Each slot's tag is set to the uploaded image's URL when its upload ends, so the loop
            // waits on the tag before the next pick.
            pick(bill, id, IMAGE);
            waitUntil("the upload", () -> bill.findViewById(id).getTag() != null);
        }
        click(bill, R.id.btn_viewimg4_upql);
        Intent view = shadowOf(bill).getNextStartedActivity();
        // The view button passes the fourth slot's URL to ImageShowerActivity.
        assertEquals(bill.findViewById(R.id.img_other_data).getTag(), view.getStringExtra("URL"));
        ImageShowerActivity shower = Robolectric.buildActivity(ImageShowerActivity.class, view).setup().get();
        // Any touch closes the image viewer.
        shower.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shower.isFinishing());

        Object taxData = bill.findViewById(R.id.img_tax_data).getTag();
        click(bill, R.id.btn_submit);
        waitUntil("the submit result", () -> content(bill) instanceof AddTaxSubmitFragment);
        // Submitting sends the slot tags, so the stored taxData equals the first slot's URL.
        assertEquals(taxData, tax.getString("taxData"));
        assertTrue(tax.getString("otherData").contains("/upload/"));
        click(bill, R.id.btn_finish);
        waitUntil("the status", () -> content(bill) instanceof AddTaxStatusFragment);
        // Finish opens the status view, where a new record awaits review.
        assertEquals("等待审核", text(bill, R.id.tv_status));
    }

    @Test
    public void basicFormRefusesEachEmptyFieldInOrderAndReportsARefusedSave() throws Exception {
        AddBillActivity bill = open(2, AddTaxBasicFragment.class);
        // Refusals come in field order, and each click shows only the message for the first empty
        // field.
        String[] refusals = {"单位名称不能为空", "纳税人识别号不能为空", "请选择地区", "注册地址不能为空", "注册电话不能为空",
                "开户银行不能为空", "银行账户不能为空"};
        Runnable[] fills = {() -> type(bill, R.id.edt_company, "新科公司"), () -> type(bill, R.id.edt_id_number, "9133"),
                () -> chooseProvince(bill, 0), () -> type(bill, R.id.edt_address, "文三路1号"),
                () -> type(bill, R.id.edt_phone, "0571-88880001"), () -> type(bill, R.id.edt_bank, "招商银行"),
                () -> type(bill, R.id.edt_account, " ")};
        // Each round clicks next, checks the refusal for the first empty field, then fills that
        // field so the following round reaches the next one. Round 2 fills the area by the wheel
        // instead of typing.
        for (int i = 0; i < refusals.length; i++) {
            click(bill, R.id.btn_next);
            assertEquals(refusals[i], toast());
            fills[i].run();
        }
        // Every field is now non-empty, with the account only a space and the id short. The save
        // is refused, so there is a toast and no record for member 2.
        click(bill, R.id.btn_next);
        waitUntil("the refusal", () -> "信息保存失败".equals(toast()));
        assertNull(stub.find("addTaxes", "member", 2));
        // Cancel closes the screen.
        click(bill, R.id.btn_cancel);
        assertTrue(bill.isFinishing());
    }

    @Test
    public void filesStepNeedsAnUploadToViewAndReportsFailures() throws Exception {
        AddBillActivity bill = open(5, AddTaxStatusFragment.class);
        // Edit reopens the filled form, and next goes on to the files step with no new uploads.
        click(bill, R.id.btn_edit);
        waitUntil("the form", () -> content(bill) instanceof AddTaxBasicFragment);
        click(bill, R.id.btn_next);
        waitUntil("the files step", () -> content(bill) instanceof AddTaxFilesFragment);
        // Viewing an empty slot is refused with a toast and opens nothing.
        click(bill, R.id.btn_viewimg4_upql);
        assertEquals("请先上传图片", toast());
        assertNull(shadowOf(bill).getNextStartedActivity());

        File notImage = File.createTempFile("cert", ".png");
        // A .png whose bytes are text fails on upload.
        Files.write(notImage.toPath(), "not an image".getBytes());
        Object before = bill.findViewById(R.id.img_tax_data).getTag();
        pick(bill, R.id.img_tax_data, notImage);
        Button submit = bill.findViewById(R.id.btn_submit);
        // The submit button comes back enabled once the upload attempt ends, so the test waits on
        // it. The slot's tag must be unchanged.
        waitUntil("the failed upload", submit::isEnabled);
        assertEquals(before, bill.findViewById(R.id.img_tax_data).getTag());
        // A path that does not exist fails the same way and also leaves the tag alone.
        pick(bill, R.id.img_tax_data, new File("stubs/backend/gone.png"));
        waitUntil("the missing file", submit::isEnabled);
        assertEquals(before, bill.findViewById(R.id.img_tax_data).getTag());

        // With the record gone from stub, submit ends in a failure toast.
        stub.remove("addTaxes", stub.find("addTaxes", "member", 5));
        click(bill, R.id.btn_submit);
        waitUntil("the failed save", () -> "保存失败".equals(toast()));
        // Going back keeps the values the form was filled with.
        click(bill, R.id.btn_prev);
        waitUntil("the form again", () -> content(bill) instanceof AddTaxBasicFragment);
        assertEquals(COMPANY, text(bill, R.id.edt_company));
    }

    @Test
    public void showsEditsAndDeletesTheQualificationByItsState() throws Exception {
        AddBillActivity bill = open(5, AddTaxStatusFragment.class);
        // Member 5 starts passed, with its company and area shown.
        assertEquals("已通过审核", text(bill, R.id.tv_status));
        assertEquals(COMPANY, text(bill, R.id.tv_company));
        assertEquals("浙江省杭州市西湖区", text(bill, R.id.tv_area));
        click(bill, R.id.btn_edit);
        waitUntil("the form", () -> content(bill) instanceof AddTaxBasicFragment);
        assertEquals(COMPANY, text(bill, R.id.edt_company));
        assertEquals("571900000010101", text(bill, R.id.edt_account));

        // Marks member 5's record refused with a reason, so a freshly opened screen shows the
        // refused state.
        MemberServices.checkTax(stub, 5, false, "执照不清晰");
        AddBillActivity again = open(5, AddTaxStatusFragment.class);
        assertEquals("审核未通过", text(again, R.id.tv_status));
        click(again, R.id.btn_delete);
        // Delete asks through the warning dialog. After confirming, the record is gone and a blank
        // form opens.
        confirm(again);
        waitUntil("the blank form", () -> content(again) instanceof AddTaxBasicFragment);
        assertEquals("", text(again, R.id.edt_company));
        assertNull(stub.find("addTaxes", "member", 5));
    }

    @Test
    public void deleteReportsAFailureWhenNothingIsLeft() throws Exception {
        AddBillActivity bill = open(5, AddTaxStatusFragment.class);
        // With the record already removed, the confirmed delete fails and the status view stays.
        stub.remove("addTaxes", stub.find("addTaxes", "member", 5));
        click(bill, R.id.btn_delete);
        confirm(bill);
        waitUntil("the failure", () -> "删除失败".equals(toast()));
        assertTrue(content(bill) instanceof AddTaxStatusFragment);
    }

    @Test
    public void phoneCheckTakesALandlineWithA3To9AreaCode() {
        // An area code with or without dashes, and with an extension, passes. A comma in the
        // digits is refused.
        assertTrue(AddBillActivity.isPhoneNumberValid("057188888888"));
        assertTrue(AddBillActivity.isPhoneNumberValid("0571-8888888-123"));
        assertFalse(AddBillActivity.isPhoneNumberValid("0,188888888"));
    }

    @Test
    public void submitsTheDelegationLetterOncePassed() throws Exception {
        AddBillActivity bill = open(5, AddTaxStatusFragment.class);
        click(bill, R.id.btn_delegate);
        waitUntil("the delegate tab", () -> content(bill) instanceof AddTaxDelegateFragment);
        // Submitting with no letter picked is refused with a toast.
        click(bill, R.id.btn_submit);
        assertEquals("请选择委托书", toast());
        // A missing file fails the upload. The button re-enables, and the real image is picked
        // next.
        pick(bill, R.id.img_delegate, new File("stubs/backend/gone.png"));
        Button submit = bill.findViewById(R.id.btn_submit);
        waitUntil("the failed upload", submit::isEnabled);
        pick(bill, R.id.img_delegate, IMAGE);
        waitUntil("the upload", submit::isEnabled);
        click(bill, R.id.btn_submit);
        waitUntil("the status tab", () -> content(bill) instanceof AddTaxStatusFragment);
        JSONObject tax = stub.find("addTaxes", "member", 5);
        // The letter is stored as an uploaded URL, and the record's existing taxData is kept.
        assertTrue(tax.getString("delegate").contains("/upload/"));
        assertTrue(tax.getString("taxData").endsWith("tax1.png"));
    }

    @Test
    public void delegateReportsAFailedSaveAndIsClosedWithoutAPass() throws Exception {
        AddBillActivity bill = open(5, AddTaxStatusFragment.class);
        click(bill, R.id.btn_delegate);
        waitUntil("the delegate tab", () -> content(bill) instanceof AddTaxDelegateFragment);
        pick(bill, R.id.img_delegate, IMAGE);
        Button submit = bill.findViewById(R.id.btn_submit);
        waitUntil("the upload", submit::isEnabled);
        // Removing the record after the upload makes the submit fail with a toast.
        stub.remove("addTaxes", stub.find("addTaxes", "member", 5));
        click(bill, R.id.btn_submit);
        waitUntil("the failure", () -> "提交失败".equals(toast()));

        // Without a record the screen opens on the form, and the delegate tab is refused because
        // no qualification has passed.
        AddBillActivity none = open(5, AddTaxBasicFragment.class);
        click(none, R.id.btn_delegate);
        assertEquals("增票资质审核未通过", toast());
        assertTrue(content(none) instanceof AddTaxBasicFragment);
    }

    @Test
    public void invoiceOffersTheCheckedQualification() throws Exception {
        OrderChooseInvoiceActivity choose = chooseInvoice(5);
        // The VAT button reveals the passed qualification and its company.
        click(choose, R.id.btn_vat_invoice);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.ll_viewqualification_invoice).getVisibility());
        assertEquals(COMPANY, text(choose, R.id.tv_company));
        click(choose, R.id.btn_ok_invoice);
        // OK returns result code 800 with an invoice of type 1, titled with the company.
        assertEquals(800, shadowOf(choose).getResultCode());
        OrderCreateModel.OrderInvoice invoice = (OrderCreateModel.OrderInvoice)
                shadowOf(choose).getResultIntent().getSerializableExtra("invoice");
        assertEquals(1, invoice.getType());
        assertEquals(COMPANY, invoice.getTitle());
    }

    @Test
    public void invoiceRefusesAVatInvoiceWithoutAPassedQualification() throws Exception {
        OrderChooseInvoiceActivity none = chooseInvoice(2);
        click(none, R.id.btn_vat_invoice);
        // Member 2 sees the no-qualification view. OK is refused with a toast, and the screen
        // stays open.
        assertEquals(View.VISIBLE, none.findViewById(R.id.ll_noinvoice).getVisibility());
        click(none, R.id.btn_ok_invoice);
        assertEquals("目前你不能开增值税发票, 详情咨询商城客服", toast());
        assertFalse(none.isFinishing());

        // A refused qualification still shows its company, but OK does not close the screen.
        MemberServices.checkTax(stub, 5, false, "执照不清晰");
        OrderChooseInvoiceActivity refused = chooseInvoice(5);
        click(refused, R.id.btn_vat_invoice);
        assertEquals(COMPANY, text(refused, R.id.tv_company));
        click(refused, R.id.btn_ok_invoice);
        assertFalse(refused.isFinishing());
    }

    private AddBillActivity open(int member, Class<? extends Fragment> first) throws Exception {
        loginAs(member);
        AddBillActivity bill = Robolectric.buildActivity(AddBillActivity.class).setup().get();
        // The member's record decides the first fragment, so open waits for the one the caller
        // expects.
        waitUntil("the first step", () -> first.isInstance(content(bill)));
        return bill;
    }

    private OrderChooseInvoiceActivity chooseInvoice(int member) throws Exception {
        loginAs(member);
        // OrderInvoice is an inner class, so it is built through an OrderCreateModel instance.
        Intent intent = new Intent().putExtra("invoice", new OrderCreateModel().new OrderInvoice());
        OrderChooseInvoiceActivity choose = Robolectric.buildActivity(OrderChooseInvoiceActivity.class, intent)
                .setup().get();
        // Member 2 has no qualification, so its company field would stay empty and this wait would
        // never end.
        if (member != 2) waitUntil("the qualification", () -> text(choose, R.id.tv_company).length() > 0);
        return choose;
    }

    private static Fragment content(Activity activity) {
        // The steps are framework fragments placed in ll_main_content, so the framework fragment
        // manager finds them.
        return activity.getFragmentManager().findFragmentById(R.id.ll_main_content);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void fillBasic(Activity bill) {
        // Fills every text field with values the server takes, and leaves the area to
        // chooseProvince.
        type(bill, R.id.edt_company, "新科公司");
        type(bill, R.id.edt_id_number, "91330106MA2B000001");
        type(bill, R.id.edt_address, "文三路1号");
        type(bill, R.id.edt_phone, "0571-88880001");
        type(bill, R.id.edt_bank, "招商银行");
        type(bill, R.id.edt_account, "571900000020202");
    }

    /** Opens the area popup, turns the province wheel and confirms. */
    private static void chooseProvince(Activity bill, int index) {
        click(bill, R.id.btn_area_select);
        // The area picker is the latest popup the app has shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View pop = popup.getContentView();
        ((WheelView) pop.findViewById(R.id.id_province_pop)).setCurrentItem(index);
        pop.findViewById(R.id.btn_ok_pop).performClick();
    }

    private static void confirm(Activity activity) throws Exception {
        // The dialog is added asynchronously, so the test waits for its tag before tapping OK.
        waitUntil("the dialog", () -> activity.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT") != null);
        WarnDialogFragment dialog = (WarnDialogFragment) activity.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT");
        dialog.getView().findViewById(R.id.btn_ok).performClick();
    }

    /** Taps the image slot and answers the gallery pick with the file, as the media store would. */
    private static void pick(Activity activity, int imageId, File file) {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "gallery";
        info.activityInfo.name = "Gallery";
        // Registering a gallery gives the pick intent an activity to resolve to.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(gallery, info);
        click(activity, imageId);
        // The captured request is the one the result below answers.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A URI built from the file name, so files with different names get their own cursors.
        Uri uri = Uri.parse("content://gallery/picked/" + file.getName().hashCode());
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // One row whose DATA column holds the absolute path, which is where the media store gives
        // a picked image's file.
        cursor.setResults(new Object[][] {{file.getAbsolutePath()}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        // Delivers RESULT_OK with the URI, as the gallery would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}
