/*
 * Holds one product line of an order: name, spec text, unit price, quantity and thumbnail for
 * display, plus whether the buyer has already commented on it. Id, product id and product sn can
 * be set but not read back here.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

/**
 * A line of an OrderModel.
 */
public class OrderItem implements Serializable {

	private long id;

	/** 0 when the product no longer exists */
	private long productId;

	private String productSn;

	private String fullName;

	/** may be the text "null" */
	private String specs;

	private double price;

	private int quantity;

	private String thumbnail;

	/**
	 * False means the line still awaits a comment; one such line is enough to make
	 * OrderModel.canComment return true.
	 */
	private boolean commented;

	public void setId(long id) { this.id = id; }

	public void setProductId(long productId) { this.productId = productId; }

	public void setProductSn(String productSn) { this.productSn = productSn; }

	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getSpecs() { return specs; }
	public void setSpecs(String specs) { this.specs = specs; }

	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }

	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }

	public String getThumbnail() { return thumbnail; }
	public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

	public boolean isCommented() { return commented; }
	public void setCommented(boolean commented) { this.commented = commented; }

}
