package com.ibm.bim.tuars.client;

import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Stand-in for the user-administration client: each request reads or
 * changes the in-process registry of its ConnectionManager (see there), and
 * keeps the users' LDAP entries in step. Attribute maps are the TUA form,
 * name -> {is_array_list, attr_value}; sso_login is the login of a user.
 */
public class Tuars {

	private ConnectionManager cm;

	public Tuars(ConnectionManager cm, String actingUser, Locale locale) throws TuarsException {
		if (cm == null)
			throw new TuarsConnectionException("The user administration request server is not connected.");
		this.cm = cm;
	}

	private static TuarsException error(String pattern, Object arg) {
		return new TuarsException(MessageFormat.format(pattern, new Object[] { arg }));
	}

	private static ArrayList nonEmpty(ArrayList list, String what) throws TuarsException {
		if (list.isEmpty())
			throw new TuarsException(1, "No " + what + " found.");
		return new ArrayList(list);
	}

	public ArrayList getAllUserProfilesInTmr(boolean refresh) throws TuarsException {
		return nonEmpty(cm.userProfiles, "user profiles");
	}

	public ArrayList getAllTsmProfilesInTmr(boolean refresh) throws TuarsException {
		return nonEmpty(cm.secProfiles, "security profiles");
	}

	private HashMap users(String profile) throws TuarsException {
		HashMap users = (HashMap) cm.accounts.get(profile);
		if (users == null)
			throw error("Unknown user profile {0}.", profile);
		return users;
	}

	private ConnectionManager.Account account(String profile, String login) throws TuarsException {
		ConnectionManager.Account account = (ConnectionManager.Account) users(profile).get(login);
		if (account == null)
			throw error("User {0} has no account in user profile " + profile + ".", login);
		return account;
	}

	/**
	 * Returns the user profiles in which the login has an account.
	 */
	public ArrayList getUserProfiles(String login, String registry) throws TuarsException {
		synchronized (cm) {
			ArrayList profiles = new ArrayList();
			for (Iterator it = cm.userProfiles.iterator(); it.hasNext();) {
				String profile = (String) it.next();
				if (users(profile).containsKey(login))
					profiles.add(profile);
			}
			if (profiles.isEmpty())
				throw error("Unknown user {0}.", login);
			return profiles;
		}
	}

	public ArrayList getProfileAttrs(String profile) throws TuarsException {
		users(profile);
		return new ArrayList((ArrayList) cm.profileAttrs.get(profile));
	}

	private static HashMap copy(HashMap attrs) {
		HashMap copy = new HashMap();
		for (Iterator it = attrs.keySet().iterator(); it.hasNext();) {
			Object name = it.next();
			HashMap attr = (HashMap) attrs.get(name);
			Object value = attr.get("attr_value");
			copy.put(name, ConnectionManager.attr(value instanceof ArrayList ? new ArrayList((ArrayList) value) : value));
		}
		return copy;
	}

	public HashMap getUserAttrs(String profile, String login) throws TuarsException {
		synchronized (cm) {
			return copy(account(profile, login).attrs);
		}
	}

	private static ArrayList values(HashMap attrs, String name) {
		HashMap attr = (HashMap) attrs.get(name);
		if (attr == null)
			return new ArrayList();
		Object value = attr.get("attr_value");
		if (value instanceof ArrayList)
			return (ArrayList) value;
		ArrayList list = new ArrayList();
		list.add(value);
		return list;
	}

	/** the first value of an attribute, or null */
	private static String value(HashMap attrs, String name) {
		ArrayList values = values(attrs, name);
		return values.isEmpty() ? null : (String) values.get(0);
	}

	/**
	 * Returns the DN of the user's LDAP entry, or null.
	 */
	private String userDN(String login) throws TuarsException {
		for (Iterator it = cm.accounts.values().iterator(); it.hasNext();) {
			ConnectionManager.Account account = (ConnectionManager.Account) ((HashMap) it.next()).get(login);
			if (account != null && value(account.attrs, "LDAP_dn") != null)
				return value(account.attrs, "LDAP_dn");
		}
		return null;
	}

