package cn.lorlavik.tekismmall.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel views adapter interface.
 */
public interface WheelViewAdapter {
    
    /**
     * Gets items count.
     *
     * @return the count of wheel items
     */
    public int getItemsCount();
    
    /**
     * Get a View that displays an item data
     *
     * @param index           the item index
     * @param convertView     the reusable convertView, you should check 
     *                        that this convertView is recycled
     * @param parent          the parent which this view will eventually
     * 						  be attached to
     * @return the wheel item View
     */
    public View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * Get a Empty View
     *
     * @param convertView     the reusable convertView, you should check 
     *                        that this convertView is recycled
     * @param parent          the parent which this view will eventually
     * 						  be attached to
     * @return the Empty View
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
    
    /**
     * Register an observer that is called when changes happen to the data used 
     * by this adapter.
     *
     * @param observer A DataSetObserver.
     */
    public void  registerDataSetObserver (DataSetObserver observer);
    /**
     * Unregister an observer that has previously been registered
     * with this adapter via {@link #registerDataSetObserver}.
     *
     * @param observer The object to unregister.
     */
    public void   unregisterDataSetObserver(DataSetObserver observer);
}
