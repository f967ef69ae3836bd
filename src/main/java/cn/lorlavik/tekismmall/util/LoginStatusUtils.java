/*
 * Keeps login state in the "SP" preferences: a stored token means logged in, and a device id
 * generated once survives logouts. The singleton keeps no fields of its own, and every call reads
 * the preferences again.
 */
package cn.lorlavik.tekismmall.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;

import java.util.UUID;

/**
 * 登录状态管理, 数据保存在SharedPreferences "SP"的token和device中
 */
public final class LoginStatusUtils {

	private static LoginStatusUtils instance;

	private LoginStatusUtils() {
	}

	public static synchronized LoginStatusUtils getInstance() {
		if (instance == null)
			instance = new LoginStatusUtils();
		return instance;
	}

	private SharedPreferences sp() {
		return MallApplication.getAppContext().getSharedPreferences("SP", Context.MODE_PRIVATE);
	}

	public boolean isLogin() {
		return sp().getString("token", null) != null;
	}

	/** 未登录时token为null */
	public AuthorityInfo getLoginInfo() {
		SharedPreferences sp = sp();
		return new AuthorityInfo(sp.getString("token", null), sp.getString("device", null));
	}

	public void saveLoginInfo(String username, String token) {
		// Makes sure the device id exists before the token is saved, so getLoginInfo after a login
		// returns both.
		getDevice();
		// commit writes synchronously, so isLogin returns true right after this call.
		sp().edit().putString("username", username).putString("token", token).commit();
	}

	/** 登录失效: 清除用户名和token, 保留设备标识 */
	public void clearStatus() {
		// Only username and token go; the device id stays for the next login.
		sp().edit().remove("username").remove("token").commit();
	}

	/** 客户端标识, 首次使用时生成并保存 */
	public synchronized String getDevice() {
		SharedPreferences sp = sp();
		String device = sp.getString("device", null);
		// Synchronized so that two first callers on the single instance cannot store different
		// ids.
		if (device == null) {
			device = UUID.randomUUID().toString();
			sp.edit().putString("device", device).commit();
		}
		return device;
	}
}
