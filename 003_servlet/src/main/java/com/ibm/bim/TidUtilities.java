package com.ibm.bim;

import com.ibm.bim.servlet.ConfigInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Shared helpers: the session key, bundle texts and the application home.
 *
 * Every browser window has a session key, the request parameter sessionId.
 * An attribute of the window is kept in the HttpSession under key + name, and
 * the plain session attribute named by the key holds "valid" while the key
 * may be used.
 */
public class TidUtilities {

	/**
	 * Returns the request's session key, or null if it has none.
	 */
	public static String getSessionKey(HttpServletRequest request) {
		String key = request.getParameter("sessionId");
		// An empty sessionId counts as no key.
		if (key == null || key.length() == 0)
			return null;
		return key;
	}

	/**
	 * Returns the session attribute name of the keyed attribute name.
	 */
	public static String buildSessionKey(String name, String key) {
		// Without a key the plain name is used. For example, key "12." and name "REQUEST_LIST"
		// give "12.REQUEST_LIST".
		if (key == null)
			return name;
		return key + name;
	}

	/**
	 * Adds the request's session key to a page url.
	 */
	public static String appendSessionKey(HttpServletRequest request, String url) {
		String key = getSessionKey(request);
		if (key == null)
			return url;
		// The separator is "&" if the url already has a query: "a.jsp?x=1" becomes
		// "a.jsp?x=1&sessionId=12.".
		return url + (url.indexOf('?') == -1 ? "?" : "&") + "sessionId=" + key;
	}

	public static void setSessionAttribute(HttpServletRequest request, String name, Object value) {
		// getSession() creates a session if there is none.
		request.getSession().setAttribute(buildSessionKey(name, getSessionKey(request)), value);
	}

	/**
	 * Returns the keyed attribute, or null if it is absent.
	 * @throws NullValueException the request has no session key.
	 * @throws NullSessionException there is no session or the key is not valid in it.
	 */
	public static Object getSessionAttribute(HttpServletRequest request, String name)
		throws NullValueException, NullSessionException {
		String key = getSessionKey(request);
		if (key == null)
			throw new NullValueException("sessionId");
		// This never creates a session.
		HttpSession session = request.getSession(false);
		// The key's own attribute must be "valid", so a key that was signed off, or that belongs
		// to another session, is refused.
		if (session == null || !"valid".equals(session.getAttribute(key)))
			throw new NullSessionException(key);
		return session.getAttribute(key + name);
	}

	/**
	 * Returns the keyed attribute, or null when there is no session, no key or
	 * no such attribute.
	 */
	public static Object querySessionAttribute(HttpServletRequest request, String name) {
		// Unlike getSessionAttribute, this does not check that the key is "valid".
		HttpSession session = request.getSession(false);
		String key = getSessionKey(request);
		if (session == null || key == null)
			return null;
		return session.getAttribute(key + name);
	}

	public static void removeSessionAttribute(HttpServletRequest request, String name) {
		HttpSession session = request.getSession(false);
		if (session != null)
			session.removeAttribute(buildSessionKey(name, getSessionKey(request)));
	}

	/**
	 * Returns the bundle's text for key, or defaultText if there is none.
	 */
	public static String getResourceBundleText(String defaultText, String bundle, String key, Locale loc) {
		try {
			// A missing bundle, a missing key or a null key all give the default.
			return ResourceBundle.getBundle(bundle, loc == null ? Locale.getDefault() : loc).getString(key);
		} catch (Exception e) {
			return defaultText;
		}
	}

	/**
	 * Returns the bundle's text for key filled with args, or defaultText as it
	 * is if there is none.
	 */
	public static String getResourceBundleText(String defaultText, String bundle, String key, Locale loc,
		Object[] args) {
		try {
			String text = ResourceBundle.getBundle(bundle, loc == null ? Locale.getDefault() : loc).getString(key);
			// On failure the default is returned unformatted; args are not applied to it.
			return MessageFormat.format(text, args);
		} catch (Exception e) {
			return defaultText;
		}
	}

	/**
	 * Returns the application home, named by the system property tid.home.
	 */
	public static String getAppHomePath() {
		// The default is the working directory, and a relative tid.home is resolved against it
		// too.
		return new File(System.getProperty("tid.home", ".")).getAbsolutePath();
	}

	/**
	 * Returns the settings file, config/tid.properties in the home.
	 */
	public static String getConfigFileName() {
		return getAppHomePath() + File.separator + "config" + File.separator + "tid.properties";
	}

	/**
	 * Finds the file named by a setting, relative to the home unless it is
	 * absolute; a file for the locale (name_ll_CC.ext, then name_ll.ext) is
	 * taken before the plain one.
	 * @throws FileNotFoundException if none exists.
	 */
	public static String findTidFile(ConfigInfo cfg, String configKey, Locale loc) throws FileNotFoundException {
		String name = ConfigInfo.getValue(configKey);
		if (name == null || name.length() == 0)
			throw new FileNotFoundException(configKey);
		File file = new File(name);
		if (!file.isAbsolute())
			file = new File(getAppHomePath(), name);
		String path = file.getPath();
		// A dot only marks an extension when it is in the last path segment, so "conf.d/page" has
		// none.
		int dot = path.lastIndexOf('.');
		if (dot < path.lastIndexOf(File.separatorChar))
			dot = -1;
		String base = dot == -1 ? path : path.substring(0, dot);
		String ext = dot == -1 ? "" : path.substring(dot);
		if (loc != null) {
			// For /h/help.html and de_DE this tries help_de_DE.html, then help_de.html. A locale
			// without a country yields "help_de_.html" first.
			String[] candidates = { base + "_" + loc.getLanguage() + "_" + loc.getCountry() + ext,
				base + "_" + loc.getLanguage() + ext };
			for (int i = 0; i < candidates.length; i++) {
				if (new File(candidates[i]).isFile())
					return candidates[i];
			}
		}
		if (!file.isFile())
			throw new FileNotFoundException(path);
		return path;
	}
}
