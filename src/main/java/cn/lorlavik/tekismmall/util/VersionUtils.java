/*
 * Static helpers for versions and upgrades. They read the installed version name and device
 * details, and compare dotted version strings by number. They also start the notification service
 * for an upgrade, and save and open the downloaded package. Version lookups and the download path
 * use the application context from MallApplication.
 */
package cn.lorlavik.tekismmall.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.NotificationService;

import java.io.File;

/**
 * 版本与升级工具
 */
public final class VersionUtils {

	/** 当前安装的版本名, 取不到时为null */
	public static String getCurrentVersion() {
		Context context = MallApplication.getAppContext();
		try {
			// Flags 0 asks for no extra package data, since only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 逐段按数字比较版本号, 如"1.10" > "1.9"; 大于0表示v1较新, null视为最旧
	 */
	public static int compare(String v1, String v2) {
		// Two nulls compare equal, and a single null sorts below any string.
		if (v1 == null || v2 == null)
			return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
		String[] p1 = v1.trim().split("\\.");
		String[] p2 = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			// A missing segment counts as 0, so "1.2" and "1.2.0" compare equal. For "1.10"
			// against "1.9", the second segment gives 10 > 9 and the method returns 1.
			long a = i < p1.length ? number(p1[i]) : 0;
			long b = i < p2.length ? number(p2[i]) : 0;
			if (a != b)
				return a > b ? 1 : -1;
		}
		return 0;
	}

	private static long number(String part) {
		// Non-digit characters are dropped, so "3b" reads as 3 and "beta" reads as 0.
		String digits = part.replaceAll("\\D", "");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	/** 发出有新版本的通知 */
	public static void doUpgrade(Context context) {
		context.startService(new Intent(context, NotificationService.class));
	}

	/** 安装包的保存路径 */
	public static String getSaveApkFile() {
		File dir = MallApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		return new File(dir, "mall.apk").getAbsolutePath();
	}

	/** 打开系统安装界面 */
	public static void installAPK(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		// From Android N the package is shared as a content URI through the FileProvider
		// registered under the package name plus ".fileprovider", with read permission granted on
		// the intent. Earlier versions take a plain file URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when the given context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
