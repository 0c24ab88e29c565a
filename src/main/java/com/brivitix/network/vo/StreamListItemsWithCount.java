/*
 * Wraps a list of StreamListItem items with the inherited count and has-more flag. getListItems
 * returns the stored list itself, and copyListItems filters it the same way PlayAddressesWithCount
 * does.
 */
package com.brivitix.network.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StreamListItemsWithCount extends ListItemsWithCount {
	private List<StreamListItem> items;

	public List<StreamListItem> getItems() {
		return items;
	}

	public void setItems(List<StreamListItem> items) {
		this.items = items;
	}

	@Override
	public List<? extends ListItem> getListItems() {
		return this.items;
	}

	/**
	 * Builds a new list holding the same item objects; items stays unchanged, and a shuffle
	 * reorders only the copy.
	 */
	@Override
	public List<StreamListItem> copyListItems(boolean shuffle) {
		List<StreamListItem> retList = new ArrayList<StreamListItem>();
		for (StreamListItem item : getItems()) {
			if (!item.getTitle().equals("Loading 100 More")) {
				retList.add(item);
			}
		}
		if (shuffle) {
			Collections.shuffle(retList);
		}

		return retList;
	}

}
