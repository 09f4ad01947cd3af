/*
 * Reads and writes user entries in an LDAP directory through JNDI. Every pooled operation takes a
 * connection from one static pool, uses it, and releases it in a finally block. bind() creates
 * that pool lazily under the class lock, and destroy() or rebind() drop or replace it. A user is
 * first found by a search on the configured sign-on attribute, and the resulting DN then drives
 * attribute reads, which give lists of values, and replace or remove modifications. Password
 * checks do not use the pool: they open a separate connection bound as the user. JNDI failures
 * become DirectoryAccessException, with a distinct code when the server cannot be reached.
 */
package com.ibm.bim.servlet.directoryAccess;

import com.ibm.bim.TidLogger;
import com.ibm.bim.servlet.ConfigInfo;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class reads and writes the user data kept in the LDAP directory:
 * sign-on, passwords, e-mail addresses, roles and challenge answers.
 * The connections come from one ConnectionPool shared by every instance.
 *
 */
public class DirectoryAccess implements DirConstants {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    /**
     * Used as the source class name in log messages.
     */
    private static String className = "DirectoryAccess";

    private static TidLogger logger = new TidLogger("servlet");
    private static RASITraceLogger trcLogger = logger.getTrcLogger();
    private static RASIMessageLogger msgLogger = logger.getMsgLogger();

    /**
     * The pool shared by every instance; null until the first bind.
     */
    private static ConnectionPool pool = null;

    /**
     * Instances hold no state; every instance shares the static pool and loggers.
     */
    public DirectoryAccess()
    {
    }

    public static RASITraceLogger getTrcLogger()
    {
        return trcLogger;
    }

    /**
     * Creates the connection pool.
     */
    public void bind() throws DirectoryAccessException
    {
        // take(), release() and destroy() use the same class lock, so the pool is never replaced
        // while one of them runs.
        synchronized (DirectoryAccess.class) {
            // Only the first call creates the pool; later calls do nothing until destroy() clears
            // it.
            if (pool == null)
                pool = new ConnectionPool(this, 1, 1);
        }
    }

    /**
     * Drops the connection pool and creates a new one.
     */
    public void rebind() throws DirectoryAccessException
    {
        // destroy() must run first, because it sets the pool to null and only then does bind()
        // build a new one.
        destroy();
        bind();
    }

    /**
     * Closes the connection pool.
     */
    public void destroy()
    {
        synchronized (DirectoryAccess.class) {
            try {
                if (pool != null)
                    pool.closeConnections();
            } catch (Exception e) {
                // A close failure is logged, not thrown.
                msgLogger.message(4L, className, "destroy", "DIRCLOSEERR", e);
            }
            // Cleared even when closing failed, so the next bind() starts a fresh pool.
            pool = null;
        }
    }

