/*
 * Shows the carrier, tracking number, status and tracking events for one order, identified by the
 * "sn" extra of the launching Intent. onCreate shows a progress frame and starts a worker
 * Runnable. The worker queries the shipping service, fills the shared dataModel and sends message
 * 1 with the error in arg1. On the main thread, the handler fills the views from dataModel only
 * when arg1 is 0, and it hides the progress frame in every case.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AccountLookShipppingAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.ShippingQueryModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLookShippingActivity extends Activity {

    /**
     * Written by the worker thread and read by the handler only after the worker's message
     * arrives.
     */
    private ShippingQueryModel dataModel = new ShippingQueryModel();

    private TextView tv_tranComp;
    private TextView tv_trackNo;
    private TextView tv_statusMsg;
    private ListView lv_shippingTraces;
    private AccountLookShipppingAdapter adapter;
    private View frame_progressbar;
    private TextView tv_noTrace;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is sent; arg1 0 means the model holds a full response.
            if (msg.what == 1) {
                if (msg.arg1 == 0) {
                    tv_tranComp.setText("快递公司：" + dataModel.getComName());
                    tv_trackNo.setText(dataModel.getTrackNo());
                    tv_statusMsg.setText(dataModel.getStatus().desc());

                    // An empty trace list shows the "no trace" text instead of the list.
                    if (!dataModel.getTraces().isEmpty()) {
                        adapter = new AccountLookShipppingAdapter(AccountLookShippingActivity.this, dataModel.getTraces());
                        lv_shippingTraces.setAdapter(adapter);
                        ViewUtils.ajustListViewHeight(lv_shippingTraces);
                    } else {
                        tv_noTrace.setVisibility(View.VISIBLE);
                    }

                }
            }
            // Runs for success and failure alike, so the spinner never stays up after a reply.
            frame_progressbar.setVisibility(View.GONE);
        }
    };
    private String orderSn;
    private ImageView back;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_query);
        //获取序列号
        Intent intent = getIntent();
        // Order serial number sent as the "sn" request parameter.
        orderSn = intent.getStringExtra("sn");

        tv_tranComp = (TextView) findViewById(R.id.tv_tranComp);
        tv_trackNo = (TextView) findViewById(R.id.tv_trackNo);
        tv_statusMsg = (TextView) findViewById(R.id.tv_statusMsg);
        lv_shippingTraces = (ListView) findViewById(R.id.lv_shippingTraces);

        tv_noTrace = (TextView) findViewById(R.id.tv_noTrace);

        frame_progressbar = findViewById(R.id.frame_progressbar);
        frame_progressbar.setVisibility(View.VISIBLE);

        back = (ImageView) findViewById(R.id.back);
        // 返回按钮
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountLookShippingActivity.this.finish();
            }
        });

        // 调用从服务器加载数据的线程
        new Thread(loadShippingInfoThread).start();

    }

    private Runnable loadShippingInfoThread = new Runnable() {
        @Override
        public void run() {
            // 获得授权
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            // 设置请求参数
            Map<String, String> params = new HashMap<String, String>();
            params.put("sn", orderSn);
            params.put("token", authorityInfo.getToken());
            params.put("device", authorityInfo.getDevice());
            // 执行http请求
            JSONObject jsonObj = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=shipping_query", params);
            // A null response is reported as error -1, so the progress bar is hidden.
            if (jsonObj == null) {
                handler.sendMessage(handler.obtainMessage(1, -1, 0));
            } else {
                // If reading "error" itself throws, error stays 0 and the handler renders whatever
                // dataModel holds.
                int error = 0;
                try {
                    error = jsonObj.getInt("error");
                    if (error == 0) {
                        JSONObject shipping_json = jsonObj.getJSONObject("shipping");
                        dataModel.setComName(shipping_json.getString("comName"));
                        dataModel.setTrackNo(shipping_json.getString("trackNo"));
                        ShippingQueryModel.ShippingStatus status = null;
                        try {
                            // valueOf throws for a name that matches no constant, for example
                            // "FOO". The catch keeps that from skipping the traces, and the
                            // model's status is left unchanged.
                            status = ShippingQueryModel.ShippingStatus.valueOf(shipping_json.getString("status"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (status != null) {
                            dataModel.setStatus(status);
                        }

                        JSONArray traces_json = shipping_json.getJSONArray("traces");
                        for (int index = 0; index < traces_json.length(); index++) {
                            JSONObject trace_json = (JSONObject) traces_json.get(index);
                            // Trace is an inner class of ShippingQueryModel, so it is created
                            // through the dataModel instance.
                            ShippingQueryModel.Trace trace = dataModel.new Trace();
                            trace.setCreateDate(trace_json.getString("createDate"));
                            trace.setContext(trace_json.getString("context"));

                            dataModel.getTraces().add(trace);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // arg1 carries the service's error code, or 0 if parsing failed before "error" was
                // read.
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.arg1 = error;
                handler.sendMessage(msg);
            }
        }
    };
}
