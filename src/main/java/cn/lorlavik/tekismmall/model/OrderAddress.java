/*
 * Holds one delivery address while it is edited and used for order creation. It is Serializable,
 * so it can be serialized on its own or as part of another object.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

/**
 * A delivery address. Id 0 is an unsaved address, area id 0 no area.
 */
public class OrderAddress implements Serializable {

	private long id;

	private String consignee;

	private String phone;

	private String zipCode;

	/**
	 * Identifies the chosen region. areaName holds the matching display text and is not derived
	 * from areaId here, so the two must be set together.
	 */
	private long areaId;

	/** full area text, shown before address */
	private String areaName;

	private String address;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getConsignee() { return consignee; }
	public void setConsignee(String consignee) { this.consignee = consignee; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }

	public String getZipCode() { return zipCode; }
	public void setZipCode(String zipCode) { this.zipCode = zipCode; }

	public long getAreaId() { return areaId; }
	public void setAreaId(long areaId) { this.areaId = areaId; }

	public String getAreaName() { return areaName; }
	public void setAreaName(String areaName) { this.areaName = areaName; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

}
