/*
 * Drives three linked WheelView pickers for province, city and district from a tree parsed out of
 * the area.xml asset. The constructor binds the three wheels and parses the tree through
 * AreaDataHandler. show() then installs an AreaWheelItemAdapter on each wheel, records the first
 * entry at every level and registers this object as the wheels' changing listener. onChanged
 * rebuilds the lower wheels when a higher one moves, records the pick in currentData and notifies
 * an optional AreaChangedListener. The getters read the selection back through the installed
 * adapters, so show() must run before them.
 */
package cn.lorlavik.tekismmall.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.View;

import cn.lorlavik.tekismmall.adapter.ArrayWheelAdapter;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.view.wheel.widget.OnWheelChangedListener;
import cn.lorlavik.tekismmall.view.wheel.widget.WheelView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AreaSelectView implements OnWheelChangedListener {

    /**
     * Id and name of one picked level inside CurrentData.
     */
    class DataItem {
        public long id;

        public String name;
    }

    /**
     * Last picked province, city and district, written in show() and onChanged.
     */
    class CurrentData {
        public DataItem province = new DataItem();

        public DataItem city = new DataItem();

        public DataItem district = new DataItem();
    }

    private View parent;
    private List<AreaItem> provincelst;
    private AreaWheel areaView = new AreaWheel();
    public CurrentData currentData = new CurrentData();
    private AreaChangedListener areaChangedListener;

    /**
     * vids holds the three wheel view ids in province, city, district order; a null parent, a null
     * array or any length other than 3 is rejected. The data is parsed right here, on the
     * constructing thread, using the application context.
     */
    public AreaSelectView(View parent, int[] vids) {
        if (parent == null || vids == null || vids.length != 3) {
            throw new IllegalArgumentException("非法参数");
        }

        this.parent = parent;

        areaView.province = (WheelView) parent.findViewById(vids[0]);
        areaView.city = (WheelView) parent.findViewById(vids[1]);
        areaView.district = (WheelView) parent.findViewById(vids[2]);

        loadData();
    }

    /**
     * Node of the area tree. children holds the next level down and starts as an empty LinkedList,
     * so a node with no nested elements has an empty list, not null.
     */
    class AreaItem {
        private long id;
        private String name;
        private List<AreaItem> children;

        AreaItem(long id, String name) {
            this.id = id;
            this.name = name;
            children = new LinkedList<AreaItem>();
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<AreaItem> getChildren() {
            return children;
        }

        public void setChildren(List<AreaItem> children) {
            this.children = children;
        }

        @Override
        public String toString() {
            return "AreaItem{" + "id=" + id + ", name=" + name + ", children=" + children + '}';
        }
    }

    /**
     * SAX handler that builds the tree. startElement creates a node for each province, city or
     * district element, and endElement adds the finished node to its parent. Districts must nest
     * inside cities and cities inside provinces, because each end tag adds to the most recently
     * started node of the level above.
     */
    class AreaDataHandler extends DefaultHandler {
        private List<AreaItem> provinces = new LinkedList<AreaItem>();
        private AreaItem province;
        private AreaItem city;
        private AreaItem district;

        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if (qName.equals("province")) {
                // The id attribute is parsed as a decimal long. A missing or non-numeric value
                // throws NumberFormatException, which passes out of loadData because it catches
                // only checked exceptions.
                long id = new Long(atts.getValue("id"));
                String name = atts.getValue("name");
                province = new AreaItem(id, name);
            } else if (qName.equals("city")) {
                long id = new Long(atts.getValue("id"));
                String name = atts.getValue("name");
                city = new AreaItem(id, name);
            } else if (qName.equals("district")) {
                long id = new Long(atts.getValue("id"));
                String name = atts.getValue("name");
                district = new AreaItem(id, name);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            if (qName.equals("district")) {
                city.getChildren().add(district);
            } else if (qName.equals("city")) {
                province.getChildren().add(city);
            } else if (qName.equals("province")) {
                provinces.add(province);
            }
        }

        public List<AreaItem> getProvinces() {
            return this.provinces;
        }
    }

    /**
     * Wheel adapter that shows node names as labels and keeps the AreaItem list, so a wheel index
     * can be mapped back to its node.
     */
    class AreaWheelItemAdapter extends ArrayWheelAdapter<String> {
        private List<AreaItem> items;

        AreaWheelItemAdapter(Context context, List<AreaItem> items) {
            super(context, areaItem2StringArray(items));
            this.items = items;
        }

        public AreaItem getAreaItem(int index) {
            // Returns null for a null or empty list or for an out-of-range index; getAreaId relies
            // on this to fall back to a higher level.
            if (items == null || items.isEmpty() || index < 0 || index >= items.size()) {
                return null;
            }

            return items.get(index);
        }
    }

    class AreaWheel {
        public WheelView province;
        public WheelView city;
        public WheelView district;
    }

    /**
     * Handles a move on any of the three wheels. A province change installs that province's
     * cities, resets the city wheel to 0 and installs the first city's districts. A city change
     * installs its districts and resets the district wheel. Only the moved level's entry in
     * currentData is updated, and the listener then gets the deepest resolved id and the
     * concatenated name.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        int index = wheel.getCurrentItem();
        AreaItem item = ((AreaWheelItemAdapter) wheel.getViewAdapter()).getAreaItem(index);
        if (wheel == areaView.province) {
            currentData.province.id = item.id;
            currentData.province.name = item.name;
            areaView.city.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), item.children));
            areaView.city.setCurrentItem(0);

            // Requires every province to have at least one city; an empty children list makes
            // next() throw NoSuchElementException.
            item = item.children.iterator().next();
            areaView.district.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), item.children));
        } else if (wheel == areaView.city) {
            currentData.city.id = item.id;
            currentData.city.name = item.name;
            areaView.district.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), item.children));
            areaView.district.setCurrentItem(0);
        } else if (wheel == areaView.district) {
            currentData.district.id = item.id;
            currentData.district.name = item.name;
        }

        if (areaChangedListener != null) {
            areaChangedListener.onAreaChanged(getAreaId(), getFullAreaName());
        }
    }

    /**
     * Must follow a successful loadData, since it reads provincelst. Because next() is called on
     * their lists, the first province and that province's first city must each have at least one
     * child.
     */
    public void show() {
        areaView.province.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), provincelst));

        AreaItem provinceItem = provincelst.iterator().next();
        areaView.city.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), provinceItem.children));

        currentData.province.id = provinceItem.id;
        currentData.province.name = provinceItem.name;

        AreaItem cityItem = provinceItem.getChildren().iterator().next();
        areaView.district.setViewAdapter(new AreaWheelItemAdapter(parent.getContext(), cityItem.children));

        currentData.city.id = cityItem.id;
        currentData.city.name = cityItem.name;

        AreaItem districtItem = cityItem.children.iterator().next();

        currentData.district.id = districtItem.id;
        currentData.district.name = districtItem.name;

        areaView.province.addChangingListener(this);
        areaView.city.addChangingListener(this);
        areaView.district.addChangingListener(this);
    }

    /**
     * Returns the id of the deepest level that resolves. If the district adapter has nothing at
     * its current index, the city is used, then the province; 0 means no level resolved. E.g. a
     * city with no districts yields the city's id.
     */
    public long getAreaId() {
        // 根据当前区的选项，获取对应的当前area
        int index = areaView.district.getCurrentItem();
        AreaItem item = ((AreaWheelItemAdapter) areaView.district.getViewAdapter()).getAreaItem(index);

        // 根据当前市的选项，获取对应的当前area
        if (item == null) {
            index = areaView.city.getCurrentItem();
            item = ((AreaWheelItemAdapter) areaView.city.getViewAdapter()).getAreaItem(index);

            // 根据当前省的选项，获取对应的当前area
            if (item == null) {
                index = areaView.province.getCurrentItem();
                item = ((AreaWheelItemAdapter) areaView.province.getViewAdapter()).getAreaItem(index);
            }
        }

        return (item == null ? 0 : item.id);
    }

    /**
     * Joins the province, city and district names with no separator. A level whose adapter is
     * empty is skipped, together with every level below it. The province wheel is assumed to
     * resolve to an item.
     */
    public String getFullAreaName() {
        StringBuffer sb = new StringBuffer();

        AreaWheelItemAdapter adapter = (AreaWheelItemAdapter) areaView.province.getViewAdapter();
        int index = areaView.province.getCurrentItem();
        AreaItem item = adapter.getAreaItem(index);
        sb.append(item.name);

        adapter = (AreaWheelItemAdapter) areaView.city.getViewAdapter();
        if (adapter.getItemsCount() > 0) {
            index = areaView.city.getCurrentItem();
            item = adapter.getAreaItem(index);
            sb.append(item.name);

            adapter = (AreaWheelItemAdapter) areaView.district.getViewAdapter();
            if (adapter.getItemsCount() > 0) {
                index = areaView.district.getCurrentItem();
                item = adapter.getAreaItem(index);
                if (item != null) {
                    sb.append(item.getName());
                }
            }
        }

        return sb.toString();
    }

    /**
     * Collects ids from the top down and stops at the first empty level, so the array holds 0 to 3
     * entries, e.g. {provinceId, cityId} when the city has no districts. This is the same shape
     * setCurrentArea accepts.
     */
    public long[] getAreaTree() {
        List<Long> ids = new ArrayList<Long>();

        AreaWheelItemAdapter adapter = (AreaWheelItemAdapter) areaView.province.getViewAdapter();
        if (adapter.getItemsCount() > 0) {
            int index = areaView.province.getCurrentItem();
            AreaItem item = adapter.getAreaItem(index);
            ids.add(item.id);

            adapter = (AreaWheelItemAdapter) areaView.city.getViewAdapter();
            if (adapter.getItemsCount() > 0) {
                index = areaView.city.getCurrentItem();
                item = adapter.getAreaItem(index);
                ids.add(item.id);

                adapter = (AreaWheelItemAdapter) areaView.district.getViewAdapter();
                if (adapter.getItemsCount() > 0) {
                    index = areaView.district.getCurrentItem();
                    item = adapter.getAreaItem(index);
                    ids.add(item.id);
                }
            }
        }

        long ret[] = new long[ids.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids.get(i);
        }

        return ret;
    }

    public void setAreaChangedListener(AreaChangedListener listener) {
        this.areaChangedListener = listener;
    }

    public void setCurrentArea(long[] areas) {
        // areas 依次为省、市、区的ID，可只给出前几级；为空时不做任何设置
        if (areas == null || areas.length == 0) {
            return;
        }

        int index = findAreaItem(provincelst, areas[0]);
        if (index < 0) {
            return; // 参数中省级别ID非法，直接忽略此次设置
        }

        AreaItem item = provincelst.get(index);
        areaView.province.setCurrentItem(index);

        // A province with exactly one city, given two ids, is treated as two levels. areas[1] is
        // then looked up among that city's children and set on the district wheel.
        if (item.children.size() == 1 && areas.length == 2) {
            // 只有2级结构（只有省、市），且指定的级别数也是2;
            AreaItem item2 = item.children.iterator().next(); // 获取城市级别数据

            index = findAreaItem(item2.children, areas[1]);
            if (index >= 0) {
                areaView.district.setCurrentItem(index);
            }
        } else if (item.children.size() > 0 && areas.length >= 2) {
            // 有2级层级以上结构
            index = findAreaItem(item.children, areas[1]);
            // Returning here leaves the province wheel already moved, so an unknown city id
            // applies the selection only in part.
            if (index < 0) {
                return;
            }
            AreaItem item2 = item.children.get(index); // 获取城市级别数据
            areaView.city.setCurrentItem(index);

            // A third id is applied only when the chosen city has districts; an unknown district
            // id leaves the district wheel where it was.
            if (item2.children.size() > 0 && areas.length >= 3) {
                index = findAreaItem(item2.children, areas[2]);
                if (index >= 0) {
                    areaView.district.setCurrentItem(index);
                }
            }
        }
    }

    /**
     * Any IO, parse or parser-configuration failure is swallowed, leaving provincelst unassigned
     * (null on a fresh instance).
     */
    protected void loadData() {
        // 解析assets目录下面的area.xml文件，通过解析xml来获取省的列表

        Context context = MallApplication.getAppContext();
        AssetManager assets = context.getAssets();
        try {
            InputStream is = assets.open("area.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            AreaDataHandler handler = new AreaDataHandler();
            parser.parse(is, handler);
            is.close();

            provincelst = handler.getProvinces();
        } catch (IOException e) {
        } catch (SAXException e) {
        } catch (ParserConfigurationException e) {
        }
    }

    /**
     * Returns the names in list order; a null list gives an empty array, so the wheel shows no
     * entries.
     */
    protected String[] areaItem2StringArray(List<AreaItem> itemlst) {
        List<String> nameslst = new ArrayList<String>();
        if (itemlst != null) {
            for (AreaItem i : itemlst) {
                nameslst.add(i.getName());
            }
        }

        String[] ret = new String[nameslst.size()];
        nameslst.toArray(ret);

        return ret;
    }

    /**
     * Linear search that returns the index of the first node with this id, or -1. For ids [11, 12,
     * 13], id 12 stops with ret 1, while id 99 runs ret up to 3, which equals the size, so -1 is
     * returned.
     */
    protected int findAreaItem(List<AreaItem> lst, long id) {
        int ret = 0;
        for (AreaItem i : lst) {
            if (i.id == id) {
                break;
            }

            ret++;
        }

        return ret == lst.size() ? -1 : ret;
    }

    /**
     * Callback fired after each wheel change with the deepest resolved id and the full name
     * string.
     */
    public interface AreaChangedListener {
        void onAreaChanged(long areaId, String areaName);
    }

}
