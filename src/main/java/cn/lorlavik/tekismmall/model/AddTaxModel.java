/*
 * A mutable holder for the VAT-invoice qualification, filled through setters. It is Serializable,
 * so it can go in an Intent or Bundle extra. It has the same checked and checkStatus pair as
 * CompanyInfo, with the company's details under register* names. Some fields, such as id, areaTree
 * and reason, have setters but no getters, so they are stored but never read back through this
 * class.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

/**
 * The member's VAT-invoice qualification (增票资质). checkStatus 1 = approved.
 */
public class AddTaxModel implements Serializable {

	/**
	 * Set-only; it stays 0 until setId runs.
	 */
	private long id;

	private boolean checked;

	private int checkStatus;

	private String company;

	private String idNumber;

	/** 0 = none (sic "Regisger") */
	private long regisgerAreaId;

	private String registerAreaName;

	private String registerAddress;

	private String registerTel;

	private String registerBank;

	private String registerAccount;

	/**
	 * Set-only here; stored but never returned by this class.
	 */
	private String areaTree;

	/** uploaded file URLs */
	private String taxData;

	private String registerCert;

	private String taxCert;

	private String otherData;

	/**
	 * Set-only; no getter exposes it.
	 */
	private String reason;

	private String delegate;

	public void setId(long id) { this.id = id; }

	public boolean isChecked() { return checked; }
	public void setChecked(boolean checked) { this.checked = checked; }

	public int getCheckStatus() { return checkStatus; }
	public void setCheckStatus(int checkStatus) { this.checkStatus = checkStatus; }

	public String getCompany() { return company; }
	public void setCompany(String company) { this.company = company; }

	public String getIdNumber() { return idNumber; }
	public void setIdNumber(String idNumber) { this.idNumber = idNumber; }

	/**
	 * The accessors keep the field's spelling, so callers must use getRegisgerAreaId and
	 * setRegisgerAreaId.
	 */
	public long getRegisgerAreaId() { return regisgerAreaId; }
	public void setRegisgerAreaId(long regisgerAreaId) { this.regisgerAreaId = regisgerAreaId; }

	public String getRegisterAreaName() { return registerAreaName; }
	public void setRegisterAreaName(String registerAreaName) { this.registerAreaName = registerAreaName; }

	public String getRegisterAddress() { return registerAddress; }
	public void setRegisterAddress(String registerAddress) { this.registerAddress = registerAddress; }

	public String getRegisterTel() { return registerTel; }
	public void setRegisterTel(String registerTel) { this.registerTel = registerTel; }

	public String getRegisterBank() { return registerBank; }
	public void setRegisterBank(String registerBank) { this.registerBank = registerBank; }

	public String getRegisterAccount() { return registerAccount; }
	public void setRegisterAccount(String registerAccount) { this.registerAccount = registerAccount; }

	public void setAreaTree(String areaTree) { this.areaTree = areaTree; }

	public String getTaxData() { return taxData; }
	public void setTaxData(String taxData) { this.taxData = taxData; }

	public String getRegisterCert() { return registerCert; }
	public void setRegisterCert(String registerCert) { this.registerCert = registerCert; }

	public String getTaxCert() { return taxCert; }
	public void setTaxCert(String taxCert) { this.taxCert = taxCert; }

	public String getOtherData() { return otherData; }
	public void setOtherData(String otherData) { this.otherData = otherData; }

	public void setReason(String reason) { this.reason = reason; }

	public String getDelegate() { return delegate; }
	public void setDelegate(String delegate) { this.delegate = delegate; }

}
