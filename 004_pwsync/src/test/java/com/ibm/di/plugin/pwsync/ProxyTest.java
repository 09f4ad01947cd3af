/*
 * Runs the password-sync proxy in a child JVM and talks to it over a local socket in the binary
 * format that request builds. ask sends one request and reads a single reply byte: opcodes 1 to 4
 * are expected to answer 1, and invalid requests 0. After the child exits, the log file named by
 * javaLogFile is searched for expected lines. freePort, java, output and connect are static so
 * that DominoProxyTest can reuse them. The last test calls LDAPPasswordSynchronizer in-process,
 * without a proxy.
 */
package com.ibm.di.plugin.pwsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The password-sync proxy, started in a child JVM as the README starts it,
 * and the synchronizers it loads.
 */
public class ProxyTest {

	/**
	 * Each test gets a fresh directory, which is deleted afterwards. It serves as the child's
	 * working directory and holds its log file.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static int freePort() throws Exception {
		// Binding port 0 makes the OS pick an unused port. The socket is closed at once so that
		// the child proxy can bind that port.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** starts a java child process in dir with the test class path */
	public static Process java(File dir, String[] args) throws Exception {
		List cmd = new ArrayList();
		// Uses the java binary of the running JVM, found through java.home. Copying
		// java.class.path lets the child load the same classes as the test.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so output reads both from one stream.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	public static String output(Process p) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] b = new byte[4096];
		int n;
		// read blocks until data arrives or the stream ends. The loop therefore stops when the
		// child closes its output, normally when it exits.
		while ((n = in.read(b)) > 0)
			buf.write(b, 0, n);
		// waitFor comes after the stream is drained, so the child never stalls on a full pipe.
		// Once output returns, exitValue is valid.
		p.waitFor();
		return buf.toString("UTF-8");
	}

	/** connects once the server listens */
	public static Socket connect(int port) throws Exception {
		// The child JVM needs time before it listens. This loop makes up to 101 attempts 100 ms
		// apart, about 10 seconds in all. Only ConnectException is retried.
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				// On the 101st refused attempt, the last exception is passed on.
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** one request: header, opcode, pass count, DN and passwords, each ending in two NULs */
	static byte[] request(int opcode, String dn, String[] passwords) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The 8-byte header holds the opcode in byte 2 and the password count in byte 5, one byte
		// each. For opcode 2 with one password it reads 00 00 02 00 00 01 00 00.
		b.write(new byte[] { 0, 0, (byte) opcode, 0, 0, (byte) passwords.length, 0, 0 });
		b.write(dn.getBytes("UTF-8"));
		b.write(new byte[] { 0, 0 });
		// Each password is written in UTF-8, followed by its own two-NUL terminator.
		for (int i = 0; i < passwords.length; i++) {
			b.write(passwords[i].getBytes("UTF-8"));
			b.write(new byte[] { 0, 0 });
		}
		return b.toByteArray();
	}

