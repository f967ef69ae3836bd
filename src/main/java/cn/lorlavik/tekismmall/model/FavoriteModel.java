/*
 * Holds the member's favourite products as one mutable list of ProductItem rows.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

public class FavoriteModel {

	private List<ProductItem> items = new LinkedList<ProductItem>();

	public List<ProductItem> getItems() { return items; }

}
