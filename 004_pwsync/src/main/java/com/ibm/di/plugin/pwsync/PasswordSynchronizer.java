package com.ibm.di.plugin.pwsync;

import java.util.Vector;

/**
 * Sample implementation of password synchronization plugin.
 *
 */
public class PasswordSynchronizer implements IPasswordSynchronizer {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"+
		"(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"+
		"US Government Users Restricted Rights - Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	/**
	 * Perform the 'ready check for password synchronization.
	 * Emty implementation writes the parameter into log and returns true.
	 * @param userId Identifier of the user.
	 * @return {@code false} if the synchronization cannot be performed.
	 */
	public boolean readyToSync(String userId) {

		// Every method here returns true, so the proxy answers 1 to each request although nothing
		// is stored.
		PWSyncLog.log("default 'readyToSync': will perform no sychronization.");
		// These lines go through log, not debug, so they appear whatever the debug flag is.
		PWSyncLog.log("user Id: '" + userId + "'");
		return true;
	}

	/**
	 * Perform password synchronization.
	 * 
	 * @param userId Identifier of the user.
	 * @param passwords Passwords to synchronize.
	 * @return {@code false} is password synchronization has failed.
	 */
	public boolean syncPassword(String userId, Vector passwords) {

		PWSyncLog.log("default 'syncPassword': will perform no sychronization.");
		PWSyncLog.log("user Id: '" + userId + "'");
		// only the number of values is logged, never the passwords themselves
		PWSyncLog.log("user password: '" + (passwords == null ? null : passwords.size() + " value(s)") + "'");
		return true;

	}

	/**
	 * Add password values to the user in the data repository.
	 * @param userId Identifier of the user.
	 * @param passwords Password values to add.
	 */
	public boolean addPasswordValues(String userId, Vector passwords) {

		PWSyncLog.log("default 'addPasswordValues': will perform no sychronization.");
		PWSyncLog.log("user Id: '" + userId + "'");
		// Only the value count is written, never the password text; null is logged when the client
		// sent zero values.
		PWSyncLog.log("user password values to add: '" + (passwords == null ? null : passwords.size() + " value(s)") + "'");
		return true;

	}

	/**
	 * Delete password values from the user in the data repository.
	 * @param userId Identifier of the user.
	 * @param passwords Password values to delete.
	 */
	public boolean deletePasswordValues(String userId, Vector passwords) {

		PWSyncLog.log("default 'deletePasswordValues': will perform no sychronization.");
		PWSyncLog.log("user Id: '" + userId + "'");
		PWSyncLog.log("user password values to delete: '" + (passwords == null ? null : passwords.size() + " value(s)") + "'");
		return true;

	}

	/**
	 * This method is called when plug-in is initialized.
	 * Empty implementation logs the parameter.
	 * @param initObject Object used to initialize the object.
	 * @exception Exception
	 */
	public void initialize(Object initObject) throws Exception {

		PWSyncLog.log("default 'initialize': will perform no initialization.");
		// Proxy always passes null here, so this logs 'null'.
		PWSyncLog.log("init object: '" + initObject + "'");
	}

	/** 
	 * This method is called at the time the plug-in is terminates.
	 * Empty implementation logs a message and returns.
	 */
	public void terminate() {

		// Called by Proxy after the accept loop ends; connection threads may still be running.
		PWSyncLog.log("default 'terminate': will perform no termination.");
	}

}
