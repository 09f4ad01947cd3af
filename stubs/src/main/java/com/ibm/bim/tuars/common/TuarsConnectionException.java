package com.ibm.bim.tuars.common;

/**
 * Stand-in for the user-administration client's exception for a server that
 * can't be reached.
 */
public class TuarsConnectionException extends TuarsException {

	public TuarsConnectionException(String msg) {
		super(msg);
	}
}
