/*
 * Checks whether a string fully matches the mobile or landline pattern; each check returns false
 * for null instead of handing it to the matcher.
 */
package cn.lorlavik.tekismmall.util;

import java.util.regex.Pattern;

/**
 * 格式校验工具
 */
public final class ValidatorUtils {

	/** 手机号: 1[3-9]开头的11位数字 */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/** 座机号: 区号(可带-) + 7到8位号码 */
	private static final Pattern TELEPHONE = Pattern.compile("^0\\d{2,3}-?\\d{7,8}$");

	public static boolean isMobile(String s) {
		return s != null && MOBILE.matcher(s).matches();
	}

	public static boolean isTelephone(String s) {
		return s != null && TELEPHONE.matcher(s).matches();
	}
}
