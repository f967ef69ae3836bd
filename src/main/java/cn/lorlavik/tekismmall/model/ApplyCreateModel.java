/*
 * Holds the after-sales request screen's state between loading the order and sending the request.
 * apply is created with the model, so it is never null and is filled in place through its setters.
 * order and areaTree stay null until they are set. The nested classes are inner (non-static), so
 * creating one outside this class needs an enclosing instance, as in model.new
 * ApplyCreateOrderItem().
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

/**
 * The after-sales request form: the order's sn, the order as loaded, the request being filled in
 * and the area path [province, city, district] for the area picker.
 */
public class ApplyCreateModel {

	private String sn;

	/**
	 * There is no setter, so callers always edit this one instance through getApply().
	 */
	private ApplyCreate apply = new ApplyCreate();

	private ApplyCreateOrder order;

	private long[] areaTree;

	public String getSn() { return sn; }
	public void setSn(String sn) { this.sn = sn; }

	public ApplyCreate getApply() { return apply; }

	public ApplyCreateOrder getOrder() { return order; }
	public void setOrder(ApplyCreateOrder order) { this.order = order; }

	public long[] getAreaTree() { return areaTree; }
	public void setAreaTree(long[] areaTree) { this.areaTree = areaTree; }

	/** 售后申请内容; type: 1 退货, 2 换货, 3 维修 */
	public class ApplyCreate {
		private int type;
		/**
		 * area and areaId are set separately, and nothing here keeps them in step.
		 */
		private String area;
		private String address;
		private String zipCode;
		private String phone;
		private String contact;
		private long areaId;
		private String reason;

		public int getType() { return type; }
		public void setType(int type) { this.type = type; }

		public String getArea() { return area; }
		public void setArea(String area) { this.area = area; }

		public String getAddress() { return address; }
		public void setAddress(String address) { this.address = address; }

		public String getZipCode() { return zipCode; }
		public void setZipCode(String zipCode) { this.zipCode = zipCode; }

		public String getPhone() { return phone; }
		public void setPhone(String phone) { this.phone = phone; }

		public String getContact() { return contact; }
		public void setContact(String contact) { this.contact = contact; }

		public long getAreaId() { return areaId; }
		public void setAreaId(long areaId) { this.areaId = areaId; }

		public String getReason() { return reason; }
		public void setReason(String reason) { this.reason = reason; }
	}

	/**
	 * The order applied for: its delivery address (an EditOrderAddress, whose tree path is the
	 * area path) plus sn, date and items.
	 */
	public class ApplyCreateOrder extends EditOrderAddress {
		private String createDate;
		/**
		 * Separate from the model's own sn; this code does not link the two.
		 */
		private String sn;
		/**
		 * Starts empty, so items can be added without a null check.
		 */
		private List<ApplyCreateOrderItem> items = new LinkedList<ApplyCreateOrderItem>();

		public void setCreateDate(String createDate) { this.createDate = createDate; }

		public void setSn(String sn) { this.sn = sn; }

		/** comma-separated ancestor area ids; set after the area id */
		public void setAreaTree(String areaTree) { setTreePath(areaTree); }

		/**
		 * Reads back, through the parent's getTreePath, what setAreaTree stored via setTreePath.
		 */
		public long[] getAreaTreePath() { return getTreePath(); }

		public List<ApplyCreateOrderItem> getItems() { return items; }
	}

	/** 订单中的商品 */
	public class ApplyCreateOrderItem {
		private long id;
		private String name;
		private int quantity;
		private String price;
		/**
		 * weight, productSn and productId have setters only; they are stored but not read through
		 * this class.
		 */
		private double weight;
		private String spec;
		private String thumbnail;
		private String productSn;
		private long productId;

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }

		public String getPrice() { return price; }
		public void setPrice(String price) { this.price = price; }

		public void setWeight(double weight) { this.weight = weight; }

		public String getSpec() { return spec; }
		public void setSpec(String spec) { this.spec = spec; }

		public String getThumbnail() { return thumbnail; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

		public void setProductSn(String productSn) { this.productSn = productSn; }

		public void setProductId(long productId) { this.productId = productId; }
	}

}
