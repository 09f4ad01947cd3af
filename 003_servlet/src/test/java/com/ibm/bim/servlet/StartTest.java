/*
 * Checks that the webapp still starts with the in-memory directory shut down, logging the
 * directory error and the start message, and that a sign-on works once the directory listens
 * again.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The webapp starts with the directory down, and signs on once it is back.
 */
public class StartTest {

	@Test
	public void startsWithoutTheDirectory() throws Exception {
		TestHome.prepare();
		TestHome.directory.shutDown(false);
		PrintStream old = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures Jetty start-up output; the finally restores System.out even if startJetty
		// throws.
		System.setOut(new PrintStream(log, true));
		try {
			TestWeb.startJetty();
		} finally {
			System.setOut(old);
		}
		String text = log.toString();
		assertTrue(text, text.contains("BIMS0115E Directory is not available"));
		assertTrue(text, text.contains("BIMS0113I TID Servlet started."));
		TestHome.directory.startListening();
		TestWeb.Page page = new TestWeb.Browser().signOn("jdoe", "passw0rd");
		assertTrue(page.text, page.text.contains("Signed On User: jdoe"));
	}
}
