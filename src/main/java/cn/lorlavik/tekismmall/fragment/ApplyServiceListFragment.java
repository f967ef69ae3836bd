/*
 * Shows after-sales application records in a paged list that grows as the user scrolls. The model
 * comes in through the arguments. If it already holds records they are shown at once; if not, a
 * worker thread fetches a page. The worker posts the parsed records to a main-thread handler,
 * which appends them to the model and then either builds the list (first page) or refreshes it
 * (later pages). Both threads share `dataModel`, whose paging fields decide the request and the
 * handler's branch. `listType` is also shared and picks the status filter of each request.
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

/**
 * 类描述：售后列表Fragment<br>
 */
public class ApplyServiceListFragment extends Fragment {
    private static final String TAG = ApplyServiceListFragment.class.getSimpleName();
    /**
     * Holds the current page, page size, page count and the accumulated records. The worker thread
     * overwrites the paging fields and the handler appends records.
     */
    private ApplyListModel.ApplyList dataModel;    // 数据模型
    /**
     * This is read each time a request is built, not only at creation.
     */
    private ListType listType = ListType.proglist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.apply_service_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be set and carry an `ApplyList` under "list_data"; otherwise this
        // line or the next throws.
        dataModel = (ApplyListModel.ApplyList) getArguments().get("list_data");

