/*
 * Binds after-sales data to list rows through four BaseAdapter classes arranged as two outer/inner
 * pairs. ApplyListAdapter renders one row per ApplyListModel.Apply and gives that row's embedded
 * ListView a fresh ApplyListItemAdapter over the apply's items. ApplyOrderListAdapter does the
 * same for ApplyListModel.ApplyOrder, using an AutoHeightListView and ApplyOrderItemListAdapter.
 * Every adapter reuses recycled rows through a Holder stored as the view tag, and uses the
 * position as the item id. The inner adapters' buttons cast the row's context to Activity, so the
 * outer adapters must be built with an Activity context.
 */
package cn.lorlavik.tekismmall.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.ApplyCreateServiceActivity;
import cn.lorlavik.tekismmall.activity.ApplyDetailActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.model.ApplyListModel;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ApplyListView {

    /**
     * Outer adapter for the list of service applications; a null list is allowed and simply shows
     * no rows, because getCount returns 0.
     */
    public static class ApplyListAdapter extends BaseAdapter {

        private List<ApplyListModel.Apply> items;
        private LayoutInflater inflater;

        public ApplyListAdapter(Context context, List<ApplyListModel.Apply> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // For a null list getCount() is 0, so every position returns null. Out-of-range
            // positions also return null rather than throwing.
            if (position < 0 || position >= getCount() || items == null) {
                return null;
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids follow the position, so an id changes whenever the list contents shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                // Inflated without a parent, so the root's layout_* attributes have no parent to
                // resolve against. The Holder caches the four child lookups so that recycled rows
                // skip findViewById.
                convertView = inflater.inflate(R.layout.item_service, null);

                holder = new Holder();
                holder.tvSn = (TextView) convertView.findViewById(R.id.tv_sn_service);
                holder.tvType = (TextView) convertView.findViewById(R.id.tv_service_type);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time_service);
                holder.listView = (ListView) convertView.findViewById(R.id.lv_item_lst);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // getItem's result is cast back to Apply. A null item leaves a recycled row showing
            // its previous contents.
            ApplyListModel.Apply apply = (ApplyListModel.Apply) getItem(position);
            if (apply != null) {
                holder.tvSn.setText("申请编号: " + apply.getSn());

                holder.tvType.setText(getTypeText(apply.getType()));
                holder.tvTime.setText("申请时间: " + apply.getCreateDate());

                // A new ApplyListItemAdapter is built on every bind, so the nested list reflects
                // this row's apply even when the row view is recycled.
                holder.listView.setAdapter(new ApplyListItemAdapter(convertView.getContext(),apply));
            }

            return convertView;
        }

        /**
         * Maps the type code to a label: 1 → 退货 (return), 2 → 换货 (exchange), 3 → 维修 (repair). Any
         * other value, e.g. 0, keeps 未知 (unknown).
         */
        private String getTypeText(int type) {
            String txt = "未知";
            switch (type) {
                case 2:txt = "换货";break;
                case 1:txt = "退货";break;
                case 3:txt = "维修";break;
            }

            return txt;
        }

        /**
         * View holder kept in the row's tag; its fields are filled once, when the row is inflated.
         */
        private class Holder {

            TextView tvSn;
            TextView tvTime;
            TextView tvType;
            ListView listView;

        }
    }

    /**
     * Inner adapter listing the items of a single apply; all of its rows share that apply's sn,
     * date and status.
     */
    public static class ApplyListItemAdapter extends BaseAdapter {

        private ApplyListModel.Apply apply;
        LayoutInflater inflater;

        public ApplyListItemAdapter(Context context, ApplyListModel.Apply apply) {
            this.apply = apply;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (apply == null) {
                return 0;
            }

            // Assumes getItems() is non-null whenever apply is non-null.
            return apply.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount() || apply == null) {
                return null;
            }

            return apply.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apply_order_item_list_item, null);
                holder = new Holder();

                holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
                holder.tvSpec = (TextView) convertView.findViewById(R.id.tv_item_spec);
                holder.tvQuantity = (TextView) convertView.findViewById(R.id.tv_item_quantity);
                holder.btnApply = (Button) convertView.findViewById(R.id.btn_item_apply);

                convertView.setTag(holder);
                // The label is constant, so it is set only on inflation; recycled rows keep it.
                holder.btnApply.setText("查询详情");
            } else {
                holder = (Holder) convertView.getTag();
            }

            ApplyListModel.ApplyItem item = (ApplyListModel.ApplyItem) getItem(position);
            if (item != null) {
                holder.tvName.setText(item.getName());
                // Loads the thumbnail through the shared ImageLoader with the app-wide display
                // options. The spec line is cleared because these rows show no spec.
                ImageLoader.getInstance().displayImage(item.getThumbnail(), holder.ivImage, MallApplication.displayImageOptions);
                holder.tvSpec.setText("");
                holder.tvQuantity.setText("× " + item.getQuantity());
                // The listener reads the adapter's apply, not the row's item, so the button on
                // every row opens the same detail screen with the same sn, time and status extras.
                holder.btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's context comes from the inflater, and it must be an Activity
                        // for this cast to succeed.
                        Activity ctx = (Activity) v.getContext();
                        Intent intent = new Intent(ctx, ApplyDetailActivity.class);
                        intent.putExtra("sn", apply.getSn());
                        intent.putExtra("time", apply.getCreateDate());
                        intent.putExtra("status", apply.getStatus());
                        ctx.startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        private class Holder {

            TextView tvName;
            ImageView ivImage;
            TextView tvSpec;
            TextView tvQuantity;
            Button btnApply;

        }
    }

    /**
     * Outer adapter for the list of ApplyOrder entries. Each row embeds an AutoHeightListView so
     * that the nested item list takes its full height.
     */
    public static class ApplyOrderListAdapter extends BaseAdapter {

        private List<ApplyListModel.ApplyOrder> items;
        private LayoutInflater inflater;

        public ApplyOrderListAdapter(Context context, List<ApplyListModel.ApplyOrder> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount() || items == null) {
                return null;
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apply_order_list_item, null);

                holder = new Holder();
                holder.tvSn = (TextView) convertView.findViewById(R.id.tv_order_sn);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_order_time);
                // The layout must declare an AutoHeightListView under lv_item_lst, or this cast
                // throws ClassCastException.
                holder.lvItems = (AutoHeightListView) convertView.findViewById(R.id.lv_item_lst);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ApplyListModel.ApplyOrder order = (ApplyListModel.ApplyOrder) getItem(position);
            if (order != null) {
                holder.tvSn.setText(order.getSn());
                holder.tvTime.setText(order.getCreateDate());

                // Uses the same per-bind rebuild as ApplyListAdapter, here feeding
                // ApplyOrderItemListAdapter with this row's order.
                holder.lvItems.setAdapter(new ApplyOrderItemListAdapter(convertView.getContext(), order));
            }

            return convertView;
        }

        private class Holder {

            TextView tvSn;
            TextView tvTime;
            AutoHeightListView lvItems;

        }

    }

    /**
     * Inner adapter for one order's items; each row's button starts the service-creation screen
     * for that order.
     */
    public static class ApplyOrderItemListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ApplyListModel.ApplyOrder order;

        public ApplyOrderItemListAdapter(Context context, ApplyListModel.ApplyOrder order) {
            this.order = order;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (order == null) {
                return 0;
            }

            // Assumes getItems() is non-null whenever order is non-null.
            return order.getItems().size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount() || order == null) {
                return null;
            }

            return order.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.apply_order_item_list_item, null);
                holder = new Holder();

                holder.tvName = (TextView) convertView.findViewById(R.id.tv_item_name);
                holder.ivImage = (ImageView) convertView.findViewById(R.id.iv_thumbnail);
                holder.tvSpec = (TextView) convertView.findViewById(R.id.tv_item_spec);
                holder.tvQuantity = (TextView) convertView.findViewById(R.id.tv_item_quantity);
                holder.btnApply = (Button) convertView.findViewById(R.id.btn_item_apply);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ApplyListModel.ApplyOrderItem item = (ApplyListModel.ApplyOrderItem) getItem(position);
            if (item != null) {
                holder.tvName.setText(item.getName());
                ImageLoader.getInstance().displayImage(item.getThumbnail(), holder.ivImage, MallApplication.displayImageOptions);
                // A spec that is null, empty or the literal text "null" hides the field. Both
                // branches set visibility because a recycled row may have been hidden before.
                if (item.getSpec() == null || "".equals(item.getSpec()) || "null".equals(item.getSpec())) {
                    holder.tvSpec.setVisibility(View.GONE);
                } else {
                    holder.tvSpec.setVisibility(View.VISIBLE);
                    holder.tvSpec.setText(item.getSpec());
                }

                holder.tvQuantity.setText("× " + item.getQuantity());

                // Captured as final for use in the listener; the row's context must be an
                // Activity.
                final Activity activity = (Activity) convertView.getContext();
                // Re-attached on every bind so that a recycled row's button targets this order's
                // sn.
                holder.btnApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ApplyCreateServiceActivity.class);
                        intent.putExtra("sn", order.getSn());
                        // Request code 50 is the value the hosting activity receives in
                        // onActivityResult when the service-creation screen returns.
                        activity.startActivityForResult(intent, 50);
                    }
                });
            }

            return convertView;
        }

        private class Holder {

            TextView tvName;
            ImageView ivImage;
            TextView tvSpec;
            TextView tvQuantity;
            Button btnApply;

        }
    }
}
