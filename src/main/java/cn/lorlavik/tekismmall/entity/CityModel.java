/*
 * Middle level of the area tree: a named city with its ID and districts, set through setters;
 * districtList stays null until set.
 */
package cn.lorlavik.tekismmall.entity;

import java.util.List;

public class CityModel {

	private String name;

	private String ID;

	private List<DistrictModel> districtList;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getID() { return ID; }
	public void setID(String ID) { this.ID = ID; }

	public List<DistrictModel> getDistrictList() { return districtList; }
	public void setDistrictList(List<DistrictModel> districtList) { this.districtList = districtList; }

}
