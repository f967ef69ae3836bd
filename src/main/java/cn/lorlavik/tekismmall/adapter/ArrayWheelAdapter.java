/*
 * Feeds a wheel picker from a fixed array. Each element becomes a single-line centred TextView
 * showing its toString(), and an empty row is a blank TextView of the same style.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter showing each array element's toString() as a centred text row.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private Context context;
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Calls toString() on the element, so the index must lie within the array and the element
        // must be non-null.
        return textView(convertView, items[index].toString());
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return textView(convertView, "");
    }

    private TextView textView(View convertView, String text) {
        // A recycled view is reused only when it is a TextView. Otherwise a new one is created
        // with the stored context.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        tv.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so 16 follows the user's font scale.
        tv.setTextSize(16);
        tv.setTextColor(0xff333333);
        tv.setSingleLine();
        tv.setText(text);
        return tv;
    }

    // The array never changes, so there is nothing to notify observers of.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }
}
