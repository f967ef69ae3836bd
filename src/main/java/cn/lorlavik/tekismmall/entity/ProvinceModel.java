/*
 * Root level of the area tree: a named province with its ID and its CityModel list, which stays
 * null until setCityList is called.
 */
package cn.lorlavik.tekismmall.entity;

import java.util.List;

public class ProvinceModel {

	private String name;

	private String ID;

	private List<CityModel> cityList;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getID() { return ID; }
	public void setID(String ID) { this.ID = ID; }

	public List<CityModel> getCityList() { return cityList; }
	public void setCityList(List<CityModel> cityList) { this.cityList = cityList; }

}
