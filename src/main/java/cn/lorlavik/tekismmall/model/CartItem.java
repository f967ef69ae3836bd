/*
 * Holds one cart line, adding to ProductItem the product id, the quantity bought and the stock on
 * hand; amount can be written but not read back.
 */
package cn.lorlavik.tekismmall.model;

/**
 * A cart line: the product plus cart item id (id), quantity and stock. Equality stays identity,
 * so the item keeps its place in a selection set while its quantity changes.
 */
public class CartItem extends ProductItem {

	private long productId;

	/** 0 deletes the item on update */
	private int quantity;

	/**
	 * Kept beside quantity so a caller can bound it; nothing in this class enforces quantity
	 * against stock.
	 */
	private int stock;

	private double amount;

	public long getProductId() { return productId; }
	public void setProductId(long productId) { this.productId = productId; }

	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }

	public int getStock() { return stock; }
	public void setStock(int stock) { this.stock = stock; }

	public void setAmount(double amount) { this.amount = amount; }

}
