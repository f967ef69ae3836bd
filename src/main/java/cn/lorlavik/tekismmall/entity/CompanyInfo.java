/*
 * A mutable holder for the invoice screen's company qualification, filled through setters. Checked
 * is the only public field and has no getter, unlike the rest. districtID and provinceID can be
 * set but not read back through this class.
 */
package cn.lorlavik.tekismmall.entity;

/**
 * The member's VAT qualification as the invoice screen reads it. Checked (read as a field) and
 * checkStatus 1 together mean approved.
 */
public class CompanyInfo {

	/**
	 * Public and capitalized, so code can read or write it directly as well as through setChecked.
	 */
	public boolean Checked;

	private int checkStatus;

	private String name;

	private String code;

	private String district;

	/**
	 * Set-only; this class has no getter for it.
	 */
	private String districtID;

	private String address;

	private String phone;

	private String bank;

	private String account;

	/** the area_tree of the registered area */
	private String provinceID;

	public void setChecked(boolean checked) { this.Checked = checked; }

	public int getCheckStatus() { return checkStatus; }
	public void setCheckStatus(int checkStatus) { this.checkStatus = checkStatus; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }

	public String getDistrict() { return district; }
	public void setDistrict(String district) { this.district = district; }

	public void setDistrictID(String districtID) { this.districtID = districtID; }

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }

	public String getBank() { return bank; }
	public void setBank(String bank) { this.bank = bank; }

	public String getAccount() { return account; }
	public void setAccount(String account) { this.account = account; }

	public void setProvinceID(String provinceID) { this.provinceID = provinceID; }

}
