/*
 * Runs the registration workflow through WorkFlowFactory with a two-stage approvers file written
 * into the temporary home, the Tuars ConnectionManager from the home's settings and GreenMail for
 * the notices. The factory is initialised once from a Hashtable of ConfigInfo values;
 * getInstance() refuses before that. Each request moves through setWorkFlowRequest stage by stage,
 * passing to the next stage's approver with a mail, and on final approval the user is created
 * through Tuars; rejection and a server-side failure are checked too. mailTo counts mails since
 * the last purge, so tests that count mail purge first.
 */
package com.ibm.bim.wf.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.servlet.ConfigInfo;
import com.ibm.bim.servlet.TestHome;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;

/**
 * The workflow with a two-stage approvers document, the stand-in and GreenMail.
 */
public class WorkFlowFactoryTest {

	private static ConnectionManager tua;
	private static WorkFlowFactory wf;

	@BeforeClass
	public static void start() throws Exception {
		// Loads ConfigInfo, so the static getters below return the copied home's settings.
		ConfigInfo config = TestHome.start();
		try {
			// Before init, getInstance must throw BIMW0020E.
			WorkFlowFactory.getInstance();
			fail("no instance before init");
		} catch (WorkFlowException e) {
			assertTrue(e.getMessage().startsWith("BIMW0020E"));
		}
		// Written before init: stage 1 is Approver, stage 2 tid_admin, each with its own mail
		// address.
		TestHome.write(new File(TestHome.home, "config/bpApprovers.xml"), "<APPROVERS><BP NAME=\"TIDApproval\">"
			+ "<STAGE><approver ID=\"Approver\" EMAIL=\"approver@example.com\"/></STAGE>"
			+ "<STAGE><approver ID=\"tid_admin\" EMAIL=\"admin@example.com\"/></STAGE></BP></APPROVERS>");
		// One ConnectionManager, used by the workflow and by the test's own Tuars checks.
		tua = ConnectionManager.getInstance(ConfigInfo.getConfigFile());
		Hashtable props = new Hashtable();
		props.put("DBHOME", ConfigInfo.getWkflowRequestDB());
		props.put("BPTEMPLATE", ConfigInfo.getBpTemplate());
		props.put("BPAPPROVERS", ConfigInfo.getBpApprovers());
		props.put("TUA", tua);
		props.put("CONFIGINFO", config);
		props.put("LOCALE", Locale.getDefault());
		props.put("MAILSERVER", ConfigInfo.getSMTPServer());
		new WorkFlowFactory().init(props);
		wf = WorkFlowFactory.getInstance();
	}

	private static HashMap attr(Object value) {
		HashMap attr = new HashMap();
		// is_array_list is true only for ArrayList values, such as mail_address below.
		attr.put("is_array_list", Boolean.valueOf(value instanceof ArrayList));
		attr.put("attr_value", value);
		return attr;
	}

	private static HashMap newUser(String login) {
		HashMap attrs = new HashMap();
		attrs.put("sso_login", attr(login));
		attrs.put("real_name", attr("Nora New"));
		attrs.put("mail_address", attr(new ArrayList(Arrays.asList(new String[] { login + "@example.com" }))));
		return attrs;
	}

	/**
	 * Fails unless the approver has exactly one pending request, and returns that request's map.
	 */
	private static HashMap only(String approver) throws Exception {
		ArrayList requests = wf.getWorkFlowRequests(approver);
		assertEquals(1, requests.size());
		return (HashMap) requests.get(0);
	}