	private TuarsException directoryError(NamingException e) {
		return new TuarsException("The LDAP directory refused the request: " + e.getExplanation());
	}

	public void createUser(String profile, HashMap attrs) throws TuarsException {
		synchronized (cm) {
			HashMap users = users(profile);
			String login = value(attrs, "sso_login");
			if (login == null || login.length() == 0)
				throw new TuarsException("A new user needs an sso_login.");
			if (users.containsKey(login))
				throw error("User {0} already exists in user profile " + profile + ".", login);
			ConnectionManager.Account account = new ConnectionManager.Account();
			account.attrs = copy(attrs);
			String dn = userDN(login);
			if (dn == null) {
				dn = value(attrs, "LDAP_dn");
				if (dn == null)
					dn = MessageFormat.format(cm.settings.getProperty("directory.userDN"), new Object[] { login });
				BasicAttributes entry = new BasicAttributes(true);
				BasicAttribute oc = new BasicAttribute("objectClass");
				oc.add("top");
				oc.add("person");
				oc.add("organizationalPerson");
				oc.add("inetOrgPerson");
				entry.put(oc);
				entry.put("uid", login);
				String name = value(attrs, "real_name");
				entry.put("cn", name == null ? login : name);
				entry.put("sn", name == null ? login : name.substring(name.lastIndexOf(' ') + 1));
				ArrayList mail = values(attrs, "mail_address");
				if (!mail.isEmpty()) {
					BasicAttribute m = new BasicAttribute("mail");
					for (Iterator it = mail.iterator(); it.hasNext();)
						m.add(it.next());
					entry.put(m);
				}
				try {
					DirContext dc = cm.directory();
					dc.createSubcontext(dn, entry).close();
					dc.close();
				} catch (NamingException e) {
					throw directoryError(e);
				}
			}
			account.attrs.put("LDAP_dn", ConnectionManager.attr(dn));
			users.put(login, account);
		}
	}

	/**
	 * Changes the given attributes; an empty value removes one.
	 */
	public void modifyUser(String profile, String login, HashMap attrs) throws TuarsException {
		synchronized (cm) {
			HashMap current = account(profile, login).attrs;
			HashMap changes = copy(attrs);
			for (Iterator it = changes.keySet().iterator(); it.hasNext();) {
				Object name = it.next();
				HashMap attr = (HashMap) changes.get(name);
				if ("".equals(attr.get("attr_value")))
					current.remove(name);
				else
					current.put(name, attr);
			}
		}
	}

	/**
	 * Deletes the user's account; the LDAP entry goes with the last one.
	 */
	public void deleteUser(String profile, String login) throws TuarsException {
		synchronized (cm) {
			account(profile, login);
			String dn = userDN(login);
			users(profile).remove(login);
			if (dn != null && userDN(login) == null) {
				try {
					DirContext dc = cm.directory();
					dc.destroySubcontext(dn);
					dc.close();
				} catch (NamingException e) {
					throw directoryError(e);
				}
			}
		}
	}

	private static boolean matches(String value, String filter) {
		if (value == null)
			return false;
		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < filter.length(); i++) {
			char c = filter.charAt(i);
			if (c == '*')
				regex.append(".*");
			else
				regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return java.util.regex.Pattern.compile(regex.toString(), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value)
			.matches();
	}

