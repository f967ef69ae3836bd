/*
 * Extends BaseResultModel with the auth token and message returned by an SMS code request, both
 * kept as plain get and set fields with no checks.
 */
package cn.lorlavik.tekismmall.model;

/**
 * Result of an SMS code request; error 0 is success.
 */
public class SmsResultModel extends BaseResultModel {

	private String authtoken;

	private String message;

	public String getAuthtoken() { return authtoken; }
	public void setAuthtoken(String authtoken) { this.authtoken = authtoken; }

	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }

}
