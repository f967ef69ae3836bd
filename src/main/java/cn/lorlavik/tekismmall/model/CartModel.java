/*
 * Holds a member's cart: its id, owner and total, which are write-only here, and the mutable list
 * of CartItem lines that callers fill and read through getItems.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

public class CartModel {

	private long id;

	private String member;

	private double total;

	private List<CartItem> items = new LinkedList<CartItem>();

	public void setId(long id) { this.id = id; }

	public void setMember(String member) { this.member = member; }

	public void setTotal(double total) { this.total = total; }

	public List<CartItem> getItems() { return items; }

}
