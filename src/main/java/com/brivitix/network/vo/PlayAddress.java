/*
 * List item that adds an address, a file id and an account id to the ListItem fields; setters
 * store values as given, with no checks.
 */
package com.brivitix.network.vo;

public class PlayAddress extends ListItem {
	private String address;
	private String fileId;
	private int accountId;

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAccountId() {
		return accountId;
	}
}
