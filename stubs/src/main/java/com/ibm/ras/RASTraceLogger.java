package com.ibm.ras;

/**
 * Stand-in for the logging toolkit's trace logger. An entry is printed to
 * standard output when its type is in the mask set by the system property
 * ras.trace.mask (a number; 0, no trace, when unset).
 */
public class RASTraceLogger implements RASITraceLogger {

	private String name;
	private long mask;

	public RASTraceLogger(String name) {
		this.name = name;
		mask = Long.getLong("ras.trace.mask", 0L).longValue();
	}

	public boolean isLoggable(long type) {
		return (mask & type) != 0;
	}

	private void print(long type, Object obj, String method, String text) {
		if (isLoggable(type)) {
			String cls = obj instanceof String ? (String) obj : obj.getClass().getName();
			System.out.println("[" + name + "] " + cls + "." + method + " " + text);
		}
	}

	public void entry(long type, Object obj, String method) {
		print(type, obj, method, "entry");
	}

	public void entry(long type, Object obj, String method, Object parm1) {
		print(type, obj, method, "entry " + parm1);
	}

	public void entry(long type, Object obj, String method, Object parm1, Object parm2) {
		print(type, obj, method, "entry " + parm1 + ", " + parm2);
	}

	public void exit(long type, Object obj, String method) {
		print(type, obj, method, "exit");
	}

	public void exit(long type, Object obj, String method, Object retValue) {
		print(type, obj, method, "exit " + retValue);
	}

	public void trace(long type, Object obj, String method, String text) {
		print(type, obj, method, text);
	}

	public void trace(long type, Object obj, String method, String text, Object parm1) {
		print(type, obj, method, text + " " + parm1);
	}

	public void trace(long type, Object obj, String method, String text, Object parm1, Object parm2) {
		print(type, obj, method, text + " " + parm1 + ", " + parm2);
	}
}
