/*
 * A plain mutable holder. items starts as an empty list, so lines can be appended without a null
 * check.
 */
package cn.lorlavik.tekismmall.entity;

import java.util.LinkedList;
import java.util.List;

/**
 * An order as read by the comment screen, with the server's values kept as text.
 */
public class Order {

	public long id;

	public String createDate;

	public String amountPaid;

	public String sn;

	public int type;

	public int orderStatus;

	public List<OrderItem> items = new LinkedList<OrderItem>();

}
