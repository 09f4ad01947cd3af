/*
 * Runs the command-line registration client in a child JVM against an embedded JDK HTTP or HTTPS
 * server, then checks what the client sent and printed. listen() starts the server with one
 * handler. The handler records the request method, raw URI query and first body line into fields
 * and answers USER_REG_SUCCESS. run() starts the client's main class with the test's own
 * classpath, feeds optional stdin, and returns the exit code and merged output. The handler thread
 * writes the fields before the child exits, and the test reads them only after run() returns;
 * @After stops whatever server listen() started.
 */
package com.ibm.bim.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Runs the command-line client in a child JVM (it calls System.exit) against
 * an HTTP listener that records the request.
 */
public class UserRegistrationTest {

	/**
	 * Holds the keystore generated by the HTTPS test; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by listen(), so it stays null in tests that never start a server and stop() skips
	 * it.
	 */
	private HttpServer server;
	/**
	 * These three fields stay null when no request reached the handler.
	 */
	private String method;
	private String query;
	/**
	 * Null when the request URL has no query string, which is how the first test shows that no
	 * value went into the URL.
	 */
	private String uriQuery;

	@After
	public void stop() {
		// stop(0) closes the server at once without waiting for open exchanges.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Registers the recording handler on the path the client posts to and returns a URL with the
	 * port the OS picked for port 0; the host is localhost to match the certificate made in the
	 * HTTPS test.
	 */
	private String listen(HttpServer s, String scheme) {
		server = s;
		server.createContext("/tid/TimServlet", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				method = ex.getRequestMethod();
				uriQuery = ex.getRequestURI().getRawQuery();
				// Only the first line of the body is kept, so the form-encoded values must arrive
				// on one line.
				query = new BufferedReader(new InputStreamReader(ex.getRequestBody(), "UTF-8")).readLine();
				byte[] reply = "USER_REG_SUCCESS\n".getBytes("UTF-8");
				// The declared length equals the reply, so the client can read the body to its
				// end.
				ex.sendResponseHeaders(200, reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			}
		});
		server.start();
		return scheme + "://localhost:" + server.getAddress().getPort() + "/tid/TimServlet";
	}

	/** exit code, then everything the client printed */
	static String[] run(String input, List jvmArgs, String[] args) throws Exception {
		List cmd = new ArrayList();
		// Uses the same java binary as the running test.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		// JVM options go before the main class; anything after it is a program argument.
		cmd.addAll(jvmArgs);
		cmd.add("com.ibm.bim.cli.userRegistration");
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into stdout lets one loop read everything and keeps the child from
		// blocking on an unread stderr pipe.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		if (input != null)
			in.write(input.getBytes("UTF-8"));
		// stdin is closed even without input, so a password prompt reads end of stream instead of
		// waiting forever.
		in.close();
		InputStream out = p.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Output is drained before waitFor(), otherwise a child writing more than the pipe buffer
		// would block and never exit.
		while ((n = out.read(b)) > 0)
			buf.write(b, 0, n);
		return new String[] { String.valueOf(p.waitFor()), buf.toString("UTF-8") };
	}

	static String[] run(String... args) throws Exception {
		return run(null, new ArrayList(), args);
	}

