/*
 * Serializable base of list entries holding a title; StreamListItem extends it with a type.
 */
package com.brivitix.network.vo;

import java.io.Serializable;

public class ListItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
