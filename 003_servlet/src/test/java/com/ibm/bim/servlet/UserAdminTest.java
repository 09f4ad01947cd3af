/*
 * Exercises user administration end to end through TestWeb's browser, signing on as tid_admin or a
 * view-only user, posting the forms the JSPs would submit, and checking the pages' message codes.
 * Results are checked through Tuars, using the ConnectionManager the webapp keeps in its servlet
 * context under TuarsInSession, and through the in-memory directory itself. All tests share one
 * webapp and one directory started once for the class, so created, renamed or deleted users
 * persist into whichever test JUnit runs next.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsException;

/**
 * Creating, managing and deleting users through the pages.
 */
public class UserAdminTest {

	@BeforeClass
	public static void start() throws Exception {
		// Copies the home, starts the directory and mail servers, then Jetty, once for the whole
		// class.
		TestWeb.start();
	}

	private static Tuars tuars() throws Exception {
		// Taken from the running webapp's context, so these Tuars calls reach the same server the
		// pages use.
		ConnectionManager cm = (ConnectionManager) TestWeb.context().getAttribute("TuarsInSession");
		return new Tuars(cm, "tid_admin", null);
	}

	private static Object value(String profile, String login, String attr) throws Exception {
		// getUserAttrs maps each attribute name to a map holding the value under attr_value; a
		// missing attribute makes this line throw NullPointerException.
		return ((HashMap) tuars().getUserAttrs(profile, login).get(attr)).get("attr_value");
	}

	private static boolean exists(String profile, String login) throws Exception {
		// Any TuarsException counts as absent, not only a not-found one.
		try {
			tuars().getUserAttrs(profile, login);
			return true;
		} catch (TuarsException e) {
			return false;
		}
	}

	private static TestWeb.Page search(TestWeb.Browser b, String key, String task, String name, String profile)
		throws Exception {
		// key is the sessionId copied from an earlier page; the post names the search JSP as
		// currentJSP, as if sent from that page.
		return b.post(new String[] { "currentJSP", "secure/wwu/searchUser/index.jsp", "currentTask", task,
			"currentAction", "SEARCH", "sessionId", key, "__USERNAME__", name, "SearchSelectedUserProfiles", profile });
	}

	private static TestWeb.Page create(TestWeb.Browser b, String key, String login, String name) throws Exception {
		return b.post(new String[] { "currentJSP", "secure/wwu/create/create.jsp", "currentAction", "CREATE",
			"sessionId", key, "sso_login", login, "real_name", name, "mail_address", login + "@example.com",
			"department", "dev" });
	}

	@Test
	public void adminCreatesAUser() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.signOn("tid_admin", "tid_admin");
		page = admin.get(page.link("Create User"));
		assertTrue(page.text, page.text.contains("<option value=\"Staff\">") && page.text.contains("<option value=\"Contractors\">"));
		String key = page.field("sessionId");
		// Choosing the Staff profile must lead on to the create form.
		page = admin.post(new String[] { "currentJSP", "secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER",
			"currentAction", "OK", "sessionId", key, "UserProfile", "Staff" });
		assertTrue(page.toString(), page.url.contains("/secure/wwu/create/create.jsp"));
		assertTrue(page.text, page.text.contains("name=\"real_name\"") && page.text.contains("<option value=\"dev\">"));
		// Cancel from the create form must return to the signed-on main page.
		assertTrue(admin.get(page.link("Cancel")).text.contains("Signed On User: tid_admin"));

		// An empty real_name must give BIMS0022E, and no Staff user nora may exist afterwards.
		page = create(admin, key, "nora", "");
		assertTrue(page.text, page.text.contains("BIMS0022E"));
		page = admin.get(page.link("OK"));
		assertTrue(page.text, page.text.contains("Name: <strong>Error</strong>"));
		assertFalse(exists("Staff", "nora"));

