/*
 * Intro pager shown on first launch: three drawable pages in a PageAwareViewFlipper, changed by
 * horizontal swipes, with three dot indicators and a button that leads to MainActivity. init loads
 * each page image scaled to its ImageView, wires a page-change listener that moves the selected
 * dot, and a touch listener that turns swipes into showPrevious or showNext. That listener uses
 * button, which onCreate assigns just after init; pages only change on user touch, after onCreate
 * has returned. Swipes stop at the first and last page, so the flipper never wraps around.
 */
package cn.lorlavik.tekismmall.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.util.BitmapUtils;
import cn.lorlavik.tekismmall.view.PageAwareViewFlipper;

public class StartPagerActivity extends FragmentActivity {
    private static final String TAG = StartPagerActivity.class
            .getSimpleName();
    /**
     * Page drawables in display order; their count also bounds forward swipes.
     */
    private static final int[] images = new int[] { R.drawable.firstimg1,
            R.drawable.firstimg2, R.drawable.firstimg3};
    private PageAwareViewFlipper flipper;
    private ImageView button;
    ImageView imgdot1,imgdot2,imgdot3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_pager);
        init();
        button = (ImageView)this.findViewById(R.id.button);
        //重置dot图标，选中第一个
        initDots();
        // Page 0 shows first, so its dot starts selected.
        imgdot1.setImageResource(R.drawable.dot_selected);
        // The button is how the user leaves the intro; finishing removes the pager from the back
        // stack.
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Intent intent = new Intent();
                intent.setClass(StartPagerActivity.this,MainActivity.class);
                startActivity(intent);
                StartPagerActivity.this.finish();
            }
        });
    }


    private void init() {
        imgdot1 = (ImageView) this.findViewById(R.id.img_dot1);
        imgdot2 = (ImageView) this.findViewById(R.id.img_dot2);
        imgdot3 = (ImageView) this.findViewById(R.id.img_dot3);

        flipper = (PageAwareViewFlipper) this.findViewById(R.id.image_pager);
        // Only as many pages as both the array and the flipper's children allow get images; e.g. 4
        // children and 3 images fill the first 3.
        int count = flipper.getChildCount();
        for (int i = 0; i < images.length && i < count; i++) {
            ImageView image = (ImageView) flipper.getChildAt(i);
            displayImage(image, images[i]);
        }
        // Clears all dots and then selects the one for newPage; reaching page 2 reveals the
        // button, which stays visible after swiping back.
        flipper.setOnPageChangedListener(new PageAwareViewFlipper.OnPageChangedListener() {

            @Override
            public void onPageChanged(int oldPage, int newPage) {
                initDots();
                switch (newPage) {
                    case 0:
                        imgdot1.setImageResource(R.drawable.dot_selected);

                        break;
                    case 1:
                        imgdot2.setImageResource(R.drawable.dot_selected);

                        break;
                    case 2:
                        imgdot3.setImageResource(R.drawable.dot_selected);
                        button.setVisibility(View.VISIBLE);

                        break;
                }
            }
        });

        // Records where a touch starts and, on release, decides from the distance moved whether to
        // change page.
        flipper.setOnTouchListener(new View.OnTouchListener() {
            private float x = 0;
            private float y = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    x = event.getX();
                    y = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Deltas from press to release; positive sx means the finger moved right.
                    final float sx = event.getX() - x;
                    final float sy = event.getY() - y;
                    // Only mostly horizontal gestures count, so vertical drags are ignored.
                    if (Math.abs(sx) > Math.abs(sy)) {
                        final ViewFlipper flipper = ((ViewFlipper) v);
                        final int child = flipper.getDisplayedChild();
                        // A right swipe of more than 80 px goes back unless already on page 0;
                        // e.g. down at x=100 and up at x=200 gives sx=100 and shows the previous
                        // page.
                        if (sx > 80 && child > 0) {
                            flipper.setInAnimation(StartPagerActivity.this,
                                    R.anim.push_right_in);
                            flipper.setOutAnimation(StartPagerActivity.this,
                                    R.anim.push_right_out);
                            flipper.showPrevious();
                        } else if (sx < -80 && child < images.length - 1) {
                            flipper.setInAnimation(StartPagerActivity.this,
                                    R.anim.push_left_in);
                            flipper.setOutAnimation(StartPagerActivity.this,
                                    R.anim.push_left_out);
                            flipper.showNext();
                        }
                    }
                }
                // Returning true on ACTION_DOWN is what makes the ACTION_UP of the same gesture
                // arrive here.
                return true;
            }
        });
    }


    //初始化Dot Image,将其设置为“未选中”状态
    private void initDots() {
        imgdot1.setImageResource(R.drawable.dot_unselected);
        imgdot2.setImageResource(R.drawable.dot_unselected);
        imgdot3.setImageResource(R.drawable.dot_unselected);

    }


    /**
     * Measures the ImageView with no size limit to get its natural size, then decodes the drawable
     * sampled down to that size to save memory; a null view or negative id is skipped.
     */
    private void displayImage(final ImageView image, int resId) {
        if (image == null || resId < 0)
            return;

        int iw = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int ih = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        image.measure(iw, ih);

        int width = image.getMeasuredWidth();
        int height = image.getMeasuredHeight();

        Bitmap bitmap = BitmapUtils.decodeSampledBitmapByResource(
                getResources(), resId, width, height);
        image.setImageBitmap(bitmap);
    }


}
