/*
 * Shows one after-sales application, identified by the "sn" extra, and lets the user act on it.
 * onCreate shows a loading dialog and starts GetData on a worker thread. GetData writes the
 * service's JSON reply into the shared dataModel and sends APPLY_DETAIL_LOADED with the error code
 * to mHandle. The handler runs on the UI thread and hides the dialog. Only for code 0 does it call
 * showApplyDetail, which binds the audit log list and reveals buttons that depend on the apply
 * status and repair data. Confirming receipt runs shippingConfirmTask the same way, and its
 * success reply restarts the activity so the details load again.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AuditScheduleAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.model.ApplyDetailModel;
import cn.lorlavik.tekismmall.model.ApplyDetailModel.ApplyLog;
import cn.lorlavik.tekismmall.model.ApplyDetailModel.ApplyRepair;
import cn.lorlavik.tekismmall.model.ApplyListModel;
import cn.lorlavik.tekismmall.model.ApplyListModel.Apply;
import cn.lorlavik.tekismmall.model.ApplyListModel.ApplyItem;
import cn.lorlavik.tekismmall.model.RepairReportModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyDetailActivity extends Activity implements OnClickListener{
	@SuppressWarnings("unused")
	private static final String TAG = ApplyDetailActivity.class.getSimpleName();
	private ImageView img_back_audit;  // 返回
	/**
	 * Written by the GetData worker thread and read on the UI thread only after the handler
	 * receives APPLY_DETAIL_LOADED, so that message orders the two.
	 */
	private ApplyDetailModel dataModel; // 数据模型
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_detail);
        
        // 初始化变量
        Intent sender = getIntent();
        dataModel = new ApplyDetailModel();
        // The "sn" extra is the only input from the starter; it is sent as the "sn" request
        // parameter when the details are loaded.
        dataModel.setSn(sender.getStringExtra("sn"));
        
        // 找到各项控件
        findView();
        
        // 执行加载数据操作
        ViewUtils.showLoadingDlg(this, true);
        (new Thread(GetData)).start();
    }

    /**
     * 根据id查找view并向view添加监听器
     */
    private void findView(){
    	img_back_audit = (ImageView) findViewById(R.id.img_back_audit);
    	img_back_audit.setOnClickListener(this);
    }
    
    /**
     * 显示页面数据
     */
    protected void showApplyDetail(){
    	// 画审核日程
    	ListView lv_auditschedule = (ListView) findViewById(R.id.lv_auditschedule);
	    // The adapter receives the model's log list, which GetData fills in the order the server
	    // returns it.
	    AuditScheduleAdapter adapter = new AuditScheduleAdapter(this, dataModel.getLogs());
	    lv_auditschedule.setAdapter(adapter);
    	
    	// 显示服务单数据
    	final Apply apply = dataModel.getApply();
    	if(apply == null) return;  // 如果apply为空，方法返回
    	
    	((TextView)findViewById(R.id.tv_apply_status))
			.setText("当前状态: " + int2StatusText(apply.getStatus()));
    	(( TextView)findViewById(R.id.tv_servicenumber)).setText("申请编号："+
    			apply.getSn());
    	(( TextView)findViewById(R.id.tv_time_audit)).setText("申请时间："+
    			apply.getCreateDate());
    	// 如果状态是2(审核通过, 等待寄回商品), 显示"寄回商品"按钮
    	if(apply.getStatus() == 2){
    		Button btn_goodsback = (Button) findViewById(R.id.btn_goodsback_audit);
    		// Only status 2 reveals this button here; nothing in this method hides it for other
    		// statuses.
    		btn_goodsback.setVisibility(Button.VISIBLE);
    		btn_goodsback.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(ApplyDetailActivity.this,
							GoodsBackActivity.class);
					intent.putExtra("sn", apply.getSn());
					intent.putExtra("type", apply.getType());
					startActivity(intent);
				}
			});
    	} 
    	
    	//显示诊断报告数据
    	ApplyRepair repair = dataModel.getRepair();
    	if(repair != null){
    		// 如果repair不为空，且有诊断报告, 显示"查看维修报告"按钮
    		if(repair.isReport()){
    			// Reached only when the reply had a "repair" object with an "id" and its "report"
    			// flag was true.
    			Button btn_repairreport = (Button) findViewById(R.id.btn_viewfixreport);
        		// 设置查看诊断报告按钮的响应
        		btn_repairreport.setVisibility(Button.VISIBLE);
        		btn_repairreport.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					RepairReportModel data = new RepairReportModel();
					// The report screen gets the apply and repair held by the model at click time,
					// wrapped in one Serializable under the "REPAIR_REPORT_DATA" key.
					data.setApply(dataModel.getApply());
					data.setRepair(dataModel.getRepair());
					
					Bundle b = new Bundle();
					b.putSerializable("REPAIR_REPORT_DATA", data);
					Intent starter = new Intent(ApplyDetailActivity.this, DiagnosticReport.class);
					
					starter.putExtras(b);
					
					startActivity(starter);
				}});
    		}
    	}
    	
    	//显示“物流配送确认收货”按钮
    	Button btn_shipping_confirm = (Button) findViewById(R.id.btn_shipping_confirm);
    	// Status 8 is the only state that offers receipt confirmation; every other status sets the
    	// button to GONE.
    	if (apply.getStatus() == 8)
		{
			btn_shipping_confirm.setVisibility(View.VISIBLE);
			btn_shipping_confirm.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Confirmation goes through a dialog first, and only its onOk callback starts
					// shippingConfirmTask on a new thread.
					WarnDialogFragment dialog = WarnDialogFragment.newInstance(
							"确定要确认收货吗?", new WarnDialogFragment.OnOkListener()
							{
								@Override
								public void onOk()
								{
									(new Thread(shippingConfirmTask)).start();
								}
							});
					dialog.show(getFragmentManager(), "WARN_DIALOG_FRAGMENT");
				}
			});
		}
		else
		{
			btn_shipping_confirm.setVisibility(View.GONE);
		}
    	Log.d(TAG,"当前状态:"+apply.getStatus());
    }
    
    /**
     * view click响应接口
     */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_back_audit:
			finish();
			break;
		}
	}
	
	/**
	 * Maps the server's integer status to the label shown after the status prefix; any code
	 * outside -1 to 11, for example 12, keeps the default label.
	 */
	protected String int2StatusText(int status){
		String result = "未知";
		switch(status){
		case -1: result = "已关闭"; break;
		case 1: result = "等待审核"; break;
		case 2: result = "审核通过, 等待寄回商品"; break;
		case 3: result = "审核不通过"; break;
		case 4: result = "寄回商品中，等待商城收货"; break;
		case 5: result = "已收到商品，等待检测中"; break;
		case 6: result = "商品检测中"; break;
		case 7: result = "物品维修中"; break;
		case 8: result = "物品返回用户途中"; break;
		case 9: result = "用户确认收货"; break;
		case 10: result = "物品检测中"; break;
		case 11: result = "物品检测完成"; break;
		case 0: result = "已完成"; break;
		}
		return result;
	}
	
	/************************************Threads Definition*****************************************/
	
	/**
	 * 从服务器获取申请详情数据
	 */
	private Runnable GetData = new Runnable() {
			
			@Override
			public void run() {
				// Runs off the UI thread and reads the token and device from LoginStatusUtils, so
				// a login must already be recorded there.
				AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("token", info.getToken());
				paramsMap.put("device", info.getDevice());
				paramsMap.put("sn", dataModel.getSn());
				
				String data = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=apply_view", paramsMap,
						null);
				Log.d(TAG, data);
				// Starts at -1 so that any parse failure reports a non-zero code; a cleanly parsed
				// reply reports the server's own errCode.
				int errCode = -1;
				try
				{
					JSONObject jdata = new JSONObject(data);
					errCode = jdata.getInt("errCode");
					// Only errCode 0 fills the model; any other code is passed to the handler
					// unchanged and nothing is displayed.
					if(errCode ==0){
						// 解析apply
						JSONObject japply = jdata.getJSONObject("apply");
						
						// Apply and ApplyItem are inner classes of ApplyListModel, so a throwaway
						// list model is created just to instantiate them.
						ApplyListModel listModel = new ApplyListModel();
						Apply apply = listModel.new Apply();
						apply.setId(japply.getLong("id"));
						apply.setCreateDate(japply.getString("createDate"));
						apply.setSn(japply.getString("sn"));
						apply.setPhone(japply.getString("phone"));
						apply.setContact(japply.getString("contact"));
						apply.setArea(japply.getString("area"));
						apply.setAddress(japply.getString("address"));
						apply.setZipCode(japply.getString("zipCode"));
						apply.setReason(japply.getString("reason"));
						apply.setType(japply.getInt("type"));
						apply.setStatus(japply.getInt("status"));
						apply.setDescription(japply.getString("description"));
						apply.setInvoiceImage(japply.getString("invoiceImage"));
						
						// "items" is optional and is added to the apply's own item list, but every
						// field inside an item is required; a missing one aborts the whole load
						// with -1.
						if(jdata.has("items")){
							JSONArray jitems = jdata.getJSONArray("items");
							for(int i=0; i<jitems.length(); i++){
								JSONObject jitem = jitems.getJSONObject(i);
								
								ApplyItem item = listModel.new ApplyItem();
								item.setId(jitem.getLong("id"));
								item.setName(jitem.getString("name"));
								item.setSn(jitem.getString("sn"));
								item.setQuantity(jitem.getInt("quantity"));
								item.setPrice(jitem.getString("price"));
								item.setWeight(jitem.getDouble("weight"));
								item.setThumbnail(jitem.getString("thumbnail"));
								
								apply.getItems().add(item);
							}
						}
						dataModel.setApply(apply);
						
						// 解析logs
						JSONArray jlogs = jdata.getJSONArray("logs");
						for(int i=0; i<jlogs.length(); i++){
							JSONObject jlog = jlogs.getJSONObject(i);
							
							ApplyLog log = dataModel.new ApplyLog();
							log.setId(jlog.getLong("id"));
							log.setCreateDate(jlog.getString("createDate"));
							log.setContent(jlog.getString("content"));
							log.setOperator(jlog.getString("operator"));
							log.setIp(jlog.getString("ip"));
							
							// Logs are appended to the model's list; GetData is started only from
							// onCreate, so each instance fills it once.
							dataModel.getLogs().add(log);
						}
						
						// 处理dignostic
						if(jdata.has("repair")){
							JSONObject jrepair = jdata.getJSONObject("repair");
							
							// A "repair" object without "id" leaves the model's repair unset,
							// which keeps the report button hidden.
							if(jrepair.has("id")){ // has数据
								ApplyRepair repair = dataModel.new ApplyRepair();
								repair.setId(jrepair.getLong("id"));
								repair.setCreateDate(jrepair.getString("createDate"));
								repair.setAmount(jrepair.getString("amount"));
								repair.setOperator(jrepair.getString("operator"));
								repair.setStatus(jrepair.getInt("status"));
								repair.setReport(jrepair.getBoolean("report"));
								
								dataModel.setRepair(repair);
							}
						}
					}
				}
				catch (JSONException e)
				{
					errCode = -1;
					e.printStackTrace();
				}
				
				// call back to activity
				Message msg = new Message();
				// arg1 carries the errCode, 0 meaning success, to the handler on the UI thread.
				msg.what = MessageType.APPLY_DETAIL_LOADED;
				msg.arg1 = errCode;
				mHandle.sendMessage(msg);
			}
		};
		
		/**
		 * '物流配送:售后确认收货'线程
		 */
		private Runnable shippingConfirmTask = new Runnable()
		{

			@Override
			public void run()
			{
				// Reached only from the status-8 button, which exists only after showApplyDetail
				// passed its null check on apply, so getApply() is set here.
				AuthorityInfo loginInfo = LoginStatusUtils.getInstance()
						.getLoginInfo();
				// 请求参数
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("device", loginInfo.getDevice());
				paramsMap.put("token", loginInfo.getToken());
				paramsMap.put("sn", dataModel.getApply().getSn());
				// 向服务器发起请求
				String data = HttpUtils.post(
						"https://api.shop.example/mall_v105/gateway.do?service=apply_confirm_recieved", paramsMap,
						null);
				Log.d(TAG, data);
				// 解析json数据
				Message msg = new Message();
				try
				{
					JSONObject jobject = new JSONObject(data);
					// The server's errCode goes to arg1 as is; a reply that is not JSON or lacks
					// errCode becomes -1.
					msg.arg1 = jobject.getInt("errCode");
				}
				catch (JSONException e)
				{
					msg.arg1 = -1;
					Log.e(TAG, "售后确认收货接口数据异常");
				}
				msg.what = MessageType.APPLY_CONFIRM_OK;
				// 发送解析结果
				mHandle.sendMessage(msg);
			}

		};
	/************************************Handle Definition*****************************************/
	private Handler mHandle = new Handler(){
		// The no-argument Handler binds to the looper of the thread that builds the activity, the
		// main thread, so this runs where views may be touched.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MessageType.APPLY_DETAIL_LOADED:
				// The loading dialog is hidden for every load result; a failure simply leaves the
				// screen without details.
				ViewUtils.showLoadingDlg(ApplyDetailActivity.this, false);
				
				if(msg.arg1 == 0){ // errCode==0
					showApplyDetail();
				}
				
				break;
			case MessageType.APPLY_CONFIRM_OK:
				if(msg.arg1 == 0){
					// 获取初始化intent
					Intent starter = ApplyDetailActivity.this.getIntent();
					// On a confirmed receipt the activity relaunches with its original intent, so
					// the same sn is loaded again and the new status is shown.
					startActivity(starter);  // 重新开始此活动
					finish();  // 关闭当前活动
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/************************************Class Definition*******************************************/
	private class MessageType{
		/**
		 * The two what codes only need to differ from each other, since handleMessage dispatches
		 * on them.
		 */
		public static final int APPLY_DETAIL_LOADED = 57;
		public static final int APPLY_CONFIRM_OK = 61;
	}
}