	/**
	 * Returns a row {user_profile, sso_login, real_name} for each account in
	 * the profiles whose login or name matches the filter (* for any text).
	 */
	public ArrayList locateUser(ArrayList profiles, String filter) throws TuarsException {
		synchronized (cm) {
			ArrayList rows = new ArrayList();
			for (Iterator p = profiles.iterator(); p.hasNext();) {
				String profile = (String) p.next();
				HashMap users = users(profile);
				for (Iterator u = new java.util.TreeSet(users.keySet()).iterator(); u.hasNext();) {
					String login = (String) u.next();
					String name = value(((ConnectionManager.Account) users.get(login)).attrs, "real_name");
					if (matches(login, filter) || matches(name, filter)) {
						HashMap row = new HashMap();
						row.put("user_profile", profile);
						row.put("sso_login", login);
						row.put("real_name", name == null ? "" : name);
						rows.add(row);
					}
				}
			}
			return rows;
		}
	}

	public void checkPasswd(String login, String pwd) throws TuarsException {
		checkPasswd(login, pwd, null);
	}

	/**
	 * Checks the password against the rule.
	 */
	public void checkPasswd(String login, String pwd, ArrayList accounts) throws TuarsException {
		getUserProfiles(login, null);
		int min = Integer.parseInt(cm.settings.getProperty("password.minLength", "1"));
		if (pwd == null || pwd.length() < min)
			throw error("The password must be at least {0} characters long.", String.valueOf(min));
	}

	public void setPasswd(String login, String pwd, boolean expireFirstLogin) throws TuarsException {
		setPasswd(login, pwd, expireFirstLogin, null);
	}

	/**
	 * Sets the password of the given accounts, or the common password of all
	 * of them when there is no list. Of the passwords only the LDAP account's
	 * is kept, as the userPassword of the user's entry in the directory, with
	 * pwdReset TRUE when it expires at the first login.
	 */
	public void setPasswd(String login, String pwd, boolean expireFirstLogin, ArrayList accounts)
		throws TuarsException {
		synchronized (cm) {
			checkPasswd(login, pwd, accounts);
			if (accounts == null || accounts.contains("LDAP")) {
				String dn = userDN(login);
				if (dn != null) {
					BasicAttribute reset = new BasicAttribute("pwdReset");
					if (expireFirstLogin)
						reset.add("TRUE");
					try {
						DirContext dc = cm.directory();
						dc.modifyAttributes(dn, new ModificationItem[] {
							new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userPassword", pwd)),
							new ModificationItem(DirContext.REPLACE_ATTRIBUTE, reset) });
						dc.close();
					} catch (NamingException e) {
						throw directoryError(e);
					}
				}
			}
		}
	}

	public ArrayList getTsmGroupMembership(String userProfile, String login) throws TuarsException {
		synchronized (cm) {
			return new ArrayList(account(userProfile, login).groups);
		}
	}

	/**
	 * Returns a row {sec_group, sec_profile} for each group of the profiles.
	 */
	public ArrayList getTsmGroupsInProfiles(ArrayList secProfiles) throws TuarsException {
		ArrayList rows = new ArrayList();
		for (Iterator p = secProfiles.iterator(); p.hasNext();) {
			String profile = (String) p.next();
			ArrayList groups = (ArrayList) cm.secGroups.get(profile);
			if (groups == null)
				throw error("Unknown security profile {0}.", profile);
			for (Iterator g = groups.iterator(); g.hasNext();)
				rows.add(ConnectionManager.groupRow(profile, (String) g.next()));
		}
		return rows;
	}

	/**
	 * Makes the given groups the user's whole membership.
	 */
	public void modifyTsmGroupMembership(String userProfile, String login, ArrayList groups) throws TuarsException {
		synchronized (cm) {
			ConnectionManager.Account account = account(userProfile, login);
			ArrayList rows = new ArrayList();
			for (Iterator it = groups.iterator(); it.hasNext();) {
				HashMap group = (HashMap) it.next();
				String profile = (String) group.get("sec_profile");
				ArrayList known = (ArrayList) cm.secGroups.get(profile);
				if (known == null || !known.contains(group.get("sec_group")))
					throw error("Unknown security group {0}.", group.get("sec_group") + " (" + profile + ")");
				rows.add(ConnectionManager.groupRow(profile, (String) group.get("sec_group")));
			}
			account.groups = rows;
		}
	}
}
