/*
 * Builds a province, city and district tree from SAX start-element events, so the handler must be
 * passed to a SAX parse before getDataList holds anything. The last province and city opened act
 * as the current parents: a city attaches to the current province and a district to the current
 * city. End tags are not handled, so nesting comes only from document order.
 */
package cn.lorlavik.tekismmall.providers;

import cn.lorlavik.tekismmall.entity.CityModel;
import cn.lorlavik.tekismmall.entity.DistrictModel;
import cn.lorlavik.tekismmall.entity.ProvinceModel;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析assets/area.xml: province > city > district, 属性id和name; 区的id作为其zipcode
 */
public class XmlParserHandler extends DefaultHandler {

	private final List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();

	/**
	 * Current parents, replaced at each new province or city start tag and kept until the next one
	 * arrives.
	 */
	private ProvinceModel province;

	private CityModel city;

	public List<ProvinceModel> getDataList() {
		return provinceList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (qName.equals("province")) {
			province = new ProvinceModel();
			province.setName(attributes.getValue("name"));
			province.setID(attributes.getValue("id"));
			// The list is created here so that the following city elements can append to it
			// directly.
			province.setCityList(new ArrayList<CityModel>());
			provinceList.add(province);
		} else if (qName.equals("city")) {
			city = new CityModel();
			city.setName(attributes.getValue("name"));
			city.setID(attributes.getValue("id"));
			city.setDistrictList(new ArrayList<DistrictModel>());
			province.getCityList().add(city);
		} else if (qName.equals("district")) {
			// The district's id attribute goes in as the second constructor argument.
			city.getDistrictList().add(new DistrictModel(attributes.getValue("name"), attributes.getValue("id")));
		}
	}
}
