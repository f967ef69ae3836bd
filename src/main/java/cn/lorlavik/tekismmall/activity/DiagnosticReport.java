/*
 * Shows the diagnosis report for a repair apply and, when payment is due, lets the user pay for or
 * cancel the repair. The RepairReportModel from the intent carries the apply and the repair.
 * GetDataThread fetches the report, stores it in dataModel and posts REPORT_DATA_LOADED to
 * mHandle, which hides the loading dialog and calls showReportInfo. The pay and cancel buttons
 * start payTask and cancleTask, which post REPAIR_PAY_OK and REPAIR_CANCELLED with the server
 * errCode in arg1. Each request sends the token and device from LoginStatusUtils along with the
 * apply sn.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.model.ApplyDetailModel;
import cn.lorlavik.tekismmall.model.ApplyListModel;
import cn.lorlavik.tekismmall.model.RepairReportModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticReport extends Activity{
	private static final String TAG = DiagnosticReport.class.getSimpleName();
	private ImageView back;
	/**
	 * Shared by the main thread and the background tasks: the tasks read the apply sn from it, and
	 * GetDataThread sets its report, which showReportInfo and the pay flow read afterwards.
	 */
	private RepairReportModel dataModel;
	
	/**
	 * Values for Message.what; mHandle only needs them to be distinct, since the server errCode
	 * travels separately in arg1.
	 */
	private class MessageType{
		public static final int REPORT_DATA_LOADED = 58;  //诊病报告数据加载
		public static final int REPAIR_PAY_OK = 59; //维修费用支付成功准备跳转
		public static final int REPAIR_CANCELLED = 60; //取消维修成功
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repairreport);
		Bundle data = getIntent().getExtras();
		if(data!=null){
			// The caller must put a RepairReportModel under "REPAIR_REPORT_DATA" that holds the
			// apply and the repair, because the tasks and showReportInfo read both.
			dataModel = (RepairReportModel) data.getSerializable("REPAIR_REPORT_DATA");
		}else{
			dataModel = new RepairReportModel();
		}
		findView();
		// The dialog stays up until mHandle handles REPORT_DATA_LOADED.
		ViewUtils.showLoadingDlg(this, true);
		new Thread(GetDataThread).start();
	}

	private void findView() {
		back = (ImageView) findViewById(R.id.img_back_repairreport);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private Runnable GetDataThread = new Runnable() {

		public void run() {
			int errCode = -1;
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			params.put("sn", dataModel.getApply().getSn());//此处传的应该是申请单sn
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=apply_repair_report", params,
					null);
			Log.d(TAG, data);
			try {
				JSONObject jsonObject = new JSONObject(data);
				// getInt throws JSONException when errCode is missing or not numeric, and the
				// catch maps that to -1.
				errCode = jsonObject.getInt("errCode");
				// With errCode 0 but no "report" object, the model keeps whatever report it
				// already held.
				if(errCode==0 && jsonObject.has("report")){
					jsonObject = jsonObject.getJSONObject("report");
					// Report is an inner class, so it is created through the dataModel instance.
					RepairReportModel.Report report = dataModel.new Report();
					report.setId(jsonObject.getLong("id"));
					report.setCreateDate(jsonObject.getString("createDate"));
					report.setOperator(jsonObject.getString("operator"));
					report.setFacade(jsonObject.getBoolean("facade"));
					report.setFacadeDesc(jsonObject.getString("facadeDescription"));
					report.setPerformance(jsonObject.getBoolean("performance"));
					report.setPerformanceDesc(jsonObject.getString("performanceDesc"));
					report.setFree(jsonObject.getBoolean("free"));
					report.setAmount(jsonObject.getString("amount"));
					dataModel.setReport(report);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = -1;
			}
			Message msg = new Message();
			msg.what = MessageType.REPORT_DATA_LOADED;
			// REPORT_DATA_LOADED is sent whatever the outcome; the handler does not read arg1 for
			// it.
			msg.arg1 = errCode;
			mHandle.sendMessage(msg);
		}
	};
	private Handler mHandle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MessageType.REPORT_DATA_LOADED:
				ViewUtils.showLoadingDlg(DiagnosticReport.this, false);
				showReportInfo();
				break;
			case MessageType.REPAIR_PAY_OK://支付请求成功后的跳转
				ViewUtils.showLoadingDlg(DiagnosticReport.this, false);
				// A failed pay request only hides the dialog. A success opens
				// ChoosePaymentPlatformActivity with the order sn from the reply and the report
				// amount formatted by ViewUtils, both inside the "data" bundle.
				if(msg.arg1==0){
					Intent intent = new Intent(DiagnosticReport.this, ChoosePaymentPlatformActivity.class);
					Bundle data = new Bundle();
					data.putString("orderSn", (String)msg.obj);
					data.putString("totleprice", ViewUtils.formatCurrency(dataModel.getReport().getAmount()));
					intent.putExtra("data", data);
					intent.putExtra("errCode", 0);
					startActivity(intent);
				}
				break;
			case MessageType.REPAIR_CANCELLED:
				// Only a successful cancel closes the screen; the case then continues into
				// default, which just breaks.
				if(msg.arg1==0){
					finish();
				}
				
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * 显示诊病单详情
	 */
	protected void showReportInfo() {
		ApplyListModel.Apply apply = dataModel.getApply();
		RepairReportModel.Report report = dataModel.getReport();
		TextView snView = (TextView)findViewById(R.id.tv_applysn_repairreport);
		TextView descriptionView = (TextView)findViewById(R.id.tv_description_repairreport);
		TextView facadeView = (TextView)findViewById(R.id.tv_aurface_repairreport);
		TextView functionView = (TextView)findViewById(R.id.tv_function_repairreport);
		TextView moneyView = (TextView)findViewById(R.id.tv_money_repairreport);
		TextView operatorView = (TextView)findViewById(R.id.tv_operator_repairreport);
		snView.setText(apply.getSn());
		descriptionView.setText(apply.getReason());
		facadeView.setText(report.isFacade()?"异常":"正常");
		functionView.setText(report.isPerformance()?"异常":"正常");
		if(report.isFacade()){
			TextView facadeDescView = (TextView)findViewById(R.id.tv_facade_desc);
			facadeDescView.setVisibility(View.VISIBLE);
			facadeDescView.setText(report.getFacadeDesc());
		}
		if(report.isPerformance()){
			TextView performanceDescView = (TextView)findViewById(R.id.tv_performance_desc);
			performanceDescView.setVisibility(View.VISIBLE);
			performanceDescView.setText(report.getPerformanceDesc());
		}
		operatorView.setText(report.getOperator());
		// A free report shows a fixed label; otherwise the amount is formatted by ViewUtils and
		// prefixed with the ￥ sign.
		moneyView.setText(report.isFree()?"免费":("￥"+ViewUtils.formatCurrency(report.getAmount())));
		
		final ApplyDetailModel.ApplyRepair repair = dataModel.getRepair();

		View repairLayout = findViewById(R.id.ll_repair_buttons);
		// The pay and cancel buttons appear only for a report that is not free and whose repair
		// status is 2; every other case hides the whole button row.
		if(report.isFree()||repair.getStatus()!=2){
			//如果免费或不是待结算状态则隐藏结算或取消维修按钮
			repairLayout.setVisibility(View.GONE);
		}else{
			repairLayout.setVisibility(View.VISIBLE);
			((TextView)repairLayout.findViewById(R.id.tv_repairmoney)).setText("￥"+ViewUtils.formatCurrency(report.getAmount()));
			((Button)repairLayout.findViewById(R.id.btn_canclepay_audit)).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The cancel request starts only after the user confirms in
					// WarnDialogFragment, and no loading dialog is shown while it runs.
					WarnDialogFragment.newInstance("取消维修后物品将结束维修寄回给您。确定要取消维修吗?", new WarnDialogFragment.OnOkListener(){

						@Override
						public void onOk() {
							new Thread(cancleTask).start();
						}
						
					}).show(getFragmentManager().beginTransaction(), "WARN_DIALOG_FRAGMENT");
				}
				
			});
			((Button)repairLayout.findViewById(R.id.btn_pay_audit)).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The loading dialog is hidden again when mHandle receives REPAIR_PAY_OK.
					ViewUtils.showLoadingDlg(DiagnosticReport.this, true);
					new Thread(payTask).start();
				}
				
			});
		}
		
	}
	private Runnable payTask = new Runnable() {

		public void run() {
			int errCode = -1;
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			params.put("sn", dataModel.getApply().getSn());
			// The message is built before the request so the try block can attach the returned sn
			// as obj; on failure obj stays null.
			Message msg = new Message();
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=apply_pay", params,
					null);
			
			try {
				JSONObject jsonObject = new JSONObject(data);
				errCode = jsonObject.getInt("errCode");
				if(errCode==0){
					// This sn is read from the pay reply and is later passed on as orderSn.
					msg.obj = jsonObject.getString("sn");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = -1;
			}
			msg.what = MessageType.REPAIR_PAY_OK;
			msg.arg1 = errCode;
			mHandle.sendMessage(msg);
		}
	};
	//取消维修的后台请求任务
	private Runnable cancleTask = new Runnable() {

		public void run() {
			int errCode = -1;
			AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", authorityInfo.getToken());
			params.put("device", authorityInfo.getDevice());
			params.put("sn", dataModel.getApply().getSn());
			String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=apply_paynot", params,
					null);
			try {
				JSONObject jsonObject = new JSONObject(data);
				// Only errCode is read from the cancel reply; the rest of it is ignored.
				errCode = jsonObject.getInt("errCode");
			} catch (JSONException e) {
				e.printStackTrace();
				errCode = -1;
			}
			Message msg = new Message();
			msg.what = MessageType.REPAIR_CANCELLED;
			msg.arg1 = errCode;
			mHandle.sendMessage(msg);
		}
	};
}
