package com.ibm.bim.tuars.client;

import com.ibm.bim.tuars.common.TuarsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Stand-in for the user-administration request server and the connection
 * to it. The server, which commands the managed systems, is not rebuilt:
 * this class holds a plain in-process registry of user profiles (with
 * their attribute names), security profiles (with their groups), users
 * (their accounts' attributes and group memberships) and one
 * password rule, loaded from a data file of its own: tuars.properties in
 * this jar, or the file named by the system property tuars.data. Each
 * getInstance loads it anew; changes stay in memory.
 *
 * The same file says how the registry reaches the LDAP directory
 * (directory.url, directory.bindDN, directory.password), whose entries it
 * keeps in step with the users' LDAP_dn attributes.
 *
 * Data file keys:
 *   userProfiles = names; userProfile.NAME = its attribute names
 *   secProfiles = names; secProfile.NAME = its groups
 *   account.PROFILE.LOGIN.ATTR = value (ATTR[] for a list, split on blanks)
 *   account.PROFILE.LOGIN.groups = SECPROFILE/GROUP ...
 *   password.minLength = the rule
 *   directory.userDN = the DN of a new user without LDAP_dn, {0} the login
 */
public class ConnectionManager {

	Properties settings;
	ArrayList userProfiles;
	ArrayList secProfiles;
	/** profile -> ArrayList of attribute names */
	HashMap profileAttrs = new HashMap();
	/** security profile -> ArrayList of groups */
	HashMap secGroups = new HashMap();
	/** profile -> (login -> Account) */
	HashMap accounts = new HashMap();

	/** One user's account in a user profile. */
	static class Account {
		/** TUA attribute map */
		HashMap attrs = new HashMap();
		/** HashMaps {sec_group, sec_profile} */
		ArrayList groups = new ArrayList();
	}

	private ConnectionManager(Properties data) {
		settings = data;
		userProfiles = words(data.getProperty("userProfiles"));
		secProfiles = words(data.getProperty("secProfiles"));
		for (Iterator it = userProfiles.iterator(); it.hasNext();) {
			String p = (String) it.next();
			profileAttrs.put(p, words(data.getProperty("userProfile." + p)));
			accounts.put(p, new HashMap());
		}
		for (Iterator it = secProfiles.iterator(); it.hasNext();) {
			String p = (String) it.next();
			secGroups.put(p, words(data.getProperty("secProfile." + p)));
		}
		for (Iterator it = new TreeSet(data.keySet()).iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!key.startsWith("account."))
				continue;
			String[] parts = key.split("\\.", 4);
			HashMap users = (HashMap) accounts.get(parts[1]);
			Account account = (Account) users.get(parts[2]);
			if (account == null) {
				account = new Account();
				users.put(parts[2], account);
			}
			String value = data.getProperty(key);
			if (parts[3].equals("groups")) {
				for (Iterator g = words(value).iterator(); g.hasNext();) {
					String[] group = ((String) g.next()).split("/", 2);
					account.groups.add(groupRow(group[0], group[1]));
				}
			} else if (parts[3].endsWith("[]")) {
				account.attrs.put(parts[3].substring(0, parts[3].length() - 2), attr(words(value)));
			} else {
				account.attrs.put(parts[3], attr(value));
			}
		}
	}

	static ArrayList words(String value) {
		return value == null || value.trim().length() == 0 ? new ArrayList()
			: new ArrayList(Arrays.asList(value.trim().split("\\s+")));
	}

	/** a TUA attribute value: a String or an ArrayList of Strings */
	static HashMap attr(Object value) {
		HashMap attr = new HashMap();
		attr.put("is_array_list", Boolean.valueOf(value instanceof ArrayList));
		attr.put("attr_value", value);
		return attr;
	}

	static HashMap groupRow(String secProfile, String group) {
		HashMap row = new HashMap();
		row.put("sec_group", group);
		row.put("sec_profile", secProfile);
		return row;
	}

	/**
	 * Loads the registry from the data file. The configuration is that of
	 * the caller; the stand-in needs none of it.
	 */
	public static ConnectionManager getInstance(Properties cfg) throws TuarsException {
		Properties data = new Properties();
		String file = System.getProperty("tuars.data");
		try {
			InputStream in = file == null ? ConnectionManager.class.getResourceAsStream("/tuars.properties")
				: new FileInputStream(new File(file));
			data.load(in);
			in.close();
		} catch (Exception e) {
			throw new TuarsException("Cannot load the user-administration data " + file + ": " + e);
		}
		return new ConnectionManager(data);
	}

	/**
	 * Opens a connection to the directory.
	 */
	DirContext directory() throws NamingException {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings.getProperty("directory.url"));
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, settings.getProperty("directory.bindDN"));
		env.put(Context.SECURITY_CREDENTIALS, settings.getProperty("directory.password"));
		return new InitialDirContext(env);
	}
}
