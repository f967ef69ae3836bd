/*
 * Keeps a running search: the query text, the page number to request next, and one list holding
 * the rows of every page so far. There is no page size in this class.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Search key, current page (from 1) and the results of all pages loaded so far.
 */
public class SearchModel {

	private String key;

	private int current = 1;

	private List<ProductItem> items = new LinkedList<ProductItem>();

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public int getCurrent() { return current; }
	public void setCurrent(int current) { this.current = current; }

	public List<ProductItem> getItems() { return items; }

}
