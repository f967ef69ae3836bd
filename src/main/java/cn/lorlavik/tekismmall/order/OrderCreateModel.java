/*
 * Collects everything an order confirmation needs before submit, and the server's answer after it.
 * Callers fill in the items, address, shipping and payment ids, coupon, bean count, invoice, memo
 * and validation code; sMethods, payMethods and coupons hold the options the user can pick from.
 * Pricing is split: getRawTotalPrice sums the items on every call, while freight, couponPrice and
 * beanPrice are stored values that getTotalPrice combines with that sum. Every inner class
 * instance holds a reference to this model, so serializing one serializes the whole model.
 */
package cn.lorlavik.tekismmall.order;

import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.OrderAddress;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 订单确认模型: 商品项, 收货地址, 配送/支付方式, 优惠券, 芯豆, 发票和提交结果.
 * The nested classes are inner classes, created with dataModel.new X().
 */
public class OrderCreateModel implements Serializable {

	/** product: 立即购买(只取第一项); cart: 购物车结算 */
	public enum OrderType {
		product, cart
	}

	private OrderType orderType;

	private List<OrderCreateItem> items = new LinkedList<OrderCreateItem>();

	private AuthorityInfo loginInfo;

	private OrderAddress orderAddress;

	/** id of the chosen method; 0 = none chosen */
	private long shippingMethod;

	private long paymentMethod;

	/**
	 * Options offered to the user; the chosen option is recorded only by id in shippingMethod or
	 * paymentMethod, not by reference.
	 */
	private List<ShippingMethod> sMethods = new LinkedList<ShippingMethod>();

	private List<PaymentMethod> payMethods = new LinkedList<PaymentMethod>();

	private List<Coupon> coupons = new LinkedList<Coupon>();

	/**
	 * The coupon applied to this order; while it is null, getTotalPrice ignores couponPrice even
	 * if that was set.
	 */
	private Coupon orderCoupon;

	private OrderInvoice orderInvoice;

	private OrderBean beanInfo;

	/**
	 * Beans the user chose to spend; getTotalPrice subtracts the stored beanPrice, not this count.
	 */
	private int orderBeanCount;

	private String memo;

	private String codeToken;

	private String validateCode;

	private ResultOrder resultOrder;

	private double freight;

	/**
	 * Stored amounts, not recomputed from the items: after the items, coupon or bean count change,
	 * these must be set again or getTotalPrice uses stale values.
	 */
	private double couponPrice;

	private double beanPrice;

	/** 商品原价合计: 单价 × 数量, 不含运费和优惠 */
	public double getRawTotalPrice() {
		// Example: items at 25.0 × 2 and 10.0 × 3 give 80.0, and an empty item list gives 0. Each
		// call recomputes from the current items.
		double total = 0;
		for (OrderCreateItem item : items) {
			total += item.getPrice() * item.getQuantity();
		}
		return total;
	}

	/** 应付总价: 原价 + 运费 - 优惠券(已选时) - 芯豆抵扣, 不低于0 */
	public double getTotalPrice() {
		// Example: raw 80 + freight 10 − coupon 15 − beans 5 = 70; with no coupon chosen the 15 is
		// skipped and the result is 85. The clamp turns a negative result, such as one from a bean
		// deduction larger than the rest, into 0.
		double total = getRawTotalPrice() + freight - (orderCoupon == null ? 0 : couponPrice) - beanPrice;
		return total > 0 ? total : 0;
	}

	public OrderType getOrderType() { return orderType; }
	public void setOrderType(OrderType orderType) { this.orderType = orderType; }

	public List<OrderCreateItem> getItems() { return items; }

	public AuthorityInfo getLoginInfo() { return loginInfo; }
	public void setLoginInfo(AuthorityInfo loginInfo) { this.loginInfo = loginInfo; }

	public OrderAddress getOrderAddress() { return orderAddress; }
	public void setOrderAddress(OrderAddress orderAddress) { this.orderAddress = orderAddress; }

