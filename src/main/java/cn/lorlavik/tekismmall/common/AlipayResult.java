/*
 * Pulls out only the resultStatus part of the payment result; memo and result are not kept.
 */
package cn.lorlavik.tekismmall.common;

/**
 * Parses the string returned by Alipay's PayTask.pay: resultStatus={9000};memo={...};result={...}.
 * A missing resultStatus, or a null string, leaves the status null.
 */
public class AlipayResult {

	private String status;

	public AlipayResult(String rawResult) {
		if (rawResult != null) {
			status = value(rawResult, "resultStatus");
		}
	}

	// The value runs from "key={" to the next "};", or to the last "}" for the final part.
	private static String value(String raw, String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0) {
			return null;
		}
		// Skips the key plus "={". For "resultStatus={9000};memo={}", start moves from 0 to 14,
		// and end finds "};" at 18, giving "9000".
		start += key.length() + 2;
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf('}');
		}
		return end < start ? null : raw.substring(start, end);
	}

	public String getStatus() { return status; }

}
