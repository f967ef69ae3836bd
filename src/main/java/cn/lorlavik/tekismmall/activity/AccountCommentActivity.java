/*
 * Shows the items of one order so the user can comment on them, and posts each comment from a
 * background thread. onCreate starts a fetch of the order by the serial number from the intent,
 * and also starts a long-lived sender thread. The fetch result reaches handler, which on success
 * binds the list adapter and marks each item unpublished. A comment is sent by filling
 * sendDataParams and waking sendData; sendDataHandler reports the outcome and resets the item's
 * flag on failure. Unsent comments and scores are saved across recreation and restored into
 * statusList.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AccountCommentListviewAdapter;
import cn.lorlavik.tekismmall.entity.Order;
import cn.lorlavik.tekismmall.entity.OrderItem;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCommentActivity extends Activity {

    private String strSN;

    private Order order;

    private View frameProgressBar;
    private LinearLayout ll_noOrder;
    private ListView lv_comment;

    /**
     * Keyed by order item id; initData sets every id to false, and sendDataHandler sets an item
     * back to false when its post fails.
     */
    public HashMap<Long,Boolean> isPublisd; // 判断评论列表商品是否已点击发表
    public AccountCommentListviewAdapter adapter;
    /**
     * Shared by the thread that fills it and the sender thread, which adds token and device, posts
     * it and clears it; a non-empty map is what makes the sender post.
     */
    public Map<String, String> sendDataParams = new HashMap<String, String>();
    /**
     * Filled only by onRestoreInstanceState, keyed by item id; each value holds itemId, comment
     * and score.
     */
    public Map<Long,Map<String, Object>> statusList; // 临时存储popupwindow内数据
    private Thread sender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_comment);

		// Serial number sent as "sn" in the order_detail request.
		strSN = getIntent().getStringExtra("sn");
        isPublisd = new HashMap<Long, Boolean>();
        statusList = new HashMap<Long, Map<String, Object>>();
        frameProgressBar = findViewById(R.id.frame_progressbar);
        // Stays visible until handler receives the first fetch result.
        frameProgressBar.setVisibility(View.VISIBLE);
        ll_noOrder = (LinearLayout) findViewById(R.id.ll_noOrder);
        lv_comment = (ListView) findViewById(R.id.lv_comment);
		// 初始化事件
        ImageView back = (ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
            	finish();
            }
        });

		// 数据
		new Thread(getDataThread).start();

        // Kept in a field so onDestroy can interrupt it, which ends its wait loop.
        sender = new Thread(sendData);
        sender.start();
    }

    //保存状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // order is null until a fetch succeeds, so nothing is saved before then.
        if(order != null && order.items != null) {
            int count = 0;
            for(int i=0;i<order.items.size();i++) {
                OrderItem orderItem = order.items.get(i);
                if(!orderItem.isCommented) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("itemId", orderItem.id);
                    bundle.putString("comment", orderItem.comment);
                    bundle.putInt("score", orderItem.score);
                    // Only uncommented items are saved, under keys counted separately from the
                    // list index: if items 0 and 2 are uncommented, they go under "0" and "1".
                    outState.putBundle(String.valueOf(count++), bundle);
                }
            }
        }
    }

    //恢复状态
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null)
        {
            // The bound counts every key, including those the framework stored, so it is at least
            // the number of saved items; indices with no item bundle give null and are skipped.
            for(int i=0;i<savedInstanceState.size();i++) {
               Bundle bundle =  (Bundle) savedInstanceState.get(String.valueOf(i));
                Map<String , Object> status = new HashMap<String, Object>();
                if(bundle != null) {
                    status.put("itemId", bundle.getLong("itemId"));
                    status.put("comment", bundle.getString("comment"));
                    status.put("score", bundle.getInt("score"));
                    statusList.put(bundle.getLong("itemId"),status);
                }
            }
        }
    }


    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

        	// Hidden for every result, success or not.
        	frameProgressBar.setVisibility(View.GONE);

			// what carries errCode from getDataThread: 0 is success, 1211 is an expired login, and
			// anything else, such as 2 for an empty reply or -1 for a parse failure, shows the
			// no-order view.
			if (msg.what == 0) {

                adapter = new AccountCommentListviewAdapter(AccountCommentActivity.this, order);

                lv_comment.setAdapter(adapter);

                // Runs after a successful fetch, so order and its items are set here.
                initData();
            }else if(msg.what == 1211){//登录过期或者未登录
                Toast.makeText(AccountCommentActivity.this, "连接超时，请重新登录", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(AccountCommentActivity.this,
                        LoginActivity.class);
                startActivity(i);
            }else {
				ll_noOrder.setVisibility(View.VISIBLE);
			}
        }
    };
    
    /**
     * Runs off the UI thread; onCreate and onRestart each start a new thread on it.
     */
    private Runnable getDataThread = new Runnable() {

        public void run() {

        	int errCode = -1;

    		Map<String, String> loginParams = new HashMap<String, String>();
            // Token and device come from the "SP" preferences and are null if never stored.
            SharedPreferences settings = getSharedPreferences("SP", Activity.MODE_PRIVATE);
            loginParams.put("token", settings.getString("token", null));
            loginParams.put("device", settings.getString("device", null));
            loginParams.put("sn", strSN);
			String strResult = HttpUtils.post(
					"https://api.mall.example/mall_v105/gateway.do?service=order_detail", loginParams, null);
			if (strResult == null || strResult.trim().length() <= 0) {
				errCode = 2;
			} else {
				try {
					JSONObject json = new JSONObject(strResult);
					// The cast throws if errCode is not an integer; the catch below turns that
					// into -1.
					errCode = (Integer) json.get("errCode");
					if (errCode == 0) {
                        JSONObject object = json.getJSONObject("order");
                        // order is assigned before the items are parsed, so a later exception
                        // leaves it set while errCode becomes -1.
                        order = new Order();
                        order.id = Long.valueOf(object.get("id").toString());
                        order.createDate = object.get("createDate").toString();
                        order.amountPaid = object.get("amount").toString();
						order.sn = object.get("sn").toString();
						order.type = (Integer) object.get("type");
						order.orderStatus = (Integer) object.get("status");

						JSONArray items = (JSONArray) object.get("items");

						List<OrderItem> orderItems = new LinkedList<OrderItem>();
						for (int i = 0; i < items.length(); i++) {
							JSONObject tmpObj = items.getJSONObject(i);
							OrderItem tmpItem = new OrderItem();
							tmpItem.id = Long.valueOf(tmpObj.get("id").toString());
                             // An empty product field gives productId 0.
                             if(!tmpObj.get("product").toString().equals("")){
                                 tmpItem.productId = Long.valueOf(tmpObj.get("product").toString());
                             }else {
                                 tmpItem.productId = Long.valueOf("0");
                             }
							tmpItem.fullName = tmpObj.get("fullName").toString();
							tmpItem.specification = tmpObj.get("specs").toString();
							tmpItem.name = tmpObj.get("name").toString();
							tmpItem.price = tmpObj.get("price").toString();
							tmpItem.quantity = (Integer) tmpObj.get("quantity");
                            tmpItem.sn = tmpObj.get("sn").toString();
                            tmpItem.thumbnail = tmpObj.get("thumbnail").toString();
                            // The commented flag decides which items onSaveInstanceState keeps.
                            tmpItem.isCommented = tmpObj.getBoolean("commented");
							orderItems.add(tmpItem);
						}

						order.items.addAll(orderItems);
					}
				} catch (Exception e) {
					errCode = -1;
				}
			}

        	// The error code travels as the message's what.
        	Message msg = handler.obtainMessage(errCode);
            handler.sendMessage(msg);
        }
    };

    private Handler sendDataHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // what is the reply's "error" field, or 2 for a null reply, or -1 when parsing fails.
            if(msg.what == 0) {
                Toast.makeText(AccountCommentActivity.this, "发表评论成功", Toast.LENGTH_SHORT).show();
                finish();
            }else {
                Toast.makeText(AccountCommentActivity.this, "发表评论失败", Toast.LENGTH_SHORT).show();
                if (msg.obj != null) {
                    // obj is the "item" parameter of the failed request, read as the item id so
                    // that item can be published again.
                    isPublisd.put(Long.valueOf(msg.obj.toString()), false);
                }
            }
                // Redraws the list for both outcomes.
                adapter.notifyDataSetChanged();
        }
    };

    public Runnable sendData = new Runnable() {
        @Override
        public void run() {
            // Runs until onDestroy interrupts it: sends whenever sendDataParams holds a request,
            // otherwise blocks on this Runnable's monitor, so whoever fills sendDataParams must
            // call notify on sendData to wake it.
            while (true) {
                if (sendDataParams.size() != 0) {
                    int error = -1;
                    SharedPreferences settings = getSharedPreferences("SP", Activity.MODE_PRIVATE);
                    sendDataParams.put("token",settings.getString("token",null));
                    sendDataParams.put("device", settings.getString("device", null));
                    // The request holds whatever fields the caller queued plus token and device.
                    String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=order_comment", sendDataParams, null);
                    if (result != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A non-empty but unparsable reply throws here and yields -1.
                            error = (Integer) jsonObject.get("error");
                        } catch (Exception e) {
                            error = -1;
                        }
                    } else {
                        error = 2;
                    }
                    // 清空参数前先取出评论对应的商品
                    String item = sendDataParams.get("item");
                    // An empty map sends the loop into wait on its next pass.
                    sendDataParams.clear();
                    Message msg = sendDataHandler.obtainMessage();
                    msg.what = error;
                    msg.obj = item;
                    sendDataHandler.sendMessage(msg);
                } else {
                    // Waits on this Runnable's own monitor, so notify must be called on sendData.
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt that arrives during a post stays set and makes the next
                            // wait throw at once, so the thread still ends here.
                            return;
                        }
                    }
                }

            }
        }
    };
    /**
     * Marks every item of the fetched order unpublished; handler calls it only after a successful
     * fetch.
     */
    private void initData() {

        for(int i=0;i<order.items.size();i++)
        {
            OrderItem orderItem = order.items.get(i);
            isPublisd.put(orderItem.id,false);
            }
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// Fetches again on return, for example after LoginActivity; on success, handler rebuilds
		// the adapter and resets every flag.
		new Thread(getDataThread).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the sender thread, which otherwise loops forever.
		sender.interrupt();
	}
}
