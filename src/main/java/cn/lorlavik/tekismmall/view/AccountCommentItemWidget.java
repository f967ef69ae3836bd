/*
 * A custom layout for one order line on the comment screen: it shows the product and lets the user
 * give a 1–5 star rating and a comment of at most maxnum characters. bindData must be called after
 * inflation; it looks up the child views, fills them from the OrderItem and sets the editable or
 * read-only state. Stars map to a score in steps of 20 that is written back into the bound item
 * and sent with the comment. Saving hands the comment to the hosting AccountCommentActivity, which
 * must be the widget's Context: it fills that activity's send parameters, marks the item as
 * published in its map, and wakes the thread waiting on its sendData object.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AccountCommentActivity;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.entity.OrderItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class AccountCommentItemWidget extends LinearLayout {

	private Context mContext;
	private ImageLoader newImageLoader;
	private ImageView iv_product;//商品图片
	private TextView tv_name;//商品名称
	private TextView tv_spec;//商品规格
	private TextView tv_status;//状态
	private TextView tv_price;//价格
	private TextView tv_count;//数量
	private TextView tv_itemId;//订单项ID
	private TextView tv_num;
	public RatingBar rb_comment;//商品评分
	public EditText et_comment;//编辑评论
	public TextView tv_save;//评论
	private OrderItem item;
	private Long itemId;
	private int position;
	private int level = 0;
	/**
	 * Score of the current star choice, 20 per star; it stays 100 until the rating changes.
	 */
	private int commentScore = 100;
	/**
	 * Comment length limit, also used for the remaining-characters counter.
	 */
	private int maxnum = 200;
	
	public AccountCommentItemWidget(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.mContext = context;
		this.newImageLoader = ImageLoader.getInstance();
	}
	
    
    private void settingWidget() {
    	// Views are found once and cached, so repeated binds of the same widget skip the lookups.
    	if(tv_num == null) tv_num = (TextView)this.findViewById(R.id.tv_num_comment);
    	if(iv_product == null) iv_product = (ImageView)this.findViewById(R.id.iv_product);
    	if(tv_name == null) tv_name = (TextView)this.findViewById(R.id.tv_name);
    	if(tv_spec == null) tv_spec = (TextView)this.findViewById(R.id.tv_spec);
    	if(tv_status == null) tv_status = (TextView)this.findViewById(R.id.tv_status);
    	if(tv_price == null) tv_price = (TextView)this.findViewById(R.id.tv_price);
    	if(tv_count == null) tv_count = (TextView)this.findViewById(R.id.tv_count);
    	if(tv_itemId == null) tv_itemId = (TextView)this.findViewById(R.id.tv_itemId);
    	if(rb_comment == null) rb_comment = (RatingBar)this.findViewById(R.id.rb_comment);
    	if(et_comment == null) et_comment = (EditText)this.findViewById(R.id.et_comment);
    	if(tv_save == null) tv_save = (TextView)this.findViewById(R.id.tv_save);
    	// While a finger is on the comment box the parent may not intercept touches, so the box
    	// can scroll its own text inside a scrolling container; ACTION_UP gives control back.
    	// Returning false lets the EditText still handle the event.
    	et_comment.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.et_comment) {   
					v.getParent().requestDisallowInterceptTouchEvent(true);   
					if (event.getAction() == MotionEvent.ACTION_UP) {   
						v.getParent().requestDisallowInterceptTouchEvent(false);   
					}   
			        }   
				return false; 
			}
		});
	}
    
    /**
     * A null item leaves every view as it was; status is shown as given.
     */
    public void bindData(OrderItem item,int position,String status) {
    	settingWidget();
    	if(item != null){
    		if(item.thumbnail != null) {
				// The image may load asynchronously, so when no drawable is set straight after the
				// call the placeholder background shows meanwhile.
				newImageLoader.displayImage(item.thumbnail, iv_product, MallApplication.displayImageOptions);
				if(iv_product.getDrawable() == null){
					iv_product.setBackgroundResource(R.drawable.noproduct);
				}
    		}
    		tv_name.setText(item.fullName);
    		String spec = "";
    		// A specification that is the literal text "null" is shown as an empty string.
    		if(item.specification != null && !item.specification.equals("null")){
    			spec = item.specification;
				
    		}
    		tv_spec.setText(spec);
    		tv_status.setText(status);
    		tv_price.setText(item.price);
    		tv_count.setText("×"+item.quantity+"");
    		tv_itemId.setText(item.id+"");
    		// The id shown in tv_itemId is what saving reads back as the comment's item key.
    		itemId = item.id;
    		this.item = item;
    		this.position = position;
    		
    		et_comment.requestFocus();
    		et_comment.addTextChangedListener(watcher);
    		rb_comment.setOnRatingBarChangeListener(ratingBarChangeListener);
    		tv_save.setOnClickListener(saveClickListener);
    		
    		// An item commented on the server is fully read-only and shows its stored score; a
    		// deleted comment gets the blocked-comment message instead of the already-commented
    		// one.
    		if(item.isCommented){
    			tv_save.setEnabled(false);
    			tv_save.setTextColor(0xffc3c3c3);
    			rb_comment.setIsIndicator(true);
    			if(item.isDeleted) {
    				et_comment.setText("不当言论，已被屏蔽");
    				et_comment.setTextColor(0xffff0000);
    			}else{
    				et_comment.setText("您已评论过此商品！");
    				et_comment.setTextColor(0xffff0000);
    			}
        		et_comment.setEnabled(false);
        		rb_comment.setRating(scoreToRating(item.score));
    		}else{
    			// Items already submitted from this screen are locked as well, showing this
    			// widget's current commentScore rather than item.score.
    			if(((AccountCommentActivity)mContext).isPublisd.get(item.id)){
    				tv_save.setEnabled(false);
        			tv_save.setTextColor(0xffc3c3c3);
        			rb_comment.setIsIndicator(true);
            		et_comment.setEnabled(false);
            		rb_comment.setRating(scoreToRating(commentScore));
    			}else{
    				tv_save.setEnabled(true);
    				rb_comment.setIsIndicator(false);
            		et_comment.setEnabled(true);
    			}
    		}
    	}
    }
    
    /**
     * Converts 20/40/60/80/100 to 1–5 stars; any other score, e.g. 50 or 0, shows as 5 stars.
     */
    private float scoreToRating(int score){
    	float stars = 5.0f;
    	switch (score) {
		case 20:
			stars = 1;
			break;
		case 40:
			stars = 2;
			break;
		case 60:
			stars = 3;
			break;
		case 80:
			stars = 4;
			break;
		case 100:
			stars = 5;
			break;
		default:
			break;
		}
    	return stars;
    }
    
    /***保存********************************************/
	private View.OnClickListener saveClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String comment = et_comment.getText().toString();
			// A comment of only whitespace counts as empty and is not sent.
			if("".equals(comment.trim())){
				Toast.makeText(v.getContext(), "请先输入评论内容", Toast.LENGTH_SHORT).show();
			}else{
				//发送数据
				Map<String, String> commentData = new HashMap<String, String>();
				commentData.put("item", tv_itemId.getText().toString());
				commentData.put("comment", comment);
				// Only the latest save is held: the activity's previous parameter map is cleared
				// and replaced by this one.
				commentData.put("score", commentScore+"");
				((AccountCommentActivity)mContext).sendDataParams.clear();
				((AccountCommentActivity)mContext).sendDataParams = commentData;
				((AccountCommentActivity)mContext).isPublisd.put(Long.valueOf(tv_itemId.getText().toString()), true);
				//唤醒发送评论线程
				synchronized (((AccountCommentActivity)mContext).sendData) {
					((AccountCommentActivity)mContext).sendData.notify();
				}
			}
		}
	};
	
	private RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener() {
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// The rating is truncated, so 3.5 stars gives 60; 0 stars falls to the default and
			// gives 100.
			switch ((int) rating) {
			case 1:
				commentScore = 20;
				break;
			case 2:
				commentScore = 40;
				break;
			case 3:
				commentScore = 60;
				break;
			case 4:
				commentScore = 80;
				break;
			case 5:
				commentScore = 100;
				break;
	
			default:
				commentScore = 100;
				break;
			}
			// Writing the score into the bound item keeps it when the widget is bound to that item
			// again; this needs bindData to have set item before any rating change.
			item.score = commentScore;
		}
	};
	/**评论文本改变监听**/
	private TextWatcher watcher = new TextWatcher() {
		private CharSequence temp;  
        private int selectionStart;
        private int selectionEnd; 
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			temp = s;  
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Shows the characters left, e.g. 180 typed with a limit of 200 shows 20.
			tv_num.setText((maxnum - et_comment.getText().length()) + "");  
            selectionStart = et_comment.getSelectionStart();  
            selectionEnd = et_comment.getSelectionEnd();  
            // Past maxnum, the characters over it before the cursor are removed and the cursor is
            // put back. Calling setText here runs this watcher again.
            if (temp.length() > maxnum) {  
                // With a limit of 200, 203 characters and the cursor at 150, positions 147 to 150
                // are removed, so the newest typed characters are what gets cut.
                s.delete(selectionStart - (temp.length() - maxnum), selectionEnd);  
                int tempSelection = selectionStart;  
                et_comment.setText(s);  
                et_comment.setSelection(tempSelection);  
            }		
        }
	};
	
}
