/*
 * Reports whether an active network exists and is connected; with no active network the result is
 * false.
 */
package cn.lorlavik.tekismmall.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.lorlavik.tekismmall.entity.MallApplication;

/**
 * 网络状态工具
 */
public final class NetworkUtils {

	/** 当前是否有已连接的网络 */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MallApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