    /**
     * Builds the JNDI environment of a connection from the configuration.
     */
    Hashtable setupEnv() throws DirectoryAccessException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + ConfigInfo.getLdapServer() + ":" + ConfigInfo.getLdapPort());
        // Connect timeout of 5000 ms for the JNDI LDAP provider; without it an unreachable server
        // would wait for the OS timeout.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        // Only the exact value "enabled" turns on SSL.
        if ("enabled".equals(ConfigInfo.getLdapSSL()))
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // The configured account binds pooled connections; canBind() overrides the principal and
        // credentials with the user's own.
        env.put(Context.SECURITY_PRINCIPAL, ConfigInfo.getLdapUserid());
        try {
            // The stored password is decrypted with the server name; a failure is logged and
            // raised as LDAP_EXCEPTION.
            env.put(Context.SECURITY_CREDENTIALS,
                    ConfigInfo.decryptStr(ConfigInfo.getLdapPassword(), ConfigInfo.getLdapServer()));
        } catch (Exception e) {
            msgLogger.message(4L, className, "setupEnv", "DECRYPTIONERR", e);
            throw new DirectoryAccessException(DirectoryAccessException.LDAP_EXCEPTION, e.toString());
        }
        return env;
    }

    /**
     * Opens a connection.
     */
    DirContext getConnection(Hashtable env) throws DirectoryAccessException
    {
        try {
            // Each call opens a new connection.
            return new InitialDirContext(env);
        } catch (NamingException e) {
            throw failure(e, DirectoryAccessException.LDAP_EXCEPTION);
        }
    }

    /**
     * Code 2 for a server that can't be reached, else the given code.
     */
    private static DirectoryAccessException failure(NamingException e, int code)
    {
        // Only these two connection-level failures override the caller's code, so callers can tell
        // an unreachable server from other errors.
        if (e instanceof CommunicationException || e instanceof ServiceUnavailableException)
            code = DirectoryAccessException.LDAP_SERVER_DOWN;
        return new DirectoryAccessException(code, e.toString());
    }

    private DirContext take() throws DirectoryAccessException
    {
        synchronized (DirectoryAccess.class) {
            // bind() recreates the pool if destroy() ran since the last use.
            bind();
            return pool.getConnection(this);
        }
    }

    private void release(DirContext dc)
    {
        synchronized (DirectoryAccess.class) {
            // A connection taken from a pool that was destroyed since then is not returned
            // anywhere.
            if (pool != null)
                pool.returnConnection(dc);
        }
    }

    /**
     * Returns the DN of the entry whose sign-on attribute is loginId, or null.
     */
    public String findDN(String loginId) throws DirectoryAccessException
    {
        // take() stays outside the try, so finally only releases a connection that was actually
        // taken.
        DirContext dc = take();
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // No attributes are returned, because only the DN is needed.
            sc.setReturningAttributes(new String[0]);
            // JNDI escapes the {0} argument as a filter value, so characters such as "*" or "(" in
            // loginId are matched literally.
            NamingEnumeration results = dc.search(ConfigInfo.getLdapSuffix(),
                    "(" + ConfigInfo.getCommonLogin() + "={0})", new Object[] { loginId }, sc);
            // When several entries match, the first one returned is used.
            if (!results.hasMore())
                return null;
            return ((SearchResult) results.next()).getNameInNamespace();
        } catch (NamingException e) {
            throw failure(e, DirectoryAccessException.LDAP_EXCEPTION);
        } finally {
            release(dc);
        }
    }

    /**
     * Returns every value of the given attributes of an entry, by attribute name.
     */
    private HashMap read(String dn, String[] ids) throws DirectoryAccessException
    {
        DirContext dc = take();
        try {
            HashMap values = new HashMap();
            // Only the attributes the entry has come back, so an absent attribute has no key in
            // the map.
            NamingEnumeration attrs = dc.getAttributes(dn, ids).getAll();
            while (attrs.hasMore()) {
                Attribute attr = (Attribute) attrs.next();
                ArrayList list = new ArrayList();
                for (NamingEnumeration e = attr.getAll(); e.hasMore();) {
                    Object value = e.next();
                    // Binary values are turned into Strings with the platform charset.
                    list.add(value instanceof byte[] ? new String((byte[]) value) : value);
                }
                // The key is the ID as the server returns it, which may differ in case from the
                // requested name.
                values.put(attr.getID(), list);
            }
            return values;
        } catch (NamingException e) {
            throw failure(e, DirectoryAccessException.LDAP_EXCEPTION);
        } finally {
            release(dc);
        }
    }

    private ArrayList readAll(String dn, String id) throws DirectoryAccessException
    {
        ArrayList values = (ArrayList) read(dn, new String[] { id }).get(id);
        // An absent attribute gives an empty list rather than null.
        return values == null ? new ArrayList() : values;
    }

    private void modify(String dn, ModificationItem[] mods, int code) throws DirectoryAccessException
    {
        // Empty modifications take no connection and send no request.
        if (mods.length == 0)
            return;
        DirContext dc = take();
        try {
            dc.modifyAttributes(dn, mods);
        } catch (NamingException e) {
            throw failure(e, code);
        } finally {
            release(dc);
        }
    }

    /**
     * Returns true if a bind as dn with pwd succeeds; an empty password never does.
     */
    private boolean canBind(String dn, String pwd) throws DirectoryAccessException
    {
        // A simple bind with an empty password counts as an unauthenticated bind that LDAP servers
        // accept, so it is refused here.
        if (pwd == null || pwd.length() == 0)
            return false;
        Hashtable env = setupEnv();
        env.put(Context.SECURITY_PRINCIPAL, dn);
        env.put(Context.SECURITY_CREDENTIALS, pwd);
        try {
            // The connection is closed at once, because a successful bind is the whole answer.
            new InitialDirContext(env).close();
            return true;
        } catch (AuthenticationException e) {
            // A wrong password gives false; any other naming error is thrown.
            return false;
        } catch (NamingException e) {
            throw failure(e, DirectoryAccessException.LDAP_EXCEPTION);
        }
    }

    private static String[] crIds()
    {
        String[] ids = new String[CR_ATTR_COUNT];
        // For a count of 3 the names are the prefix followed by 1, 2 and 3.
        for (int i = 0; i < CR_ATTR_COUNT; i++)
            ids[i] = CR_ATTR_PREFIX + (i + 1);
        return ids;
    }

    /**
     * Returns the DN of the user if the password is right, else null.
     * @exception DirectoryAccessException code 3 if no user has this login.
     */
    public String authenticate(String loginId, String pwd) throws DirectoryAccessException
    {
        // An unknown login throws, while a wrong password returns null, so callers can tell the
        // two apart.
        String dn = findDN(loginId);
        if (dn == null)
            throw new DirectoryAccessException(DirectoryAccessException.LDAP_UID_NOT_FOUND, loginId);
        return canBind(dn, pwd) ? dn : null;
    }

    /**
     * Returns the DN of the user if every answer given equals the stored one, else null.
     */
    public String authenticate(String loginId, HashMap crAnswers) throws DirectoryAccessException
    {
        String dn = findDN(loginId);
        // Unlike the password overload, an unknown login returns null here; empty answers are
        // refused because the loop below would otherwise accept them.
        if (dn == null || crAnswers.isEmpty())
            return null;
        // Stored names are lowercased, so keys in crAnswers must be lowercase to match; a missing
        // stored answer is null and never equals a given one.
        HashMap stored = getCRAttribs(dn);
        for (Iterator it = crAnswers.keySet().iterator(); it.hasNext();) {
            Object name = it.next();
            if (!crAnswers.get(name).equals(stored.get(name)))
                return null;
        }
        return dn;
    }

    /**
     * Returns the stored challenge answers, by attribute name.
     */
    public HashMap getCRAttribs(String dn) throws DirectoryAccessException
    {
        HashMap values = read(dn, crIds());
        HashMap answers = new HashMap();
        for (Iterator it = values.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            // Only the first value of each attribute is kept, under its lowercased name.
            answers.put(name.toLowerCase(), ((ArrayList) values.get(name)).get(0));
        }
        return answers;
    }

    /**
     * Replaces the given challenge answers and leaves the others.
     */
    public void setCRAttribs(String dn, HashMap attribs) throws DirectoryAccessException
    {
        // One REPLACE per given answer; an empty map sends nothing.
        ModificationItem[] mods = new ModificationItem[attribs.size()];
        int i = 0;
        for (Iterator it = attribs.keySet().iterator(); it.hasNext(); i++) {
            String name = (String) it.next();
            mods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                    new BasicAttribute(name, attribs.get(name)));
        }
        modify(dn, mods, DirectoryAccessException.LDAP_ADD_TIMDATA_FAILED);
    }

    /**
     * Returns true if the user has any challenge answer.
     * @exception DirectoryAccessException code 3 if no user has this login.
     */
    public boolean hasCRAttribs(String loginId) throws DirectoryAccessException
    {
        String dn = findDN(loginId);
        if (dn == null)
            throw new DirectoryAccessException(DirectoryAccessException.LDAP_UID_NOT_FOUND, loginId);
        // True when at least one challenge attribute exists.
        return !getCRAttribs(dn).isEmpty();
    }

    /**
     * Returns the user's roles, a HashSet of UserRole.
     */
    public HashSet getRoles(String dn) throws DirectoryAccessException
    {
        HashMap roles = new HashMap();
        for (Iterator it = readAll(dn, ROLE_ATTR).iterator(); it.hasNext();) {
            // Values have the form name;type;profile;delegable, and -1 keeps trailing empty
            // fields, so "r;t;p;" still has 4 parts and its empty flag reads as false.
            String[] parts = ((String) it.next()).split(";", -1);
            // Values of any other shape are skipped without error.
            if (parts.length != 4)
                continue;
            // For example, "a;g;p1;true" and "a;g;p2;false" merge into one UserRole with two
            // profiles.
            String key = parts[0] + ";" + parts[1];
            UserRole role = (UserRole) roles.get(key);
            if (role == null) {
                role = new UserRole(parts[0], parts[1]);
                roles.put(key, role);
            }
            role.addProfile(parts[2], Boolean.valueOf(parts[3]).booleanValue());
        }
        return new HashSet(roles.values());
    }

    /**
     * Replaces all the user's roles.
     */
    public void setRoles(String dn, HashSet roles) throws DirectoryAccessException
    {
        // One REPLACE holds all the values; an empty set gives an attribute with no values, which
        // LDAP treats as removing it.
        BasicAttribute attr = new BasicAttribute(ROLE_ATTR);
        for (Iterator it = roles.iterator(); it.hasNext();) {
            UserRole role = (UserRole) it.next();
            for (Iterator p = role.getProfiles(); p.hasNext();) {
                RoleProfile profile = (RoleProfile) p.next();
                // This is the same four-field format that getRoles() parses.
                attr.add(role.getRoleName() + ";" + role.getRoleType() + ";"
                         + profile.getProfileName() + ";" + profile.getDelegable());
            }
        }
        modify(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr) },
               DirectoryAccessException.LDAP_ADD_TIMDATA_FAILED);
    }

    /**
     * Returns the user's e-mail addresses.
     */
    public ArrayList getEmailAddresses(String dn) throws DirectoryAccessException
    {
        return readAll(dn, MAIL_ATTR);
    }

    /**
     * Returns every value of the user's sign-on attribute.
     */
    public ArrayList getCommonLogin(String dn) throws DirectoryAccessException
    {
        // The attribute name comes from the configuration, as in findDN().
        return readAll(dn, ConfigInfo.getCommonLogin());
    }

    public void setPassword(String dn, String pwd) throws DirectoryAccessException
    {
        // The password is written through a pooled connection, not a connection bound as the user.
        modify(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
               new BasicAttribute(PASSWORD_ATTR, pwd)) }, DirectoryAccessException.LDAP_EXCEPTION);
    }

    public boolean comparePassword(String dn, String pwd) throws DirectoryAccessException
    {
        // Checked by binding as the user, not by reading the stored value; an empty password gives
        // false.
        return canBind(dn, pwd);
    }

    /**
     * Removes the roles and the challenge answers of the user; the entry stays.
     */
    public void deleteTidUserData(String dn) throws DirectoryAccessException
    {
        String[] crs = crIds();
        String[] ids = new String[crs.length + 1];
        System.arraycopy(crs, 0, ids, 0, crs.length);
        ids[crs.length] = ROLE_ATTR;
        // Attributes are read first because removing one the entry lacks fails in LDAP; only those
        // present are removed.
        HashMap present = read(dn, ids);
        ModificationItem[] mods = new ModificationItem[present.size()];
        int i = 0;
        for (Iterator it = present.keySet().iterator(); it.hasNext(); i++) {
            // A REMOVE with no values deletes the whole attribute.
            mods[i] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute((String) it.next()));
        }
        // When none are present there are no modifications, so no request is sent.
        modify(dn, mods, DirectoryAccessException.LDAP_EXCEPTION);
    }
}
