/*
 * Runs the Domino proxy add-in in a child JVM through the lotus.notes.addins.JavaServerAddin main
 * class. The child's working directory holds idipwsync/ididompwsync.props, which names
 * LDAPPasswordSynchronizer, a free port and a log file. startProxy writes that file, starts the
 * child and returns once the port accepts a connection; it also sets the port and log fields the
 * tests read. Requests go through DominoCommLib, either directly or via DominoCommLibSample, whose
 * console output sample captures. Opcode 250, or "quit" on the child's standard input, is expected
 * to stop the add-in.
 */
package com.ibm.di.plugin.pwsync.domino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.di.plugin.pwsync.ProxyTest;

/**
 * The Domino proxy add-in, run by the Domino server stand-in in a child JVM
 * whose folder holds idipwsync/ididompwsync.props, and the communication
 * library through its sample program.
 */
public class DominoProxyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both fields are set by startProxy, which a proxy test must call before using them.
	 */
	private int port;
	private File log;

	private Process startProxy() throws Exception {
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		// The props give the log as idipwsync/proxy.log, relative to the child's working
		// directory, which is the temporary root. It is therefore the same file as log.
		File config = new File(tmp.getRoot(), "idipwsync");
		config.mkdir();
		log = new File(config, "proxy.log");
		FileWriter w = new FileWriter(new File(config, "ididompwsync.props"));
		w.write("proxy.storeClassName=com.ibm.di.plugin.pwsync.LDAPPasswordSynchronizer\n"
			+ "proxy.port=" + port + "\nproxy.logFileName=idipwsync/proxy.log\n"
			+ "proxy.syncStoreAccess=true\ndebug=true\n");
		w.close();
		Process p = ProxyTest.java(tmp.getRoot(), new String[] { "lotus.notes.addins.JavaServerAddin",
			"com.ibm.di.plugin.pwsync.domino.DominoProxy" });
		// A connection is opened and closed only to wait until the add-in listens, so the proxy
		// sees one connection with no request.
		ProxyTest.connect(port).close();
		return p;
	}

	private String sample(String[] args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// DominoCommLibSample.main prints its results, so System.out is captured in buf. The
		// finally block restores it even if main throws, so later output is not lost into buf.
		System.setOut(new PrintStream(buf, true));
		try {
			DominoCommLibSample.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void proxyAnswersThroughTheStoreAndStopsOnTerminate() throws Exception {
		Process p = startProxy();
		String out = sample(new String[] { "CN=Jane Doe/O=Example", "Secret1", String.valueOf(port) });
		assertTrue(out, out.contains("readyToSync: true") && out.contains("syncPass: true"));
		DominoCommLib lib = new DominoCommLib(false, null, String.valueOf(port));
		// Opcode 250 is sent with a null user and password. The reply is expected to be false, and
		// the child is expected to exit with code 0.
		assertFalse(lib.executeProxyCommand(null, null, 250));
		String console = ProxyTest.output(p);
		assertEquals(console, 0, p.exitValue());
		assertTrue(console, console.contains("Terminated."));
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, text.contains("processSyncPass: 'CN=Jane Doe/O=Example' password successfully stored."));
		assertTrue(text, text.contains("Domino Proxy terminates."));
	}

	@Test
	public void proxyStopsOnQuitAtTheServerConsole() throws Exception {
		Process p = startProxy();
		// The add-in reads console commands from the child's standard input. The flush pushes
		// "quit" through the process stream's buffer.
		p.getOutputStream().write("quit\n".getBytes());
		p.getOutputStream().flush();
		String console = ProxyTest.output(p);
		assertTrue(console, console.contains("IDIPwSync: Exit requested.") && console.contains("Terminated."));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Domino Proxy terminates."));
	}

	@Test
	public void libraryAnswersFalseWithoutAProxyOrUser() throws Exception {
		// The port is closed again, so nothing listens on it.
		ServerSocket s = new ServerSocket(0);
		String closed = String.valueOf(s.getLocalPort());
		s.close();
		String out = sample(new String[] { "jdoe", "pw", closed });
		assertTrue(out, out.contains("readyToSync: false") && out.contains("syncPass: false"));
		assertTrue(out, out.contains("Could not connect to 127.0.0.1:" + closed));
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// With a null user, syncPass is expected to fail before any connection attempt, so no
		// "Could not connect" line appears.
		assertFalse(new DominoCommLib(false, new PrintStream(buf, true), closed).syncPass(null, "pw"));
		assertTrue(buf.toString(), buf.toString().contains("User identifier is NULL")
			&& !buf.toString().contains("Could not connect"));
	}
}
