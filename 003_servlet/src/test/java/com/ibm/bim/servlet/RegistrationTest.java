/*
 * Runs the command-line registration client in a child JVM against the running webapp. It checks
 * the child's printed output, then the workflow requests and mail the webapp produced. register
 * returns everything the child printed, so tests match message codes in that text rather than an
 * exit status. Refused attempts must leave approver's pending count unchanged.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.wf.startup.WorkFlowFactory;

/**
 * The command-line registration client, in a child JVM, against the webapp.
 */
public class RegistrationTest {

	@BeforeClass
	public static void start() throws Exception {
		TestWeb.start();
	}

	static String register(String user, String password, String[] more) throws Exception {
		List cmd = new ArrayList();
		// The child uses this JVM's java binary and classpath, so the client class and its
		// dependencies match the test's.
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("com.ibm.bim.cli.userRegistration");
		cmd.addAll(Arrays.asList(new String[] { "-url", TestWeb.base + "TimServlet", "-username", user, "-password",
			password, "-email", "boss@example.com" }));
		cmd.addAll(Arrays.asList(more));
		// stderr is merged into stdout, so error messages appear in the returned text. The child's
		// stdin is closed, so it sees end of input at once.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Output is read to end of stream before waitFor, so the child never blocks on a full pipe
		// while the test waits for it to exit.
		while ((n = in.read(b)) > 0)
			out.write(b, 0, n);
		p.waitFor();
		return out.toString("UTF-8");
	}

	private static int pending() throws Exception {
		return WorkFlowFactory.getInstance().getWorkFlowRequests("approver").size();
	}

	@Test
	public void registrationWaitsForTheApprovers() throws Exception {
		String out = register("tid_admin", "tid_admin", new String[] { "-userprofile", "Contractors", "-attrs",
			"sso_login=nnew", "real_name=Nora New", "mail_address=nnew@example.com" });
		assertTrue(out, out.contains("BIMS0125I"));
		ArrayList requests = WorkFlowFactory.getInstance().getWorkFlowRequests("approver");
		// Expecting exactly one request assumes approver had none pending before. The refusal test
		// compares counts instead.
		assertEquals(1, requests.size());
		HashMap request = (HashMap) requests.get(0);
		assertEquals("tid_admin", request.get("USERNAME"));
		// TUATTRS maps each attribute name to a map whose attr_value holds the submitted value.
		HashMap name = (HashMap) ((HashMap) request.get("TUATTRS")).get("real_name");
		assertEquals("Nora New", name.get("attr_value"));
		assertTrue(TestHome.mailTo("approver@example.com", 1).contains("awaiting your approval"));
	}

	@Test
	public void refusedRegistrationsCreateNoRequest() throws Exception {
		int before = pending();
		String out = register("tid_admin", "wrong", new String[] { "-attrs", "sso_login=x1", "real_name=X" });
		assertTrue(out, out.contains("BIMS0005E"));
		out = register("tid_admin", "tid_admin", new String[] { "-attrs", "sso_login=x2" });
		// The refusal for a missing real_name names the attribute, and the unknown attribute below
		// is named the same way.
		assertTrue(out, out.contains("BIMS0084E") && out.contains("real_name"));
		out = register("tid_admin", "tid_admin", new String[] { "-attrs", "sso_login=x3", "real_name=X", "shoe_size=9" });
		assertTrue(out, out.contains("BIMS0085E") && out.contains("shoe_size"));

		// jdoe may create users in Staff only
		TestHome.setRole("jdoe", "AddUser", "Staff");
		out = register("jdoe", "passw0rd", new String[] { "-userprofile", "Contractors", "-attrs", "sso_login=x4",
			"real_name=X" });
		assertTrue(out, out.contains("BIMS0094E") && out.contains("Contractors"));

		// The setting is made in this JVM's ConfigInfo, yet the child's request sees it, because
		// the child goes through the webapp. The finally block restores enabled even when the
		// assert fails, so later tests are unaffected.
		ConfigInfo.getConfigFile().setProperty("UserRegistration", "disabled");
		try {
			out = register("tid_admin", "tid_admin", new String[] { "-attrs", "sso_login=x5", "real_name=X" });
			assertTrue(out, out.contains("BIMS0093E"));
		} finally {
			ConfigInfo.getConfigFile().setProperty("UserRegistration", "enabled");
		}
		// None of the five refused attempts added a request.
		assertEquals(before, pending());
	}
}
