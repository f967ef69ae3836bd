/*
 * Lets the user pick one of their saved delivery addresses and return it to the calling activity.
 * GetAddressTask runs on a plain background thread, posts the login token and device to the
 * address query service, parses the address array and sends the outcome to mHandler as a Message.
 * On the main thread the handler replaces the contents of the addresses list, binds or refreshes
 * the adapter and toggles the no-address view. The load runs in onCreate and again in onRestart,
 * so addresses edited in AccountAddressActivity show on return. Choosing a row sets RESULTCODE
 * with the address as a Serializable extra and finishes.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.SelectAddressAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.OrderAddress;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAddressActivity extends Activity {

    private ListView addressListView;
    private ImageView iv_back;
    private LinearLayout ll_noAddress;
    private View frame_progressbar;

    private SelectAddressAdapter addressAdapter;
    /**
     * Shared with SelectAddressAdapter and changed only in the handler on the main thread. The
     * adapter keeps this same instance, so clear and addAll followed by a notify refresh it.
     */
    private List<OrderAddress> addresses = new CopyOnWriteArrayList<OrderAddress>();

    /**
     * Result code used both for a chosen address and for leaving while the list is empty.
     */
    private static final int RESULTCODE = 6000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_address);

        addressListView = (ListView) findViewById(R.id.addressListView);
        ll_noAddress = (LinearLayout) findViewById(R.id.ll_noAddress);
        frame_progressbar = findViewById(R.id.frame_progressbar);
        // The progress frame stays visible until the first ADDRESS_LOADED message arrives.
        frame_progressbar.setVisibility(View.VISIBLE);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back with no addresses still sets the result code with an empty extras
                // bundle; with addresses present, no result is set here.
                if (addresses.isEmpty()) {
                    Bundle bundle = new Bundle();
                    Intent result = new Intent();
                    result.putExtras(bundle);
                    setResult(RESULTCODE, result);
                }

                finish();
            }
        });
        TextView manage = (TextView) findViewById(R.id.manage);
        manage.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectAddressActivity.this, AccountAddressActivity.class);
                startActivity(intent);
            }
        });

        new Thread(new GetAddressTask()).start();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        new Thread(new GetAddressTask()).start();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            OrderAddress address = (OrderAddress) adapterView.getItemAtPosition(i);
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            // putSerializable takes a Serializable, so OrderAddress has to implement it for this
            // call to compile.
            bundle.putSerializable("ORDER_ADDRESS", address);
            result.putExtras(bundle);
            setResult(RESULTCODE, result);

            finish();
            //把点中的地址回填到页面
        }
    };


    /**
     * 获取地址
     */
    private class GetAddressTask implements Runnable {

        @Override
        public void run() {
            // Credentials are read on the worker thread each time a load runs.
            AuthorityInfo authInfo = LoginStatusUtils.getInstance().getLoginInfo();
            String token = authInfo.getToken();
            String device = authInfo.getDevice();
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            params.put("device", device);
            String result = HttpUtils.post("https://api.lorlavik.cn/mall_v105/gateway.do?service=address_query", params, null);
            // arg1 stays -1 when the response is null, empty or not fully parsed; the handler then
            // leaves the current list untouched.
            int errCode = -1;
            // The message starts as ADDRESS_LOADED; only code 11211 retargets it to
            // ALREADY_LOGOUT.
            Message message = mHandler.obtainMessage(MessageType.ADDRESS_LOADED);
            try {
                if (result != null && !"".equals(result)) {
                    JSONObject resultJson = new JSONObject(result);
                    int code = resultJson.getInt("errCode");
                    // For code 0 every element needs all seven fields, otherwise getLong or
                    // getString throws and the catch leaves errCode at -1.
                    if (code == 0) {
                        JSONArray jsonArray = resultJson.getJSONArray("addresses");
                        // Parsed into a fresh list handed over through message.obj, so the shared
                        // list is never touched off the main thread.
                        List<OrderAddress> newOrderAddresses = new ArrayList<OrderAddress>(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            OrderAddress address = new OrderAddress();

                            address.setId(jsonObject.getLong("id"));
                            address.setAreaName(jsonObject.getString("areaName"));
                            address.setAreaId(jsonObject.getLong("areaId"));
                            address.setConsignee(jsonObject.getString("consignee"));

                            address.setPhone(jsonObject.getString("phone"));
                            address.setZipCode(jsonObject.getString("zipCode"));
                            address.setAddress(jsonObject.getString("address"));
                            newOrderAddresses.add(address);
                        }
                        message.obj = newOrderAddresses;
                    } else if (code == 11211) {
                        message.what = MessageType.ALREADY_LOGOUT;
                    }
                    // 只有完整解析成功才记录错误码
                    errCode = code;
                }
            } catch (Exception e) {
                //do nothing
            }
            message.arg1 = errCode;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Created during activity construction on the main thread, so messages are handled where the
     * views and the shared list may be changed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Opens LoginActivity; the list is left as is, and the no-address view is still
                // updated below.
                case MessageType.ALREADY_LOGOUT:
                    Intent loginIntent = new Intent(SelectAddressActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    break;
                case MessageType.ADDRESS_LOADED:
                    // Progress is hidden for every load result, whether it succeeded or not.
                    frame_progressbar.setVisibility(View.GONE);
                    //数据加载完毕;
                    if (msg.arg1 == 0) {
                        addresses.clear();
                        List<OrderAddress> loadedAddresses = (List<OrderAddress>) msg.obj;
                        if (loadedAddresses != null) {
                            addresses.addAll(loadedAddresses);
                        }
                    }
                    // The adapter and item listener are attached once, on the first
                    // ADDRESS_LOADED; later loads only notify.
                    if (addressAdapter == null) {
                        addressAdapter = new SelectAddressAdapter(addresses, SelectAddressActivity.this);
                        addressListView.setAdapter(addressAdapter);
                        addressListView.setOnItemClickListener(itemClickListener);
                    }
                    addressAdapter.notifyDataSetChanged();
                    break;
                default:
            }

            // Runs for every message type, so the no-address view always matches the current list.
            if (addresses.isEmpty()) {
                ll_noAddress.setVisibility(View.VISIBLE);
            } else {
                ll_noAddress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 'what' codes for the messages sent to mHandler.
     */
    private class MessageType {
        private static final int ADDRESS_LOADED = 0x001;
        private static final int ALREADY_LOGOUT = 0x002;
    }
}
