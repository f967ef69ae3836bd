/*
 * Holds one order for the order list and detail screens: its identity, amounts, the receiver's
 * contact fields, shipping data and product lines. getStatusText turns the numeric status into a
 * display label, and canComment scans the lines for one not yet commented. The class is
 * Serializable and so are its OrderItem lines, so a whole order can be serialized together with
 * its lines.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * One order in the order list and detail. Status: 1 待付款, 2/3 待发货, 4 已发货, 0 已完成, -1 已取消.
 */
public class OrderModel implements Serializable {

	/** the server's date format */
	public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private long id;

	private String sn;

	private double amount;

	private int type;

	private int status;

	private double freight;

	private String createDate;

	private String consignee;

	private String address;

	private String phone;

	/**
	 * Stored apart from status; getStatusText reads only status, so these flags do not change the
	 * label.
	 */
	private boolean shipped;

	private boolean cancel;

	private String deliveryCorp;

	private String trackNo;

	private List<OrderItem> items = new LinkedList<OrderItem>();

	/**
	 * Statuses 2 and 3 share one label, and any other code, including one the server adds later,
	 * shows 未知 instead of failing.
	 */
	public String getStatusText() {
		switch (status) {
		case -1: return "已取消";
		case 0: return "已完成";
		case 1: return "待付款";
		case 2:
		case 3: return "待发货";
		case 4: return "已发货";
		default: return "未知";
		}
	}

	/** 有未评价的商品时可评价 */
	public boolean canComment() {
		// Returns at the first uncommented line. For example, lines commented [true, false] give
		// true and [true, true] give false, and an order with no lines gives false.
		for (OrderItem item : items) {
			if (!item.isCommented()) {
				return true;
			}
		}
		return false;
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getSn() { return sn; }
	public void setSn(String sn) { this.sn = sn; }

	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public double getFreight() { return freight; }
	public void setFreight(double freight) { this.freight = freight; }

	public void setCreateDate(String createDate) { this.createDate = createDate; }

	public String getConsignee() { return consignee; }
	public void setConsignee(String consignee) { this.consignee = consignee; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }

	public boolean isShipped() { return shipped; }
	public void setShipped(boolean shipped) { this.shipped = shipped; }

	public boolean isCancel() { return cancel; }
	public void setCancel(boolean cancel) { this.cancel = cancel; }

	public String getDeliveryCorp() { return deliveryCorp; }
	public void setDeliveryCorp(String deliveryCorp) { this.deliveryCorp = deliveryCorp; }

	public String getTrackNo() { return trackNo; }
	public void setTrackNo(String trackNo) { this.trackNo = trackNo; }

	public List<OrderItem> getItems() { return items; }

}
