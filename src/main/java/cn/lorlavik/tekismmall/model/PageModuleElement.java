/*
 * Holds one clickable entry of a page module: the image, the link, a title, a sort order and a map
 * of extra text attributes keyed by PageModule.Attribute. Width and height are parsed from that
 * map on every call rather than stored.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An item of a PageModule: image, link (client instruction or URL), title and attributes.
 */
public class PageModuleElement implements Serializable {

	private String image;

	private String link;

	private String title;

	private int order;

	private Map<PageModule.Attribute, String> attr = new HashMap<PageModule.Attribute, String>();

	/** Like PageModule: the attribute as a number, UNLIMITED when missing or not numeric. */
	private int size(PageModule.Attribute key) {
		try {
			// A missing key also lands in the catch, because parseInt(null) throws
			// NumberFormatException; "120" gives 120.
			return Integer.parseInt(attr.get(key));
		} catch (NumberFormatException e) {
			return PageModule.UNLIMITED;
		}
	}

	public int getWidth() { return size(PageModule.Attribute.width); }

	public int getHeight() { return size(PageModule.Attribute.height); }

	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }

	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }

	public void setOrder(int order) { this.order = order; }

	public Map<PageModule.Attribute, String> getAttr() { return attr; }

}
