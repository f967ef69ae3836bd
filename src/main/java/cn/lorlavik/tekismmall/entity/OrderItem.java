/*
 * A plain mutable holder. score, comment and isCommented hold what the screen edits, and the rest
 * mirror the server's line values.
 */
package cn.lorlavik.tekismmall.entity;

/**
 * An order line on the comment screen, with the comment being written (score 20..100).
 */
public class OrderItem {

	public long id;

	/** 0 when the product no longer exists */
	public long productId;

	public String fullName;

	/** may be the text "null" */
	public String specification;

	public String name;

	public String price;

	public int quantity;

	public String sn;

	public String thumbnail;

	public boolean isCommented;

	public boolean isDeleted;

	public int score;

	public String comment;

}
