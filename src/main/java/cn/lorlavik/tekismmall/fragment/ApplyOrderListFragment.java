/*
 * Lists orders page by page from the apply_order_list service. The paging state and loaded orders
 * live in one ApplyListModel.ApplyOrderList, taken from the arguments once. On start, an empty
 * model triggers a fetch of its current page with a loading dialog, and a filled one is redrawn
 * from memory through ORDER_DATA_RELOADED. loadApplyOrderTask runs on a worker thread: it writes
 * the server's paging values into the model and sends the parsed orders as ORDER_DATA_LOADED. The
 * handler appends them and either refreshes the list or builds the adapter. Scrolling to the
 * bottom raises the current page and starts the same task, so the worker and handler threads share
 * the model.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.ApplyListModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;
import cn.lorlavik.tekismmall.view.ApplyListView;
import cn.lorlavik.tekismmall.view.CustomizedListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyOrderListFragment extends Fragment {

    private static final String TAG = ApplyOrderListFragment.class.getSimpleName();
    public static final String fragmentTag = "APPLY_ORDER_LST_FRG";

    /**
     * Holds current, count, pageSize and the growing order list. The worker thread sets the paging
     * fields, and the handler appends orders and steps current back after a failed load-more.
     */
    private ApplyListModel.ApplyOrderList dataModel;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MessageType.ORDER_DATA_LOADED:
                // Once the screen is left the view is gone; a loaded page still joins the model.
                CustomizedListView lv = getView() == null ? null : (CustomizedListView) getView().findViewById(R.id.lv_order_list);
                //刷新完成
                if (dataModel.getCurrent() > 1 && lv != null) {
                    // Ends the footer's loading state for any page after the first, even when the
                    // load failed.
                    lv.loadComplete();
                }
                if (msg.arg1 == 0) {                //刷新的页有数据
                    List<ApplyListModel.ApplyOrder> dataSet = (List<ApplyListModel.ApplyOrder>) msg.obj;
                    if (dataSet != null) {
                        // New rows go onto the end of the model's list, so earlier pages keep
                        // their order.
                        dataModel.getOrders().addAll(dataSet);
                    }
                    // With no view, the data is kept and shown later: onActivityCreated finds a
                    // non-empty list and posts ORDER_DATA_RELOADED.
                    if (lv == null) break;
                    if (dataModel.getCurrent() > 1) {
                        // For example, current 3 and count 3 marks the list as complete, so no
                        // further load-more is offered.
                        if (dataModel.getCurrent() >= dataModel.getCount()) {
                            lv.setNoMoreData(true);
                        }
                        lv.notifyDataChanged();
                        lv.loadComplete();
                    }
                    else {
                        // For the first page, this closes the dialog opened in onActivityCreated
                        // and builds the adapter.
                        ViewUtils.showLoadingDlg(getActivity(), false);
                        showOrderList();
                    }
                }
                else if (dataModel.getCurrent() > 1) {
                    // A failed load-more gives its page back, so the next scroll asks for it again.
                    dataModel.setCurrent(dataModel.getCurrent() - 1);
                }
                else {
                    // On a first-page failure only the dialog closes; the order list stays empty,
                    // so the next onActivityCreated starts the fetch again.
                    ViewUtils.showLoadingDlg(getActivity(), false);
                }
                break;
            case MessageType.ORDER_DATA_RELOADED:
                // Rebuilds the list from orders already in memory, without a network call.
                showOrderList();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apply_order_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments are read only when no model exists yet, so pages already loaded into this
        // instance are not replaced.
        if (dataModel == null) {
            Bundle arg = getArguments();
            dataModel = (ApplyListModel.ApplyOrderList) arg.getSerializable("order_list");
        }

        if (dataModel.getOrders().isEmpty()) {
            ViewUtils.showLoadingDlg(getActivity(), true);
            new Thread(loadApplyOrderTask).start();
        }
        else {
            // The redraw is posted through the handler instead of calling showOrderList here, so
            // it runs on a later pass of the message loop.
            Message msg = new Message();
            msg.what = MessageType.ORDER_DATA_RELOADED;
            handler.sendMessage(msg);
        }
    }


    protected void showOrderList() {
        //显示订单列表
        CustomizedListView lv = (CustomizedListView) getView().findViewById(R.id.lv_order_list);
        // Builds a new adapter over the model's full order list on each call.
        ApplyListView.ApplyOrderListAdapter adapter = new ApplyListView.ApplyOrderListAdapter(getActivity(), dataModel.getOrders());
        lv.setAdapter(adapter);
        // For example, current 1 and count 4 attaches the load-more listener, while current 4 and
        // count 4 sets no-more-data and attaches none.
        if (dataModel.getCurrent() < dataModel.getCount()) {
            //还有更多数据
            lv.setNoMoreData(false);
            //监听底部刷新
            lv.setOnLoadMoreDateListener(new CustomizedListView.OnLoadMoreDataListener() {
                @Override
                public void onLoadMore() {
                    // The page number is raised before the task reads it, so the task requests the
                    // next page; a failed load puts it back.
                    int current = dataModel.getCurrent();
                    dataModel.setCurrent(++current);
                    new Thread(loadApplyOrderTask).start();
                }
            });
        }
        else {
            lv.setNoMoreData(true);
        }
    }


    private Runnable loadApplyOrderTask = new Runnable() {
        @Override
        public void run() {
            //查询可申请售后订单接口
            final String apiUrl = "https://api.mall.example/mall_v105/gateway.do?service=apply_order_list";
            AuthorityInfo loginInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> param = new HashMap<String, String>();
            param.put("token", loginInfo.getToken());
            param.put("device", loginInfo.getDevice());
            //分页参数
            param.put("status", "0");            //可申请售后订单
            // Page size and number are read from the model when the thread runs and sent as
            // strings.
            param.put("pageSize", dataModel.getPageSize() + "");
            param.put("pageNumber", dataModel.getCurrent() + "");
            String response = HttpUtils.post(apiUrl, param, null);
            Log.d(TAG, String.valueOf(response));

            // A null or empty response sends a failure (arg1 = -1), as a parse error does.
            if (response != null && !"".equals(response)) {
                Message msg = new Message();
                msg.what = MessageType.ORDER_DATA_LOADED;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    msg.arg1 = jsonObject.getInt("errCode");
                    if (msg.arg1 == 0) {
                        // The server's paging values overwrite the model's, so the page number it
                        // reports becomes the current page.
                        dataModel.setCount(jsonObject.getInt("pageCount"));
                        dataModel.setPageSize(jsonObject.getInt("pageSize"));
                        dataModel.setCurrent(jsonObject.getInt("pageNumber"));
                        ApplyListModel listModel = new ApplyListModel();
                        JSONArray orderArray = jsonObject.getJSONArray("oders");
                        List<ApplyListModel.ApplyOrder> orders = new LinkedList<ApplyListModel.ApplyOrder>();
                        for (int i = 0; i < orderArray.length(); i++) {
                            jsonObject = orderArray.getJSONObject(i);
                            int status = jsonObject.getInt("canApply");
                            // Only entries with canApply 0 are kept. Orders with an itemsCount of
                            // 0, or without an items array, are never added to the list.
                            if (status == 0) {
                                ApplyListModel.ApplyOrder order = listModel.new ApplyOrder();
                                order.setId(jsonObject.getLong("id"));
                                order.setSn(jsonObject.getString("sn"));
                                order.setAmount(jsonObject.getString("amountPaid"));
                                order.setCreateDate(jsonObject.getString("createDate"));
                                order.setStatus(jsonObject.getInt("orderStatus"));
                                order.setType(jsonObject.getInt("type"));
                                order.setCount(jsonObject.getInt("itemsCount"));
                                if (order.getCount() > 0) {
                                    if (jsonObject.has("items")) {
                                        JSONArray itemArray = jsonObject.getJSONArray("items");
                                        for (int index = 0; index < itemArray.length(); index++) {
                                            // jsonObject is reassigned to each item, so all fields
                                            // of the order itself are read before this loop.
                                            jsonObject = itemArray.getJSONObject(index);
                                            ApplyListModel.ApplyOrderItem product = listModel.new ApplyOrderItem();
                                            product.setId(jsonObject.getLong("id"));
                                            product.setName(jsonObject.getString("fullName"));
                                            product.setPrice(jsonObject.getString("price"));
                                            product.setQuantity(jsonObject.getInt("quantity"));
                                            product.setSpec(jsonObject.getString("specification"));
                                            // The product sn and productId are filled only when
                                            // the item has a productId key.
                                            if (jsonObject.has("productId")) {
                                                product.setProductSn(jsonObject.getString("sn"));
                                                product.setProductId(jsonObject.getLong("productId"));
                                            }
                                            product.setThumbnail(jsonObject.getString("thumbnail"));
                                            order.getItems().add(product);
                                        }
                                        orders.add(order);
                                    }
                                }
                            }
                        }
                        // obj is set only when errCode is 0; for other codes the handler receives
                        // no list.
                        msg.obj = orders;
                    }
                }
                catch (JSONException e) {
                    Log.e(TAG, "售后申请订单接口数据异常");
                    msg.arg1 = -1;
                }
                handler.sendMessage(msg);
            }
            else {
                // Sends the same failure code, -1, as a JSON error, so an empty reply takes the
                // handler's failure branch.
                handler.sendMessage(handler.obtainMessage(MessageType.ORDER_DATA_LOADED, -1, 0));
            }
        }
    };

    /**
     * Codes for the handler: 0x37 carries a fetch result, and 0x38 asks for a redraw from memory.
     */
    protected class MessageType {
        //订单列表刷新
        public static final int ORDER_DATA_LOADED = 0x0037;
        public static final int ORDER_DATA_RELOADED = 0x0038;

    }
}
