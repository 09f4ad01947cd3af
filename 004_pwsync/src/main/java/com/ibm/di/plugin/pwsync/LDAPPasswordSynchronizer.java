package com.ibm.di.plugin.pwsync;

import com.ibm.di.plugin.idipwsync.IDIPasswordStore;

import java.util.Vector;

/**Synchronize passwords of users identified by their DN to the Password Store **/

public class LDAPPasswordSynchronizer implements IPasswordSynchronizer {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"+
		"(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"+
		"US Government Users Restricted Rights - Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	/**
	 * 	Interface to password store
	 */
	private IDIPasswordStore mPasswordStore = null;

	/** <p>init sample password synchronization plugin</p> **/
	public void initialize(Object initObject) throws Exception {
		
		try {
			// Every other method uses mPasswordStore without a null check, so initialize must
			// succeed before any request is served. Catching Throwable also turns linkage errors
			// from the constructor into an Exception, but only the message text is kept.
			mPasswordStore = new IDIPasswordStore();
		} catch (Throwable t) {
			// Catch any exceptions from the constructor.
			// Re-throw as an Exception.
			throw new Exception (t.toString());
		}
	}

	/** <p>password synchronization the check for password synchronization</p>
	 * @param dn Full DN of the synchronized user.
	 * @return false if the synchronization cannot be performed.
	 */
	public boolean readyToSync(String dn) {

		// A null DN returns false without contacting the store. The proxy never passes null; a DN
		// sent with no bytes arrives as "".
		if (dn == null) {
			PWSyncLog.log("readyToSync: Distinguished name is NULL. No repository " +
					"check performed.");
			return false;
		}

		// get userName (RDN) - used as the UID for the Password Store
		String userName = getUserName(dn);

		// userName is computed only for this log line; the store's readiness check takes no user.
		PWSyncLog.debug("readyToSync: calling Password Store availability check for dn '" +
							dn + "' with username '" + userName + "'");
		
		// Check if synchronization is possible
		boolean syncAvailable = mPasswordStore.readyToSync();

		PWSyncLog.debug("readyToSync: returned " + syncAvailable);
		return syncAvailable;

	}

	/**
	 * Sample password synchronization plugin.
	 * 
	 * @param dn Full DN of the user that is subject of password synchronization.
	 * @param passwords List of passwords of newly added or changed user.
	 * @return false is password synchronization has failed.
	 */
	public boolean syncPassword(String dn, Vector passwords) {

		if (dn == null) {
			PWSyncLog.log("syncPassword: Distinguished name is NULL. No synchronization " +
					"performed.");
			return false;
		}

		// get userName (RDN) - used as the UID for the Password Store
		String userName = getUserName(dn);

		PWSyncLog.debug("syncPassword: calling the Password Store for: " +
							"dn '" + dn + "' with username '" + userName + "'");
		
		// Pass the information to the Password Store
		boolean syncSuccessful = mPasswordStore.stowPassword(userName, passwords);

		// Log the status of synchronization
		if (syncSuccessful)
			PWSyncLog.debug("syncPassword: synchronization for username '" +
								userName + "' succeeded.");
		else
			PWSyncLog.debug("syncPassword: synchronization for username '" +
								userName + "' failed.");

		return syncSuccessful;

	}

	/**
	 * Add a list of password values to the data repository.
	 * 
	 * @param dn Full DN of the user to add the values to.
	 * @param passwords List of passwords to add.
	 * @return {@code false} is password values cannot be added.
	 */
	public boolean addPasswordValues(String dn, Vector passwords) {

		if (dn == null) {
			PWSyncLog.log("addPasswordValues: Distinguished name is NULL. No "+
                          "synchronization performed.");
			return false;
		}

		// get userName (RDN) - used as the UID for the Password Store
		String userName = getUserName(dn);

		PWSyncLog.debug("addPasswordValues: calling the Password Store for: " +
							"dn '" + dn + "' with username '" + userName + "'");

		// Pass the information to the Password Store
		boolean syncSuccessful = mPasswordStore.addPasswordValues(userName, passwords);

		// Log the status of synchronization
		if (syncSuccessful)
			PWSyncLog.debug("addPasswordValues: synchronization for username '" +
							userName + "' succeeded.");
		else
			PWSyncLog.debug("addPasswordValues: synchronization for username '" +
							userName + "' failed.");

		return syncSuccessful;

	}

	/**
	 * Delete a list of password values to the data repository.
	 * 
	 * @param dn Full DN of the user to delete password values from.
	 * @param passwords List of passwords to delete.
	 * @return {@code false} is password values cannot be deleted.
	 */
	public boolean deletePasswordValues(String dn, Vector passwords) {

		if (dn == null) {
			PWSyncLog.log("deletePasswordValues: Distinguished name is NULL. No " +
                          "synchronization performed.");
			return false;
		}

		// get userName (RDN) - used as the UID for the Password Store
		String userName = getUserName(dn);

		PWSyncLog.debug("deletePasswordValues: calling the Password Store for: " +
							"dn '" + dn + "' with username '" + userName + "'");

		// Pass the information to the Password Store
		boolean syncSuccessful = mPasswordStore.deletePasswordValues(userName, passwords);

		//  Log the status of synchronization
		if (syncSuccessful)
			PWSyncLog.debug("deletePasswordValues: synchronization for username '" +
							userName + "' succeeded.");
		else
			PWSyncLog.debug("deletePasswordValues: synchronization for username '" +
							userName + "' failed.");

		return syncSuccessful;

	}

	/**
	 * Extract the User Name (aka 'UID' to the Password Store) from the DN.
	 * @param dn Full DN name.
	 * @return the UID value from the DN.
	 */
	private String getUserName (String dn) {

		// For this example, the 'dn' is parsed and the RDN is isolated
		// and returned as the 'username' for the Password Store.
		if (dn == null)
			return null;

		int index1, index2;
		String userName;
		
		// Only the first '=' and the first ',' count. For "uid=jdoe,ou=people" index1 is 3 and
		// index2 is 8, giving "jdoe".
		index1 = dn.indexOf('=');
		index2 = dn.indexOf(',');
		if (index2 == -1) {
			// A '/' separator is used only when there is no comma, so "cn=jdoe/o=org" gives
			// "jdoe".
			index2 = dn.indexOf('/');
			if (index2 == -1) {
				// With no separator the rest of the string is the value: "uid=jdoe" gives "jdoe",
				// and "" gives "".
				index2 = dn.length();
			}
		}
		// With no '=' index1 is -1, so the value starts at 0. A ',' before the first '=' makes
		// begin exceed end, and substring throws StringIndexOutOfBoundsException.
		userName = dn.substring(index1+1, index2);
		
		return userName;
		
	}

	/** <p>terminate sample password synchronization plugin</p> */
	public void terminate() {
	}
}
