package com.ibm.jsse;

import java.security.Provider;

/**
 * Stand-in for the JSSE security provider that the command-line client
 * registers before it opens an https url. It adds no services: the JDK's
 * own TLS provider serves https. Its name is the one the client looks up.
 */
public class JSSEProvider extends Provider {

	public JSSEProvider() {
		super("com.ibm.jsse.JSSEProvider", 1.0, "Stand-in JSSE provider; the JDK's TLS serves https");
	}
}
