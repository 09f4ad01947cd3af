package com.ibm.ras;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the logging toolkit's message logger. Each message is looked
 * up by its key in the bundle named by setMessageFile, its {0} and {1} filled
 * with MessageFormat, and printed to standard output; a key the bundle lacks
 * is printed as it is.
 */
public class RASMessageLogger implements RASIMessageLogger {

	private String name;
	private String bundleName;

	public RASMessageLogger(String name) {
		this.name = name;
	}

	public boolean isLoggable(long type) {
		return true;
	}

	public synchronized void setMessageFile(String bundleName) {
		this.bundleName = bundleName;
	}

	private void print(Object obj, String method, String key, Object[] parms) {
		String text = key;
		try {
			text = MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), parms);
		} catch (Exception e) {
			// no bundle or no such key: the key itself is the message
		}
		String cls = obj instanceof String ? (String) obj : obj.getClass().getName();
		System.out.println("[" + name + "] " + cls + "." + method + ": " + text);
	}

	public void message(long type, Object obj, String method, String key) {
		print(obj, method, key, new Object[0]);
	}

	public void message(long type, Object obj, String method, String key, Object parm1) {
		print(obj, method, key, new Object[] { parm1 });
	}

	public void message(long type, Object obj, String method, String key, Object parm1, Object parm2) {
		print(obj, method, key, new Object[] { parm1, parm2 });
	}
}