	public long getShippingMethod() { return shippingMethod; }
	public void setShippingMethod(long shippingMethod) { this.shippingMethod = shippingMethod; }

	public long getPaymentMethod() { return paymentMethod; }
	public void setPaymentMethod(long paymentMethod) { this.paymentMethod = paymentMethod; }

	public List<ShippingMethod> getsMethods() { return sMethods; }

	public List<PaymentMethod> getPayMethods() { return payMethods; }

	public List<Coupon> getCoupons() { return coupons; }

	public Coupon getOrderCoupon() { return orderCoupon; }
	public void setOrderCoupon(Coupon orderCoupon) { this.orderCoupon = orderCoupon; }

	public OrderInvoice getOrderInvoice() { return orderInvoice; }
	public void setOrderInvoice(OrderInvoice orderInvoice) { this.orderInvoice = orderInvoice; }

	public OrderBean getBeanInfo() { return beanInfo; }
	public void setBeanInfo(OrderBean beanInfo) { this.beanInfo = beanInfo; }

	public int getOrderBeanCount() { return orderBeanCount; }
	public void setOrderBeanCount(int orderBeanCount) { this.orderBeanCount = orderBeanCount; }

	public String getMemo() { return memo; }
	public void setMemo(String memo) { this.memo = memo; }

	public String getCodeToken() { return codeToken; }
	public void setCodeToken(String codeToken) { this.codeToken = codeToken; }

	public String getValidateCode() { return validateCode; }
	public void setValidateCode(String validateCode) { this.validateCode = validateCode; }

	public ResultOrder getResultOrder() { return resultOrder; }
	public void setResultOrder(ResultOrder resultOrder) { this.resultOrder = resultOrder; }

	public double getFreight() { return freight; }
	public void setFreight(double freight) { this.freight = freight; }

	public void setCouponPrice(double couponPrice) { this.couponPrice = couponPrice; }

	public void setBeanPrice(double beanPrice) { this.beanPrice = beanPrice; }

	/** 订单商品项 */
	public class OrderCreateItem implements Serializable {
		/** 购物车项id, 仅购物车订单 */
		private long itemId;
		private long productId;
		private int quantity;
		private String productName;
		private String thumbnail;
		private String specs;
		/**
		 * Unit price; getRawTotalPrice multiplies it by quantity.
		 */
		private double price;
		private int stock;

		public long getItemId() { return itemId; }
		public void setItemId(long itemId) { this.itemId = itemId; }

		public long getProductId() { return productId; }
		public void setProductId(long productId) { this.productId = productId; }

		public int getQuantity() { return quantity; }
		public void setQuantity(int quantity) { this.quantity = quantity; }

		public String getProductName() { return productName; }
		public void setProductName(String productName) { this.productName = productName; }

		public String getThumbnail() { return thumbnail; }
		public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

		public String getSpecs() { return specs; }
		public void setSpecs(String specs) { this.specs = specs; }

		public double getPrice() { return price; }
		public void setPrice(double price) { this.price = price; }

		public int getStock() { return stock; }
		public void setStock(int stock) { this.stock = stock; }
	}

	/** 配送方式 */
	public class ShippingMethod implements Serializable {
		private long id;
		private String name;

		/**
		 * Id and name are fixed at construction and only getters follow, so a method is replaced
		 * rather than edited.
		 */
		public ShippingMethod(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() { return id; }
		public String getName() { return name; }
	}

	/** 支付方式 */
	public class PaymentMethod implements Serializable {
		private long id;
		private String name;

		/**
		 * Like ShippingMethod, an id and name pair that cannot change after construction.
		 */
		public PaymentMethod(long id, String name) {
			this.id = id;
			this.name = name;
		}

		public long getId() { return id; }
		public String getName() { return name; }
	}

	/** 可用优惠券 */
	public class Coupon implements Serializable {
		private long id;
		private Date createDate;
		private String code;
		private long couponId;
		private String couponName;
		/** priceOperator: 2 = 折扣, 其他 = 减免金额 */
		private int operator;
		/** priceValue: 折扣率(0.8 = 8折)或减免金额 */
		private double value;
		private String condition;

