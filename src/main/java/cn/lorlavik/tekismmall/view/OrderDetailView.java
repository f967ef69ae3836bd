/*
 * Shows one order's details and the actions allowed on it, using views looked up in the owning
 * activity's layout. The constructor resolves the action buttons and the info views once, so the
 * activity's content view must already be set when it is built. showButtons and showOrderDetail
 * each re-read the activity's current OrderDetailModel, so they can be called again after the
 * model changes. Two inner adapters feed the order's items and its log entries into auto-height
 * lists. The button getters return the cached views so the activity can attach its own click
 * handlers.
 */
package cn.lorlavik.tekismmall.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.OrderDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.OrderDetailModel;
import cn.lorlavik.tekismmall.model.OrderItem;
import cn.lorlavik.tekismmall.util.ViewUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class OrderDetailView {
    /**
     * Buttons are resolved once in the constructor; later visibility changes and the getters all
     * work on these same instances.
     */
    private OrderDetailButton buttons;
    private OrderInfoView orderInfo;
    /**
     * Source of both the layout lookups and the data model that every show call reads.
     */
    private OrderDetailActivity activity;

    /**
     * Both helpers call findViewById right away, so building this object before the layout is
     * inflated leaves their fields null.
     */
    public OrderDetailView(OrderDetailActivity activity) {
        this.activity = activity;
        buttons = new OrderDetailButton(activity);
        orderInfo = new OrderInfoView(activity);
    }

    /**
     *
     * @return  支付按钮
     */
    public View getPayButton(){
        // Returns the cached Button rather than looking it up again.
        return this.buttons.paymentButton;
    }


    public View getShippingQueryButton() {
        return buttons.shippingQueryButton;
    }

    public View getCancelButton() {
        return buttons.cancelButton;
    }

    public View getShippingConfirmButton() {
        return buttons.shippingConfirmButton;
    }

    /**
     * Unlike the other getters, this one is not cached and is looked up on every call.
     */
    public View getBackButton() {
        return activity.findViewById(R.id.iv_order_detail_back);
    }


    /**
     * Every button is set explicitly to VISIBLE or GONE, so a repeated call clears state left by
     * an earlier model. The four checks are independent: a model that is both cancellable and
     * shipped shows the cancel and shipping query buttons together, and the pay and confirm
     * buttons depend only on the status value.
     */
    public void showButtons(){
        OrderDetailModel model = activity.getDataModel();
        if(model.isCancel()){
            buttons.cancelButton.setVisibility(View.VISIBLE);
        }else{
            buttons.cancelButton.setVisibility(View.GONE);
        }

        if(model.isShipped()){
            buttons.shippingQueryButton.setVisibility(View.VISIBLE);
        }else {
            buttons.shippingQueryButton.setVisibility(View.GONE);
        }

        // 状态 4: 已发货, 可确认收货
        if(model.getStatus() == 4){
            buttons.shippingConfirmButton.setVisibility(View.VISIBLE);
        }else{
            buttons.shippingConfirmButton.setVisibility(View.GONE);
        }
        // 状态 1: 待支付
        if(model.getStatus() == 1){
            buttons.paymentButton.setVisibility(View.VISIBLE);
        }else {
            buttons.paymentButton.setVisibility(View.GONE);
        }
    }

    /**
     * 显示订单详情
     */
    public void showOrderDetail() {
        // The model is fetched fresh on each call, so this reflects whatever the activity holds
        // now.
        OrderDetailModel model = activity.getDataModel();
        // An id of 0 is treated as not loaded; nothing is updated and the views keep their earlier
        // text and adapters.
        if(model.getId()!=0){
            orderInfo.statusText.setText(model.getStatusText());
            if(model.isShipped()){
                // The carrier name and tracking number are joined into one sentence; they are only
                // shown when the model reports the order as shipped.
                orderInfo.shippingInfo.setText("已使用"+model.getDeliveryCorp()+"为您发货, 运单号:"+model.getTrackNo());
            }else{
                orderInfo.shippingInfo.setText("暂无物流信息");
            }
            orderInfo.orderSn.setText("订单编号: "+model.getSn());
            orderInfo.consignee.setText("收货人: "+model.getConsignee());
            orderInfo.phone.setText(model.getPhone());
            orderInfo.address.setText("收货地址: "+model.getAddress());
            // Amounts are formatted by ViewUtils.formatCurrency and then prefixed with the yuan
            // sign.
            orderInfo.freight.setText("￥"+ViewUtils.formatCurrency(model.getFreight()));
            orderInfo.amount.setText("￥"+ViewUtils.formatCurrency(model.getAmount()));
            // A new adapter is built on each call and replaces the previous one, so the list
            // always matches the model's current items.
            OrderItemListAdapter listAdapter = new OrderItemListAdapter(activity,model.getItems());
            orderInfo.itemlist.setAdapter(listAdapter);
            orderInfo.loglist.setAdapter(new OrderLogListAdpater(activity,model.getLogs()));
        }
    }

    /**
     * 订单操作按钮
     */
    class OrderDetailButton{
        public Button cancelButton;
        public Button shippingQueryButton;
        public Button shippingConfirmButton;
        public Button paymentButton;

        OrderDetailButton(Activity activity){
            cancelButton = (Button) activity.findViewById(R.id.btn_order_detail_cancel);
            shippingQueryButton = (Button) activity.findViewById(R.id.btn_order_detail_shippingquery);
            shippingConfirmButton = (Button) activity.findViewById(R.id.btn_order_detail_confirm);
            paymentButton = (Button) activity.findViewById(R.id.btn_order_pay);

        }
    }

    /**
     * 订单详情显示
     */
    class OrderInfoView{
        public TextView statusText;
        public TextView orderSn;
        public TextView shippingInfo;
        public TextView consignee;
        public TextView phone;
        public TextView address;
        public AutoHeightListView itemlist;
        public AutoHeightListView loglist;
        public TextView freight;
        public TextView amount;

        OrderInfoView(Activity activity){
            statusText = (TextView) activity.findViewById(R.id.tv_status_text);
            orderSn = (TextView) activity.findViewById(R.id.tv_order_sn);
            shippingInfo = (TextView) activity.findViewById(R.id.tv_order_shipping_info);
            consignee = (TextView) activity.findViewById(R.id.tv_order_consignee);
            phone = (TextView) activity.findViewById(R.id.tv_phone_od);
            address = (TextView) activity.findViewById(R.id.tv_order_address);
            itemlist = (AutoHeightListView) activity.findViewById(R.id.lv_order_item_list);
            loglist = (AutoHeightListView) activity.findViewById(R.id.lv_order_log_list);
            freight = (TextView) activity.findViewById(R.id.tv_order_freight);
            amount = (TextView) activity.findViewById(R.id.tv_order_amount);
        }
    }

    /**
     * 订单项目列表
     */
    class OrderItemListAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private List<OrderItem> items;
        OrderItemListAdapter(Context context,List<OrderItem> items){
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null item list counts as empty, so the list shows no rows instead of failing.
            return items!=null?items.size():0;
        }

        @Override
        public Object getItem(int position) {
            // Positions outside 0..count-1 return null rather than throwing.
            if(position >=0 && position < getCount())
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across data changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderItemViewHolder holder = null;
            // Rows are inflated and their child views looked up only when there is no recycled
            // view; otherwise the holder saved in the tag is reused.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_od_goods,null);
                holder = new OrderItemViewHolder();
                holder.iv_product = (ImageView) convertView.findViewById(R.id.img_img_od);
                holder.tv_fullname = (TextView) convertView.findViewById(R.id.tv_itemfullname_od);
                holder.tv_quantity = (TextView) convertView.findViewById(R.id.tv_order_item_quantity);
                holder.tv_price = (TextView) convertView.findViewById(R.id.tv_order_item_price);
                holder.tv_specs = (TextView) convertView.findViewById(R.id.tv_order_item_specs);
                convertView.setTag(holder);
            }else{
                holder = (OrderItemViewHolder) convertView.getTag();
            }

            // Reads the list directly; the ListView only asks for positions below getCount, which
            // is what keeps this index in range.
            OrderItem item = items.get(position);
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The thumbnail is requested on every bind, so a recycled row's ImageView is pointed
            // at the current item's image with the app-wide display options.
            imageLoader.displayImage(item.getThumbnail(),holder.iv_product, MallApplication.displayImageOptions);
            holder.tv_fullname.setText(item.getFullName());
            holder.tv_price.setText("￥"+ViewUtils.formatCurrency(item.getPrice()));
            // Quantity is shown with a multiplication sign, e.g. a quantity of 3 reads "× 3".
            holder.tv_quantity.setText("× "+item.getQuantity());
            // A null spec, an empty string or the literal text "null" are all treated as no spec.
            // The else branch is needed because a recycled row would otherwise keep the previous
            // item's spec text.
            if(item.getSpecs()!=null && !"".equals(item.getSpecs()) && !"null".equals(item.getSpecs())){
                holder.tv_specs.setText(item.getSpecs());
            }else{
                holder.tv_specs.setText("");
            }
            return convertView;
        }

        /**
         * Caches the child views of one row so binding does not search the row again.
         */
        final class OrderItemViewHolder{
            ImageView iv_product;
            TextView tv_fullname ,tv_price,tv_quantity,tv_specs;
        }
    }

    /**
     * Binds order log entries to rows inflated from item_log, showing a timestamp and a message
     * per entry.
     */
    class OrderLogListAdpater extends BaseAdapter{
        private List<OrderDetailModel.OrderLog> logs;
        private LayoutInflater inflater;

        OrderLogListAdpater(Context context,List<OrderDetailModel.OrderLog> logs){
            this.inflater = LayoutInflater.from(context);
            this.logs = logs;
        }
        @Override
        public int getCount() {
            // A null log list counts as empty, giving an empty log section.
            return logs!=null?logs.size():0;
        }

        @Override
        public Object getItem(int position) {
            if(position >= 0 && position < getCount())
                return logs.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_log,null);
                holder = new ViewHolder();
                holder.time = (TextView) convertView.findViewById(R.id.tv_time_log);
                holder.message = (TextView) convertView.findViewById(R.id.tv_message_log);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Each bind formats the entry's creation date with a new formatter in year-month-day
            // hour:minute:second form.
            OrderDetailModel.OrderLog orderLog = logs.get(position);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            holder.time.setText(dateFormat.format(orderLog.getCreateDate()));
            holder.message.setText(orderLog.getMessage());
            return  convertView;
        }

        /**
         * Caches the time and message views of one log row.
         */
        class ViewHolder{
            TextView time,message;
        }
    }
}
