/*
 * A modal loading dialog that shows the progressbar layout with no title and cannot be cancelled
 * by touching outside it. showDailog keeps a single instance per activity under a fixed tag.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorlavik.tekismmall.R;

/**
 * 加载卡片碎片
 * 
 */
public class LoadingDlgFragment extends DialogFragment {

	private static final String dialogTag = "LOADING_DLG_FRAGMENT";

	/**
	 * Dismisses any dialog already registered under dialogTag before showing the new one, so
	 * repeated calls leave only one loading dialog; the new instance is returned to the caller.
	 */
	public static LoadingDlgFragment showDailog(Activity activity) {
		LoadingDlgFragment loadingDlg = new LoadingDlgFragment();
		FragmentManager manager = activity.getFragmentManager();
		LoadingDlgFragment oldLoadingDlg = (LoadingDlgFragment) manager
				.findFragmentByTag(dialogTag);
		if (oldLoadingDlg != null) {
			oldLoadingDlg.dismiss();
		}
		loadingDlg.show(manager.beginTransaction(), dialogTag);
		return loadingDlg;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(false);
		return inflater.inflate(R.layout.progressbar, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_Dialog);
	}
}
