/*
 * Lists the user's delivery addresses, each with consignee, phone, area plus street, a default
 * radio button, and edit and delete buttons. Choosing a default marks that address, clears the
 * flag on all others through resetDefault, rebinds, and then tells the
 * OnAddressDefaultChangedListener. Edit opens AddAddressActivity with the address wrapped in an
 * AddAddressModel whose origin is the address list. Delete asks for confirmation, tells the
 * OnAddressDeletedListener, then removes the entry from the list given to the constructor and
 * rebinds.
 */
package cn.lorlavik.tekismmall.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AddAddressActivity;
import cn.lorlavik.tekismmall.fragment.WarnDialogFragment;
import cn.lorlavik.tekismmall.model.AddAddressModel;
import cn.lorlavik.tekismmall.model.EditOrderAddress;

import java.util.List;

public class AddressContentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    /**
     * The caller's own list; deletion removes from it directly, so the caller's list shrinks too.
     */
    private List<EditOrderAddress> items;
    private OnAddressDeletedListener onAddressDeletedListener;
    private OnAddressDefaultChangedListener onAddressDefaultChangedListener;


    public AddressContentAdapter(Context context, List<EditOrderAddress> items) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
    }

    public int getCount() {
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions, and any position when the list is null, give null, and getView
        // then leaves the row unbound.
        if(position >= 0 && position < getCount()) {
            return items != null?items.get(position):null;
        } else {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.account_address_list_item, null);
            holder = new ViewHolder();
            holder.consignee = (TextView) convertView.findViewById(R.id.tv_consignee);
            holder.address = (TextView) convertView.findViewById(R.id.tv_address);
            holder.phone = (TextView) convertView.findViewById(R.id.tv_phone);
            holder.rbDefault = (RadioButton) convertView.findViewById(R.id.rb_default);
            holder.edit = (Button) convertView.findViewById(R.id.btn_address_edit);
            holder.delete = (Button) convertView.findViewById(R.id.btn_address_delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final EditOrderAddress address = (EditOrderAddress) getItem(position);
        if ( address != null ) {
            holder.consignee.setText(address.getConsignee());
            holder.phone.setText(address.getPhone());
            // Cleared before setChecked so restoring a recycled row's state does not fire the
            // listener left from the previous address.
            holder.rbDefault.setOnCheckedChangeListener(null);

            if ( address.isDefault() ) {
                holder.rbDefault.setChecked(true);
            } else {
                holder.rbDefault.setChecked(false);
            }
            // The address rides on the button's tag, and the listener reads it back from there for
            // the row the button shows now.
            holder.rbDefault.setTag(address);
            holder.rbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isChecked is never read: every call marks the tagged address as default, and
                    // a RadioButton outside a group can only be checked by the user, not
                    // unchecked.
                    EditOrderAddress address = (EditOrderAddress) buttonView.getTag();
                    address.setDefault(true);
                    // Runs before the listener, so by the time it is told, the list holds a single
                    // default and has been rebound.
                    resetDefault(address);
                    if ( onAddressDefaultChangedListener != null ) {
                        onAddressDefaultChangedListener.onAddressDefaultChange(address);
                    }
                }
            });

            // The ternary covers the whole concatenation: a null area name gives an empty line,
            // otherwise area name and address are joined with no separator.
            holder.address.setText(address.getAreaName() == null ? "" : address.getAreaName() + address.getAddress());

            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    AddAddressModel addAddressModel = new AddAddressModel();
                    // The origin tells AddAddressActivity the request came from the address list,
                    // carrying the existing address to edit.
                    addAddressModel.setOrigin(AddAddressModel.Origin.address_list);
                    addAddressModel.setAddress(address);
                    bundle.putSerializable("ADD_ADDRESS_DATA", addAddressModel);
                    intent.putExtras(bundle);
                    // The row's context must be an Activity for this cast and startActivity to
                    // work.
                    Activity activity = (Activity)v.getContext();
                    intent.setClass(activity, AddAddressActivity.class);
                    activity.startActivity(intent);
                }
            });

            holder.delete.setOnClickListener(null);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Removal happens only in the dialog's OK callback, so cancelling leaves the
                    // list untouched.
                    WarnDialogFragment exitFragment = WarnDialogFragment.newInstance("确定要删除该地址?", new WarnDialogFragment.OnOkListener() {
                        public void onOk() {
                            if(AddressContentAdapter.this.onAddressDeletedListener != null) {
                                // Notified before the address leaves items, and the adapter
                                // removes the entry itself after the listener returns.
                                AddressContentAdapter.this.onAddressDeletedListener.onAddressDeleted(address);
                            }
                            items.remove(address);
                            notifyDataSetChanged();
                        }
                    });
                    exitFragment.show(((Activity)v.getContext()).getFragmentManager(), "WARN_DIALOG_FRAGMENT");
                }
            });
        }

        return convertView;
    }
    /**
     * Clears the flag on every address not equal to selected, then rebinds. For example, with A as
     * default and C chosen, C is set true, A becomes false and B stays false, leaving one default.
     * Matching uses equals, so every entry equal to selected keeps its flag.
     */
    protected void resetDefault(EditOrderAddress selected) {
        for (EditOrderAddress v : items) {
            if ( !v.equals(selected) ) {
                v.setDefault(false);
            }
        }
        notifyDataSetChanged();
    }

    public void setOnAddressDefaultChangedListener(OnAddressDefaultChangedListener onAddressDefaultChangedListener) {
        this.onAddressDefaultChangedListener = onAddressDefaultChangedListener;
    }

    public void setOnAddressDeletedListener(OnAddressDeletedListener onAddressDeletedListener) {
        this.onAddressDeletedListener = onAddressDeletedListener;
    }

    public class ViewHolder {
        TextView consignee;
        TextView address;
        TextView phone;
        RadioButton rbDefault;
        Button edit;
        Button delete;

    }

    public interface OnAddressDeletedListener {
        void onAddressDeleted(EditOrderAddress address);
    }

    public interface OnAddressDefaultChangedListener {
        void onAddressDefaultChange(EditOrderAddress address);
    }
}
