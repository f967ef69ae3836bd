/*
 * Holds paging state for one category's product list: the category id, the page number, a page
 * size that stays at 10 because it has no setter, and a flag for when no further page should be
 * requested.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

/**
 * Products of one category, loaded page by page until an empty page arrives.
 */
public class CategoryProductModel {

	private long category;

	/**
	 * Starts at 1, so the first request asks for page 1.
	 */
	private int current = 1;

	private int pageSize = 10;

	private boolean complete;

	private List<ProductItem> items = new LinkedList<ProductItem>();

	public long getCategory() { return category; }
	public void setCategory(long category) { this.category = category; }

	public int getCurrent() { return current; }
	public void setCurrent(int current) { this.current = current; }

	public int getPageSize() { return pageSize; }

	public boolean isComplete() { return complete; }
	public void setComplete(boolean complete) { this.complete = complete; }

	public List<ProductItem> getItems() { return items; }

}
