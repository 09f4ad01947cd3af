package com.ibm.ras;

/**
 * Stand-in for the logging toolkit's logger interface: only the members the
 * project calls.
 */
public interface RASILogger {

	/** true if an entry of this type mask would be written */
	public boolean isLoggable(long type);
}