	@Test
	public void registrationPassesEachStageAndCreatesTheUser() throws Exception {
		TestHome.mail.purgeEmailFromAllMailboxes();
		assertTrue(wf.createWorkFlowRequest("userRegistration", newUser("nnew"), "boss@example.com", "tid_admin",
			Locale.US, "tid_admin", "Staff"));
		HashMap request = only("approver");
		String id = (String) request.get("REQUESTID");
		// The notice names the request id, e.g. request(7) awaiting your approval for id 7.
		assertTrue(TestHome.mailTo("approver@example.com", 1).contains("request(" + id + ") awaiting your approval"));
		assertEquals("userRegistration", request.get("REQUESTYPE"));
		assertEquals("1", request.get("STAGE"));
		assertEquals(new Integer(0), request.get("Request_Error_State"));
		// Only the current stage's approver sees the request.
		assertTrue(wf.getWorkFlowRequests("tid_admin").isEmpty());
		assertTrue(wf.getWorkFlowRequests("jdoe").isEmpty());

		HashMap edited = newUser("nnew");
		edited.put("real_name", attr("Nora Newer"));
		// Attributes replaced before approval are what is created later: the user ends up named
		// Nora Newer.
		wf.updateRequestAttrs(id, edited);
		assertEquals(edited, only("approver").get("TUATTRS"));

		wf.setWorkFlowRequest(id, 1, true, null, null, null, "");
		assertTrue(wf.getWorkFlowRequests("approver").isEmpty());
		// The stage-2 request is found under TID_ADMIN in capitals.
		assertEquals("2", only("TID_ADMIN").get("STAGE"));
		assertTrue(TestHome.mailTo("admin@example.com", 2).contains("request(" + id + ") awaiting your approval"));
		// Approving stage 1 again after it passed must throw WorkFlowException.
		try {
			wf.setWorkFlowRequest(id, 1, true, null, null, null, "");
			fail("stage 1 is over");
		} catch (WorkFlowException e) {
		}

		wf.setWorkFlowRequest(id, 2, true, null, null, null, "");
		assertTrue(wf.getWorkFlowRequests("tid_admin").isEmpty());
		// Third mail since the purge: stage-1 notice, stage-2 notice, then the approval to the
		// requester.
		assertTrue(TestHome.mailTo("boss@example.com", 3).contains("request(" + id + ") has been approved"));
		HashMap created = new Tuars(tua, "tid_admin", null).getUserAttrs("Staff", "nnew");
		assertEquals("Nora Newer", ((HashMap) created.get("real_name")).get("attr_value"));
		// null rather than an unknown-login error shows that a directory entry for nnew now
		// exists.
		assertEquals(null, new DirectoryAccess().authenticate("nnew", "nopassword"));
	}

	@Test
	public void rejectionMailsTheReasonAndEndsTheRequest() throws Exception {
		TestHome.mail.purgeEmailFromAllMailboxes();
		wf.createWorkFlowRequest("userRegistration", newUser("rnew"), "boss@example.com", "tid_admin", Locale.US,
			"tid_admin", "Staff");
		String id = (String) only("approver").get("REQUESTID");
		// Rejecting at stage 1 ends the request and mails the reason to the requester.
		wf.setWorkFlowRequest(id, 1, false, null, null, null, "Not in the staff list");
		assertTrue(wf.getWorkFlowRequests("approver").isEmpty());
		// Two mails since the purge: the stage-1 notice, then the rejection.
		String body = TestHome.mailTo("boss@example.com", 2);
		assertTrue(body, body.contains("request(" + id + ") has been rejected") && body.contains("Not in the staff list"));
	}

	@Test
	public void failureAtTheServerKeepsTheRequestWithItsError() throws Exception {
		// jdoe already exists, so creation fails at the final approval.
		wf.createWorkFlowRequest("userRegistration", newUser("jdoe"), "boss@example.com", "tid_admin", Locale.US,
			"tid_admin", "Staff");
		String id = (String) only("approver").get("REQUESTID");
		wf.setWorkFlowRequest(id, 1, true, null, null, null, "");
		wf.setWorkFlowRequest(id, 2, true, null, null, null, "");
		HashMap kept = only("tid_admin");
		// The request stays with tid_admin at stage 2, with Request_Error_State 1 and the server's
		// already-exists message.
		assertEquals(new Integer(1), kept.get("Request_Error_State"));
		assertTrue((String) kept.get("Request_Error_State_Msg"), ((String) kept.get("Request_Error_State_Msg")).contains("already exists"));
		// Rejecting it leaves tid_admin with no pending request for the other tests.
		wf.setWorkFlowRequest(id, 2, false, null, null, null, "duplicate");
	}

	@Test
	public void unknownTypesAndMissingLocalesAreRefused() throws Exception {
		try {
			// An unknown request type must give BIMW0037E; a null locale with selfCare must give
			// BIMW0017E.
			wf.createWorkFlowRequest("other", newUser("x"), "a@b", "u", Locale.US, "u", "Staff");
			fail();
		} catch (WorkFlowException e) {
			assertTrue(e.getMessage().startsWith("BIMW0037E"));
		}
		try {
			wf.createWorkFlowRequest("selfCare", newUser("x"), "a@b", "u", null, "u", "Staff");
			fail();
		} catch (WorkFlowException e) {
			assertTrue(e.getMessage().startsWith("BIMW0017E"));
		}
	}
}
