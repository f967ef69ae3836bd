/*
 * A dialog that lets the user pick an area from three linked wheels (province, city, district) and
 * reports the choice through a listener. `doSelect` is the entry point. It replaces any dialog
 * already shown under the same tag, passes the starting area path through the arguments under
 * "current", and attaches the listener directly to the new instance. `onCreate` sets the style,
 * and `onCreateView` builds the wheels and restores the starting area. The OK button reports the
 * area id, full name and id path, then dismisses.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.view.AreaSelectView;

/**
 * 类描述：地区选择对话框<br>
 */
public class AreaSelectDialogFragment extends DialogFragment {
    /**
     * The same tag is used to find an earlier dialog and to show the new one, so only one stays
     * open.
     */
    private static final String dailogTag = "AREA_SELECT_DIALOG_FRAGMENT";
    private OnAreaSelectedListener onAreaSelectedListener;      // 地区选定监听器
    private AreaSelectView areaSelectView;

    public interface OnAreaSelectedListener {
        void onAreaSelected(long areaId, String fullAreaName, long[] areaTree);
    }

    /**
     * An already shown dialog is dismissed and a new instance is shown with the new area and
     * listener.
     */
    public static void doSelect(FragmentManager manager, long[] current, OnAreaSelectedListener listener) {
        AreaSelectDialogFragment fragment = (AreaSelectDialogFragment) manager.findFragmentByTag(dailogTag);
        if (fragment != null) {
            fragment.dismiss();
        }
        fragment = new AreaSelectDialogFragment();
        // With a null current, the new instance has no arguments and the wheels start at their
        // defaults.
        if (current != null) {
            Bundle bundle = new Bundle();
            bundle.putLongArray("current", current);
            fragment.setArguments(bundle);
        }
        // The listener is stored in a field, not in the arguments.
        fragment.onAreaSelectedListener = listener;
        fragment.show(manager.beginTransaction(), dailogTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_province, container, false);

        // The ids go in province, city, district order, and the layout must contain all three.
        areaSelectView = new AreaSelectView(view
                , new int[]{R.id.id_province_pop, R.id.id_city_pop, R.id.id_district_pop});
        areaSelectView.show();

        Bundle arguments = getArguments();
        // Null arguments mean `doSelect` was given a null current, and the wheels keep their
        // defaults.
        long[] current = arguments != null ? arguments.getLongArray("current") : null;
        if (current != null) {
            areaSelectView.setCurrentArea(current);
        }

        Button btn_OK = (Button) view.findViewById(R.id.btn_ok_pop);
        btn_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, OK just closes the dialog.
                if (onAreaSelectedListener != null) {
                    onAreaSelectedListener.onAreaSelected(areaSelectView.getAreaId()
                            , areaSelectView.getFullAreaName()
                            , areaSelectView.getAreaTree());
                }
                dismiss();
            }
        });


        // Touching outside does not close the dialog.
        getDialog().setCanceledOnTouchOutside(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, with a light Holo dialog theme at minimum width.
        setStyle(AreaSelectDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    /**
     * 设置地区选定监听器
     */
    public void setOnAreaSelectedListener(OnAreaSelectedListener onAreaSelectedListener) {
        // This replaces any listener set by `doSelect`.
        this.onAreaSelectedListener = onAreaSelectedListener;
    }

}