        // The first request asks for whatever page `getCurrent()` holds at this point.
        if (dataModel.getApplies().isEmpty()) {  // 如果列表数据为空，显示等待加载界面
            ViewUtils.showLoadingDlg(getActivity(), true);
            new Thread(loadApplyListTask).start();
        } else {
            showApplyList();
        }
    }

    /**
     * 显示售后列表
     */
    protected void showApplyList() {
        // The adapter wraps the model's own list, so records that the handler appends later appear
        // after `notifyDataChanged`.
        CustomizedListView listView = (CustomizedListView) getView().findViewById(R.id.lv_apply_list);
        listView.setAdapter(new ApplyListView.ApplyListAdapter(getActivity(), dataModel.getApplies()));
        // For example, current 1 with count 3 enables load-more, while current 3 with count 3
        // shows the no-more state.
        if (dataModel.getCurrent() < dataModel.getCount()) {
            listView.setNoMoreData(false);
            listView.setOnLoadMoreDateListener(new CustomizedListView.OnLoadMoreDataListener() {
                @Override
                public void onLoadMore() {
                    // The page is advanced before the request so that "pageNumber" asks for the
                    // next page; the handler gives it back if the load fails.
                    dataModel.setCurrent(dataModel.getCurrent() + 1);
                    new Thread(loadApplyListTask).start();
                }
            });
        } else {
            listView.setNoMoreData(true);
        }
    }

    /**
     * 载入售后列表数据任务
     */
    private Runnable loadApplyListTask = new Runnable() {
        @Override
        public void run() {
            // Runs on a worker thread and uses the login token and device for every request.
            AuthorityInfo info = LoginStatusUtils.getInstance().getLoginInfo();

            Map<String, String> params = new HashMap<String, String>();
            params.put("token", info.getToken());
            params.put("device", info.getDevice());
            params.put("type", "");
            params.put("pageSize", dataModel.getPageSize() + "");
            params.put("pageNumber", dataModel.getCurrent() + "");
            // "apply_record_list": 售后记录列表查询接口
            if (listType == ListType.proglist) {
                // `proglist` sends status "-2"; `recordlist` sends an empty status.
                params.put("status", "-2");
            } else {
                params.put("status", "");
            }
            // A blocking network call, which is why this whole task runs off the main thread.
            String resp = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=apply_record_list", params, null);
            Log.d(TAG, String.valueOf(resp));
            // A null or empty response posts a failure (arg1 = -1), so the handler still ends the
            // loading.
            if (resp != null && !"".equals(resp)) {
                Message m = new Message();
                m.what = MessageType.LISTDATA_LOADED;
                // m.arg1 = 0 : 成功
                // m.arg1 = -1: 数据解析失败
                try {
                    JSONObject json = new JSONObject(resp);
                    // Any non-zero errCode passes through as `arg1`, and the handler treats it as
                    // a failure with no records.
                    m.arg1 = json.getInt("errCode");
                    if (m.arg1 == 0) {
                        // The server's paging values replace the model's values before the handler
                        // runs, so the handler's page-1 checks see the page the server returned.
                        dataModel.setCurrent(json.getInt("pageNumber"));
                        dataModel.setPageSize(json.getInt("pageSize"));
                        dataModel.setCount(json.getInt("pageCount"));

                        // Records are collected in a fresh list and handed over through `obj`, so
                        // the adapter's list is only changed on the main thread.
                        List<ApplyListModel.Apply> applyList = new LinkedList<ApplyListModel.Apply>();
                        JSONArray applyArray = json.getJSONArray("applys");
                        // This instance exists only to create the inner `Apply` and `ApplyItem`
                        // objects.
                        ApplyListModel tempApplyListModel = new ApplyListModel();
                        // Every field here is read with a `get*` call, so one missing key throws
                        // and the whole page is dropped with `arg1` = -1.
                        for (int i = 0; i < applyArray.length(); ++i) {
                            JSONObject applyObject = applyArray.getJSONObject(i);
                            ApplyListModel.Apply apply = tempApplyListModel.new Apply();
                            apply.setId(applyObject.getLong("id"));
                            apply.setCreateDate(applyObject.getString("createDate"));
                            apply.setSn(applyObject.getString("sn"));
                            apply.setContact(applyObject.getString("contact"));
                            apply.setPhone(applyObject.getString("phone"));
                            apply.setArea(applyObject.getString("area"));
                            apply.setAddress(applyObject.getString("address"));
                            apply.setZipCode(applyObject.getString("zipCode"));
                            apply.setReason(applyObject.getString("reason"));
                            apply.setBuyDate(applyObject.getString("buyDate"));
                            apply.setDescription(applyObject.getString("description"));
                            apply.setChecked(applyObject.getBoolean("checked"));
                            apply.setStatus(applyObject.getInt("status"));
                            apply.setType(applyObject.getInt("type"));
                            apply.setInvoiceImage(applyObject.getString("invoiceImage"));

                            // When "productImages" or "items" is absent, that part is skipped
                            // rather than failing the record.
                            if (applyObject.has("productImages")) {
                                JSONArray productImages = applyObject.getJSONArray("productImages");
                                for (int k = 0; k < productImages.length(); ++k) {
                                    apply.getImages().add(productImages.getString(k));
                                }
                            }

                            if (applyObject.has("items")) {
                                JSONArray items = applyObject.getJSONArray("items");
                                for (int k = 0; k < items.length(); ++k) {
                                    JSONObject item = items.getJSONObject(k);
                                    ApplyListModel.ApplyItem applyItem = tempApplyListModel.new ApplyItem();
                                    applyItem.setId(item.getLong("id"));
                                    applyItem.setName(item.getString("name"));
                                    applyItem.setSn(item.getString("sn"));
                                    applyItem.setQuantity(item.getInt("quantity"));
                                    applyItem.setWeight(item.getDouble("weight"));
                                    applyItem.setPrice(item.getString("price"));
                                    applyItem.setThumbnail(item.getString("thumbnail"));
                                    apply.getItems().add(applyItem);
                                }
                            }
                            applyList.add(apply);

                        }
                        m.obj = applyList;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "售后列表查询接口数据异常");
                    // `obj` is only set after the full loop, so a parse failure posts no records.
                    m.arg1 = -1;
                }
                handler.sendMessage(m);
            } else {
                // The arguments are what, arg1 and arg2: a failure code with no payload.
                handler.sendMessage(handler.obtainMessage(MessageType.LISTDATA_LOADED, -1, 0));
            }
        }
    };

    /**
     * 消息数据
     */
    private class MessageType {
        public static final int LISTDATA_LOADED = 56;  // 售后列表数据已加载完毕
    }


    /**
     * Created on the thread that builds the fragment, so `handleMessage` runs there and can touch
     * views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageType.LISTDATA_LOADED:
                    // Only the first page uses the dialog; later pages show progress in the list
                    // footer.
                    if (dataModel.getCurrent() == 1) {
                        ViewUtils.showLoadingDlg(getActivity(), false);
                    }
                    // A failed first page only closes the dialog; the list is never built.
                    if (msg.arg1 == 0) {
                        List<ApplyListModel.Apply> applyList = (List<ApplyListModel.Apply>) msg.obj;
                        if (applyList != null) {
                            dataModel.getApplies().addAll(applyList);
                        }
                        // Once the screen is left the view is gone; the page still joins the model.
                        if (getView() == null) break;
                        // The first page builds the adapter and listener. For later pages with
                        // count 3, reaching page 3 turns off load-more before the refresh.
                        if (dataModel.getCurrent() == 1) {
                            showApplyList();
                        } else {
                            // 加载更多后刷新列表
                            CustomizedListView listView = (CustomizedListView) getView().findViewById(R.id.lv_apply_list);
                            if (dataModel.getCurrent() >= dataModel.getCount()) {
                                listView.setNoMoreData(true);
                            }
                            listView.notifyDataChanged();
                            listView.loadComplete();
                        }
                    } else if (dataModel.getCurrent() > 1) {
                        // A failed load-more gives its page back and ends the footer's loading, so
                        // the next scroll asks for that page again.
                        dataModel.setCurrent(dataModel.getCurrent() - 1);
                        // For example, a failed load of page 2 sets current back to 1, so the next
                        // scroll asks for page 2 again.
                        if (getView() != null) {
                            ((CustomizedListView) getView().findViewById(R.id.lv_apply_list)).loadComplete();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Affects only requests started after the call, because the task reads the field when it runs.
     */
    public void setListType(ListType listType) {
        this.listType = listType;
    }

    /**
     * `proglist` is the default.
     */
    public enum ListType {proglist, recordlist}


}