		// The same key is reused; the new user must appear in Tuars and in the directory entry's
		// cn.
		page = create(admin, key, "nora", "Nora New");
		assertTrue(page.text, page.text.contains("BIMS0061I"));
		assertEquals("Nora New", value("Staff", "nora", "real_name"));
		assertEquals("Nora New", TestHome.directory.getEntry("uid=nora,ou=people,dc=example,dc=com").getAttributeValue("cn"));
		// With this single match the search lands directly on the manage page rather than a
		// selection list.
		page = search(admin, key, "MANAGE_USERS", "Nora*", "Staff");
		assertTrue(page.toString(), page.url.contains("/secure/wwu/manage/index.jsp") && page.text.contains("value=\"nora\""));
	}

	private static TestWeb.Page modify(TestWeb.Browser b, String key, String name) throws Exception {
		// mail_address carries a trailing CRLF; posted with the unchanged name the test expects
		// BIMS0095I, with a new name BIMS0080I.
		return b.post(new String[] { "currentJSP", "secure/wwu/manage/index.jsp", "currentAction", "CHANGE", "sessionId",
			key, "sso_login", "jdoe", "real_name", name, "mail_address", "jdoe@example.com\r\n", "department", "dev" });
	}

	@Test
	public void adminManagesAUserPickedFromSeveral() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.signOn("tid_admin", "tid_admin");
		page = admin.get(page.link("Manage Users"));
		String key = page.field("sessionId");
		// The wildcard search matches several Staff users, so the selection page is shown.
		page = search(admin, key, "MANAGE_USERS", "*", "Staff");
		assertTrue(page.toString(), page.url.contains("/secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS"));
		// Keeps the last value="digits" before the text Jane Doe, since the greedy (?s).* skips
		// earlier ones; e.g. value="0">Bob ... value="1">Jane gives 1. With no match the whole
		// text is left unchanged.
		String index = page.text.substring(0, page.text.indexOf("Jane Doe")).replaceAll("(?s).*value=\"(\\d+)\".*", "$1");
		page = admin.post(new String[] { "currentJSP", "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS",
			"currentTask", "MANAGE_USERS", "currentAction", "MANAGE", "sessionId", key,
			"SelectedUserNameAndProfileIndex", index });
		assertTrue(page.text, page.text.contains("name=\"real_name\" value=\"Jane Doe\""));
		page = modify(admin, key, "Jane Doe");
		assertTrue(page.text, page.text.contains("BIMS0095I"));
		page = modify(admin, key, "Jane Q. Doe");
		assertTrue(page.text, page.text.contains("BIMS0080I"));
		assertEquals("Jane Q. Doe", value("Staff", "jdoe", "real_name"));
	}

	@Test
	public void searchErrorsAndViewOnlyUsers() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.signOn("tid_admin", "tid_admin");
		String key = admin.get(page.link("Manage Users")).field("sessionId");
		// No match must give BIMS0009E, and OK must return to a page that still carries
		// MANAGE_USERS as currentTask.
		page = search(admin, key, "MANAGE_USERS", "Nobody*", "Staff");
		assertTrue(page.text, page.text.contains("BIMS0009E"));
		page = admin.get(page.link("OK"));
		assertTrue(page.text, page.text.contains("name=\"currentTask\" value=\"MANAGE_USERS\""));
		// The same search without SearchSelectedUserProfiles must give BIMS0063E.
		page = admin.post(new String[] { "currentJSP", "secure/wwu/searchUser/index.jsp", "currentTask", "MANAGE_USERS",
			"currentAction", "SEARCH", "sessionId", key, "__USERNAME__", "*" });
		assertTrue(page.text, page.text.contains("BIMS0063E"));

		// Replaces approver's roles in the directory with ViewUser on Staff only, not delegable.
		TestHome.setRole("approver", "ViewUser", "Staff");
		TestWeb.Browser viewer = new TestWeb.Browser();
		page = viewer.signOn("approver", "passw0rd");
		// A view-only user gets no Delete Users link.
		assertFalse(page.text, page.text.contains("Delete Users"));
		page = search(viewer, page.field("sessionId"), "MANAGE_USERS", "Bob*", "Staff");
		// The view-only result shows the user but no editable real_name field and no CHANGE or
		// DELETE action.
		assertTrue(page.text, page.text.contains("<td>Bob Smith</td>") && !page.text.contains("name=\"real_name\"")
			&& !page.text.contains("value=\"CHANGE\"") && !page.text.contains("value=\"DELETE\""));
		// Posting DELETE directly anyway must be refused with BIMS0025E and leave bsmith in place.
		page = viewer.post(new String[] { "currentJSP", "secure/wwu/delete/confirmation/confirmation.jsp",
			"currentAction", "DELETE", "sessionId", page.field("sessionId") });
		assertTrue(page.text, page.text.contains("BIMS0025E"));
		assertTrue(exists("Staff", "bsmith"));
	}

	@Test
	public void adminDeletesSeveralUsers() throws Exception {
		// kwong gets a challenge answer in the directory first; the entry must still vanish
		// completely.
		HashMap answers = new HashMap();
		answers.put("ibm-bim-cr1", "Wong");
		new DirectoryAccess().setCRAttribs("uid=kwong,ou=people,dc=example,dc=com", answers);
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.signOn("tid_admin", "tid_admin");
		page = admin.get(page.link("Delete Users"));
		String key = page.field("sessionId");
		page = search(admin, key, "DELETE_USERS", "*", "Contractors");
		assertTrue(page.toString(), page.url.contains("/secure/wwu/delete/selectUser/selectUser.jsp"));
		// SelectedUsersIndices is comma-separated with a trailing comma; 0,1, picks the first two
		// rows, which the confirmation must show as Bob Smith and Kim Wong.
		page = admin.post(new String[] { "currentJSP", "secure/wwu/delete/selectUser/selectUser.jsp", "currentTask",
			"DELETE_USERS", "currentAction", "DELETE", "sessionId", key, "SelectedUsersIndices", "0,1," });
		assertTrue(page.text, page.text.contains("<td>Bob Smith</td>") && page.text.contains("<td>Kim Wong</td>"));
		page = admin.post(new String[] { "currentJSP", "secure/wwu/delete/confirmation/confirmation.jsp",
			"currentAction", "DELETE", "sessionId", key });
		assertTrue(page.text, page.text.contains("BIMS0079I"));
		assertFalse(exists("Contractors", "kwong"));
		assertFalse(exists("Contractors", "bsmith"));
		// Deleting through the pages must also remove the directory entry, not just the Tuars
		// record.
		assertNull(TestHome.directory.getEntry("uid=kwong,ou=people,dc=example,dc=com"));

		// Delete from the manage page reaches the same confirmation
		page = search(admin, key, "MANAGE_USERS", "Jane*", "Staff");
		// After the search lands on jdoe's manage page, its DELETE action must lead to the
		// confirmation listing jdoe; nothing is confirmed here.
		page = admin.post(new String[] { "currentJSP", "secure/wwu/manage/index.jsp", "currentAction", "DELETE",
			"sessionId", key });
		assertTrue(page.toString(), page.url.contains("/secure/wwu/delete/confirmation/confirmation.jsp")
			&& page.text.contains("<td>jdoe</td>"));
	}
}
