package com.ibm.bim;

/**
 * Thrown when a value expected from the browser, the session key, is missing
 * from the request.
 */
public class NullValueException extends Exception {

	/**
	 * TidUtilities passes the missing parameter's name, sessionId, as the message.
	 */
	public NullValueException(String msg) {
		super(msg);
	}
}
