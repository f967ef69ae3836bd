/*
 * Holds browse-history paging state: the page number, which starts at 1, a page size fixed at 10
 * because it has no setter, and the rows loaded into one list.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

public class BrowseHistoryModel {

	private int page = 1;

	private int pageSize = 10;

	private List<BrowseHistoryItem> items = new LinkedList<BrowseHistoryItem>();

	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }

	public int getPageSize() { return pageSize; }

	public List<BrowseHistoryItem> getItems() { return items; }

}
