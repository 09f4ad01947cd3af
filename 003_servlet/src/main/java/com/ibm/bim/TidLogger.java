package com.ibm.bim;

import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;
import com.ibm.ras.RASMessageLogger;
import com.ibm.ras.RASTraceLogger;

import java.util.HashMap;

/**
 * Gives the trace and message loggers of a component ("servlet", "TaskAZN").
 * Every TidLogger of one component shares the same two loggers.
 */
public class TidLogger {

	/**
	 * Both maps are keyed by component and are filled together, so a component present in one is
	 * always in the other.
	 */
	private static HashMap traceLoggers = new HashMap();
	private static HashMap messageLoggers = new HashMap();

	private RASITraceLogger trcLogger;
	private RASIMessageLogger msgLogger;

	public TidLogger(String component) {
		// One lock on traceLoggers guards both maps; creating the pair must not interleave with
		// another thread.
		synchronized (traceLoggers) {
			trcLogger = (RASITraceLogger) traceLoggers.get(component);
			if (trcLogger == null) {
				trcLogger = new RASTraceLogger(component);
				traceLoggers.put(component, trcLogger);
				messageLoggers.put(component, new RASMessageLogger(component));
			}
			msgLogger = (RASIMessageLogger) messageLoggers.get(component);
		}
	}

	public RASITraceLogger getTrcLogger() {
		return trcLogger;
	}

	public RASIMessageLogger getMsgLogger() {
		return msgLogger;
	}
}
