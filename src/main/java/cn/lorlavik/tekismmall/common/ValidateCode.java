/*
 * A plain mutable holder; image and token both stay null until their setters run, so readers must
 * allow for either being missing.
 */
package cn.lorlavik.tekismmall.common;

import android.graphics.Bitmap;

/**
 * A captcha: its image and the server token that identifies it.
 */
public class ValidateCode {

	private Bitmap image;

	private String token;

	public Bitmap getImage() { return image; }
	public void setImage(Bitmap image) { this.image = image; }

	public String getToken() { return token; }
	public void setToken(String token) { this.token = token; }

}