	static int ask(Socket s, byte[] request) throws Exception {
		s.getOutputStream().write(request);
		// The reply byte comes back as 0 to 255, or as -1 if the proxy closed the connection
		// without answering.
		return s.getInputStream().read();
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void proxyServesEachOpcodeThroughTheSynchronizer() throws Exception {
		File log = new File(tmp.getRoot(), "proxy.log");
		int port = freePort();
		Process p = java(tmp.getRoot(), new String[] { "-DsyncClass=com.ibm.di.plugin.pwsync.PasswordSynchronizer",
			"-DjavaLogFile=" + log, "-DserverPort=" + port, "com.ibm.di.plugin.pwsync.Proxy" });
		Socket s = connect(port);
		String dn = "uid=jdoe,ou=people,o=example";
		String[] pw = { "Secret1" };
		// All requests share one connection. Opcode 1 is sent with a count of zero and only the
		// DN.
		assertEquals(1, ask(s, request(1, dn, new String[0])));
		assertEquals(1, ask(s, request(2, dn, pw)));
		assertEquals(1, ask(s, request(3, dn, pw)));
		assertEquals(1, ask(s, request(4, dn, pw)));
		// Opcodes 0 and 7 lie outside 1 to 4. Each is expected to answer 0 and to log "INVALID
		// OPCODE".
		assertEquals(0, ask(s, request(0, dn, pw)));
		assertEquals(0, ask(s, request(7, dn, pw)));
		// a password "Sec\0\0ret1": the data after the first terminator is left over
		assertEquals(0, ask(s, request(2, dn, new String[] { "Sec\0\0ret1" })));
		// Opcode 250 is sent as a bare 5-byte header with no reply read. The test expects it to
		// end the child, so waitFor returns.
		s.getOutputStream().write(new byte[] { 0, 0, (byte) 250, 0, 0 });
		p.waitFor();
		String text = read(log);
		assertTrue(text, text.contains("user Id: '" + dn + "'"));
		assertTrue(text, text.contains("default 'deletePasswordValues'"));
		assertTrue(text, text.contains("INVALID OPCODE: 0") && text.contains("INVALID OPCODE: 7"));
		assertTrue(text, text.contains("Invalid data received"));
		assertTrue(text, text.contains("default 'terminate'"));
		// Neither the password nor the part after its embedded terminator may appear in the log.
		assertFalse(text, text.contains("Secret1") || text.contains("ret1"));
	}

	@Test
	public void proxyExitsWithoutALoadableSynchronizer() throws Exception {
		File log = new File(tmp.getRoot(), "proxy.log");
		// Without syncClass, the child is expected to exit with a nonzero code and to log why.
		Process p = java(tmp.getRoot(), new String[] { "-DjavaLogFile=" + log, "com.ibm.di.plugin.pwsync.Proxy" });
		output(p);
		assertTrue(p.exitValue() != 0);
		assertTrue(read(log).contains("Synchronization class not specified."));
		// The same log file is reused; the check only needs the second run's message to be
		// somewhere in it.
		p = java(tmp.getRoot(), new String[] { "-DsyncClass=no.such.Synchronizer", "-DjavaLogFile=" + log,
			"com.ibm.di.plugin.pwsync.Proxy" });
		output(p);
		assertTrue(p.exitValue() != 0);
		assertTrue(read(log).contains("Error while creating Synchronizer: java.lang.ClassNotFoundException: no.such.Synchronizer"));
	}

	@Test
	public void ldapSynchronizerKeysThePasswordStoreByTheFirstRdnValue() throws Exception {
		LDAPPasswordSynchronizer sync = new LDAPPasswordSynchronizer();
		// The synchronizer is built in-process with a null initialize argument. No proxy or socket
		// is involved.
		sync.initialize(null);
		Vector pw = new Vector(Arrays.asList(new String[] { "a", "b" }));
		assertTrue(sync.readyToSync("uid=jdoe,ou=people,o=example"));
		assertTrue(sync.syncPassword("uid=jdoe,ou=people,o=example", pw));
		// A DN whose first RDN value is jane finds no stored values, so the delete returns false.
		assertFalse(sync.deletePasswordValues("uid=jane,ou=people,o=example", pw));
		// A different DN with the same first RDN value, jdoe, reaches the values stored above.
		assertTrue(sync.deletePasswordValues("uid=jdoe,o=other", new Vector(Arrays.asList(new String[] { "a" }))));
		assertTrue(sync.addPasswordValues("uid=jdoe", new Vector(Arrays.asList(new String[] { "c" }))));
		// syncPassword replaces the values: "a" went, "b" stays beside the added "c"
		assertFalse(sync.deletePasswordValues("uid=jdoe", new Vector(Arrays.asList(new String[] { "a" }))));
		// This returns true because "b" is still stored, even though "a" is not.
		assertTrue(sync.deletePasswordValues("uid=jdoe", pw));
		assertTrue(sync.deletePasswordValues("uid=jdoe", new Vector(Arrays.asList(new String[] { "c" }))));
		// With a null DN, each of the four calls returns false.
		assertFalse(sync.readyToSync(null));
		assertFalse(sync.syncPassword(null, pw));
		assertFalse(sync.addPasswordValues(null, pw));
		assertFalse(sync.deletePasswordValues(null, pw));
	}
}
