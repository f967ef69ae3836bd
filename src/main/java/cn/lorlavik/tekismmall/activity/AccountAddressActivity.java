/*
 * Shows the signed-in user's saved addresses in a list and keeps that list in step with the
 * server. requestThread fetches the addresses on a background thread and posts them to mHandler,
 * which hides the loading dialog and binds a fresh AddressContentAdapter. That adapter's default
 * and delete callbacks start AddressDefaultTask or AddressDeleteTask. A successful default change
 * comes back through sendHandler and starts another fetch, while a delete result only shows a
 * toast through mHandler. The list is also fetched in onCreate, on restart and after the add
 * screen returns result code 6000, and a message whose arg1 is 1211 in either handler opens the
 * login screen.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AddressContentAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.AddAddressModel;
import cn.lorlavik.tekismmall.model.EditOrderAddress;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAddressActivity extends Activity {
    private static final String TAG = AccountAddressActivity.class.getSimpleName();
    private ListView mListView;
    private Button btnAdd;
    public AddressContentAdapter contentAdapter;
    /**
     * Replaced by the list carried in each successful load message; it starts empty and nothing
     * else in this class adds to it.
     */
    private List<EditOrderAddress> addresses = new LinkedList<EditOrderAddress>();

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there;
     * the worker threads post their load and delete results to it so that view changes happen on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageType.ADDRESS_ADDED:
                    // arg1 carries the server errCode, or -1 when the request returned nothing or
                    // could not be parsed; only 0 replaces the shown list.
                    if (msg.arg1 == 0) {
                        ViewUtils.showLoadingDlg(AccountAddressActivity.this,false);
                        addresses = (List<EditOrderAddress>) msg.obj;

                        // Every successful load binds a new adapter to the list it read and
                        // attaches its listeners again. This keeps the current list and listeners
                        // together after a reload.
                        contentAdapter = new AddressContentAdapter(
                                AccountAddressActivity.this, addresses);
                        mListView.setAdapter(contentAdapter);
                        contentAdapter
                                .setOnAddressDefaultChangedListener(new AddressContentAdapter.OnAddressDefaultChangedListener() {

                                    @Override
                                    public void onAddressDefaultChange(EditOrderAddress address) {
                                        // Each default change runs its request on its own thread,
                                        // and the result comes back through sendHandler, not this
                                        // handler.
                                        Thread thread = new AddressDefaultTask(address);
                                        thread.start();
                                    }
                                });
                        contentAdapter
                                .setOnAddressDeletedListener(new AddressContentAdapter.OnAddressDeletedListener() {
                                    @Override
                                    public void onAddressDeleted(EditOrderAddress address) {
                                        // The delete result returns to this handler as
                                        // ADDRESS_DELETED.
                                        Thread thread = new AddressDeleteTask(address);
                                        thread.start();
                                    }
                                });
                    } else {
                        ViewUtils.showLoadingDlg(AccountAddressActivity.this, false);
                    }
                    break;
                case MessageType.ADDRESS_DELETED:
                    if (msg.arg1 == 0) {
                        // A delete result only shows a toast here; this branch does not fetch the
                        // list again.
                        Toast.makeText(AccountAddressActivity.this, "删除成功",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AccountAddressActivity.this, "删除失败",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // 1211: not logged in
            if (msg.arg1 == 1211) {
                // Checked after the switch, so it applies to load and delete messages alike; for a
                // load, the else branch has already hidden the loading dialog.
                Intent intent = new Intent(AccountAddressActivity.this, LoginActivity.class);
                startActivity(intent);
            }
            super.handleMessage(msg);
        }

    };

    /**
     * AddressDefaultTask posts what 2 here. An errCode of 0 refetches the whole list so the new
     * default shows; any other code keeps the old list and shows a toast.
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Checked before the what codes, so a 1211 reply only opens login and shows no failure
            // toast.
            if (msg.arg1 == 1211) {

                Intent intent = new Intent(AccountAddressActivity.this, LoginActivity.class);
                startActivity(intent);
            } else if (msg.what == 1) {
                // 地址删除
                if (msg.arg1 == 0) {
                    new Thread(requestThread).start();
                } else {
                    Toast.makeText(AccountAddressActivity.this, "删除失败，稍后重试！",
                            Toast.LENGTH_LONG).show();
                }
            } else if (msg.what == 2) {
                // 设置默认地址

                if (msg.arg1 == 0) {
                    new Thread(requestThread).start();

                } else {
                    Toast.makeText(AccountAddressActivity.this, "设置默认地址失败",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_address);
        mListView = (ListView) findViewById(R.id.lv_addresss_list);

        ImageView back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });
        btnAdd = (Button) findViewById(R.id.button_add);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountAddressActivity.this, AddAddressActivity.class);
                AddAddressModel modl = new AddAddressModel();
                modl.setOrigin(AddAddressModel.Origin.address_list);
                Bundle bundle = new Bundle();
                bundle.putSerializable("ADD_ADDRESS_DATA", modl);
                intent.putExtras(bundle);

                // ADDRESS_ADDED doubles as the request code, which onActivityResult matches before
                // reloading.
                startActivityForResult(intent, MessageType.ADDRESS_ADDED);
            }
        });
        // mHandler hides this dialog when the ADDRESS_ADDED message arrives, whether the load
        // succeeded or not.
        ViewUtils.showLoadingDlg(this ,true);
        new Thread(requestThread).start();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see it; the list is not reloaded
        // here.
        setIntent(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for the add request when it returned 6000; other result codes leave the
        // list as it is.
        if (requestCode == MessageType.ADDRESS_ADDED && resultCode == 6000) {
            new Thread(requestThread).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fetches again each time the activity comes back from being stopped, without showing the
        // loading dialog.
        new Thread(requestThread).start();
    }

    /**
     * Posts ADDRESS_ADDED every time, with the addresses read into a new list. The handler shows
     * that list only when errCode is 0, so a failed request keeps the previous entries.
     */
    private Runnable requestThread = new Runnable() {
        public void run() {
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("token", authorityInfo.getToken());
            maps.put("device", authorityInfo.getDevice());
            String url = "https://api.shop.example/mall_v105/gateway.do?service=address_query";
            String result = HttpUtils.post(url, maps, null);
            Log.d(TAG, String.valueOf(result));
            // Stays -1 when the response is null, empty or fails to parse, so the handler treats
            // the load as failed.
            int errCode = -1;
            Message msg = new Message();
            if (result != null && !TextUtils.isEmpty(result)) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // getInt throws when errCode is missing; the exception is caught below and
                    // errCode stays -1.
                    int code = jo.getInt("errCode");
                    if (code == 0) {
                        JSONArray addrArray = jo.getJSONArray("addresses");
                        List<EditOrderAddress> list = new LinkedList<EditOrderAddress>();
                        // Attached before it is filled; the handler reads it only when arg1 is 0.
                        msg.obj = list;
                        for (int i = 0; i < addrArray.length(); i++) {
                            JSONObject item = addrArray.getJSONObject(i);
                            EditOrderAddress address = new EditOrderAddress();
                            address.setId(item.getLong("id"));
                            address.setName(item.getString("name"));
                            address.setAreaId(item.getLong("areaId"));
                            address.setTreePath(item.getString("area_tree"));
                            address.setAreaName(item.getString("areaName"));
                            address.setAddress(item.getString("address"));
                            // The typed getters throw on a missing or mistyped key, which aborts
                            // the whole parse rather than skipping one item.
                            address.setDefault(item.getBoolean("isDefault"));
                            address.setZipCode(item.getString("zipCode"));
                            address.setConsignee(item.getString("consignee"));
                            address.setPhone(item.getString("phone"));
                            list.add(address);
                        }
                    }
                    // Set after the loop. If any item lacks a field, the exception skips this line
                    // and arg1 stays -1, so the partly filled list is not shown.
                    errCode = code;
                } catch (Exception e) {
                }
            }
            // Sent whether or not parsing succeeded, so the handler can hide the loading dialog in
            // both cases.
            msg.what = MessageType.ADDRESS_ADDED;
            msg.arg1 = errCode;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Deletes one address by id on a worker thread. It reports the server errCode to mHandler as
     * ADDRESS_DELETED, or -1 when there is no usable reply.
     */
    class AddressDeleteTask extends Thread {
        private EditOrderAddress address;

        AddressDeleteTask(EditOrderAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            // A null address posts nothing, so no toast appears.
            if (null == address) {
                return;
            }
            Message msg = new Message();
            msg.what = MessageType.ADDRESS_DELETED;
            // Default for an empty reply; only a parsed errCode replaces it.
            msg.arg1 = -1;
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> maps = new HashMap<String, String>();
            // The single id goes under the plural key ids, e.g. id 42 is sent as "42".
            maps.put("ids", String.valueOf(address.getId()));
            maps.put("token", authorityInfo.getToken());
            maps.put("device", authorityInfo.getDevice());
            String url = "https://api.shop.example/mall_v105/gateway.do?service=address_delete";
            String result = HttpUtils.post(url, maps, null);
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int errCode = jo.getInt("errCode");
                    msg.arg1 = errCode;
                } catch (Exception e) {
                    msg.arg1 = -1;
                }
            }

            mHandler.sendMessage(msg);
        }
    }

    /**
     * Marks one address as the default on a worker thread and posts the result to sendHandler with
     * what 2.
     */
    class AddressDefaultTask extends Thread {
        private EditOrderAddress address;

        AddressDefaultTask(EditOrderAddress address) {
            this.address = address;
        }

        @Override
        public void run() {
            if (null == address) {
                return;
            }
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("id", String.valueOf(address.getId()));
            maps.put("token", authorityInfo.getToken());
            maps.put("device", authorityInfo.getDevice());

            String url = "https://api.shop.example/mall_v105/gateway.do?service=address_set_default";
            String result = HttpUtils.post(url, maps, null);
            int errCode = -1;
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jo = new JSONObject(result);
                    // The cast needs errCode to be a JSON integer; a string or other type throws
                    // ClassCastException, which is caught and leaves errCode at -1.
                    errCode = (Integer) jo.get("errCode");
                } catch (Exception e) {
                }
            }

            // obtainMessage takes a pooled Message that already targets sendHandler.
            Message msg = sendHandler.obtainMessage();
            msg.what = 2;
            msg.arg1 = errCode;
            sendHandler.sendMessage(msg);
        }
    }

    /**
     * Appends each id with a trailing comma and then drops the last one, e.g. [3, 7] builds "3,7,"
     * and returns "3,7"; a null or empty list returns null.
     */
    private String joinIds(List<Long> checkedItems) {
        if (null == checkedItems || checkedItems.size() < 1) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Long id : checkedItems) {
            sb.append(id + ",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Message what codes for mHandler; ADDRESS_ADDED is also the startActivityForResult request
     * code.
     */
    private class MessageType {
        public static final int ADDRESS_ADDED = 60;
        public static final int ADDRESS_DELETED = 61;

    }

}
