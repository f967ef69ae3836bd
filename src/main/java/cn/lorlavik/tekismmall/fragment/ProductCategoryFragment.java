/*
 * Loads the product category tree and shows it in a ListView. onCreateView inflates the layout and
 * starts a background thread. That thread posts to the categories endpoint, parses each parent
 * category and its child categories into nested maps in listCategory, and sends the result code to
 * getDatahandler. The handler binds a ProductCategoryAdapter when the code is 0 and at least one
 * parent exists; otherwise it shows a failure toast.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.adapter.ProductCategoryAdapter;
import cn.lorlavik.tekismmall.util.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fragement 商品分类
 */
public class ProductCategoryFragment extends Fragment {
    private List<Map<String, Object>> listCategory;
    private ListView lv_category;
    private Context mContext;
    /**
     * mapParent, listCategorySon and mapSon are scratch fields that get a new object on each loop
     * pass, so every entry added to listCategory is a distinct map.
     */
    private Map<String, Object> mapParent;
    private List<Map<String, Object>> listCategorySon;
    private Map<String, Object> mapSon;
    private ProductCategoryAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mContext=getActivity();
        View v= inflater.inflate(R.layout.fragment_product_category,container,false);
        lv_category= (ListView) v.findViewById(R.id.lv_category);
        // The request starts once mContext and lv_category, which the handler uses, are set.
        new Thread(getDataThread).start();

        return v;
    }


    /**
     * 获取数据线程
     */
    private Runnable getDataThread= new Runnable() {
        @Override
        public void run() {
            JSONObject json;
            int errCode;

            // 访问服务器数据
            String url = "https://api.shop.example/mall_v105/mobile/product/categorys.do";

            // No request parameters are sent. The call blocks, so it runs off the UI thread.
            String result = HttpUtils.post(url, null,null);
            if (result != null && result.trim().length() > 0) {
                try {
                    json = new JSONObject(result);
                    // A non-integer errCode makes the cast throw, which the catch turns into -1.
                    errCode = (Integer) json.get("errCode");

                    if (errCode == 0) {

                        // Created only when errCode is 0, so for any other code listCategory keeps
                        // its previous value, which may be null.
                        listCategory = new ArrayList<Map<String,Object>>();
                        JSONArray json_category_parent = json.getJSONArray("categoryParent");
                        // Example: {categoryParent:[{categoryId:"1", categoryName:"Phones",
                        // categorySon:[{categoryId:"11", categoryName:"Cases"}]}]} gives one
                        // parent map whose categorySon holds one child map. A parent without a
                        // categorySon key throws, and the whole result becomes -1.
                        for(int i=0;i<json_category_parent.length();i++){
                            JSONObject obj_category_parent = json_category_parent.getJSONObject(i);
                            String parentId = obj_category_parent.getString("categoryId");
                            String parentName = obj_category_parent.getString("categoryName");
                            mapParent = new HashMap<String, Object>();
                            mapParent.put("categoryId", parentId);
                            mapParent.put("categoryName", parentName);



                            listCategorySon = new ArrayList<Map<String,Object>>();
                            JSONArray json_category_son = obj_category_parent.getJSONArray("categorySon");
                            for(int j=0;j<json_category_son.length();j++){
                                JSONObject obj_category_son = json_category_son.getJSONObject(j);
                                String sonId = obj_category_son.getString("categoryId");
                                String sonName = obj_category_son.getString("categoryName");
                                mapSon = new HashMap<String, Object>();
                                mapSon.put("categoryId", sonId);
                                mapSon.put("categoryName", sonName);
                                listCategorySon.add(mapSon);
                            }
                            mapParent.put("categorySon", listCategorySon);
                            listCategory.add(mapParent);
                        }
                    }
                } catch (Exception e) {
                    // listCategory may be partly filled here, but the code -1 keeps the handler
                    // from binding it.
                    errCode = -1;
                }
            } else {
                errCode = 2;
            }

            // The code travels to the handler as msg.what.
            getDatahandler.sendMessage(getDatahandler.obtainMessage(errCode));

        }
    };


    /**
     * 数据handler
     */
    private android.os.Handler getDatahandler = new android.os.Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The && short-circuits, so size() is read only when the code is 0, and code 0 arrives
            // only after listCategory was created and fully parsed. An empty parent list also
            // leads to the failure toast.
            if (msg.what == 0&&listCategory.size()>0) {
                adapter=new ProductCategoryAdapter(mContext,listCategory);
                lv_category.setAdapter(adapter);
            } else {
                Toast.makeText(mContext, "获取数据失败，稍后重试",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

}
