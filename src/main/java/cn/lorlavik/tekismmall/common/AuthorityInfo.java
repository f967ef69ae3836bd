/*
 * An immutable pair fixed in the constructor. It is Serializable, so it can go in an Intent or
 * Bundle extra or be written to a stream.
 */
package cn.lorlavik.tekismmall.common;

import java.io.Serializable;

/**
 * Login credentials: session token and device id. A null token means not logged in.
 */
public class AuthorityInfo implements Serializable {

	private String token;

	private String device;

	public AuthorityInfo(String token, String device) {
		this.token = token;
		this.device = device;
	}

	public String getToken() { return token; }

	public String getDevice() { return device; }

}
