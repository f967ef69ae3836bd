/*
 * Selections come in through addSelectSpecValue, are checked per value with isSelected, and are
 * read back as a collection or as the display text from getMySpecValue. Market price and
 * description are write-only here. Specification and SpecificationValue are inner classes, so each
 * is created from a ProductDetailModel instance and keeps a reference to it. Serializing one of
 * them therefore serializes the model as well.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The product shown by ProductDetailActivity and its fragments, with its specifications and the
 * spec values currently selected (at most one per specification). The selection identifies the
 * sibling product to switch to.
 */
public class ProductDetailModel implements Serializable {

	private long id;

	private String name;

	private String mainImage;

	private double price;

	private double marketPrice;

	private String description;

	private int stock;

	/** 购买数量, 至少为1 */
	private int count = 1;

	/** main image first, then the detail images */
	private List<String> images = new LinkedList<String>();

	private List<Specification> specs = new LinkedList<Specification>();

	/** this product's own spec values */
	private List<SpecificationValue> mySpecs = new LinkedList<SpecificationValue>();

	/** selected value per specification id, in the order first selected */
	private Map<Long, SpecificationValue> selected = new LinkedHashMap<Long, SpecificationValue>();

	/** Selects the value, replacing the one selected for the same specification. */
	public void addSelectSpecValue(SpecificationValue value) {
		// Keyed by value.getSpec(), so setSpec must be called before selecting; values whose spec
		// was never set all share key 0 and replace each other. Replacing an existing key keeps
		// that key's original position in the LinkedHashMap.
		selected.put(value.getSpec(), value);
	}

	/** Compared by id: the product's own values are other instances than the spec lists'. */
	public boolean isSelected(SpecificationValue value) {
		for (SpecificationValue v : selected.values()) {
			if (v.getId() == value.getId()) {
				return true;
			}
		}
		return false;
	}

	public Collection<SpecificationValue> getSelected() {
		// Returns the map's live values view, not a copy, so later selections show through it.
		return selected.values();
	}

	/** The selected values' texts joined with spaces, e.g. "红色 XL". */
	public String getMySpecValue() {
		// Example: select 红色 (spec 1), then XL (spec 2), then 蓝色 (spec 1), and the result is "蓝色
		// XL", because 蓝色 takes 红色's slot. With nothing selected the result is an empty string.
		StringBuilder sb = new StringBuilder();
		for (SpecificationValue v : selected.values()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(v.getValue());
		}
		return sb.toString();
	}

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getMainImage() { return mainImage; }
	public void setMainImage(String mainImage) { this.mainImage = mainImage; }

	public double getPrice() { return price; }
	public void setPrice(double price) { this.price = price; }

	public void setMarketPrice(double marketPrice) { this.marketPrice = marketPrice; }

	public void setDescription(String description) { this.description = description; }

	public int getStock() { return stock; }
	public void setStock(int stock) { this.stock = stock; }

	public int getCount() { return count; }
	public void setCount(int count) { this.count = count; }

	public List<String> getImages() { return images; }

	public List<Specification> getSpecs() { return specs; }

	public List<SpecificationValue> getMySpecs() { return mySpecs; }

	/** 规格, 如颜色 */
	public class Specification implements Serializable {
		private long id;
		private String name;
		/**
		 * Values offered for this specification; each needs this specification's id set through
		 * setSpec before it can be selected under the right key.
		 */
		private List<SpecificationValue> values = new LinkedList<SpecificationValue>();

		public long getId() { return id; }
		public void setId(long id) { this.id = id; }

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }

		public List<SpecificationValue> getValues() { return values; }
	}

	/** 规格值, 如红色; spec is the owning Specification's id */
	public class SpecificationValue implements Serializable {
		private long id;
		private String value;
		private long spec;

		/**
		 * The constructor leaves spec at 0, so it has to be set separately.
		 */
		public SpecificationValue(long id, String value) {
			this.id = id;
			this.value = value;
		}

		public long getId() { return id; }
		public String getValue() { return value; }

		public long getSpec() { return spec; }
		public void setSpec(long spec) { this.spec = spec; }
	}

}
