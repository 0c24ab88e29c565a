/*
 * Base for a list response that carries a total count and a has-more flag beside its items.
 * Subclasses supply the stored list and a filtered, optionally shuffled copy of it; nothing here
 * ties count to the list's size.
 */
package com.brivitix.network.vo;

import java.io.Serializable;
import java.util.List;

public abstract class ListItemsWithCount implements Serializable {
	private final static long serialVersionUID = -8543217969510627507L;

	private int count;

	private boolean hasMoreResultItem;

	public abstract List<? extends ListItem> getListItems();
	
	public abstract List<? extends ListItem> copyListItems(boolean shuffle);

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setHasMoreResultItem(boolean hasMoreResultItem) {
		this.hasMoreResultItem = hasMoreResultItem;
	}

	public boolean isHasMoreResultItem() {
		return this.hasMoreResultItem;
	}

}
