/*
 * A mutable ad holder filled through setters. It is Serializable, so it fits in an Intent or
 * Bundle extra.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

/**
 * A start-screen ad. Product 0 opens the url, any other value that product.
 */
public class AdModel implements Serializable {

	private String image;

	private String title;

	private String url;

	/**
	 * 0, the default for a long, selects the url, so an ad whose product is never set opens its
	 * url.
	 */
	private long product;

	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

	/**
	 * Set-only; this class has no getter for title.
	 */
	public void setTitle(String title) { this.title = title; }

	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }

	public long getProduct() { return product; }
	public void setProduct(long product) { this.product = product; }

}
