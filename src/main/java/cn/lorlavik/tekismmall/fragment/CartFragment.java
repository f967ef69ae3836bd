/*
 * Shows the signed-in user's shopping cart in a pull-to-refresh list and keeps the server in step
 * while the user selects, edits, deletes and checks out items. Each network call runs on its own
 * Thread: CartQueryTask reads the cart, CartItemUpdateTask posts one item's quantity, and the two
 * batch tasks start one update per item and wait on a shared CountDownLatch. Every task reports
 * back by sending a Message to the handler, which refills the shared dataModel item list, builds
 * the adapter on the first non-empty load, and rebuilds the view after a successful update. The
 * selection kept by the adapter drives the checkout and delete buttons, the choose-all box and the
 * total price.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.ShoppingCartListViewAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.CartItem;
import cn.lorlavik.tekismmall.model.CartModel;
import cn.lorlavik.tekismmall.order.OrderCreateActivity;
import cn.lorlavik.tekismmall.order.OrderCreateModel;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshBase;
import cn.lorlavik.tekismmall.pulltorefresh.PullToRefreshListView;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartFragment extends Fragment {
  
  private static final String TAG = "CartFragment";
  
  /**
   * Its item list is the one list shared with the adapter; the handler clears and refills it in
   * place instead of replacing it, so the adapter keeps seeing the current items.
   */
  private CartModel dataModel = new CartModel();
  /**
   * Stays null until the first CART_LOAED message that carries items, which is why every listener
   * checks it before use.
   */
  private ShoppingCartListViewAdapter adapter;
  private PullToRefreshListView lv_carts;
  private View view_empty;
  public CheckBox cb_chooseAll;
  public Button checkout;
  public Button delete;
  public LinearLayout ll_totle;
  private LinearLayout ll_topay;
  public TextView tv_totalprice;
  private ToggleButton cartEdit;
  /**
   * Builds a cart-type OrderCreateModel from the selected items and opens OrderCreateActivity;
   * nothing opens if the selection is empty or any item asks for more than its stock.
   */
  private View.OnClickListener toPayClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
      if (adapter != null) {
        final Set<CartItem> selected = adapter.getSelected();
        if (selected.isEmpty()) {
          AlertDialogFragment.showInfoDailog("请至少选择一项进行结算", getFragmentManager(), null);
          return;
        }
        OrderCreateModel orderCreateModel = new OrderCreateModel();
        orderCreateModel.setOrderType(OrderCreateModel.OrderType.cart);
        for (CartItem cartItem : selected) {
          // Stops at the first item over stock, e.g. quantity 3 with stock 2 shows the dialog and
          // discards the partly built model.
          if (cartItem.getQuantity() > cartItem.getStock()) {
            AlertDialogFragment.showInfoDailog("商品" + cartItem.getName() + "库存不足",
                getFragmentManager(), null);
            return;
          }
          OrderCreateModel.OrderCreateItem orderCreateItem = orderCreateModel.new OrderCreateItem();
          orderCreateItem.setItemId(cartItem.getId());
          orderCreateItem.setProductId(cartItem.getProductId());
          orderCreateItem.setQuantity(cartItem.getQuantity());
          orderCreateItem.setProductName(cartItem.getName());
          orderCreateItem.setThumbnail(cartItem.getImage());
          orderCreateItem.setSpecs(cartItem.getSpec());
          orderCreateItem.setPrice(cartItem.getPrice());
          orderCreateItem.setStock(cartItem.getStock());
          orderCreateModel.getItems().add(orderCreateItem);
        }
        Intent intent = new Intent(getActivity(), OrderCreateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ORDER_CREATE_MODEL", orderCreateModel);
        intent.putExtras(bundle);
        // Request code 10 is the one onActivityResult checks to refresh the cart when the order
        // screen returns without result 100.
        startActivityForResult(intent, 10);
      } else {
        Log.e(TAG, "程序异常");
      }
    }
  };

  /**
   * Ticking adds every loaded item to the adapter's selection and unticking clears it; the
   * selection listener below detaches this listener when it unticks the box itself, so a partial
   * selection survives.
   */
  private CompoundButton.OnCheckedChangeListener chooseAllChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
        if (adapter != null) {
          adapter.getSelected().addAll(dataModel.getItems());
          adapter.notifyDataSetChanged();
        }
      } else {
        if (adapter != null) {
          adapter.getSelected().clear();
          adapter.notifyDataSetChanged();
        }
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.shopping_cart, container, false);
    // The query starts before the views are looked up, but its reply is handled on the handler's
    // thread only after onCreateView returns, so the fields set below are ready by then.
    CartQueryTask cartQueryTask = new CartQueryTask(MessageType.CART_LOAED);
    cartQueryTask.start();
    cartEdit = (ToggleButton) view.findViewById(R.id.btn_edit);
    // Entering edit mode swaps checkout for delete; leaving it clears the selection and pushes
    // every item's current quantity to the server, whose combined reply arrives as
    // CART_ITEM_UPDATED.
    cartEdit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          // 如果编辑
          checkout.setVisibility(View.GONE);
          delete.setVisibility(View.VISIBLE);
          if (adapter != null) {
            adapter.setEditing(true);
          }
        } else {
          checkout.setVisibility(View.VISIBLE);
          delete.setVisibility(View.GONE);
          if (adapter != null) {
            adapter.setEditing(false);
            adapter.getSelected().clear();
            adapter.notifyDataSetChanged();
            // 等待进度对话框
            ViewUtils.showLoadingDlg(getActivity(), true);
            // 更新服务器数据
            new CartItemBatchUpdateTask(dataModel.getItems()).start();
          }
        }
      }
    });
    lv_carts = (PullToRefreshListView) view.findViewById(R.id.lv_carts);
    // Only the pull-from-end layout gets this release label.
    lv_carts.getLoadingLayoutProxy(false, true).setReleaseLabel("上拉加载");
    view_empty = view.findViewById(R.id.cart_empty);
    cb_chooseAll = (CheckBox) view.findViewById(R.id.cb_change_all);
    cb_chooseAll.setOnCheckedChangeListener(chooseAllChangeListener);
    tv_totalprice = (TextView) view.findViewById(R.id.tv_cart_price);
    // Stays at zero until the selection listener recomputes a total outside edit mode.
    tv_totalprice.setText("￥0.00");
    checkout = (Button) view.findViewById(R.id.btn_checkout);
    checkout.setOnClickListener(toPayClickListener);
    ll_topay = (LinearLayout) view.findViewById(R.id.ll_topay);
    delete = (Button) view.findViewById(R.id.btn_item_delete);
    delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
