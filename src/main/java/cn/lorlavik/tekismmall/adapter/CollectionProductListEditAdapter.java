/*
 * Shows a product list two products per row, each cell with a photo, name, price, id text and a
 * checkbox, and tracks which product ids are checked. getView maps a row position to a slice of at
 * most two maps from dataList, reuses or builds a CellHolder, and passes the slice to bindData,
 * which fills the holder's views. The holder field is shared state: getView assigns it before
 * createCellHolder or bindData runs, and both methods work through it. Checkbox clicks add or
 * remove ids in the public isSelected list, and bindData reads that list so recycled rows show the
 * right state.
 */
package cn.lorlavik.tekismmall.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.MallApplication;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionProductListEditAdapter extends BaseAdapter {

    /**
     * Log tag used by getView.
     */
    private String Tag = "CollectionProductListEditAdapter";

    protected LayoutInflater mInflater = null;

    protected Context mcontext;

    /**
     * The constructor replaces this with the caller's list reference, so the adapter reads the
     * caller's list directly and changes there show once the list view redraws.
     */
    public List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

    /**
     * Holder of the row currently being bound; set in getView and read by createCellHolder and
     * bindData, so those two must only run after getView has assigned it.
     */
    CellHolder holder = null;

    /**
	 * 图片加载
	 */
	private ImageLoader newImageLoader;
    
    /**
     * 选中的id
     */
    public List<Integer> isSelected = new ArrayList<Integer>();
    

    public CollectionProductListEditAdapter( Context mcontext, List<Map<String, Object>> data) {
        this.mcontext = mcontext;
        dataList = data;
        mInflater = LayoutInflater.from(mcontext);
		newImageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        // Rows needed for two items per row, rounding up: 5 items give 5/2+1 = 3 rows, 4 items
        // give 2 rows, and an empty list gives 0.
        if (dataList.size() % 2 > 0) {
            return dataList.size() / 2 + 1;
        } else {
            return dataList.size() / 2;
        }

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Fills the current holder from childs, which holds one or two product maps; an empty list
     * leaves the row as it was. Each map needs proId as integer text, plus price and name;
     * imageUrl is optional.
     */
    public void bindData(final List<Map<String, Object>> childs) {
        if (childs.size() > 0) {
            Map<String, Object> map1 = childs.get(0);
            if(map1!=null && map1.get("imageUrl")!=null)
            {
            	// Loads the image through the shared ImageLoader with the app-wide display
            	// options.
            	newImageLoader.displayImage(map1.get("imageUrl").toString(),
					holder.good_cell_photo_one, MallApplication.displayImageOptions);
                // Falls back to the no-product background when the view still has no drawable
                // right after the display call.
                if(holder.good_cell_photo_one.getDrawable() == null)
                holder.good_cell_photo_one.setBackgroundResource(R.drawable.noproduct);
            }
            // Integer.valueOf throws NumberFormatException when proId is not integer text.
            final Integer oneproId = Integer.valueOf(map1.get("proId").toString());
            // Checkbox state is restored from isSelected on every bind because the view may be
            // recycled from another row.
            if (isSelected.contains(oneproId)) {
				holder.good_cell_checkbox_one.setChecked(true);
			} else {
				holder.good_cell_checkbox_one.setChecked(false);
			}
            holder.good_cell_checkbox_one
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isSelected.contains(oneproId)) {
                                // The argument is an Integer object, so List.remove(Object)
                                // removes the id by value rather than the element at that index.
                                isSelected.remove(oneproId);
                            } else {
                                isSelected.add(oneproId);
                            }
                        }
                    });
            
            
            holder.good_cell_price_one.setText(map1.get("price").toString());
            holder.good_cell_name_one.setText(map1.get("name").toString());
            // Round-trips proId through Integer, so "007" is shown as 7.
            holder.good_cell_id_one.setText(Integer.valueOf(map1.get("proId").toString()).toString());
            // A second product exists only when the slice has two maps.
            if (childs.size() > 1) {
                holder.good_cell_two.setVisibility(View.VISIBLE);

                Map<String, Object> map2 = childs.get(1);
                if(map2!=null && map2.get("imageUrl")!=null)
                {
                	newImageLoader.displayImage(map2.get("imageUrl").toString(),
    					holder.good_cell_photo_two, MallApplication.displayImageOptions);
                	if(holder.good_cell_photo_two.getDrawable() == null)
                		holder.good_cell_photo_two.setBackgroundResource(R.drawable.noproduct);
                }

                final Integer twoproId = Integer.valueOf(map2.get("proId").toString());
                if (isSelected.contains(twoproId)) {
    				holder.good_cell_checkbox_two.setChecked(true);
    			} else {
    				holder.good_cell_checkbox_two.setChecked(false);
    			}
                holder.good_cell_checkbox_two
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isSelected.contains(twoproId)) {
                                    isSelected.remove(twoproId);
                                } else {
                                    isSelected.add(twoproId);
                                }
                            }
                        });

                holder.good_cell_price_two.setText(map2.get("price").toString());
                holder.good_cell_name_two.setText(map2.get("name").toString());
                holder.good_cell_id_two.setText(Integer.valueOf(map2.get("proId").toString()).toString());

               
                holder.good_cell_photo_two.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

            } else {
                // INVISIBLE rather than GONE keeps the empty second cell's space in the layout.
                holder.good_cell_two.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Looks up both halves of the row layout by id, then the shared child ids inside each half,
     * and stores them in the holder field, which must already be assigned. A missing half leaves
     * its holder fields unset.
     */
    public CellHolder createCellHolder(View cell) {
        LinearLayout good_cell_one = (LinearLayout) cell
                .findViewById(R.id.good_item_one);
        LinearLayout good_cell_two = (LinearLayout) cell
                .findViewById(R.id.good_item_two);

        if (good_cell_one != null) {
            holder.good_cell_one = good_cell_one;
            holder.good_cell_photo_one = (ImageView) good_cell_one
                    .findViewById(R.id.gooditem_photo);
            holder.good_cell_name_one = (TextView) good_cell_one
                    .findViewById(R.id.gooditem_name);
            holder.good_cell_price_one = (TextView) good_cell_one
                    .findViewById(R.id.gooditem_price);
            holder.good_cell_id_one = (TextView) good_cell_one
                    .findViewById(R.id.gooditem_id);
            holder.good_cell_checkbox_one = (CheckBox) good_cell_one
                    .findViewById(R.id.gooditem_checkBox);
        }

        if (good_cell_two != null) {
            holder.good_cell_two = good_cell_two;

            holder.good_cell_photo_two = (ImageView) good_cell_two
                    .findViewById(R.id.gooditem_photo);
            holder.good_cell_name_two = (TextView) good_cell_two
                    .findViewById(R.id.gooditem_name);
            holder.good_cell_price_two = (TextView) good_cell_two
                    .findViewById(R.id.gooditem_price);
            holder.good_cell_checkbox_two = (CheckBox) good_cell_two
                    .findViewById(R.id.gooditem_checkBox);
            holder.good_cell_id_two = (TextView) good_cell_two.findViewById(R.id.gooditem_id);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Builds a row view and holder when no view is recycled, otherwise takes the holder from the
     * view's tag, then binds the row's slice.
     */
    @Override
    public View getView(int position, View cellView, ViewGroup parent) {

        Log.i(Tag, "position : " + position + " ,cellView: " + cellView);

        if (cellView == null) {
            cellView = mInflater.inflate(R.layout.collection_cell_edit, null);
            // createCellHolder fills the holder field rather than creating one, so a fresh holder
            // must be in place before the call.
            holder = new CellHolder();
            holder = createCellHolder(cellView);
            cellView.setTag(holder);
        } else {
            holder = (CellHolder) cellView.getTag();
        }

        List<Map<String, Object>> childs = new ArrayList<Map<String, Object>>();

        // Row 2 in a five-item list: pos = 4, n = min(2, 5 - 4) = 1, so the slice is item 4 alone.
        int pos = position * 2;
        int count = dataList.size();
        int n = count - pos >= 2 ? 2 : (count - pos);
        // subList gives a view backed by dataList, not a copy.
        childs = dataList.subList(pos, pos + n);
        bindData(childs);

        return cellView;
    }

    /**
     * Cached views of one row: fields ending in one belong to the first product cell, fields
     * ending in two to the second.
     */
    class CellHolder {

        public TextView good_cell_price_one;

        public TextView good_cell_name_one;

        public TextView good_cell_price_two;

        public TextView good_cell_name_two;

        public ImageView good_cell_photo_one;

        public ImageView good_cell_photo_two;

        public CheckBox good_cell_checkbox_one;

        public CheckBox good_cell_checkbox_two;

        public LinearLayout good_cell_one;

        public LinearLayout good_cell_two;

        public TextView good_cell_id_one;

        public TextView good_cell_id_two;
        
    }
}
