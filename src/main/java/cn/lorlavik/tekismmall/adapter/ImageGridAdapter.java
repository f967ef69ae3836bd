/*
 * Shows a grid of local images, loads their thumbnails through a BitmapCache owned by this
 * adapter, and lets a tap toggle each item's isSelected flag. New picks are blocked once
 * Bimp.selectedPaths.size() plus the picks made here reaches 4. At that cap, a tap on an
 * unselected item only posts a what=0 message to the given Handler. Each select or deselect
 * updates selectTotal and map together, then reports the new count to the TextCallback if one is
 * set.
 */
package cn.lorlavik.tekismmall.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.entity.Bimp;
import cn.lorlavik.tekismmall.entity.BitmapCache;
import cn.lorlavik.tekismmall.entity.ImageItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of local images with thumbnails loaded through BitmapCache; taps toggle selection, capped
 * at 4 together with Bimp.selectedPaths.
 */
public class ImageGridAdapter extends BaseAdapter{

    Activity act;
    /**
     * Target of the what=0 message sent when a new pick is refused at the cap.
     */
    private Handler mHandler;
    class Holder
    {
        private ImageView iv;
        private ImageView selected;
        private TextView text;
    }

    /**
     * Receives the new selectTotal after every select or deselect made by a tap.
     */
    public interface TextCallback{
             void onListen(int count);
       }
    /**
     * Stays null until setTextCallback is called; taps still change selection then, and only the
     * count report is skipped.
     */
    private TextCallback textcallback = null;
    public void setTextCallback(TextCallback listener){
             textcallback = listener;
       }
    /**
     * Held as passed in; getCount treats null as empty, but getView and the click handler index it
     * without a check.
     */
    List<ImageItem> dataList;
    BitmapCache cache;
    final String TAG = getClass().getSimpleName();
	
	public ImageGridAdapter(Activity act,List<ImageItem> list,Handler mHandler)
    {
        this.act = act;
        dataList=list;
        cache=new BitmapCache();
        this.mHandler = mHandler;
	}
	
	@Override
	public int getCount() {
		int count = 0;
        if (dataList != null)
        {
            count = dataList.size();
        }
        return count;
	}

	
	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView and the click handler read dataList directly
		// instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Holds the path of each item picked through this adapter as both key and value; a deselect
	 * removes that path again.
	 */
	public Map<String, String> map= new HashMap<String, String>();	
	/**
	 * Counts only picks made through this adapter; the cap adds it to Bimp.selectedPaths.size().
	 */
	private int selectTotal=0;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		View rowView = convertView;
        // A row and its Holder are built only when no recycled view is offered; otherwise the
        // Holder stored in the tag is reused.
        if (rowView == null)
        {

            holder=new Holder();
            rowView = View.inflate(act, R.layout.item_image_grid, null);
            holder.iv=(ImageView) rowView.findViewById(R.id.image_itemimggrid);
            holder.selected=(ImageView) rowView.findViewById(R.id.isselecteds);
            holder.text=(TextView) rowView.findViewById(R.id.item_image_grid_text);
            rowView.setTag(holder);
        }
        else
        {
            holder = (Holder) rowView.getTag();
        }
        final ImageItem item=dataList.get(position);
        // Marks which path this view now shows, so callback can reject a bitmap that arrives after
        // the view was reused for another row.
        holder.iv.setTag(item.imagePath);
        cache.displayBmp(holder.iv, item.thumbnailPath, item.imagePath, callback);
        // Both branches set the overlay, because a recycled view may still show the previous row's
        // selection state.
        if (item.isSelected)
        {
            holder.selected.setImageResource(R.drawable.icon_data_select);
            holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);

        }else{
            holder.selected.setImageResource(-1);
            holder.text.setBackgroundColor(0x00000000);
		}
        // A new listener is bound on each call so that it closes over this row's item and holder.
        holder.iv.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                    final String path = dataList.get(position).imagePath;
                    // Below the cap a tap toggles either way. E.g. selectedPaths holds 2 and selectTotal is
                    // 1: 3 < 4, so a new pick is allowed and brings the total to 4, after which
                    // only deselecting works.
                    if(Bimp.selectedPaths.size()+selectTotal<4){
    				item.isSelected = !item.isSelected;
                    if (item.isSelected)
                    {
                        holder.selected.setImageResource(R.drawable.icon_data_select);
                        holder.text.setBackgroundResource(R.drawable.bgd_relatly_line);
                        selectTotal++;
            			if(textcallback!=null)
            				textcallback.onListen(selectTotal);	
            			map.put(path, path);	
                    }	
    				else if(!item.isSelected)
                    {
                        holder.selected.setImageResource(-1);
                        holder.text.setBackgroundColor(0x00000000);
                        selectTotal--;		
            			if(textcallback!=null)
            				textcallback.onListen(selectTotal);
            			map.remove(path);		
                    }		
                    }else if(Bimp.selectedPaths.size()+selectTotal>=4){
                    	// At the cap only a selected item responds, and it is deselected the same
                    	// way as below the cap.
                    	if(item.isSelected){
                    		item.isSelected = !item.isSelected;
                    		holder.selected.setImageResource(-1);
                    		holder.text.setBackgroundColor(0x00000000);
                    		selectTotal--;	
                    		if(textcallback!=null)
                    			textcallback.onListen(selectTotal);
                    		map.remove(path);		
                    	}else{
                    		// The unselected item stays unchanged; any notice to the user is left
                    		// to whatever handles message 0 on mHandler.
                    		Message.obtain(mHandler, 0).sendToTarget();
                    	}    	                    
                    }
            }
        });
		
		return rowView;
	}
	 BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
	        @Override
	        public void imageLoad(ImageView imageView, Bitmap bitmap,
	                Object... params) {
	            if (imageView != null && bitmap != null) {
	                String url = (String) params[0];
	                // The first extra param must equal the view's tag; a mismatch means the view
	                // now shows another path, so the bitmap is logged and dropped.
	                if (url != null && url.equals(imageView.getTag())) {
	                    imageView.setImageBitmap(bitmap);
	                } else {
	                    Log.e(TAG, "callback, bmp not match");
	                }
	            } else {
	                Log.e(TAG, "callback, bmp null");
	            }
	        }
	    };
}