// 编辑状态时候才执行删除操作
        if (v.getVisibility() == View.VISIBLE) {
          WarnDialogFragment warnDialogFragment = WarnDialogFragment.newInstance("确定要删除所选项目", new WarnDialogFragment.OnOkListener() {
            @Override
            public void onOk() {
              if (adapter != null) {
                Set<CartItem> selected = adapter.getSelected();
                if (!selected.isEmpty()) {
                  ViewUtils.showLoadingDlg(getActivity(), true);
                  new CartItemBatchDeleteTask(selected).start();
                }
              }
            }
          });
          warnDialogFragment.show(getFragmentManager(), "WARN_DIALOG_FRAGMENT");
        }
      }
    });
    // 显示加载进度圈
    ViewUtils.showLoadingDlg(getActivity(), true);
    ll_totle = (LinearLayout) view.findViewById(R.id.ll_totle_cf);
    lv_carts.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // 更新“上次刷新”的时间
        String label =
            DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        startRefresh();
      }
    });
    return view;
  }
  
  /**
   * 开始刷新
   */
  private void startRefresh() {
    // The adapter is only created after a non-empty load. The list is cleared here and refilled
    // from CartQueryTask's reply.
    dataModel.getItems().clear();
    if (adapter != null) {
      // Clearing the selection and unticking choose-all before the reply keeps removed items from
      // being counted; unticking also runs chooseAllChangeListener, which clears the selection
      // again.
      adapter.resetSelected();
      cb_chooseAll.setChecked(false);
      adapter.notifyDataSetChanged();
    }
    CartQueryTask cartQueryTask = new CartQueryTask(MessageType.PULL_REFRESH);
    cartQueryTask.start();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result 100 reloads through the CART_LOAED path whatever the request code; any other result
    // for request 10 goes through startRefresh, which empties the list first.
    if (resultCode == 100) {
      // 重新加载购物车
      CartQueryTask cartQueryTask = new CartQueryTask(MessageType.CART_LOAED);
      cartQueryTask.start();
    } else if (requestCode == 10) { // 如果是继续结算
      startRefresh();
    }
  }
  
  /**
   * These are the msg.what codes the handler switches on; each task sets one of them.
   */
  private class MessageType {
    public static final int CART_LOAED = 0x2F; // 购物车加载完成
    public static final int CART_ITEM_UPDATED = 0x30; // 列表更改后的同步结果
    public static final int PULL_REFRESH = 0x31; // 刷新
  }

  /**
   * 计算购物车列表的总金额
   */
  public double computeTotalPrice(Set<CartItem> cartList) {
    // Sums price times quantity over the given items, and returns 0 for null or empty input; e.g.
    // items at 12.5 × 2 and 3 × 1 give 28.0.
    double total = 0d;
    if ((cartList != null) && (!cartList.isEmpty())) {
      for (CartItem item : cartList) {
        total += item.getPrice() * item.getQuantity();
      }
    }
    return total;
  }
  
  /**
   * Linear scan of the loaded items that returns the first one with a matching id, or null when
   * none matches.
   */
  protected CartItem findCartItem(long id) {
    CartItem cartItem = null;
    for (Iterator<CartItem> iterator = dataModel.getItems().iterator(); iterator.hasNext();) {
      CartItem item = iterator.next();
      if (item.getId() == id) {
        cartItem = item;
        break;
      }
    }
    return cartItem;
  }

  /**
   * 刷新View
   */
  protected void reload() {
    // Detaching and re-attaching in one transaction destroys and recreates the fragment's view, so
    // onCreateView runs again, starting a fresh CART_LOAED query; the adapter field survives and
    // is set on the new list view.
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.detach(this);
    ft.attach(this);
    ft.commit();
  }

  private Handler handler = new Handler() {
    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
      // CartQueryTask hands over the items it read, and they replace the list here, on the thread
      // that draws it.
      if (msg.obj != null) {
        dataModel.getItems().clear();
        dataModel.getItems().addAll((List<CartItem>) msg.obj);
      }
      switch (msg.what) {
        case MessageType.CART_LOAED: { // 加载
          ViewUtils.showLoadingDlg(getActivity(), false);
          // An empty cart shows the empty view and hides the pay bar without building an adapter.
          if (dataModel.getItems().isEmpty()) { // 购物车如果是空的则
            view_empty.setVisibility(View.VISIBLE);
            ll_topay.setVisibility(View.INVISIBLE);
          } else {
            // The adapter is built once, over dataModel's own item list, and later loads reuse it.
            if (adapter == null) { // 如果没有Adapater，新建一个Adapter
              adapter = new ShoppingCartListViewAdapter(getActivity(), dataModel.getItems(),
                  new ShoppingCartListViewAdapter.OnSelectedChangeListener() {
                    @Override
                    public void onSelectedChange(Set<CartItem> cartItems) {
                      // 编辑状态执行删除操作
                      if (cartEdit.isChecked()) {
                        if (cartItems.isEmpty()) {
                          delete.setEnabled(false);
                          delete.setText("删除");
                        } else {
                          if (!delete.isEnabled()) {
                            delete.setEnabled(true);
                          }
                          delete.setText("删除(" + cartItems.size() + ")");
                        }
                      } else {
                        if (cartItems.isEmpty()) {
                          if (checkout.isEnabled()) {
                            checkout.setEnabled(false);
                          }
                          checkout.setText("结算");
                        } else {
                          if (!checkout.isEnabled()) {
                            checkout.setEnabled(true);
                          }
                          checkout.setText("结算(" + cartItems.size() + ")");
                        }
                        double totalPrice = computeTotalPrice(cartItems);
                        tv_totalprice.setText("￥" + ViewUtils.formatCurrency(totalPrice));
                      }
                      
                      // 如果有全选，选择的个数不是总数，则取消全选的状态
                      if (cb_chooseAll.isChecked()
                          && (cartItems.size() != dataModel.getItems().size())) {
                        cb_chooseAll.setOnCheckedChangeListener(null);
                        cb_chooseAll.setChecked(false);
                        cb_chooseAll.setOnCheckedChangeListener(chooseAllChangeListener);
                      }
                    }

                    @Override
                    public void onDeleteItem(final CartItem item) {
                      WarnDialogFragment dialogFragment = WarnDialogFragment.newInstance("确定要删除此项目?", new WarnDialogFragment.OnOkListener() {
                            @Override
                            public void onOk() {
                              // A quantity of 0 is sent as a single update with no latch, so that
                              // task sends its own CART_ITEM_UPDATED message carrying the server's
                              // errCode; the item leaves the local list at once, before the server
                              // replies.
                              item.setQuantity(0);
                              CartItemUpdateTask cartItemUpdateTask =
                                  new CartItemUpdateTask(item, null);
                              cartItemUpdateTask.start();
                              dataModel.getItems().remove(item);
                            }
                          });
                      dialogFragment.show(getFragmentManager(), "WARN_DIALOG_FRAGMENT");
                    }
                  });
            }
            // Set on every non-empty load, which also binds the adapter to a list view recreated
            // by reload.
            lv_carts.setAdapter(adapter);
          }
          break;
        }
        
        case MessageType.CART_ITEM_UPDATED: { // 同步更新
          // Each update reply hides the dialog and leaves edit mode; if the toggle is already
          // unchecked, no change event fires and no further batch update starts.
          ViewUtils.showLoadingDlg(getActivity(), false);
          cartEdit.setChecked(false);
          // arg1 is 0 from a batch when every update finished within the timeout, and from a
          // single update it is the server's errCode, or -1 when the reply was empty or could not
          // be read.
          if (msg.arg1 == 0) { // 如果操作成功，则刷新界面
            Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT).show();
            reload();
          } else {
            AlertDialogFragment.showInfoDailog("操作失败", getFragmentManager(), null);
          }
          break;
        }
        // Ends the pull indicator and shows the reloaded items. It neither hides the loading dialog
        // nor touches the empty view.
        case MessageType.PULL_REFRESH: {
          lv_carts.onRefreshComplete();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          break;
        }
      }
    };
  };
  
  /**
   * 购物车加载任务
   */
  class CartQueryTask extends Thread {
    /**
     * The caller's type picks the handler branch: CART_LOAED builds or binds the adapter,
     * PULL_REFRESH ends the pull indicator.
     */
    int messageType = MessageType.CART_LOAED;
    public CartQueryTask(int messageType) {
      this.messageType = messageType;
    }
    
    @Override
    public void run() {
      // The message is always sent; after an empty reply obj stays null and arg1 stays 0, so the
      // handler keeps the current items and treats it as a normal load.
      Message msg = new Message();
      msg.what = messageType;
      AuthorityInfo authorityInfo =
          LoginStatusUtils.getInstance().getLoginInfo();
      Map<String, String> data = new HashMap<String, String>();
      data.put("token", authorityInfo.getToken());
      data.put("device", authorityInfo.getDevice());
      String cartResult = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=cart_query", data, null);
      if (cartResult != null && !"".equals(cartResult)) {
        try {
          JSONObject cartJson = new JSONObject(cartResult);
          // A non-zero errCode skips the items. If parsing fails partway, the items read before
          // the failure replace the list.
          msg.arg1 = cartJson.getInt("errCode");
          if (msg.arg1 == 0) { // 如果执行成功！
            JSONObject cart = cartJson.getJSONObject("cart");
            // These header fields are written to dataModel from this thread, while the items are
            // handed to the handler through msg.obj.
            dataModel.setId(cart.getLong("cartId"));
            dataModel.setMember(cart.getString("member"));
            dataModel.setTotal(cart.getDouble("total"));
            JSONArray items = cart.getJSONArray("items");
            List<CartItem> loaded = new ArrayList<CartItem>();
            msg.obj = loaded;
            int size = items.length();
            for (int i = 0; i < size; i++) {
              JSONObject itemJson = items.getJSONObject(i);
              final long itemId = itemJson.getLong("itemId");
              CartItem item = new CartItem();
              item.setId(itemId);
              item.setProductId(itemJson.getLong("proId"));
              item.setQuantity(itemJson.getInt("quantity"));
              item.setName(itemJson.getString("pName"));
              item.setStock(itemJson.getInt("stock"));
              item.setPrice(itemJson.getDouble("price"));
              item.setImage(itemJson.getString("imageUrl"));
              item.setSpec(itemJson.getString("spec"));
              item.setAmount(itemJson.getDouble("amount"));
              loaded.add(item);
            }
          }
        } catch (Exception e) {
          Log.e(TAG, "购物车查询接口数据异常");
          e.printStackTrace();
        }
      }
      handler.sendMessage(msg);
    }
  };
  
  /**
   * 购物车批量更新数量任务
   */
  class CartItemBatchUpdateTask extends Thread {
    List<CartItem> items;
    public CartItemBatchUpdateTask(List<CartItem> items) {
      this.items = items;
    }
    
    @Override
    public void run() {
      if (items != null) {
        // The latch starts at the item count and each update counts down once whether or not the
        // server accepted it; an empty list gives a zero latch, so the wait returns at once and
        // arg1 is 0.
        CountDownLatch count = new CountDownLatch(items.size());
        for (CartItem item : items) {
          CartItemUpdateTask cartItemUpdateTask = new CartItemUpdateTask(item, count);
          cartItemUpdateTask.start();
        }
        Message msg = new Message();
        msg.what = MessageType.CART_ITEM_UPDATED;
        try {
          // Waits at most 30 seconds; a count still above zero then, or an interrupted wait,
          // yields -1.
          count.await(30, TimeUnit.SECONDS);
          msg.arg1 = count.getCount() == 0 ? 0 : -1;
        } catch (Exception e) {
          msg.arg1 = count.getCount() == 0 ? 0 : -1;
        } finally {
          // Sending in finally means exactly one reply message per batch, whichever way the wait
          // ended.
          handler.sendMessage(msg);
        }
      }
    }
  };

  /**
   * 购物车条目更新任务
   */
  class CartItemUpdateTask extends Thread {
    private CartItem item;
    CountDownLatch count;
    public CartItemUpdateTask(CartItem item, CountDownLatch count) {
      this.item = item;
      this.count = count;
    }
    
    @Override
    public void run() {
      // This Thread has no Runnable target, so super.run() does nothing and the work is all below.
      super.run();
      if (item != null) {
        AuthorityInfo authorityInfo =
            LoginStatusUtils.getInstance().getLoginInfo();
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", item.getId() + "");
        // Callers use a count of 0 to remove the item from the server cart.
        params.put("count", item.getQuantity() + "");
        params.put("token", authorityInfo.getToken());
        params.put("device", authorityInfo.getDevice());
        String updateResult = HttpUtils.post("https://api.shop.example/mall_v105/gateway.do?service=cart_update", params, null);
        // Stays -1 when the reply is empty, unparsable, missing errCode, or holds an errCode that
        // is not an Integer, since the cast failure is caught as well.
        int result = -1;
        if ((updateResult != null) && (updateResult.trim().length() > 0)) {
          try {
            JSONObject updateJson = new JSONObject(updateResult);
            result = (Integer) updateJson.get("errCode");
          } catch (Exception e) {
            Log.e(TAG, "购物车更新接口异常");
          }
        }
        // A batch caller learns of the result only through the latch, so the server's errCode for
        // that item is not passed on; a single update reports it directly.
        if (count != null) { // 如果是多个项目更新，则计数器减一
          count.countDown();
        } else {
          Message msg = new Message();
          msg.what = MessageType.CART_ITEM_UPDATED;
          msg.arg1 = result;
          handler.sendMessage(msg);
        }
      }
    }
  }

  /**
   * 购物车批量删除任务
   */
  class CartItemBatchDeleteTask extends Thread {
    Set<CartItem> items;
    public CartItemBatchDeleteTask(Set<CartItem> items) {
      this.items = items;
    }
    
    @Override
    public void run() {
      if (items != null) {
        // Deletion reuses the update scheme: every selected item's quantity is set to 0 and one
        // update thread per item counts down a shared latch.
        CountDownLatch count = new CountDownLatch(items.size());
        for (CartItem item : items) {
          item.setQuantity(0);
          CartItemUpdateTask cartItemUpdateTask = new CartItemUpdateTask(item, count);
          cartItemUpdateTask.start();
        }
        Message msg = new Message();
        msg.what = MessageType.CART_ITEM_UPDATED;
        try {
          count.await(30, TimeUnit.SECONDS);
          // The items leave the list, on the thread that draws it, once every update finished.
          if (count.getCount() == 0) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                dataModel.getItems().removeAll(items);
              }
            });
          }
          msg.arg1 = count.getCount() == 0 ? 0 : -1;
        } catch (Exception e) {
          msg.arg1 = count.getCount() == 0 ? 0 : -1;
        } finally {
          handler.sendMessage(msg);
        }
      }
    }
  }
}
