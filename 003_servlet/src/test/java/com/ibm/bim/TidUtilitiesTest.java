/*
 * Tests the session-key helpers of TidUtilities with a request and a session made as dynamic
 * proxies that keep their data in plain fields. The request proxy answers the sessionId parameter
 * and makes the session on demand; the session proxy stores attributes in one map. The first test
 * shows that a keyed read fails until the session holds the key itself as an attribute, and that
 * two keys keep separate values; the second shows how the key is added to page links.
 */
package com.ibm.bim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The session key, on a request and a session that keep their data in maps.
 */
public class TidUtilitiesTest {

	private final HashMap sessionData = new HashMap();
	/**
	 * Becomes true on getSession() or getSession(true); until then getSession(false) returns null,
	 * as a container does before a session exists.
	 */
	private boolean sessionExists = false;

	/**
	 * Only the three attribute methods are answered; any other call throws, which fails the test
	 * if the helpers use more of the session.
	 */
	private final HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class[] { HttpSession.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("setAttribute"))
					return sessionData.put(args[0], args[1]);
				if (m.getName().equals("getAttribute"))
					return sessionData.get(args[0]);
				if (m.getName().equals("removeAttribute"))
					return sessionData.remove(args[0]);
				throw new UnsupportedOperationException(m.getName());
			}
		});

	private HttpServletRequest request(final String sessionId) {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { HttpServletRequest.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("getParameter"))
						return args[0].equals("sessionId") ? sessionId : null;
					if (m.getName().equals("getSession")) {
						// args is null for the no-argument getSession.
						if (args == null || ((Boolean) args[0]).booleanValue())
							sessionExists = true;
						return sessionExists ? session : null;
					}
					throw new UnsupportedOperationException(m.getName());
				}
			});
	}

	/**
	 * Returns the simple name of the exception a keyed read throws, or null when the read
	 * succeeds.
	 */
	private static String error(HttpServletRequest request) {
		try {
			TidUtilities.getSessionAttribute(request, "locale");
			return null;
		} catch (Exception e) {
			return e.getClass().getSimpleName();
		}
	}

	@Test
	public void keyedAttributesNeedAValidKey() throws Exception {
		HttpServletRequest a = request("1001.");
		HttpServletRequest b = request("2002.");
		assertEquals("NullSessionException", error(a));
		assertEquals("NullValueException", error(request(null)));
		TidUtilities.setSessionAttribute(a, "locale", "en");
		// The read still fails after the set because the key is not yet stored in the session;
		// querySessionAttribute reads the same value without that check.
		assertEquals("NullSessionException", error(a));
		assertEquals("en", TidUtilities.querySessionAttribute(a, "locale"));
		// Storing each key as an attribute of the session is what lets the keyed reads below
		// succeed.
		session.setAttribute("1001.", "valid");
		session.setAttribute("2002.", "valid");
		assertEquals("en", TidUtilities.getSessionAttribute(a, "locale"));
		assertNull(TidUtilities.getSessionAttribute(b, "locale"));
		TidUtilities.setSessionAttribute(b, "locale", "fr");
		assertEquals("en", TidUtilities.getSessionAttribute(a, "locale"));
		assertEquals("fr", TidUtilities.getSessionAttribute(b, "locale"));
		TidUtilities.removeSessionAttribute(a, "locale");
		assertNull(TidUtilities.getSessionAttribute(a, "locale"));
		assertEquals("fr", TidUtilities.getSessionAttribute(b, "locale"));
		// The key is the session ID put in front of the attribute name.
		assertEquals("1001.popUp", TidUtilities.buildSessionKey("popUp", "1001."));
	}

	@Test
	public void appendSessionKeyToPages() {
		HttpServletRequest a = request("1001.");
		// The key is added with ? to a plain page and with & to one that already has a query; a
		// null session ID leaves the page unchanged.
		assertEquals("message.jsp?sessionId=1001.", TidUtilities.appendSessionKey(a, "message.jsp"));
		assertEquals("secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER&sessionId=1001.",
			TidUtilities.appendSessionKey(a, "secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER"));
		assertEquals("message.jsp", TidUtilities.appendSessionKey(request(null), "message.jsp"));
	}
}
