/*
 * Holds the three after-sales lists a screen pages through: orders that can be applied for,
 * applications in progress and past records. No setters exist for the list objects, so each is
 * created with the model and never replaced; callers append to its list and move its page counters
 * in place. ApplyList serves both application lists, and ApplyOrderList has the same paging fields
 * for orders. Every nested class is an inner Serializable class, so serializing any one of them
 * also writes the enclosing model with all three lists.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * The after-sales (售后) lists: orders that can be applied for, and the in-progress and record
 * lists of applications. Each list pages from 1; its count is the server's page count.
 */
public class ApplyListModel implements Serializable {

	/**
	 * Created eagerly, so getOrderList, getProgList and getRecordList never return null.
	 */
	private ApplyOrderList orderList = new ApplyOrderList();

	private ApplyList progList = new ApplyList();

	private ApplyList recordList = new ApplyList();

	public ApplyOrderList getOrderList() { return orderList; }

	public ApplyList getProgList() { return progList; }

	public ApplyList getRecordList() { return recordList; }

	/** 申请单分页列表 */
	public class ApplyList implements Serializable {
		/**
		 * Paging starts at page 1 with 10 per page; count stays 0 until the first response sets
		 * it.
		 */
		private int current = 1;
		private int pageSize = 10;
		private int count;
		/**
		 * Loaded pages pile up here in order; nothing in this class clears the list when current
		 * goes back to 1.
		 */
		private List<Apply> applies = new LinkedList<Apply>();

		public int getCurrent() { return current; }
		public void setCurrent(int current) { this.current = current; }

		public int getPageSize() { return pageSize; }
		public void setPageSize(int pageSize) { this.pageSize = pageSize; }

		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }

		public List<Apply> getApplies() { return applies; }
	}

	/** 可申请售后的订单分页列表 */
	public class ApplyOrderList implements Serializable {
		/**
		 * Same defaults as ApplyList: page 1, 10 per page, count 0 until set.
		 */
		private int current = 1;
		private int pageSize = 10;
		private int count;
		private List<ApplyOrder> orders = new LinkedList<ApplyOrder>();

		public int getCurrent() { return current; }
		public void setCurrent(int current) { this.current = current; }

		public int getPageSize() { return pageSize; }
		public void setPageSize(int pageSize) { this.pageSize = pageSize; }

		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }

		public List<ApplyOrder> getOrders() { return orders; }
	}

	/** 售后申请; type: 1 退货, 2 换货, 3 维修 */
	public class Apply implements Serializable {
		/**
		 * Most fields are set-only here; only createDate, sn, reason, status, type, images and
		 * items can be read back.
		 */
		private long id;
		private String createDate;
		private String sn;
		private String phone;
		private String contact;
		private String area;
		private String address;
		private String zipCode;
		private String reason;
		private String buyDate;
		private String description;
		private boolean checked;
		private int status;
		private int type;
		private String invoiceImage;
		/**
		 * images and items start empty and have no setters, so they are filled in place through
		 * their getters.
		 */
		private List<String> images = new LinkedList<String>();
		private List<ApplyItem> items = new LinkedList<ApplyItem>();

		public void setId(long id) { this.id = id; }

		public String getCreateDate() { return createDate; }
		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public String getSn() { return sn; }
		public void setSn(String sn) { this.sn = sn; }

		public void setPhone(String phone) { this.phone = phone; }

		public void setContact(String contact) { this.contact = contact; }

		public void setArea(String area) { this.area = area; }

		public void setAddress(String address) { this.address = address; }

		public void setZipCode(String zipCode) { this.zipCode = zipCode; }

		public String getReason() { return reason; }
		public void setReason(String reason) { this.reason = reason; }

		public void setBuyDate(String buyDate) { this.buyDate = buyDate; }

		public void setDescription(String description) { this.description = description; }

		public void setChecked(boolean checked) { this.checked = checked; }

		public int getStatus() { return status; }
		public void setStatus(int status) { this.status = status; }

		public int getType() { return type; }
		public void setType(int type) { this.type = type; }

		public void setInvoiceImage(String invoiceImage) { this.invoiceImage = invoiceImage; }

		public List<String> getImages() { return images; }

		public List<ApplyItem> getItems() { return items; }
	}

	/** 申请单中的商品 */
	public class ApplyItem implements Serializable {
		/**
		 * Only name, quantity and thumbnail can be read back; id, sn, price and weight are
		 * set-only.
		 */
		private long id;
		private String name;
		private String sn;
		private int quantity;
		/**
		 * Kept as the server's text, not parsed to a number.
		 */
		private String price;
		private double weight;
		private String thumbnail;

		public void setId(long id) { this.id = id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public void setSn(String sn) { this.sn = sn; }

		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }

		public void setPrice(String price) { this.price = price; }

		public void setWeight(double weight) { this.weight = weight; }

		public String getThumbnail() { return thumbnail; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	}

	/** 可申请售后的订单; count = itemsCount */
	public class ApplyOrder implements Serializable {
		/**
		 * Only sn, createDate, count and items can be read back; id, amount, status and type are
		 * set-only.
		 */
		private long id;
		private String sn;
		private String amount;
		private String createDate;
		private int status;
		private int type;
		private int count;
		private List<ApplyOrderItem> items = new LinkedList<ApplyOrderItem>();

		public void setId(long id) { this.id = id; }

		public String getSn() { return sn; }
		public void setSn(String sn) { this.sn = sn; }

		public void setAmount(String amount) { this.amount = amount; }

		public String getCreateDate() { return createDate; }
		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public void setStatus(int status) { this.status = status; }

		public void setType(int type) { this.type = type; }

		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }

		public List<ApplyOrderItem> getItems() { return items; }
	}

	/** 订单中的商品; name is the full name, spec may be the text "null" */
	public class ApplyOrderItem implements Serializable {
		/**
		 * Only name, quantity, spec and thumbnail can be read back; the product id and sn are
		 * set-only.
		 */
		private long id;
		private String name;
		private String price;
		private int quantity;
		/**
		 * Test for the text "null" as well as a real null before showing it.
		 */
		private String spec;
		private String productSn;
		private long productId;
		private String thumbnail;

		public void setId(long id) { this.id = id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public void setPrice(String price) { this.price = price; }

		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }

		public String getSpec() { return spec; }
		public void setSpec(String spec) { this.spec = spec; }

		public void setProductSn(String productSn) { this.productSn = productSn; }

		public void setProductId(long productId) { this.productId = productId; }

		public String getThumbnail() { return thumbnail; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
	}

}
