/*
 * Static helpers for views: measuring and sizing list views, money and dp formatting, picking an
 * image from the gallery and resolving it to a file, and showing or hiding one shared loading
 * dialog. Sizes and the package manager come from the application context reached through
 * MallApplication, so nothing needs an Activity except starting a pick or a dialog. An image pick
 * is a two-step flow: openAlbum starts the picker with a request code, and the Intent returned to
 * the caller's result callback is passed to getFileFromAlbum.
 */
package cn.lorlavik.tekismmall.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.LoadingDlgFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * 视图相关工具
 * 
 */
public final class ViewUtils {

	private static final String TAG = ViewUtils.class.getSimpleName();
	
	// 显示等待对话框的弱引用
	private static WeakReference<LoadingDlgFragment> loadingDlgRef;

	/**
	 * 调整listview的高度
	 * 
	 * @param listview
	 */
	public static void ajustListViewHeight(ListView listview) {
		// Sets the list's height to the sum of all rows so it can sit inside a scrolling parent
		// without its own scrolling; a missing list or adapter leaves the layout untouched.
		if (listview == null)
			return;

		ListAdapter adapter = listview.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;

		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is inflated fresh with no recycled view and measured unconstrained, so the
			// height is each row's natural size.
			View row = adapter.getView(i, null, listview);
			row.measure(0, 0);
			totalHeight += row.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listview.getLayoutParams();
		// The n rows are separated by n-1 dividers, e.g. 3 rows of 40px with 2px dividers give 120
		// + 4 = 124px.
		params.height = totalHeight + (listview.getDividerHeight() * (adapter.getCount() - 1));
		listview.setLayoutParams(params);
	}

	/**
	 * 将浮点数格式化为带两位小数的字符串
	 * 
	 * @param value
	 */
	public static String formatCurrency(double value) {
		DecimalFormat decimalFormat = new DecimalFormat();
		// Always two decimals: 3 becomes "3.00" and 2.499 becomes "2.50".
		decimalFormat.applyPattern("0.00");
		return decimalFormat.format(value);
	}

	/**
	 * 计算dp对应的像素数
	 * 
	 * @param dpValue
	 */
	public static int calculateDpToPx(float dpValue) {
		float scale = MallApplication.getAppContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 1.5 gives
		// 15.5, which becomes 15.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 打开相册
	 * 
	 * @param activity
	 *            activity容器，如果是运行在fragment中，请使用相关方法
	 * @param requestCode
	 *            请求码
	 */
	public static void openAlbum(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picker is started only if some app can handle ACTION_PICK on gallery images;
		// otherwise the call silently does nothing and no result arrives.
		if (intent.resolveActivity(MallApplication.getAppContext().getPackageManager()) != null) {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 打开相册
	 * 
	 * @param fragment
	 *            fragment容器
	 * @param requestCode
	 *            请求码
	 */
	public static void openAlbum(Fragment fragment, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (intent.resolveActivity(MallApplication.getAppContext().getPackageManager()) != null) {
			// Started through the Fragment so the result is delivered to that Fragment's own
			// result callback.
			fragment.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * 获取相册选择返回的文件
	 * 
	 * @param intent
	 *            安卓原始返回值
	 * @return 本地文件
	 */
	public static File getFileFromAlbum(Intent intent) {
		// 获取相册返回的图片Uri
		Uri uri = intent.getData();
		// The DATA column of the media store holds the picked image's absolute file path.
		String key = MediaStore.Images.Media.DATA;
		// 根据Uri在媒体数据库中获取对应的文件路径
		String[] proj = { key };
		Cursor cursor = MallApplication.getAppContext().getContentResolver()
				.query(uri, proj, null, null, null);
		int columnIndex = cursor.getColumnIndexOrThrow(key);
		// The picked Uri identifies a single image, so its first row holds the path.
		cursor.moveToFirst();
		// 图片绝对路径
		String imagePath = cursor.getString(columnIndex);
		Log.d(TAG, "当前选择文件路径: " + imagePath);
		
		return new File(imagePath);
	}
	
	/**
	 * 显示或关闭等待对话框
	 * 
	 * @param activity 当前Activity作为载体
	 * @param isShow 是否显示
	 */
	public static void showLoadingDlg(Activity activity, boolean isShow){
		// 显示对话框
		if(isShow){
			// Showing replaces the tracked reference, so a later close only dismisses this newest
			// dialog.
			loadingDlgRef = new WeakReference<LoadingDlgFragment>(LoadingDlgFragment.showDailog(activity));
		}
		// 关闭对话框
		else{
			// Closing before anything was ever shown is a no-op.
			if(loadingDlgRef == null) return;
			LoadingDlgFragment dlg = loadingDlgRef.get();
			if(dlg != null){
				dlg.dismiss();
			}
		}
	}
	
	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(){
		DisplayMetrics dm = MallApplication.getAppContext().getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
}
