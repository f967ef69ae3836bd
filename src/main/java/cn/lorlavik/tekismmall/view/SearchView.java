/*
 * Builds a horizontal search bar in code: a single-line EditText that takes the spare width,
 * followed by a RelativeLayout slot for one right-hand item. Every constructor chains to the
 * three-argument one, where all views are created. Callers reach the text field through
 * getEditText, put a view into the right slot with setRightBarItem, and switch typing on or off
 * with enableInput.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.ViewUtils;

public class SearchView extends LinearLayout{

    private EditText editText;
    private RelativeLayout rightItem;

    public SearchView(Context context) {
        this(context,null);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs) {
        this(context,attrs,0);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setBackgroundColor(getResources().getColor(R.color.nav_back_color));
        this.setGravity(Gravity.CENTER_VERTICAL);

        // Sizes are given in dp and converted to pixels: 10dp on the sides, 5dp top and bottom,
        // and a 35dp field height.
        int leftPadding = ViewUtils.calculateDpToPx(10);
        int topBottomPadding = ViewUtils.calculateDpToPx(5);
        int height = ViewUtils.calculateDpToPx(35);

        this.setPadding(leftPadding,topBottomPadding,leftPadding,topBottomPadding);

        // Weight 1 with a wrap_content width lets the field fill whatever width the right slot
        // leaves free.
        LinearLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,height,1f);
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setLayoutParams(params);
        addView(editText);
        editText.setHint("特科芯固态硬盘");

        Drawable d = getResources().getDrawable(R.drawable.search_menu);
        // Bounds are set by hand because setCompoundDrawables, unlike its intrinsic-bounds
        // variant, draws nothing without them.
        d.setBounds(0,0,d.getMinimumWidth(),d.getMinimumHeight());
        editText.setTextSize(16);
        editText.setCompoundDrawables(d,null,null,null);
        editText.setBackgroundResource(R.drawable.white_corner_back);
        editText.setPadding(topBottomPadding,0,topBottomPadding,0);
        // The keyboard shows a search action; handling it is left to whoever holds the EditText.
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The field is built in a local variable and only stored at the end.
        this.editText = editText;

        RelativeLayout rl_search_menu = new RelativeLayout(context);
        // Added after the EditText, so the slot sits at the right end.
        addView(rl_search_menu);
        this.rightItem = rl_search_menu;
    }

    /**
     *
     * @return 搜索编辑框
     */
    public EditText getEditText(){
        return this.editText;
    }

    /**
     * 设置右侧菜单项
     * @param view 菜单项
     */
    public void setRightBarItem(View view){
        // Existing children are cleared first, so the slot holds only the last view set.
        this.rightItem.removeAllViews();
        this.rightItem.addView(view);
    }

    /**
     * 是否开启编辑功能
     * @param status
     */
    public void enableInput(boolean status){
        // True gives plain text input; false sets TYPE_NULL.
        this.editText.setInputType(status?InputType.TYPE_CLASS_TEXT:InputType.TYPE_NULL);
    }
}
