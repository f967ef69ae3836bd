/*
 * Holds the shared display fields of a product row: id, name, image, price and spec text.
 * BrowseHistoryItem and CartItem extend it, so these fields also carry their product data.
 */
package cn.lorlavik.tekismmall.model;

/**
 * A product row in search, category, favourite and history lists.
 */
public class ProductItem {

	private long id;

	private String name;

	private String image;

	private double price;

	private String spec;

	/**
	 * Write-only here; price stays a plain number without the sign.
	 */
	private String currencySign;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }

	public String getSpec() { return spec; }
	public void setSpec(String spec) { this.spec = spec; }

	public void setCurrencySign(String currencySign) { this.currencySign = currencySign; }

}
