/*
 * Editable order address that adds a name, a default flag and the area tree path, held as an array
 * of ids.
 */
package cn.lorlavik.tekismmall.model;

import java.util.LinkedList;
import java.util.List;

public class EditOrderAddress extends OrderAddress {

	private String name;

	private boolean isDefault;

	private long[] treePath;

	// Parses comma-separated ancestor area ids and appends this address's own area id.
	public void setTreePath(String treePath) {
		// Null or empty input leaves the current path unchanged.
		if (treePath == null || "".equals(treePath)) {
			return;
		}
		String[] nodes = treePath.split(",");
		List<Long> ids = new LinkedList<Long>();
		for (String node : nodes) {
			// Empty pieces, as from a trailing comma, are skipped: "1,5," with an area id of 9
			// gives [1, 5, 9]. A non-numeric piece throws NumberFormatException from new Long.
			if ("".equals(node)) {
				continue;
			}
			ids.add(new Long(node));
		}
		ids.add(getAreaId());
		if (!ids.isEmpty()) {
			this.treePath = new long[ids.size()];
			for (int i = 0; i < this.treePath.length; i++) {
				this.treePath[i] = ids.get(i);
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public long[] getTreePath() {
		return treePath;
	}

	public void setTreePath(long[] treePath) {
		this.treePath = treePath;
	}

}
