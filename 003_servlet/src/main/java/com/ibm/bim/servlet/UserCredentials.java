/*
 * Holds the data gathered for a signed-in user: login id, password, DN, allowed roles, mail
 * addresses and common login names. TaskResolution takes its role set from here, and
 * TaskAZNManager takes the user's display name through getUserName. That name is the login id
 * resolved against the common login names.
 */
package com.ibm.bim.servlet;

import java.util.ArrayList;
import java.util.HashSet;

public class UserCredentials {

	private static final String copyRight = "(C) Copyright Example Corp. 2001.";
	private static final String sccsId = "@(#)66       1.8  src/tim/com/ibm/bim/servlet/UserCredentials.java, timr1_servlet, tim_1.1, ECS_20011024B 8/17/01 12:49:14";

	// Conveys the data needed to resolve a user's tasks.

	private String username = "";
	private String password = "";
	private String userDN = "";
	private HashSet allowedRoles = null;
	private ArrayList emailAddresses = null;
	private ArrayList commonLogins = null;

	public UserCredentials(
		String uid,
		String pwd,
		String dn,
		HashSet roles,
		ArrayList mail,
		ArrayList commonLogins) {

		this.username = uid;
		this.password = pwd;
		this.userDN = dn;
		this.allowedRoles = roles;
		this.emailAddresses = mail;
		this.commonLogins = commonLogins;
	}

	/**
	 * Leaves roles, mail and common logins null and password and DN empty, so getUserName falls
	 * back to uid and TaskResolution sees no roles.
	 */
	public UserCredentials(String uid) {
		this.username = uid;
	}

	/**
	 * Returns the resolved common login, which may differ in case from the stored login id.
	 */
	public String getUserName() {
		return getCommonLogin();
	}

	/**
	 * Compares the raw login id, not the common login, ignoring case.
	 */
	public boolean IsTidadmin() {
		if (this.username.equalsIgnoreCase("tid_admin"))
			return true;
		return false;

	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String pass) {
		this.password = pass;
	}

	public String getUserDN() {
		return this.userDN;
	}

	public HashSet getAllowedRoles() {
		return this.allowedRoles;
	}
	
	public ArrayList getEmailAddresses() {
		return this.emailAddresses;
	}

	/** CommonLogin query*/
	public ArrayList getCommonLogins() {
		return this.commonLogins;
	}

	/**
	 * Prefers an exact match in commonLogins, then a case-insensitive one, and otherwise falls
	 * back to the login id. For id 'jsmith': ['JSmith','jsmith'] gives 'jsmith', ['JSMITH'] gives
	 * 'JSMITH', and no match gives 'jsmith'.
	 */
	public String getCommonLogin() {
		String commonLogin = null;
		if (this.commonLogins != null) {
			//First check whether there is commonLogin with same case
			for (int i = 0; i < commonLogins.size(); i++) {
				if (this.username.equals((String) this.commonLogins.get(i))) {
					commonLogin = (String) this.commonLogins.get(i);
					break;
				}
			}
			//Not found 
			if (commonLogin == null) {
				//Uppercase or LowerCase
				for (int i = 0; i < this.commonLogins.size(); i++) {
					if (this.username.equalsIgnoreCase((String) this.commonLogins.get(i))) {
						commonLogin = (String) this.commonLogins.get(i);
						break;
					}
				}
			}
		}
		/*Make no commonlogin case compatible */
		return ((commonLogin == null) ? this.username : commonLogin);
	}

}
