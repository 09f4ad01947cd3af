package com.ibm.bim.wf.startup;

/**
 * A workflow request that could not be created, found or processed; the
 * message is shown to the user.
 */
public class WorkFlowException extends Exception {

	/**
	 * The message must already be the text to show, since it reaches the user as given.
	 */
	public WorkFlowException(String msg) {
		super(msg);
	}
}
