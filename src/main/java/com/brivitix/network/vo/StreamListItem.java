package com.brivitix.network.vo;

/**
 * A list (album, artist or playlist) of the stream library; type says which.
 */
public class StreamListItem extends ListItem {
	private static final long serialVersionUID = 1L;
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
