/*
 * Wraps a list of PlayAddress items together with the inherited count and has-more flag.
 * getListItems hands out the stored list itself, while copyListItems builds a separate list from
 * getAddresses that holds the same item objects.
 */
package com.brivitix.network.vo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayAddressesWithCount extends ListItemsWithCount {
	private List<PlayAddress> addresses;

	public List<PlayAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<PlayAddress> addresses) {
		this.addresses = addresses;
	}

	@Override
	public List<? extends ListItem> getListItems() {
		return this.addresses;
	}

	/**
	 * Returns a new list without items titled "Loading 100 More". The shuffle only reorders that
	 * copy.
	 */
	@Override
	public List<PlayAddress> copyListItems(boolean shuffle) {
		List<PlayAddress> retList = new ArrayList<PlayAddress>();
		for (PlayAddress item : getAddresses()) {
			// Exact, case-sensitive match on the title; the stored list still keeps these entries.
			if (!item.getTitle().equals("Loading 100 More")) {
				retList.add(item);
			}
		}
		if(shuffle){
			Collections.shuffle(retList);
		}
		
		return retList;
	}

}
