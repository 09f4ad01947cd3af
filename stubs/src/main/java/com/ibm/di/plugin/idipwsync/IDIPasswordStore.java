package com.ibm.di.plugin.idipwsync;

import java.util.HashMap;
import java.util.Vector;

/**
 * Stand-in for the directory integrator's password store, which the
 * LDAP password synchronizer writes to. It keeps each user's password
 * values in memory, in the store instance.
 */
public class IDIPasswordStore {

	/** user name -> Vector of password values */
	private HashMap mPasswords = new HashMap();

	/**
	 * The in-memory store is always available.
	 */
	public synchronized boolean readyToSync() {
		return true;
	}

	/**
	 * Replaces the user's password values with the given ones.
	 */
	public synchronized boolean stowPassword(String userName, Vector passwords) {
		mPasswords.put(userName, passwords == null ? new Vector() : new Vector(passwords));
		return true;
	}

	/**
	 * Adds the given values to the user's password values.
	 */
	public synchronized boolean addPasswordValues(String userName, Vector passwords) {
		Vector values = (Vector) mPasswords.get(userName);
		if (values == null) {
			values = new Vector();
			mPasswords.put(userName, values);
		}
		if (passwords != null)
			values.addAll(passwords);
		return true;
	}

	/**
	 * Deletes the given values from the user's password values.
	 * @return false if the user has none of them.
	 */
	public synchronized boolean deletePasswordValues(String userName, Vector passwords) {
		Vector values = (Vector) mPasswords.get(userName);
		if (values == null || passwords == null)
			return false;
		return values.removeAll(passwords);
	}
}
