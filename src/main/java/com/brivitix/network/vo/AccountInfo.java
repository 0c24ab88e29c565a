/*
 * A plain bean for the user's credentials, identity and subscription state. SharedResources starts
 * with an empty one, and setAccountInfo swaps in whole new instances rather than editing fields.
 */
package com.brivitix.network.vo;

/**
 * The signed-in user. An account ID of 0 or more means signed in; it starts at -1.
 */
public class AccountInfo {
	private String accountName;
	private String password;
	/**
	 * Starts at -1, so a freshly built AccountInfo reads as signed out. The test setup relies on
	 * this when it resets the shared account with new AccountInfo().
	 */
	private int accountID = -1;
	private int logInStatus;
	private int subscriptionAccountType;
	private int subscriptionStatus;
	private String firstName;
	private String lastName;
	private String email;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public int getLogInStatus() {
		return logInStatus;
	}

	public void setLogInStatus(int logInStatus) {
		this.logInStatus = logInStatus;
	}

	public int getSubscriptionAccountType() {
		return subscriptionAccountType;
	}

	public void setSubscriptionAccountType(int subscriptionAccountType) {
		this.subscriptionAccountType = subscriptionAccountType;
	}

	public int getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public void setSubscriptionStatus(int subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
