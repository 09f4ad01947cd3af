package com.ibm.di.plugin.pwsync;

import java.util.Vector;

/**
 * Defines the methods that are required for the synchronization class
 *
 */
public interface IPasswordSynchronizer {

	/**
	 * Perform the 'ready' check for password synchronization.
	 * 
	 * @param dn Full DN of the synchronized user.
	 * @return false if the synchronization cannot be performed.
	 */
	public boolean readyToSync(String dn);
	
	/**
	 * Add the user (specified by the passed in named) and password to the
	 *  data repository.
	 * @param dn Full DN of the user that is subject of password synchronization.
	 * @param passwords List of passwords of newly added or changed user.
	 * @return false is password synchronization has failed.
	 */
	public boolean syncPassword(String dn, Vector passwords);

	/**
	 * Add a list of password values to the data repository.
	 * 
	 * @param dn Full DN of the user to add the values to.
	 * @param passwords List of passwords to add.
	 * @return {@code false} is password values cannot be added.
	 */
	public boolean addPasswordValues(String dn, Vector passwords);

	/**
	 * Delete a list of password values to the data repository.
	 * 
	 * @param dn Full DN of the user to delete password values from.
	 * @param passwords List of passwords to delete.
	 * @return {@code false} is password values cannot be deleted.
	 */
	public boolean deletePasswordValues(String dn, Vector passwords);

	/**
	 * This method is called when the plug-in is initialized by the consumer.
	 * 
	 * @param initObject
	 *            Initidalization Object
	 * @throws Exception
	 */
	public void initialize(Object initObject) throws Exception;
	
	/**
	 * This method is called when the plug-in is terminates.
	 *
	 */
	public void terminate();
}
