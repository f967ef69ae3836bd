/*
 * Returns the platform's default SSL socket factory; a missing default context becomes an
 * unchecked IllegalStateException.
 */
package cn.lorlavik.tekismmall.util;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS连接工具: 使用系统默认的证书校验
 */
public final class SSLSocketClient {

	public static SSLSocketFactory getSSLSocketFactory() {
		try {
			return SSLContext.getDefault().getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
