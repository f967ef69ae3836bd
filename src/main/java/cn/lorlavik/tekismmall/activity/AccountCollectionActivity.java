/*
 * Lists the user's favourite products and lets the user remove them in an edit mode.
 * FavoriteLoadTask fetches the favourites on a worker thread, appends them to dataModel's item
 * list and posts PRODUCTS_LOADED to handler. The handler builds the adapter from that list and
 * opens product details on tap. The toggle button switches the adapter into edit mode and shows a
 * delete button that counts the selection. After a confirmation dialog, DeleteFavoriteProduct
 * sends the selected ids and posts PRODUCTS_DELETED; on success the handler removes those items
 * from dataModel and clears the selection, and a 1211 reply opens the login screen.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.AccountCollectionListAdapter;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.model.FavoriteModel;
import cn.lorlavik.tekismmall.model.ProductItem;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountCollectionActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AccountCollectionActivity.class.getSimpleName();
    private Button btnDelete;
    private ToggleButton btnFavoriteEdit;
    private ImageView iv_back;
    private AccountCollectionListAdapter collectionAdapter ;
    private ListView goodsListview;
    /**
     * The handler passes this model's item list to the adapter, and later removes deleted items
     * from it before calling notifyDataSetChanged.
     */
    private FavoriteModel dataModel = new FavoriteModel();
    private View noProductView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_collection);
        iv_back=(ImageView) findViewById(R.id.back_accountcollection);
        iv_back.setOnClickListener(this);
        goodsListview = (ListView) findViewById(R.id.goods_listview);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(deleteListener);
        btnFavoriteEdit = (ToggleButton) findViewById(R.id.tb_favourites);
        btnFavoriteEdit.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter exists only after a load that returned items; before that, the
                // toggle only shows or hides the delete button.
                if(collectionAdapter != null) {
                    collectionAdapter.setEdit(isChecked);
                    if(isChecked) {
                        // The listener is set only while editing. The button text counts the
                        // selection, e.g. three selected items read 删除(3), and an empty selection
                        // disables the button.
                        collectionAdapter.setOnSelectedChangeListener(new AccountCollectionListAdapter.OnSelectedChangeListener() {
                            @Override
                            public void onSelectedChange(Set<ProductItem> selected) {
                                if(selected.isEmpty()) {
                                    btnDelete.setEnabled(false);
                                    btnDelete.setText("删除");
                                }else {
                                    btnDelete.setEnabled(true);
                                    btnDelete.setText("删除(" + selected.size()  + ")");
                                }
                            }
                        });
                    }else {
                        // Leaving edit mode drops the listener and clears the selection, so a
                        // later edit starts with nothing checked.
                        collectionAdapter.setOnSelectedChangeListener(null);
                        collectionAdapter.getSelected().clear();
                        collectionAdapter.notifyDataSetChanged();
                    }
                }

                if(isChecked) {
                    btnDelete.setVisibility(View.VISIBLE);
                }else {
                    btnDelete.setVisibility(View.GONE);
                }
            }
        });
        noProductView = findViewById(R.id.null_pager);
        // handler dismisses this dialog when PRODUCTS_LOADED arrives.
        ViewUtils.showLoadingDlg(this,true);
        FavoriteLoadTask task =  new FavoriteLoadTask();
        task.start();

    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.back_accountcollection){
            finish();
        }

    }
    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The empty-selection check runs after the user confirms, so the dialog appears even
            // when nothing is selected.
            WarnDialogFragment.newInstance("确定要删除所选项目?", new WarnDialogFragment.OnOkListener() {
                @Override
                public void onOk() {
                    // The set from getSelected is passed to the task; after the reply, the handler
                    // calls getSelected again to remove and clear the items.
                    Set<ProductItem> items = AccountCollectionActivity.this.collectionAdapter.getSelected();
                    if (items.isEmpty()) {
                        Toast.makeText(AccountCollectionActivity.this, "请先选择删除的商品！^_^", Toast.LENGTH_SHORT).show();
                    } else {
                        ViewUtils.showLoadingDlg(AccountCollectionActivity.this,true);
                        new DeleteFavoriteProduct(items).start();
                    }
                }
            }).show(getFragmentManager(),"WARN_DIALOG_FRAGMENT");
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageType.PRODUCTS_LOADED:
                    ViewUtils.showLoadingDlg(AccountCollectionActivity.this,false);
                    // Re-enabled on every load result; the else branch disables it again when
                    // there is nothing to edit.
                    btnFavoriteEdit.setEnabled(true);
                    // An errCode of 0 with no items counts as empty and shows the placeholder
                    // view.
                    if (msg.arg1 == 0 && !AccountCollectionActivity.this.dataModel.getItems().isEmpty()) {
                        noProductView.setVisibility(View.GONE);
                        // Created only once; if the adapter already exists, it is set on the list
                        // view again unchanged.
                        if(collectionAdapter == null) {
                            List<ProductItem>  productItems = AccountCollectionActivity.this.dataModel.getItems();
                            collectionAdapter = new AccountCollectionListAdapter(AccountCollectionActivity.this, productItems);
                        }
                        goodsListview.setAdapter(collectionAdapter);
                        goodsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ProductItem product = (ProductItem) parent.getItemAtPosition(position);
                                Intent intent = new Intent(AccountCollectionActivity.this,ProductDetailActivity.class);
                                // The product id is passed as a string extra under proId.
                                intent.putExtra("proId",String.valueOf(product.getId()));
                                startActivity(intent);
                            }
                        });
                    }else {
                        noProductView.setVisibility(View.VISIBLE);
                        btnFavoriteEdit.setEnabled(false);
                    }
                    break;
                case MessageType.PRODUCTS_DELETED:
                    ViewUtils.showLoadingDlg(AccountCollectionActivity.this,false);
                    // On failure the items and the selection stay as they were.
                    if(msg.arg1 == 0 && collectionAdapter != null)  {
                        Set<ProductItem> productItems = collectionAdapter.getSelected();
                        AccountCollectionActivity.this.dataModel.getItems().removeAll(productItems);
                        productItems.clear();
                        collectionAdapter.notifyDataSetChanged();
                    }
                    // Runs after any delete reply. Unchecking the toggle fires its listener, which
                    // leaves edit mode and hides the delete button.
                    if(AccountCollectionActivity.this.dataModel.getItems().isEmpty()) {
                        btnFavoriteEdit.setChecked(false);
                        noProductView.setVisibility(View.VISIBLE);
                    }
                    break;

            }
            // 1211: not logged in
            if(msg.arg1 == 1211){
                Intent i = new Intent(AccountCollectionActivity.this, LoginActivity.class);
                startActivity(i);
            }

        }
    };
    /**
     * Started from onCreate. Each parsed item is appended to dataModel without clearing it first.
     */
    class FavoriteLoadTask extends Thread {
        @Override
        public void run() {
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("token", authorityInfo.getToken());
            maps.put("device", authorityInfo.getDevice());
            String url = "https://api.shop.example/mall_v105/gateway.do?service=member_favourite";
            String result = HttpUtils.post(url, maps, null);
            // 2 marks an empty reply and -1 a parse failure; otherwise the variable holds the
            // server errCode.
            int errCode = 2;
            if (result != null && !"".equals(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    errCode = jsonObject.getInt("errCode");
                    if (errCode == 0) {
                        JSONArray array = jsonObject.getJSONArray("items");
                        for (int i = 0;i < array.length();i++) {
                            JSONObject jo = array.getJSONObject(i);
                            ProductItem item = new ProductItem();
                            item.setId(jo.getLong("proId"));
                            item.setImage(jo.getString("imageUrl"));
                            item.setName(jo.getString("name"));
                            item.setSpec(jo.getString("specValue"));
                            String price = jo.getString("price");
                            // A price text like ￥12.50 is parsed from the part after the sign,
                            // giving 12.5; any other value is read with getDouble.
                            if(price.startsWith("￥")) {
                                item.setPrice(new Double(price.substring(1)));
                            }else {
                                item.setPrice(jo.getDouble("price"));
                            }
                            // Items are added as they are parsed. An exception midway leaves the
                            // earlier items in dataModel, while arg1 becomes -1 and the handler
                            // shows the empty view.
                            dataModel.getItems().add(item);
                        }
                    }
                } catch (Exception e) {
                    errCode = -1;
                }
            }
            // obtainMessage(what) returns a pooled Message that already targets handler and
            // carries PRODUCTS_LOADED.
            Message msg = AccountCollectionActivity.this.handler.obtainMessage(MessageType.PRODUCTS_LOADED);
            msg.arg1 = errCode;

            handler.sendMessage(msg);
        }
    }

    class DeleteFavoriteProduct extends Thread {
        private Set<ProductItem> items;
        public  DeleteFavoriteProduct(Set<ProductItem> items) {
            this.items = items;
        }

        @Override
        public void run() {
            // A null or empty set returns without posting a message; onOk starts the task only
            // with a non-empty set.
            if(items == null || items.isEmpty()) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            for (ProductItem item : items) {
                // Each id gets a leading comma and the first comma is removed, e.g. ids 5 and 9
                // give ",5,9" and then "5,9"; the order follows the set's iteration.
                sb.append(",").append(item.getId());
            }
            sb.deleteCharAt(0);

            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("ids", sb.toString());
            maps.put("token", authorityInfo.getToken());
            maps.put("device", authorityInfo.getDevice());

            String url = "https://api.shop.example/mall_v105/gateway.do?service=member_favourite_delete";
            String result = HttpUtils.post(url, maps, null);
            Message msg = AccountCollectionActivity.this.handler.obtainMessage(MessageType.PRODUCTS_DELETED);
            // Stays -1 for an empty reply or a parse failure; otherwise it is set to the server
            // errCode.
            msg.arg1 = -1;
            if (result != null && !"".equals(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errCode = jsonObject.getInt("errCode");
                    msg.arg1 = errCode;
                } catch (Exception e) {
                    msg.arg1 = -1;
                }
            }

            AccountCollectionActivity.this.handler.sendMessage(msg);
        }
    }

    /**
     * Message what codes for handler.
     */
    private class MessageType {

        private static final int PRODUCTS_LOADED = 59;

        private static final int PRODUCTS_DELETED = 60;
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

}
