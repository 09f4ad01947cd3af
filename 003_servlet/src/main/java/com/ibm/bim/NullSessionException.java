package com.ibm.bim;

/**
 * Thrown when the request's session key belongs to no valid session: the
 * session timed out, was never signed on, or was signed off.
 */
public class NullSessionException extends Exception {

	/**
	 * TidUtilities passes the rejected session key as the message.
	 */
	public NullSessionException(String msg) {
		super(msg);
	}
}
