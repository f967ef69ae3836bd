/*
 * Serializable carrier, stored under DATA_KEY, for an address being added, recording whether the
 * flow started from order creation or from the address list.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

public class AddAddressModel implements Serializable{
	
	public static final String DATA_KEY = "ADD_ADDRESS_DATA";
	
	public static enum Origin {
		order_create,
		address_list
	}
	
	/**
	 * Defaults to the address list origin when never set.
	 */
	private Origin origin = Origin.address_list;
	
	private EditOrderAddress address;

	public Origin getOrigin() {
		return origin;
	}

	public void setOrigin(Origin origin) {
		this.origin = origin;
	}

	public EditOrderAddress getAddress() {
		return address;
	}

	public void setAddress(EditOrderAddress address) {
		this.address = address;
	}
	
	 
	
}
