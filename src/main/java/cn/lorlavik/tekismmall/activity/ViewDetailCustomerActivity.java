/*
 * Shows the details of an after-sales refund request identified by the sn extra. onCreate finds
 * the views and reads sn, then starts GetDataThread, which posts token, device and sn to the
 * apply_view service and copies the refund fields into DataMap. The thread then sends errCode as
 * the message's what to mHandle, whose handleMessage runs on the main thread and fills the text
 * views only when it is 0. The order matters: findView sets SN before the thread reads it, and
 * DataMap is filled before the message is sent.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//申请售后——详情
public class ViewDetailCustomerActivity extends Activity {
    private ImageView back;
    /**
     * Refund request number from the intent, read in findView.
     */
    private String SN;
    private TextView money, bank, reason, status, time, money2;
    /**
     * Refund fields keyed amount, bank, memo, createDate and status; created only when errCode is
     * 0.
     */
    private Map DataMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewdetail_customer);
        findView();
        new Thread(GetDataThread).start();
    }

    private Runnable GetDataThread = new Runnable() {

        @Override
        public void run() {
            // Starts at -1 so any path that does not reach a successful parse leaves the screen
            // unfilled.
            int code = -1;
            JSONObject jsonObject;

            // Token and device come from the SP preferences and are null if never stored; they are
            // posted as read.
            SharedPreferences shared = getSharedPreferences("SP", Context.MODE_PRIVATE);
            String token = shared.getString("token", null);
            String device = shared.getString("device", null);
            String service = "https://api.shop.example/mall_v105/gateway.do?service=apply_view";

            Map<String, String> datas = new HashMap<String, String>();
            datas.put("token", token);
            datas.put("device", device);
            datas.put("sn", SN);
            String response = HttpUtils.post(service, datas, null);
            JSONObject dataJson;
            try {
                jsonObject = new JSONObject(response);
                code = jsonObject.getInt("errCode");
                if (code == 0) {
                    DataMap = new HashMap();
                    dataJson = jsonObject.getJSONObject("refund");
                    DataMap.put("amount", dataJson.getString("amount"));
                    DataMap.put("bank", dataJson.getString("bank"));
                    DataMap.put("memo", dataJson.getString("memo"));
                    DataMap.put("createDate", dataJson.getString("createDate"));
                    DataMap.put("status", dataJson.getString("status"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                code = -1;
            }
            // Carries the result code as what; e.g. errCode 3 sends 3, and the handler ignores
            // every value except 0.
            Message m = new Message();
            m.what = code;
            mHandle.sendMessage(m);
        }
    };
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch the views.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (m.what == 0) {
                money.setText(DataMap.get("amount").toString());
                money2.setText(DataMap.get("amount").toString());
                bank.setText(DataMap.get("bank").toString());
                reason.setText(DataMap.get("memo").toString());
                time.setText(DataMap.get("createDate").toString());
                // The status string picks the label: "0" refund done, "1" in progress, "-1"
                // failed; any other value leaves the layout's default text.
                if (DataMap.get("status").equals("0")) {
                    status.setText("退款完成");
                } else if (DataMap.get("status").equals("1")) {
                    status.setText("退款处理中");
                } else if (DataMap.get("status").equals("-1")) {
                    status.setText("退款失败");
                }

            }
            super.handleMessage(m);
        }
    };

    private void findView() {
        // SN is read here, before onCreate starts the data thread that posts it.
        SN = this.getIntent().getStringExtra("sn");
        back = (ImageView) findViewById(R.id.img_back_backdetail);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewDetailCustomerActivity.this.finish();
            }
        });

        money = (TextView) findViewById(R.id.tv_money_backdetail);
        money2 = (TextView) findViewById(R.id.tv_money2_backdetail);
        reason = (TextView) findViewById(R.id.tv_reason_backdetail);
        time = (TextView) findViewById(R.id.tv_time_backdetail);
        bank = (TextView) findViewById(R.id.tv_bank_backdetail);
        status = (TextView) findViewById(R.id.tv_status_backdetail);
    }
}
