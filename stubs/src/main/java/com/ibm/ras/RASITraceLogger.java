package com.ibm.ras;

/**
 * Stand-in for the logging toolkit's trace logger interface: only the members
 * the project calls. obj is a class name or the object being traced.
 */
public interface RASITraceLogger extends RASILogger {

	public void entry(long type, Object obj, String method);

	public void entry(long type, Object obj, String method, Object parm1);

	public void entry(long type, Object obj, String method, Object parm1, Object parm2);

	public void exit(long type, Object obj, String method);

	public void exit(long type, Object obj, String method, Object retValue);

	public void trace(long type, Object obj, String method, String text);

	public void trace(long type, Object obj, String method, String text, Object parm1);

	public void trace(long type, Object obj, String method, String text, Object parm1, Object parm2);
}
