/*
 * Callback receiving a WheelView's item index before and after each change.
 */
package cn.lorlavik.tekismmall.view.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
