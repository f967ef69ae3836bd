/*
 * Maps one row of the local search history table to an object; only the key can be read back here,
 * and id and createDate are write-only.
 */
package cn.lorlavik.tekismmall.model;

/**
 * A row of the local search history table; createDate in epoch millis.
 */
public class SearchHistory {

	private int id;

	private String key;

	private long createDate;

	public void setId(int id) { this.id = id; }

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public void setCreateDate(long createDate) { this.createDate = createDate; }

}
