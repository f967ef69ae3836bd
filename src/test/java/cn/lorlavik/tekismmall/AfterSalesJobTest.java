/*
 * Exercises the after-sales screens: picking an order item to apply for, filling and validating
 * the application form, the progress and record lists with their paging, an application's detail,
 * sending goods back, and the repair report. Setup edits stub records and calls AfterSalesServices
 * to move the seeded application through its states before loginAs and building a screen, so the
 * data is in place when the screen loads. Screens that start another for a result are fed that
 * result by hand, including a gallery pick answered by a registered ContentProvider. The private
 * row and text helpers build rows through the adapter and read on-screen text.
 */
package cn.lorlavik.tekismmall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import cn.lorlavik.tekismmall.activity.ApplyCreateServiceActivity;
import cn.lorlavik.tekismmall.activity.ApplyDetailActivity;
import cn.lorlavik.tekismmall.activity.ApplyListActivity;
import cn.lorlavik.tekismmall.activity.ChoosePaymentPlatformActivity;
import cn.lorlavik.tekismmall.activity.DiagnosticReport;
import cn.lorlavik.tekismmall.activity.GoodsBackActivity;
import cn.lorlavik.tekismmall.activity.RepairDetail_CustomerActivity;
import cn.lorlavik.tekismmall.activity.ViewDetailCustomerActivity;
import cn.lorlavik.tekismmall.model.ApplyListModel;
import cn.lorlavik.tekismmall.stub.AfterSalesServices;
import cn.lorlavik.tekismmall.view.CustomizedListView;
import cn.lorlavik.tekismmall.view.wheel.widget.WheelView;

public class AfterSalesJobTest extends AppTest {

    /**
     * Member 1's order that can take an after-sales application; it is the only order the apply
     * list shows.
     */
    private static final String ORDER = "2024030400004";
    /**
     * The application used by the progress, detail, goods-back and repair tests.
     */
    private static final String APPLY = "2024031002001";

