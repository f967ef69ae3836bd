/*
 * Holds one visited entry for the browse-history list. It reuses ProductItem's id, name, image and
 * price and adds when and from where the entry was opened and what it points to. Only type and
 * target id can be read back.
 */
package cn.lorlavik.tekismmall.model;

/**
 * A browse-history row: type 1 is a product (target id = product id), other types an activity
 * (target id = activity id, with its url).
 */
public class BrowseHistoryItem extends ProductItem {

	private String accessDate;

	private String ip;

	private int type;

	private long targetId;

	private String targetUrl;

	public void setAccessDate(String accessDate) { this.accessDate = accessDate; }

	public void setIp(String ip) { this.ip = ip; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public long getTargetId() { return targetId; }
	public void setTargetId(long targetId) { this.targetId = targetId; }

	public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }

}
