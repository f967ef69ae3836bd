/*
 * Describes one block of a page layout: its type, display order, item limit, string attributes
 * such as size and color, and its list of elements. displayCount, getWidth and getHeight turn
 * these raw settings into numbers for drawing, with 0 meaning no limit.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PageModule implements Serializable {

	/**
	 * Zero as a count, width or height means no limit.
	 */
	public static final int UNLIMITED = 0;

	public enum PageModuleType {
		singleImageList, categoryList, slideShow, slideShowNodot,sideBySide,titleAndList;
	}

	public enum Attribute {
		background, width, height, color;
	}

	private String name;

	private PageModuleType type;

	private int order = 0;

	private int count = 0;

	private Map<Attribute, String> attr = new HashMap<PageModule.Attribute, String>();

	private List<PageModuleElement> items = new LinkedList<PageModuleElement>();

	public int displayCount(){
		int count = getCount();
		int itemSize = items.size();
		// For titleAndList one item is left out of the count: 5 items with count 3 give 3, and
		// with count 0 they give 4.
		if (type == PageModuleType.titleAndList) {
			itemSize--;
		}
		if (count != UNLIMITED && count < itemSize) {
			itemSize = count;
		}
		return itemSize;
	}

	public int getWidth() {
		String value = attr.get(Attribute.width);
		if (value != null) {
			// A non-numeric value, such as "auto", falls back to UNLIMITED.
			try {
				return Integer.valueOf(value);
			} catch (Exception e) {
				return UNLIMITED;
			}
		}
		return UNLIMITED;
	}

	public int getHeight() {
		String value = attr.get(Attribute.height);
		if (value != null) {
			try {
				return Integer.valueOf(value);
			} catch (Exception e) {
				return UNLIMITED;
			}
		}
		return UNLIMITED;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PageModuleType getType() {
		return type;
	}

	public void setType(PageModuleType type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Map<Attribute, String> getAttr() {
		return attr;
	}

	public List<PageModuleElement> getItems() {
		return items;
	}

}
