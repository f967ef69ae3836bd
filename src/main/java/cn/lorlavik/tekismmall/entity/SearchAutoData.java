/*
 * A mutable holder whose content is null until setContent runs; SearchAutoAdapter lowercases it
 * when filtering.
 */
package cn.lorlavik.tekismmall.entity;

/**
 * A row of the search suggestion list: one history key.
 */
public class SearchAutoData {

	private String content;

	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }

}
