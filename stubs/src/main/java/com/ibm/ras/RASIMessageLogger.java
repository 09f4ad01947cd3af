package com.ibm.ras;

/**
 * Stand-in for the logging toolkit's message logger interface: only the
 * members the project calls. A message is a key into the message file's
 * bundle, its {0} and {1} filled from the parameters.
 */
public interface RASIMessageLogger extends RASILogger {

	public void setMessageFile(String bundleName);

	public void message(long type, Object obj, String method, String key);

	public void message(long type, Object obj, String method, String key, Object parm1);

	public void message(long type, Object obj, String method, String key, Object parm1, Object parm2);
}
