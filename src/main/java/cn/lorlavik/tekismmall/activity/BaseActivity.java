/*
 * Parses the bundled area.xml asset with SAX into protected lookup tables of province, city and
 * district names, IDs, indexes and zip codes for subclasses. initProvinceDatas must run before any
 * of these maps or arrays are read. It fills them all in one nested pass over the provinces, their
 * cities and the cities' districts. The maps are filled with put and never cleared, so a repeated
 * name or zip code keeps the last entry written.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.res.AssetManager;

import cn.lorlavik.tekismmall.entity.CityModel;
import cn.lorlavik.tekismmall.entity.DistrictModel;
import cn.lorlavik.tekismmall.entity.ProvinceModel;
import cn.lorlavik.tekismmall.providers.XmlParserHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Activity基类
 */
public class BaseActivity extends Activity{
	// 实现的功能主要是解析行政区域的数据
	
	protected String mCurrentProviceName;
    protected String mCurrentCityName;
    protected String[] mProvinceDatas;
    /**
     * Maps a city ID to the city's index within its own province's city array, not to a global
     * index.
     */
    protected Map<String, Integer> mCityMap = new HashMap<String, Integer>();
    /**
     * Keyed by district zip code rather than ID; the value is the district's index within its
     * city's array.
     */
    protected Map<String, Integer> mDistrictMap = new HashMap<String, Integer>();
    /**
     * Maps a province ID to its index in mProvinceDatas.
     */
    protected Map<String, Integer> mProvinceMap = new HashMap<String, Integer>();
    /**
     * 省-市的数据
     */
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    /**
     * 市-区/县的数据
     */
    protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
    /**
     * 所有邮编
     */
    protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();
    /**
     * 当前省id
     */
    protected Map<String, String> mCurrentProviceID = new HashMap<String, String>();
    /**
     * 当前城市id
     */
    protected Map<String, String> mCurrentCityID = new HashMap<String, String>();
    /**
     * 当前地区名称
     */
    protected String mCurrentDistrictName = "";
    /**
     * 当前地区id
     */
    protected Map<String, String> mCurrentDistrictID = new HashMap<String, String>();
    /**
     * 当前邮编
     */
    protected String mCurrentZipCode = "2";
    
    
    /**
     * 解析行政区域的xml数据
     */
    protected void initProvinceDatas() {

        AssetManager asset = getAssets();
        try {
            InputStream input = asset.open("area.xml");
            // 创建一个解析xml的工厂对象
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // 解析xml
            SAXParser parser = spf.newSAXParser();
            // The handler's result is read through getDataList only after parse returns.
            XmlParserHandler handler = new XmlParserHandler();
            parser.parse(input, handler);
            input.close();
            // 获取解析出来的数据
            List<ProvinceModel> provinceList = handler.getDataList();
            if (provinceList!= null && !provinceList.isEmpty()) {
                List<CityModel> cityList = provinceList.get(0).getCityList();
                if (cityList!= null && !cityList.isEmpty()) {
                    List<DistrictModel> districtList = cityList.get(0).getDistrictList();
                }
            }
            mProvinceDatas = new String[provinceList.size()];
            for (int i=0; i< provinceList.size(); i++) {
                // 遍历所有省的数据
                mProvinceDatas[i] = provinceList.get(i).getName();
                mProvinceMap.put(provinceList.get(i).getID(), i);
                // Maps a province name to its ID; mCurrentCityID and mCurrentDistrictID below
                // follow the same name-keyed pattern, the latter storing the zip code as the
                // value.
                mCurrentProviceID.put(provinceList.get(i).getName(), provinceList.get(i).getID());
                List<CityModel> cityList = provinceList.get(i).getCityList();
                String[] cityNames = new String[cityList.size()];
                for (int j=0; j< cityList.size(); j++) {
                    // 遍历省下面的所有市的数据
                    cityNames[j] = cityList.get(j).getName();
                    // j restarts at 0 for each province, so cities in different provinces can
                    // share an index.
                    mCityMap.put(cityList.get(j).getID(), j);
                    mCurrentCityID.put(cityList.get(j).getName(), cityList.get(j).getID());
                    List<DistrictModel> districtList = cityList.get(j).getDistrictList();
                    String[] distrinctNameArray = new String[districtList.size()];
                    DistrictModel[] distrinctArray = new DistrictModel[districtList.size()];
                    // The zip-code map key joins district name and city name with no separator,
                    // e.g. district "Xi" in city "Nan" is stored under "XiNan", which keeps
                    // same-named districts in different cities apart.
                    for (int k=0; k<districtList.size(); k++) {
                        // 遍历市下面所有区/县的数据
                        DistrictModel districtModel = new DistrictModel(districtList.get(k).getName(), districtList.get(k).getZipcode());
                        // 区/县对于的邮编，保存到mZipcodeDatasMap
                        mZipcodeDatasMap.put(districtList.get(k).getName()+cityNames[j], districtList.get(k).getZipcode());
                        // Districts that share a zip code overwrite each other's index here.
                        mDistrictMap.put(districtList.get(k).getZipcode(), k);
                        mCurrentDistrictID.put(districtList.get(k).getName(), districtList.get(k).getZipcode());
                        distrinctArray[k] = districtModel;
                        distrinctNameArray[k] = districtModel.getName();
                    }
                    // 市-区/县的数据，保存到mDistrictDatasMap
                    mDistrictDatasMap.put(cityNames[j], distrinctNameArray);
                }
                // 省-市的数据，保存到mCitisDatasMap
                mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
            }
        } catch (Throwable e) {
            // Any failure, such as a missing asset or a parse error, is only printed, and the
            // tables keep whatever the loop stored before it.
            e.printStackTrace();
        }
    }
}
