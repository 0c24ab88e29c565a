/*
 * A mutable holder that a background task fills and its caller reads: a success flag, a numeric
 * code, an error message and an untyped result the caller must cast.
 */
package com.brivitix.android.ui.util;

/**
 * The outcome of a background task: successful until set otherwise.
 */
public class TaskResult {
	/**
	 * Starts true, so a task reports failure only by calling setSuccessful(false).
	 */
	private boolean successful = true;
	private int code;
	private String errorMsg;
	private Object result;

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
