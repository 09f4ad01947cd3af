/*
 * Drives the pages through TestWeb browsers to run the approval workflow end to end and checks the
 * results on the server, in the mails and in WorkFlowFactory. In the first test three
 * registrations and one self-care change create requests, and an approver named in the approvers
 * document handles them all in one post of the approval page. The second test covers self-care for
 * a user with several profiles, where a challenge answer is stored directly and an attribute
 * change queues a request for the chosen profile. Both tests share the started web and its request
 * folder, so the second compares counts before and after rather than expecting a fixed number.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.wf.startup.WorkFlowFactory;

/**
 * Approving workflow requests and updating one's own account through the pages.
 */
public class ApprovalTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test web once for the class.
		TestWeb.start();
	}

	/**
	 * Reads an attribute straight from the server as tid_admin through the connection manager kept
	 * in the web context, bypassing the pages, and returns its attr_value.
	 */
	private static Object value(String profile, String login, String attr) throws Exception {
		ConnectionManager cm = (ConnectionManager) TestWeb.context().getAttribute("TuarsInSession");
		return ((HashMap) new Tuars(cm, "tid_admin", null).getUserAttrs(profile, login).get(attr)).get("attr_value");
	}

	private static TestWeb.Page pending(TestWeb.Browser b, String user, String password) throws Exception {
		TestWeb.Page page = b.signOn(user, password);
		return b.get(page.link("View Pending Requests"));
	}

	/** the index of each request on the approval page, by the value of its real_name field */
	private static HashMap indices(TestWeb.Page page) {
		// Group 1 is the row index taken from the field name and group 2 the real_name value; two
		// rows with the same name would keep only the last index.
		HashMap found = new HashMap();
		Matcher m = Pattern.compile("name=\"(\\d+)\\.real_name\" value=\"([^\"]*)\"").matcher(page.text);
		while (m.find())
			found.put(m.group(2), m.group(1));
		return found;
	}

	@Test
	public void approverApprovesRejectsAndEditsRequests() throws Exception {
		// Pairs of login and real name, one pair a registration.
		String[] regs = { "nnew", "Nora New", "rnew", "Rita New", "pnew", "Pat New" };
		for (int i = 0; i < regs.length; i += 2) {
			// Each registration is made as tid_admin into the Contractors profile and must report
			// BIMS0125I.
			String out = RegistrationTest.register("tid_admin", "tid_admin", new String[] { "-userprofile", "Contractors",
				"-attrs", "sso_login=" + regs[i], "real_name=" + regs[i + 1], "mail_address=" + regs[i] + "@example.com" });
			assertTrue(out, out.contains("BIMS0125I"));
		}
		TestWeb.Browser user = new TestWeb.Browser();
		TestWeb.Page page = user.get(user.signOn("jdoe", "passw0rd").link("Update My Account"));
		assertTrue(page.toString(), page.url.contains("/secure/update/index.jsp") && page.text.contains("name=\"department\""));
		// A self-care change of the signed-on user's own name, which adds a fourth request for the
		// approver.
		page = user.post(new String[] { "currentJSP", "secure/update/index.jsp", "currentAction", "CHANGE", "sessionId",
			page.field("sessionId"), "real_name", "Jane Roe" });
		assertTrue(page.text, page.text.contains("BIMS0069I"));

		// tid_admin has the Approver role but is not named in the approvers document
		assertTrue(pending(new TestWeb.Browser(), "tid_admin", "tid_admin").text.contains("BIMS0024I"));

		TestWeb.Browser approver = new TestWeb.Browser();
		page = pending(approver, "approver", "passw0rd");
		HashMap index = indices(page);
		// Three registrations and the self-care change.
		assertEquals(page.text, 4, index.size());
		// One post sets a state for each row: one registration approved, one rejected with a
		// reason, one left pending with its real_name edited, and the self-care change approved.
		page = approver.post(new String[] { "currentJSP", "secure/approval1/index.jsp", "currentAction", "OK",
			"sessionId", page.field("sessionId"),
			"state" + index.get("Nora New"), "APPROVE",
			"state" + index.get("Rita New"), "REJECT", "reason" + index.get("Rita New"), "Unknown to us",
			"state" + index.get("Pat New"), "PENDING", index.get("Pat New") + ".real_name", "Patricia New",
			"state" + index.get("Jane Roe"), "APPROVE" });
		assertTrue(page.text, page.text.contains("BIMS0033I"));

		// The approved registration and the approved change are now visible on the server.
		assertEquals("Nora New", value("Contractors", "nnew", "real_name"));
		assertEquals("Jane Roe", value("Staff", "jdoe", "real_name"));
		// The requester's mails must hold the approval text, the rejection text and the reason
		// given.
		String mail = TestHome.mailTo("boss@example.com", 7);
		assertTrue(mail, mail.contains("has been approved") && mail.contains("has been rejected.") && mail.contains("Unknown to us"));
		// Only the pending request is left, and it carries the real_name edited on the page.
		ArrayList left = WorkFlowFactory.getInstance().getWorkFlowRequests("approver");
		assertEquals(1, left.size());
		HashMap attrs = (HashMap) ((HashMap) left.get(0)).get("TUATTRS");
		assertEquals("Patricia New", ((HashMap) attrs.get("real_name")).get("attr_value"));

		TestWeb.Browser admin = new TestWeb.Browser();
		// The user created by the approval is found by the admin's search in Contractors.
		String key = admin.get(admin.signOn("tid_admin", "tid_admin").link("Manage Users")).field("sessionId");
		page = admin.post(new String[] { "currentJSP", "secure/wwu/searchUser/index.jsp", "currentTask", "MANAGE_USERS",
			"currentAction", "SEARCH", "sessionId", key, "__USERNAME__", "Nora*", "SearchSelectedUserProfiles", "Contractors" });
		assertTrue(page.text, page.text.contains("value=\"nnew\""));

		page = pending(approver, "approver", "passw0rd");
		// The remaining request is now the only row, index 0; rejecting it leaves the page with
		// the same message shown to tid_admin, who is named in no stage.
		page = approver.post(new String[] { "currentJSP", "secure/approval1/index.jsp", "currentAction", "OK",
			"sessionId", page.field("sessionId"), "state0", "REJECT", "reason0", "Duplicate" });
		assertTrue(pending(approver, "approver", "passw0rd").text.contains("BIMS0024I"));
	}

	/**
	 * Builds an update-page CHANGE post for the session key and appends the given field pairs.
	 */
	private static TestWeb.Page update(TestWeb.Browser b, String key, String[] fields) throws Exception {
		List all = new ArrayList(Arrays.asList(new String[] { "currentJSP", "secure/update/index.jsp", "currentAction",
			"CHANGE", "sessionId", key }));
		all.addAll(Arrays.asList(fields));
		return b.post((String[]) all.toArray(new String[0]));
	}

	@Test
	public void selfCareWithSeveralProfilesAndChallengeAnswers() throws Exception {
		TestWeb.Browser user = new TestWeb.Browser();
		// This user has several profiles, so the update goes through profile selection first.
		TestWeb.Page page = user.get(user.signOn("bsmith", "passw0rd").link("Update My Account"));
		assertTrue(page.toString(), page.url.contains("selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT")
			&& page.text.contains("<option value=\"Contractors\">"));
		String key = page.field("sessionId");
		page = user.post(new String[] { "currentJSP", "secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT",
			"currentAction", "OK", "sessionId", key, "UserProfile", "Staff" });
		assertTrue(page.text, page.text.contains("Challenge/Response") && page.text.contains("name=\"crquestion1\""));
		// Counted here because requests left by the other test share the folder.
		int before = WorkFlowFactory.getInstance().getWorkFlowRequests("approver").size();
		// An update with no fields changed gives BIMS0104I.
		page = update(user, key, new String[0]);
		assertTrue(page.text, page.text.contains("BIMS0104I"));
		page = user.get(page.link("OK"));
		page = user.post(new String[] { "currentJSP", "secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT",
			"currentAction", "OK", "sessionId", key, "UserProfile", "Staff" });
		// A challenge answer is written to the directory entry at once, and the unchanged count
		// below shows no request was queued for it.
		page = update(user, key, new String[] { "crquestion1", "Smith" });
		assertTrue(page.text, page.text.contains("BIMS0109I"));
		assertEquals("Smith", TestHome.directory.getEntry("uid=bsmith,ou=people,dc=example,dc=com").getAttributeValue("ibm-bim-cr1"));
		assertEquals(before, WorkFlowFactory.getInstance().getWorkFlowRequests("approver").size());

		// a profile that was not offered is refused, and the update stays with the one chosen before
		page = user.post(new String[] { "currentJSP", "secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT",
			"currentAction", "OK", "sessionId", key, "UserProfile", "Bogus" });
		assertTrue(page.text, page.text.contains("BIMS0063E"));
		page = update(user, key, new String[] { "department", "dev" });
		assertTrue(page.text, page.text.contains("BIMS0069I"));
		// The newest request is last because getWorkFlowRequests sorts the ID-named files, and its
		// profile shows the earlier choice of Staff was kept.
		ArrayList requests = WorkFlowFactory.getInstance().getWorkFlowRequests("approver");
		assertEquals("Staff", ((HashMap) requests.get(requests.size() - 1)).get("PROFILE"));
	}
}