    @Test
    public void applyForAnOrderWithAreaAndPhotos() throws Exception {
        loginAs(1);
        ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class).setup().get();
        ListView orders = list.findViewById(R.id.lv_order_list);
        // Waits for any row first, then insists on exactly one order.
        waitUntil("the orders", () -> orders.getAdapter().getCount() > 0);
        assertEquals(1, orders.getAdapter().getCount());
        View order = row(orders, 0);
        assertEquals(ORDER, ((TextView) order.findViewById(R.id.tv_order_sn)).getText().toString());
        ListView items = order.findViewById(R.id.lv_item_lst);
        // Renders item 0 reusing item 1's view as convertView, checking that the adapter still
        // makes the spec line visible on a recycled view.
        assertEquals(View.VISIBLE, items.getAdapter().getView(0, row(items, 1), items).findViewById(R.id.tv_item_spec).getVisibility());
        // Applying from an item row starts the form for a result with the order sn as the sn
        // extra.
        row(order.findViewById(R.id.lv_item_lst), 0).findViewById(R.id.btn_item_apply).performClick();
        Intent start = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ORDER, start.getStringExtra("sn"));

        ApplyCreateServiceActivity form = Robolectric.buildActivity(ApplyCreateServiceActivity.class, start).setup().get();
        TextView sn = form.findViewById(R.id.edt_sn_servive);
        waitUntil("the form", () -> ORDER.equals(sn.getText().toString()));
        assertEquals("张三", text(form, R.id.edt_name_service));
        assertEquals("北京市北京市东城区", text(form, R.id.edt_customeraddress_service));
        // Chooses the exchange type and ticks item 1; the saved type 2 and item id 506 below
        // follow from these two choices.
        click(form, R.id.btn_exchange_applyservice);
        ((CheckBox) row(form.findViewById(R.id.lv_applyservice), 1).findViewById(R.id.cb_select)).setChecked(true);

        click(form, R.id.edt_customeraddress_service);
        shadowOf(form.getMainLooper()).idle();
        click(form, R.id.edt_customeraddress_service); // a quick second tap
        shadowOf(form.getMainLooper()).idle();
        // The wheels are set by index: province 1 and city 1 give the area shown after OK, which
        // the form later saves as 440305.
        DialogFragment area = (DialogFragment) form.getFragmentManager().findFragmentByTag("AREA_SELECT_DIALOG_FRAGMENT");
        ((WheelView) area.getDialog().findViewById(R.id.id_province_pop)).setCurrentItem(1);
        ((WheelView) area.getDialog().findViewById(R.id.id_city_pop)).setCurrentItem(1);
        area.getDialog().findViewById(R.id.btn_ok_pop).performClick();
        assertEquals("广东省深圳市南山区", text(form, R.id.edt_customeraddress_service));

        // Only the second photo slot is used; its upload is done once the private field urlpath2,
        // read by reflection, holds a value.
        pickPhoto(form, R.id.img_add2_apply, new File("stubs/backend/placeholder.png"));
        waitUntil("the upload", () -> !"".equals(ReflectionHelpers.getField(form, "urlpath2")));
        type(form, R.id.edt_question_apply, "屏幕闪烁");
        click(form, R.id.btn_submit_applyservice);
        waitUntil("the application", () -> form.isFinishing());
        assertEquals("申请成功！", toast());
        // Result code 6001 marks a saved application; the stored record has one product image, one
        // item and the picked area.
        assertEquals(6001, shadowOf(form).getResultCode());
        JSONObject apply = stub.find("applies", "order", ORDER);
        assertEquals(2, apply.getInt("type"));
        assertEquals(440305, apply.getLong("areaId"));
        assertEquals(506, apply.getJSONArray("items").getJSONObject(0).getLong("id"));
        assertEquals(1, apply.getJSONArray("productImages").length());
        // Delivering the result makes the list finish and start a fresh ApplyListActivity.
        shadowOf(list).receiveResult(start, 6001, shadowOf(form).getResultIntent());
        assertTrue(list.isFinishing());
        assertEquals(ApplyListActivity.class.getName(), nextStarted(list));
    }

    @Test
    public void applicationFormRefusesEachMissingFieldABadPhotoAndAFailedSave() throws Exception {
        loginAs(1);
        ApplyCreateServiceActivity form = Robolectric.buildActivity(ApplyCreateServiceActivity.class,
                new Intent().putExtra("sn", ORDER)).setup().get();
        TextView sn = form.findViewById(R.id.edt_sn_servive);
        waitUntil("the form", () -> ORDER.equals(sn.getText().toString()));
        // Each refusal spoils one field and restores it afterwards, so the next submit gets past
        // that field to the following check.
        refused(form, R.id.edt_credential_service, "", "请输入邮编！", "100000");
        refused(form, R.id.edt_address, "  ", "收货地址不能为空！", "长安街1号");
        refused(form, R.id.edt_name_service, "", "请输入顾客姓名！", "张三");
        refused(form, R.id.edt_phone_service, "12345", "请正确输入手机号码或者座机号！", "010-12345678");
        // With every text field valid, the next checks are item selection and then the problem
        // description.
        click(form, R.id.btn_submit_applyservice);
        assertEquals("请选择至少一件商品！", toast());
        ((CheckBox) row(form.findViewById(R.id.lv_applyservice), 0).findViewById(R.id.cb_select)).setChecked(true);
        click(form, R.id.btn_submit_applyservice);
        assertEquals("请输入问题描述！", toast());

        File notImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.txt");
        Files.write(notImage.toPath(), "not an image".getBytes());
        // With invalid image data disallowed, decoding the text file gives no bitmap, so the form
        // shows the format error instead of uploading.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from a non-image
        pickPhoto(form, R.id.img_add1_apply, notImage);
        waitUntil("the refused upload", () -> "图片格式不正确，请重新上传！".equals(toast()));

        type(form, R.id.edt_question_apply, "无法开机");
        // Changing the login only after filling the form makes the save fail past validation, so
        // no application is stored for the order.
        loginAs(0); // a login the stand-in no longer knows
        click(form, R.id.btn_submit_applyservice);
        waitUntil("the refused save", () -> "申请失败！".equals(toast()));
        assertTrue(stub.all("applies", "order", ORDER).isEmpty());
    }

    @Test
    public void applicationFormForAnOrderItCannotLoadAsksForAnItem() throws Exception {
        loginAs(1);
        ApplyCreateServiceActivity form = Robolectric.buildActivity(ApplyCreateServiceActivity.class,
                new Intent().putExtra("sn", "2024030100001")).setup().get(); // unpaid: no after-sales yet
        type(form, R.id.edt_credential_service, "100000");
        type(form, R.id.edt_address, "长安街1号");
        type(form, R.id.edt_name_service, "张三");
        type(form, R.id.edt_phone_service, "010-12345678");
        click(form, R.id.btn_submit_applyservice);
        assertEquals("请选择至少一件商品！", toast());
    }

    /**
     * Types bad into one field, submits, expects message as an immediate toast, then types good so
     * later checks can get past this field. Callers must go in the form's validation order, since
     * every earlier field has to be valid already.
     */
    private static void refused(Activity form, int field, String bad, String message, String good) {
        type(form, field, bad);
        click(form, R.id.btn_submit_applyservice);
        assertEquals(message, toast());
        type(form, field, good);
    }

    @Test
    public void progressListOpensTheDetail() throws Exception {
        loginAs(1);
        ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class).setup().get();
        // Opens the progress tab; waitForList then waits for the list view it shares with the
        // record tab.
        click(list, R.id.btn_progresssearch);
        ListView applies = waitForList(list);
        View apply = row(applies, 0);
        assertEquals("申请编号: " + APPLY, ((TextView) apply.findViewById(R.id.tv_sn_service)).getText().toString());
        assertEquals("换货", ((TextView) apply.findViewById(R.id.tv_service_type)).getText().toString());
        // The item button in a progress row opens the detail and passes the application sn, not
        // the order sn.
        row(apply.findViewById(R.id.lv_item_lst), 0).findViewById(R.id.btn_item_apply).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ApplyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(APPLY, detail.getStringExtra("sn"));
    }

    @Test
    public void progressLeavesOutClosedApplicationsAndBothListsPage() throws Exception {
        // Adds 12 copies of the first application: i = 0 gives sn 2024031100010 created at 10:10,
        // i = 11 gives 2024031100021 at 10:21 with status 9. Status 9 keeps that copy out of
        // progress, so progress opens on 020 while the record list opens on 021.
        JSONArray all = stub.list("applies");
        for (int i = 0; i < 12; i++) {
            all.put(new JSONObject(all.getJSONObject(0).toString()).put("sn", "20240311000" + (10 + i))
                    .put("createDate", "2024-03-11 10:" + (10 + i) + ":00").put("status", i == 11 ? 9 : 1));
        }
        loginAs(1);
        ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class).setup().get();
        click(list, R.id.btn_progresssearch);
        ListView progress = waitForList(list);
        assertEquals("申请编号: 2024031100020", ((TextView) row(progress, 0).findViewById(R.id.tv_sn_service)).getText().toString());
        // Removing the token makes the page-2 request fail; the footer must hide again, and after
        // the token is back a second scroll loads page 2 and brings progress to 12 rows.
        JSONObject login = stub.find("tokens", "token", "token-1");
        stub.remove("tokens", login);
        loadMore(progress);
        waitUntil("the refused page", () -> progress.findViewById(R.id.ll_listviewfooter).getVisibility() == View.GONE);
        stub.list("tokens").put(login);
        loadMore(progress);
        waitUntil("page 2 of progress", () -> progress.getAdapter().getCount() == 12);

        click(list, R.id.btn_recordquery);
        ListView records = waitForList(list);
        assertEquals("申请编号: 2024031100021", ((TextView) row(records, 0).findViewById(R.id.tv_sn_service)).getText().toString());
        loadMore(records);
        // Leaving the record tab mid-load must not lose the page: it still lands in the model's
        // record list, read here through the private dataModel, and shows when the tab returns.
        click(list, R.id.btn_progresssearch); // leaves the records while their page 2 loads
        ApplyListModel.ApplyList recordList = ((ApplyListModel) ReflectionHelpers.getField(list, "dataModel")).getRecordList();
        waitUntil("page 2 of records", () -> recordList.getApplies().size() == 13);
        click(list, R.id.btn_recordquery);
        assertEquals(13, waitForList(list).getAdapter().getCount());
    }

    @Test
    public void ordersCloseTheirLoadingWhenTheLoginHasExpired() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", Context.MODE_PRIVATE).edit()
                .putString("token", "expired").putString("device", "device-1").commit();
        Robolectric.buildActivity(ApplyListActivity.class).setup();
        // With a refused token, the loading dialog opened for the orders must be dismissed rather
        // than left open.
        waitUntil("the loading to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static ListView waitForList(Activity activity) throws Exception {
        // The progress and record tabs share lv_apply_list; waits for any row, not a set count.
        waitUntil("the applications", () -> ((ListView) activity.findViewById(R.id.lv_apply_list)).getAdapter().getCount() > 0);
        return activity.findViewById(R.id.lv_apply_list);
    }

    /** Scrolls a load-more list to its footer. */
    private static void loadMore(ListView list) {
        // Calls the scroll callbacks directly with first = 0 and visible = total = rows, then the
        // idle state, so the list's load-more check sees its last row reached.
        int rows = list.getAdapter().getCount();
        ((CustomizedListView) list).onScroll(list, 0, rows, rows);
        ((CustomizedListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void detailShowsStatusAndLogAndSendsGoodsBack() throws Exception {
        loginAs(1);
        ApplyDetailActivity detail = detail();
        assertEquals("当前状态: 审核通过, 等待寄回商品", text(detail, R.id.tv_apply_status));
        ListView log = detail.findViewById(R.id.lv_auditschedule);
        // The log has two entries; in this status the receipt-confirm button stays hidden.
        assertEquals(2, log.getAdapter().getCount());
        assertEquals("审核通过，请寄回商品", ((TextView) row(log, 1).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_shipping_confirm).getVisibility());
        click(detail, R.id.btn_goodsback_audit);
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(GoodsBackActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(APPLY, back.getStringExtra("sn"));
        // Goods-back gets the application sn and type 2 from the detail.
        assertEquals(2, back.getIntExtra("type", 0));
    }

    @Test
    public void detailConfirmsReceiptOfReturnedGoods() throws Exception {
        // Moves the application to status 4, then through receive and send-back, so the detail
        // shows goods travelling back and offers receipt confirmation.
        stub.find("applies", "sn", APPLY).put("status", 4);
        AfterSalesServices.receiveApply(stub, APPLY);
        AfterSalesServices.sendBackApply(stub, APPLY);
        loginAs(1);
        ApplyDetailActivity detail = detail();
        assertEquals("当前状态: 物品返回用户途中", text(detail, R.id.tv_apply_status));
        click(detail, R.id.btn_shipping_confirm);
        // After OK the detail finishes and starts itself again, and the application ends at status
        // 9.
        confirm(detail);
        waitUntil("the reload", detail::isFinishing);
        assertEquals(ApplyDetailActivity.class.getName(), nextStarted(detail));
        assertEquals(9, stub.find("applies", "sn", APPLY).getInt("status"));
    }

    private ApplyDetailActivity detail() throws Exception {
        ApplyDetailActivity detail = Robolectric.buildActivity(ApplyDetailActivity.class,
                new Intent().putExtra("sn", APPLY)).setup().get();
        // The service number field ending with APPLY is the sign the detail finished loading; the
        // label before the number is not checked.
        waitUntil("the detail", () -> text(detail, R.id.tv_servicenumber).endsWith(APPLY));
        return detail;
    }

    @Test
    public void sendGoodsBackWithAnotherCarrier() throws Exception {
        loginAs(1);
        GoodsBackActivity back = goodsBack();
        click(back, R.id.tv_trans_goodsback);
        // The carrier choice is an AlertDialog whose list uses lv_payment; item 1 is picked with
        // performItemClick.
        ListView corps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_payment);
        corps.performItemClick(row(corps, 1), 1, 1);
        assertEquals("中通快递", text(back, R.id.tv_trans_goodsback));
        type(back, R.id.edt_freight_goodsback, "12");
        type(back, R.id.edt_trans_goodsback, "ZT123456");
        click(back, R.id.btn_ok_backgoogs);
        waitUntil("the return", back::isFinishing);
        assertEquals("操作成功", toast());
        Intent next = shadowOf(back).getNextStartedActivity();
        assertEquals(ApplyListActivity.class.getName(), next.getComponent().getClassName());
        // Goods-back then opens the list on the progress tab, whose button text turns white.
        assertEquals("progress", next.getStringExtra("status"));
        ApplyListActivity list = Robolectric.buildActivity(ApplyListActivity.class, next).setup().get();
        assertEquals(Color.WHITE, ((Button) list.findViewById(R.id.btn_progresssearch)).getCurrentTextColor());
        assertEquals("申请编号: " + APPLY, ((TextView) row(waitForList(list), 0).findViewById(R.id.tv_sn_service)).getText().toString());
        JSONObject apply = stub.find("applies", "sn", APPLY);
        assertEquals(4, apply.getInt("status"));
        assertEquals("中通快递", apply.getJSONObject("shipping").getString("deliveryCorp"));
        // The return left the application in a state from which AfterSalesServices.receiveApply
        // succeeds.
        assertTrue(AfterSalesServices.receiveApply(stub, APPLY));
    }

    @Test
    public void goodsBackRefusesEmptyFreightOrTrackingAndAFailedReturn() throws Exception {
        loginAs(1);
        GoodsBackActivity back = goodsBack();
        click(back, R.id.btn_ok_backgoogs);
        assertEquals("请输入运费", toast());
        type(back, R.id.edt_freight_goodsback, "12");
        click(back, R.id.btn_ok_backgoogs);
        assertEquals("请输入运单号", toast());
        // Freight and tracking number are checked locally in that order; setting the stored status
        // to 4 first makes the return fail afterwards, so the form stays open with the failure
        // toast.
        stub.find("applies", "sn", APPLY).put("status", 4);
        type(back, R.id.edt_trans_goodsback, "SF1");
        click(back, R.id.btn_ok_backgoogs);
        waitUntil("the refusal", () -> "操作失败".equals(toast()));
        assertFalse(back.isFinishing());
    }

    private GoodsBackActivity goodsBack() throws Exception {
        // Opens goods-back for the application as type 2 and waits for the carriers, shown by the
        // default carrier's name in the field.
        GoodsBackActivity back = Robolectric.buildActivity(GoodsBackActivity.class,
                new Intent().putExtra("sn", APPLY).putExtra("type", 2)).setup().get();
        waitUntil("the carriers", () -> "顺丰速运".equals(text(back, R.id.tv_trans_goodsback)));
        assertEquals("换货", text(back, R.id.tv_apply_reason));
        return back;
    }

    @Test
    public void repairReportPaysTheFee() throws Exception {
        DiagnosticReport report = report(120);
        assertEquals("异常", text(report, R.id.tv_aurface_repairreport));
        assertEquals("外观有磨损", text(report, R.id.tv_facade_desc));
        assertEquals("正常", text(report, R.id.tv_function_repairreport));
        // A fee of 120 shows with the currency sign and two decimals, and is handed on to payment
        // as the string 120.00.
        assertEquals("￥120.00", text(report, R.id.tv_money_repairreport));
        // Paying passes the repair order's sn and fee to ChoosePaymentPlatformActivity; the order
        // itself stays at status 1.
        click(report, R.id.btn_pay_audit);
        waitUntil("the payment screen", () -> shadowOf(report).peekNextStartedActivity() != null);
        Intent pay = shadowOf(report).getNextStartedActivity();
        assertEquals(ChoosePaymentPlatformActivity.class.getName(), pay.getComponent().getClassName());
        String order = stub.find("applies", "sn", APPLY).getJSONObject("repair").getString("order");
        assertEquals(order, pay.getBundleExtra("data").getString("orderSn"));
        assertEquals("120.00", pay.getBundleExtra("data").getString("totleprice"));
        assertEquals(1, stub.find("orders", "sn", order).getInt("status"));
    }

    @Test
    public void repairReportRefusesThePaidRepairAndHidesButtonsWhenFree() throws Exception {
        DiagnosticReport report = report(120);
        // Declining the paid repair and confirming ends the application at status 8 and the repair
        // at -1.
        click(report, R.id.btn_canclepay_audit);
        confirm(report);
        waitUntil("the refusal", report::isFinishing);
        assertEquals(8, stub.find("applies", "sn", APPLY).getInt("status"));
        assertEquals(-1, stub.find("applies", "sn", APPLY).getJSONObject("repair").getInt("status"));

        // After stub.reset(), report(0) runs repaired again; a zero fee shows the free label and
        // hides both buttons.
        stub.reset();
        DiagnosticReport free = report(0);
        assertEquals("免费", text(free, R.id.tv_money_repairreport));
        assertEquals(View.GONE, free.findViewById(R.id.ll_repair_buttons).getVisibility());
    }

    /** The member's report for the seed application after the shop checked it, opened from its detail. */
    private DiagnosticReport report(double fee) throws Exception {
        // repaired runs before loginAs and the detail are built, so the detail offers the report
        // button; the report counts as loaded once its operator name appears.
        repaired(fee);
        loginAs(1);
        ApplyDetailActivity detail = detail();
        click(detail, R.id.btn_viewfixreport);
        Intent open = shadowOf(detail).getNextStartedActivity();
        DiagnosticReport report = Robolectric.buildActivity(DiagnosticReport.class, open).setup().get();
        waitUntil("the report", () -> "商城客服".equals(text(report, R.id.tv_operator_repairreport)));
        return report;
    }

    private void repaired(double fee) throws Exception {
        // Sets status 4, then receives and repairs the application with the given fee, in that
        // order.
        stub.find("applies", "sn", APPLY).put("status", 4);
        AfterSalesServices.receiveApply(stub, APPLY);
        AfterSalesServices.repairApply(stub, APPLY, true, false, fee);
    }

    @Test
    public void repairDetailShowsTheRepairAmount() throws Exception {
        repaired(120);
        loginAs(1);
        RepairDetail_CustomerActivity repair = Robolectric.buildActivity(RepairDetail_CustomerActivity.class,
                new Intent().putExtra("sn", APPLY)).setup().get();
        waitUntil("the repair", () -> "￥120.00".equals(text(repair, R.id.tv_money_repairdetail)));
        assertEquals("120.00", text(repair, R.id.tv_repairdetail_repairdetail));
    }

    @Test
    public void refundDetailShowsTheRefund() throws Exception {
        // Type 1 makes the application a refund, so the refund detail shows its amount, method,
        // reason and creation time.
        stub.find("applies", "sn", APPLY).put("type", 1);
        loginAs(1);
        ViewDetailCustomerActivity refund = Robolectric.buildActivity(ViewDetailCustomerActivity.class,
                new Intent().putExtra("sn", APPLY)).setup().get();
        waitUntil("the refund", () -> "退款处理中".equals(text(refund, R.id.tv_status_backdetail)));
        assertEquals("199.00", text(refund, R.id.tv_money_backdetail));
        assertEquals("199.00", text(refund, R.id.tv_money2_backdetail));
        assertEquals("原路退回", text(refund, R.id.tv_bank_backdetail));
        assertEquals("耳机左耳无声", text(refund, R.id.tv_reason_backdetail));
        assertEquals("2024-03-10 10:00:00", text(refund, R.id.tv_time_backdetail));
    }

    /** Presses OK on the warning dialog the screen shows. */
    private static void confirm(Activity activity) {
        // Idles first so the dialog fragment commits; findFragmentByTag would return null before
        // that.
        shadowOf(activity.getMainLooper()).idle();
        DialogFragment warn = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WARN_DIALOG_FRAGMENT");
        warn.getDialog().findViewById(R.id.btn_ok).performClick();
    }

    /** Hands the screen a photo as the gallery would: a content Uri whose DATA column is the file's path. */
    private static void pickPhoto(Activity activity, int imageId, File source) throws Exception {
        // Copies the source into the app's files directory under a photo- prefix so the returned
        // path points at a file the screen can read; REPLACE_EXISTING lets a test pick the same
        // file again.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo-" + source.getName());
        Files.copy(source.toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Registers a gallery activity for ACTION_PICK on the image collection, so the pick intent
        // resolves to something.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // Item 7 under the image collection; the provider below is registered for this Uri's
        // authority, so the screen's query on it reaches that provider.
        Uri uri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7");
        ShadowContentResolver.registerProviderInternal(uri.getAuthority(), new ContentProvider() {
            @Override
            public Cursor query(Uri u, String[] columns, String selection, String[] args, String order) {
                // Returns one row with a single value, the copied path, so it fits a query for one
                // column such as DATA; the Uri, selection and sort order are ignored.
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
        // Tapping the slot starts the pick for a result; the OK result carries the Uri the
        // provider answers for.
        click(activity, imageId);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row through the adapter with no convertView, so rows outside the visible
        // area work and no looper idle is needed.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
