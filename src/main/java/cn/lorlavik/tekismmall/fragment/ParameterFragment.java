/*
 * Shows a product's parameters grouped under headings. onActivityCreated reads the product id from
 * the hosting ProductDetailActivity and starts a background thread. That thread posts the id to
 * the product_query_other service, parses the reply into a list of group maps and sends the result
 * code to the handler. The handler hides the progress bar and either binds the groups to the outer
 * ListView or shows the no-data view. Each group row holds its own nested ListView, backed by a
 * ProductDetailParametersAdapter created when that row is bound. The thread and the handler share
 * listProductParameter, which the thread fills before it sends the message.
 */
package cn.lorlavik.tekismmall.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ProductDetailActivity;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParameterFragment extends Fragment {


    FragmentManager fm;
    private Context mContext;
    private LayoutInflater mInflater;
    private ProductDetailParameterGroupAdapter parameterGroupAdapter;
    /**
     * Overwritten each time a group row is bound, so it refers only to the adapter of the most
     * recently bound group.
     */
    private ProductDetailParametersAdapter parametersAdapter;
    private ListView lv_product_parameters;
    /**
     * Product id as a string, set in onActivityCreated before the thread starts and sent as the
     * productId request parameter.
     */
    private String proId;
    private View frame_progressbar;
    /**
     * View shown when the call succeeds but yields no parameter groups.
     */
    private View nodata;
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         // Kept in a field because onActivityCreated looks up its child views later.
         view=inflater.inflate(R.layout.activity_product_parameter_more_info,container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext=getActivity();
        fm = getFragmentManager();
        // The cast means this fragment only works inside ProductDetailActivity. Appending "" turns
        // the id into the string form that the request map needs.
        proId = ((ProductDetailActivity)getActivity()).getDataModel().getId()+"";
        mInflater = LayoutInflater.from(mContext);
        //加载进度条
        frame_progressbar = view.findViewById(R.id.frame_progressbar);
        //没有加载到数据UI
        nodata = view.findViewById(R.id.no_data_parameter);
        //参数列表
        lv_product_parameters = (ListView)view.findViewById(R.id.lv_product_parameters);

        //获取数据
        new Thread(getDataThread).start();
    }

    /**
     * 数据handler
     */
    private android.os.Handler handler = new Handler(){
        // Receives the code from getDataThread as msg.what: 0 for success, 2 for an empty reply,
        // -1 for a parse failure, or any other code the server returned. Only code 0 fills the
        // list or shows the no-data view; any other code just hides the progress bar.
        @Override
        public void handleMessage(Message msg) {
            //隐藏加载进度条
            frame_progressbar.setVisibility(View.GONE);
            if(msg.what == 0){//成功
                // Both a null list and a successful reply with an empty parameterGroups array fall
                // to the no-data branch.
                if(listProductParameter!=null&&listProductParameter.size()!=0){

                    parameterGroupAdapter = new ProductDetailParameterGroupAdapter(listProductParameter);
                    lv_product_parameters.setAdapter(parameterGroupAdapter);

                    ViewUtils.ajustListViewHeight(lv_product_parameters);
                    frame_progressbar.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                }else{
                    frame_progressbar.setVisibility(View.GONE);
                    nodata.setVisibility(View.VISIBLE);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 商品参数组列表
     */
    private List<Map<String,Object>> listProductParameter;

    /**
     * 参数线程
     */
    private Runnable getDataThread = new Runnable() {
        @Override
        public void run() {
            JSONObject json;
            int errCode;

            // mContext was set in onActivityCreated before this thread started. A missing token or
            // device entry goes into the request map as null.
            SharedPreferences sharedPreferences=mContext.getSharedPreferences("SP",mContext.MODE_PRIVATE);
            // 访问服务器数据
            String service = "product_query_other";
            String url = "https://api.shop.example/mall_v105/gateway.do?service=" + service ;
            // 输入参数
            Map<String, String> inParams = new HashMap<String, String>();
            inParams.put("productId", proId);
            inParams.put("token", sharedPreferences.getString("token",null));
            inParams.put("device",sharedPreferences.getString("device",null));

            // This is a blocking network call, which is why it runs on its own thread rather than
            // the UI thread.
            String result =HttpUtils.post(url, inParams, null);
            if (result != null && result.trim().length() > 0) {
                try {
                    json = new JSONObject(result);
                    // The cast throws if errCode is not an integer, and the catch turns that into
                    // -1.
                    errCode = (Integer) json.get("errCode");
                    // A non-zero server code skips parsing and goes to the handler unchanged,
                    // leaving listProductParameter as it was.
                    if (errCode == 0) {
                        List<Map<String, Object>> listParameterGroup = new ArrayList<Map<String, Object>>();
                        JSONArray json_parameterGroup = json
                                .getJSONArray("parameterGroups");

                        // Example: a groups array [{groupName:"Basic", groupId:"1",
                        // parameters:[{parameterName:"Color", parameterValue:"Red"}]}] yields one
                        // map {groupName=Basic, groupId=1, parameters=[{parameterName=Color,
                        // parameterValue=Red}]}. getString and getJSONArray throw on a missing
                        // key, so one incomplete entry fails the whole reply.
                        for (int i = 0; i < json_parameterGroup.length(); i++) {
                            JSONObject obj = json_parameterGroup.getJSONObject(i);
                            String groupName = obj.getString("groupName");
                            String groupId = obj.getString("groupId");
                            Map<String, Object> mapParameter = new HashMap<String, Object>();
                            JSONArray json_parameters = obj
                                    .getJSONArray("parameters");

                            List<Map<String, String>> listParameter = new ArrayList<Map<String, String>>();
                            for (int j = 0; j < json_parameters.length(); j++) {
                                // Reuses obj for the inner entries; the group's name and id were
                                // already read into locals.
                                obj = json_parameters.getJSONObject(j);
                                String parameterName = obj.getString("parameterName");
                                String parameterValue = obj.getString("parameterValue");
                                Map<String, String> parameterMap = new HashMap<String, String>();
                                parameterMap.put("parameterName", parameterName);
                                parameterMap.put("parameterValue", parameterValue);
                                listParameter.add(parameterMap);
                            }

                            mapParameter.put("parameters", listParameter);
                            //组ID
                            mapParameter.put("groupId", groupId);
                            //组名称
                            mapParameter.put("groupName", groupName);
                            listParameterGroup.add(mapParameter);
                        }

                        // Assigned only after every group has parsed, so a failure midway leaves
                        // the previous list in place.
                        listProductParameter=listParameterGroup;
                    }
                } catch (Exception e) {
                    // Also covers JSON errors after errCode was read as 0, so the handler never
                    // gets 0 with a half-built list.
                    errCode = -1;
                }
            } else {
                errCode = 2;
            }

            // obtainMessage stores the code in msg.what, which the handler checks.
            handler.sendMessage(handler.obtainMessage(errCode));
        }
    };

    /**
     * 商品参数组适配器
     *
     */
    public class ProductDetailParameterGroupAdapter extends BaseAdapter{

        /**
         * Each entry is a group map built by getDataThread, with the keys groupName, groupId and
         * parameters.
         */
        private List<Map<String, Object>> listParameterGroup;

        public ProductDetailParameterGroupAdapter(
                List<Map<String, Object>> listParameterGroup) {
            super();
            this.listParameterGroup = listParameterGroup;
        }

        @Override
        public int getCount() {
            return listParameterGroup.size();
        }

        @Override
        public Object getItem(int position) {
            return listParameterGroup.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a group row only when no recycled view is passed in, and keeps its children in
         * a GroupViewHolder tag so recycled rows skip findViewById. The nested parameter list is
         * rebound on every call because a recycled row may have shown a different group.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View layout = convertView;
            GroupViewHolder holder = null;
            if (convertView == null) {
                holder = new GroupViewHolder();
                layout = mInflater.inflate(R.layout.productdetail_moreinfo_parameters_group,null);
                holder.tv_groupName = (TextView)layout.findViewById(R.id.tv_groupName);
                holder.lv_parameters = (ListView)layout.findViewById(R.id.lv_parameters);
                layout.setTag(holder);
            }else{
                holder = (GroupViewHolder) convertView.getTag();
            }

            Map<String, Object> map = listParameterGroup.get(position);
            String groupName = map.get("groupName").toString();
            // This unchecked cast relies on getDataThread storing a list of string maps under the
            // parameters key.
            List<Map<String, String>> list = (List<Map<String, String>>)map.get("parameters");
            holder.tv_groupName.setText(groupName);
            //列表
            parametersAdapter = new ProductDetailParametersAdapter(list);
            holder.lv_parameters.setAdapter(parametersAdapter);
            ViewUtils.ajustListViewHeight(holder.lv_parameters);

            return layout;
        }
        /**
         * 类ProductDetailParameterGroupAdapter的组视图回收类<br/>
         *
         */
        private class GroupViewHolder{
            TextView tv_groupName;
            ListView lv_parameters;
        }
    }


    /**
     * 参数适配器
     *
     */
    public class ProductDetailParametersAdapter extends BaseAdapter {

        private List<Map<String, String>> listParameter;

        public ProductDetailParametersAdapter(List<Map<String, String>> listParameter) {
            super();
            this.listParameter = listParameter;
        }

        @Override
        public int getCount() {
            return listParameter.size();
        }

        @Override
        public Object getItem(int position) {
            return listParameter.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Parameter rows are display only: disabled rows cannot be clicked or selected, which
         * matches areAllItemsEnabled returning false.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the same recycling scheme as the group adapter: it inflates only when convertView
         * is null and reuses the ViewHolder stored in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View layout = convertView;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                layout = mInflater.inflate(R.layout.productdetail_moreinfo_parameters_group_item,null);
                holder.tv_paramName = (TextView)layout.findViewById(R.id.tv_paramName);
                holder.tv_paramValue = (TextView)layout.findViewById(R.id.tv_paramValue);
                layout.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, String> map = listParameter.get(position);
            holder.tv_paramName.setText(map.get("parameterName"));
            holder.tv_paramValue.setText(map.get("parameterValue"));

            return layout;
        }

        /**
         * 类ProductDetailParametersAdapter的优化视图
         *
         */
        private class ViewHolder{
            TextView tv_paramName;
            TextView tv_paramValue;
        }
    }

}