		/** 可优惠金额: 折扣券为 原价 × (1 - 折扣率), 其他为面值(不超过原价) */
		public double getCouponPrice(double rawTotalPrice) {
			// Example for a 折扣 coupon: raw 200 with value 0.8 gives 200 × 0.2 = 40, up to floating
			// error. This branch has no cap, so the result stays between 0 and the raw total only
			// while value is between 0 and 1.
			if (operator == 2) {
				return rawTotalPrice * (1 - value);
			}
			// Example: a face value of 30 gives 20 on a raw total of 20 and 30 on a raw total of
			// 50, so the saving never exceeds the goods total.
			return value < rawTotalPrice ? value : rawTotalPrice;
		}

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }

		public Date getCreateDate() { return createDate; }
		public void setCreateDate(Date createDate) { this.createDate = createDate; }

		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }

		public void setCouponId(long couponId) { this.couponId = couponId; }

		public String getCouponName() { return couponName; }
		public void setCouponName(String couponName) { this.couponName = couponName; }

		public int getOperator() { return operator; }
		public void setOperator(int operator) { this.operator = operator; }

		public double getValue() { return value; }
		public void setValue(double value) { this.value = value; }

		public String getCondition() { return condition; }
		public void setCondition(String condition) { this.condition = condition; }
	}

	/** 会员芯豆 */
	public class OrderBean implements Serializable {
		/** 每个芯豆抵扣的金额, 如 0.01 */
		private double chargeRate;
		/** 订单金额中最多可用芯豆抵扣的比例 */
		private double orderRate;
		/** 拥有的芯豆数 */
		private int total;

		/** 本单最多可用芯豆数: 不超过拥有数, 抵扣额不超过 总价 × orderRate (1e-6: 浮点误差, 如 89.6 元得 895.999…) */
		public int getAvailable(double totalPrice) {
			// Example: total 50, orderRate 0.2 and chargeRate 0.01 give 10 yuan of allowance,
			// which is 1000 beans; with 300 owned the result is 300. The int cast truncates, so
			// with chargeRate 0.03 the allowance gives 333.33 beans and the result is 333.
			int byPrice = (int) (totalPrice * orderRate / chargeRate + 1e-6);
			return byPrice < total ? byPrice : total;
		}

		public double getChargeRate() { return chargeRate; }
		public void setChargeRate(double chargeRate) { this.chargeRate = chargeRate; }

		public void setOrderRate(double orderRate) { this.orderRate = orderRate; }

		public void setTotal(int total) { this.total = total; }
	}

	/** 发票 */
	public class OrderInvoice implements Serializable {
		/** 0 = 普通发票, 1 = 增值税发票 */
		private int type;
		/** 0 = 个人, 1 = 公司 */
		private int titleType;
		private String title;
		private String content;

		public int getType() { return type; }
		public void setType(int type) { this.type = type; }

		public int getTitleType() { return titleType; }
		public void setTitleType(int titleType) { this.titleType = titleType; }

		public String getTitle() { return title; }
		public void setTitle(String title) { this.title = title; }

		public String getContent() { return content; }
		public void setContent(String content) { this.content = content; }
	}

	/** 订单提交结果 */
	public class ResultOrder implements Serializable {
		/**
		 * No meaning is given to the codes here; message carries the server's text.
		 */
		private int errCode;
		private String sn;
		private double amountPaid;
		/**
		 * Kept as the server's text; unlike Coupon.createDate it is not parsed into a Date here.
		 */
		private String expired;
		private String message;

		public int getErrCode() { return errCode; }
		public void setErrCode(int errCode) { this.errCode = errCode; }

		public String getSn() { return sn; }
		public void setSn(String sn) { this.sn = sn; }

		public double getAmountPaid() { return amountPaid; }
		public void setAmountPaid(double amountPaid) { this.amountPaid = amountPaid; }

		public String getExpired() { return expired; }
		public void setExpired(String expired) { this.expired = expired; }

		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
	}

}
