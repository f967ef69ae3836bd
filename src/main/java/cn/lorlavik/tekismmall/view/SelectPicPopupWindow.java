/*
 * A bottom popup offering take-photo, pick-photo and cancel, inflated from popwindow_head. Both
 * photo buttons share the caller's click listener, which has to tell them apart by the clicked
 * view. Cancel and releasing a touch above the button panel both dismiss the popup. It spans the
 * full width, wraps its height, takes focus and uses the AnimBottom animation style.
 */
package cn.lorlavik.tekismmall.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.lorlavik.tekismmall.R;

public class SelectPicPopupWindow extends PopupWindow {
    private Button btn_take_photo, btn_pick_photo, btn_cancel;
    private View mMenuView;
    public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick){
        super(context);
        LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.popwindow_head, null);
        btn_take_photo = (Button) mMenuView.findViewById(R.id.pop_camear);
        btn_pick_photo = (Button) mMenuView.findViewById(R.id.pop_photo);
        btn_cancel = (Button) mMenuView.findViewById(R.id.pop_cancle);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPicPopupWindow.this.dismiss();
            }
        });
        // One listener serves both photo buttons.
        btn_pick_photo.setOnClickListener(itemsOnClick);
        btn_take_photo.setOnClickListener(itemsOnClick);
        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setAnimationStyle(R.style.AnimBottom);
        /* 实例化一个ColorDrawable颜色为半透明 */
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);
        // Dismisses on release when the touch lies above the top of the ll_pop panel; with the
        // panel top at 400 px, lifting at y = 120 closes the popup and lifting at y = 450 does
        // not.
        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int height = mMenuView.findViewById(R.id.ll_pop).getTop();
                int y = (int) motionEvent.getY();
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        SelectPicPopupWindow.this.dismiss();
                    }
                }
                // Every touch is consumed, including those inside the panel area.
                return true;
            }
        });

    }
}
