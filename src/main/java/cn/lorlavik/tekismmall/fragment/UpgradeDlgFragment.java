/*
 * Shows a dialog with no title that offers an app upgrade. showUpgradeDlg first dismisses any copy
 * already registered under the same tag, then shows a new one with the message and download url
 * stored as arguments. Cancel just closes it. Upgrade hands the url to UpgradingDlgFragment, which
 * shows the download progress, and then closes this dialog.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;

public class UpgradeDlgFragment extends DialogFragment {

    /**
     * The shared tag lets showUpgradeDlg find and replace an open copy, so calls through it leave
     * at most one showing.
     */
    private static final String dailogTag = "UPGRADE_DLG_FRAGMENT";

    public static void showUpgradeDlg(FragmentManager fragmentManager, String message, String url) {
        UpgradeDlgFragment lastDailog = (UpgradeDlgFragment) fragmentManager.findFragmentByTag(dailogTag);
        if (lastDailog != null)
            lastDailog.dismiss();

        UpgradeDlgFragment upgradeDlgFragment = new UpgradeDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        bundle.putString("url",url);
        upgradeDlgFragment.setArguments(bundle);

        upgradeDlgFragment.show(fragmentManager, dailogTag);
    }

    /**
     * The framework recreates dialog fragments through an empty constructor, which is why message
     * and url travel in the arguments bundle.
     */
    public UpgradeDlgFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only taps outside the dialog are blocked; back can still cancel it, since setCancelable
        // is not called.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.upgrade_dailog_fragment, container, false);
        String message = getArguments().getString("message");

        TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
        tv_message.setText(message);

        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeDlgFragment.this.dismiss();
            }
        });

        Button btnUpgrade = (Button) view.findViewById(R.id.btn_upgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getArguments().getString("url");
                // The downloading dialog is shown through the same fragment manager before this
                // one is dismissed.
                UpgradingDlgFragment.showDownloading(getFragmentManager(),url);
                UpgradeDlgFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so it takes effect and the
        // title bar is dropped.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = android.R.style.Theme_Holo_Light_Dialog_MinWidth;

        setStyle(style, theme);
    }
}
