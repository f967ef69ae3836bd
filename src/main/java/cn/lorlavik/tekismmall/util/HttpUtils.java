/*
 * Blocking HTTP helpers built on HttpURLConnection. open applies 15-second connect and read
 * timeouts, and read drains the response body and then disconnects. Failures are logged and
 * returned as an empty string or null rather than thrown, so callers must check results; every
 * call blocks until the response has been read.
 */
package cn.lorlavik.tekismmall.util;

import android.graphics.BitmapFactory;
import android.util.Log;

import cn.lorlavik.tekismmall.common.ValidateCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 网络请求工具(HTTP/HTTPS)
 */
public final class HttpUtils {

	private static final String TAG = HttpUtils.class.getSimpleName();

	/** 验证码令牌所在的应答头 */
	private static final String VALIDATE_TOKEN_HEADER = "Validate-Token";

	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * 以表单方式POST请求
	 * 
	 * @param params 表单参数, 可为null, 值为null的参数不发送
	 * @param headers 附加请求头, 可为null
	 * @return 应答内容, 失败时返回""
	 */
	public static String post(String url, Map<String, String> params, Map<String, String> headers) {
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Entries with a null key or value are dropped, e.g. {a=1, b=null} sends only
					// "a=1".
					if (e.getKey() == null || e.getValue() == null)
						continue;
					if (body.length() > 0)
						body.append('&');
					// Keys and values are form-encoded as UTF-8, so "x y&z" becomes "x+y%26z".
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Extra headers are set after Content-Type, so one with that name replaces it.
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet())
					conn.setRequestProperty(e.getKey(), e.getValue());
			}
			// Headers must all be set before this call, which starts the request.
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// getInputStream inside read throws for error status codes, so such responses also end
			// as "".
			return new String(read(conn), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "post " + url + " 失败: " + e);
			return "";
		}
	}

	/**
	 * POST请求并把应答解析为JSON对象, 失败或非JSON时返回null
	 */
	public static JSONObject post(String url, Map<String, String> params) {
		try {
			// An empty string from a failed request fails to parse, so failure and a non-JSON body
			// both give null.
			return new JSONObject(post(url, params, null));
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * 以multipart/form-data上传一个文件, params作为文本字段
	 * 
	 * @return 应答内容, 失败时返回""
	 */
	public static String uploadFile(String url, Map<String, String> params, File file) {
		// A random boundary makes it unlikely to appear inside the field values or the file bytes.
		String boundary = "----" + UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getValue() == null)
						continue;
					// Field names and values are written as they are, without escaping.
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			// Guessed from the file name's extension; an unknown type falls back to
			// application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: "
					+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			in.close();
			// The boundary followed by two dashes closes the multipart body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return new String(read(conn), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "upload " + url + " 失败: " + e);
			return "";
		}
	}

	/**
	 * 获取验证码图片, 令牌取自应答头Validate-Token; 失败时图片和令牌为null
	 */
	public static ValidateCode getValidateCode(String url) {
		ValidateCode code = new ValidateCode();
		try {
			HttpURLConnection conn = open(url);
			// Reading a header starts the request; an absent header gives a null token.
			code.setToken(conn.getHeaderField(VALIDATE_TOKEN_HEADER));
			byte[] data = read(conn);
			// decodeByteArray gives null when the bytes are not an image.
			code.setImage(BitmapFactory.decodeByteArray(data, 0, data.length));
		} catch (Exception e) {
			Log.e(TAG, "获取验证码失败: " + e);
		}
		return code;
	}

	/**
	 * 把参数按key排序后以key=value用&连接(支付宝订单串)
	 */
	public static String createLinkString(Map<String, String> params) {
		// Keys are sorted in natural String order, so {b=2, a=1} gives "a=1&b=2"; values are not
		// encoded.
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(key).append('=').append(params.get(key));
		}
		return sb.toString();
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static byte[] read(HttpURLConnection conn) throws Exception {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1)
			bos.write(buf, 0, len);
		in.close();
		// Disconnecting here means each helper uses its connection only once.
		conn.disconnect();
		return bos.toByteArray();
	}
}