	@Test
	public void sendsOnePostWithEveryValueInTheBody() throws Exception {
		String url = listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		String[] r = run("-url", url, "-username", "tid_admin", "-password", "p&ss", "-email", "a@b.c",
			"-userprofile", "Staff", "-attrs", "real_name=Jane Doe", "note=x=y", "city=K\u00f6ln");
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("USER_REG_SUCCESS"));
		assertEquals("POST", method);
		assertEquals(null, uriQuery);
		// Traced escapes: "&" becomes %26, "@" becomes %40, a space becomes "+", and "note=x=y"
		// splits at the first "=" so its value x=y becomes x%3Dy.
		assertTrue(query, query.startsWith("userRegistration=userRegistration&__USERNAME__=tid_admin"
			+ "&__PASSWORD__=p%26ss&__USER_EMAIL__=a%40b.c&sessionId="));
		// sessionId is digits followed by a dot; the ö of Köln is sent as its two UTF-8 bytes.
		assertTrue(query, query.matches(".*&sessionId=\\d+\\.&__TUA_PROFILE__=Staff"
			+ "&real_name=Jane\\+Doe&note=x%3Dy&city=K%c3%b6ln"));
	}

	@Test
	public void promptsForAMissingPassword() throws Exception {
		String url = listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
		// "secret\n" on stdin answers the prompt that appears when -password is missing.
		String[] r = run("secret\n", new ArrayList(), new String[] { "-url", url, "-username", "u", "-email", "e" });
		assertTrue(r[1], r[1].contains("Enter password:"));
		assertTrue(query, query.contains("&__PASSWORD__=secret&"));
		// Without -userprofile the profile field is left out of the body.
		assertTrue(query, !query.contains("__TUA_PROFILE__"));
	}

	@Test
	public void httpsUrlWorksThroughTheJdkTls() throws Exception {
		File store = new File(tmp.getRoot(), "server.p12");
		// The certificate's CN and SAN are both localhost, so the client's hostname check passes
		// for the URL from listen().
		Process k = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
			"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
			"-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		// keytool's output is not read.
		k.getInputStream().close();
		assertEquals(0, k.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(store), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		String url = listen(s, "https");
		// The server's own keystore becomes the child's trust store, so the self-signed
		// certificate is trusted by the default JDK TLS alone.
		List jvm = Arrays.asList(new String[] { "-Djavax.net.ssl.trustStore=" + store.getPath(),
			"-Djavax.net.ssl.trustStorePassword=changeit", "-Djavax.net.ssl.trustStoreType=PKCS12" });
		String[] r = run(null, jvm, new String[] { "-url", url, "-username", "u", "-password", "p", "-email", "e" });
		assertEquals(r[1], "0", r[0]);
		assertTrue(r[1], r[1].contains("USER_REG_SUCCESS"));
	}

	@Test
	public void optionErrors() throws Exception {
		// With only -url and -username the client prints usage, an example and SSL notes, and
		// exits with 1.
		String[] r = run("-url", "http://localhost/", "-username", "u");
		assertEquals("1", r[0]);
		assertTrue(r[1], r[1].contains("Usage:") && r[1].contains("Example:") && r[1].contains("SSL support"));
		// An attribute without "=" gives BIMU0001E, a stray argument gives BIMU0002E, and an
		// unknown option gives BIMU0003E.
		r = run("-url", "http://localhost/", "-attrs", "novalue");
		assertTrue(r[1], r[1].contains("BIMU0001E"));
		r = run("-url", "http://localhost/", "stray");
		assertTrue(r[1], r[1].contains("BIMU0002E") && r[1].contains("stray"));
		r = run("-url", "http://localhost/", "-bogus", "x");
		assertEquals("1", r[0]);
		assertTrue(r[1], r[1].contains("BIMU0003E") && r[1].contains("-bogus"));
	}

	@Test
	public void connectionErrors() throws Exception {
		String[] r = run("-url", "nosuch://x/", "-username", "u", "-password", "p", "-email", "e");
		assertTrue(r[1], r[1].contains("BIMU0006E"));
		// The reserved .invalid domain never resolves, which produces the host error BIMU0007E.
		r = run("-url", "http://nosuchhost.invalid/tid/TimServlet", "-username", "u", "-password", "p", "-email", "e");
		assertTrue(r[1], r[1].contains("BIMU0007E"));
		// A port is taken and freed so that nothing listens there, which produces the connect
		// error BIMU0008E.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		r = run("-url", "http://127.0.0.1:" + port + "/tid/TimServlet", "-username", "u", "-password", "p", "-email", "e");
		assertEquals("1", r[0]);
		assertTrue(r[1], r[1].contains("BIMU0008E"));
	}
}
