package com.ibm.bim.tuars.common;

/**
 * Stand-in for the user-administration client's exception: a refused
 * request, with a readable message. Error code 1 means that no profiles
 * were found.
 */
public class TuarsException extends Exception {

	private int errorCode;

	public TuarsException(String msg) {
		this(0, msg);
	}

	public TuarsException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
