/*
 * Signs on through TestWeb browsers and checks where each attempt lands. Success reaches the
 * welcome page with the tasks the user's rights allow. Failure reaches message2.jsp with a code
 * and an OK link back to the sign-on page. The last test shows that a session key stops working
 * once the user signs off.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signing on and off through the pages, as a browser does.
 */
public class SignOnTest {

	@BeforeClass
	public static void start() throws Exception {
		TestWeb.start();
	}

	@Test
	public void adminAndUserReachTheWelcomePageWithTheirTasks() throws Exception {
		TestWeb.Page admin = new TestWeb.Browser().signOn("tid_admin", "tid_admin");
		// A successful sign-on lands on secure/index.jsp with the session key in the query string.
		assertTrue(admin.toString(), admin.url.contains("/tid/secure/index.jsp?sessionId="));
		assertTrue(admin.text, admin.text.contains("Signed On User: tid_admin"));
		String[] adminTasks = { "Create User", "Manage Users", "Delete Users", "Reset User's Password",
			"Change User Authorizations", "Manage Security Membership", "Change My Password", "View Pending Requests",
			"Edit Configuration" };
		// link gives non-null only when the page has a link with that label. All nine admin tasks
		// must be present, and the self-service Update My Account must not.
		for (int i = 0; i < adminTasks.length; i++)
			assertTrue(adminTasks[i], admin.link(adminTasks[i]) != null);
		assertFalse(admin.text.contains("Update My Account"));

		TestWeb.Page user = new TestWeb.Browser().signOn("jdoe", "passw0rd");
		assertTrue(user.text, user.text.contains("Signed On User: jdoe"));
		// The session key travels in the link's query string after currentTask.
		assertTrue(user.link("Change My Password").contains("currentTask=CHANGE_MY_PASSWORD&sessionId="));
		assertTrue(user.link("Update My Account") != null);
		assertFalse(user.text, user.text.contains("Administer Users") || user.text.contains("Create User")
			|| user.text.contains("View Pending Requests") || user.text.contains("Edit Configuration"));
	}

	private static void refused(String user, String password, String code) throws Exception {
		TestWeb.Page page = new TestWeb.Browser().signOn(user, password);
		assertTrue(page.toString(), page.url.contains("/tid/message2.jsp") && page.text.contains(code));
		assertTrue(page.text, page.link("OK").contains("/tid/signOn.jsp"));
	}

	@Test
	public void badSignOnsGoBackToTheSignOnPage() throws Exception {
		// Wrong password, unknown user, empty user name and empty password each have their own
		// code.
		refused("jdoe", "wrong", "BIMS0005E");
		refused("nobody", "passw0rd", "BIMS0003E");
		refused("", "passw0rd", "BIMS0002E");
		refused("jdoe", "", "BIMS0004E");
	}

	@Test
	public void signOffEndsTheSessionKey() throws Exception {
		TestWeb.Browser browser = new TestWeb.Browser();
		TestWeb.Page welcome = browser.signOn("kwong", "passw0rd");
		String key = welcome.field("sessionId");
		// Sign-off is posted from the task bar with the key from the welcome page.
		TestWeb.Page off = browser.post(new String[] { "currentJSP", "secure/taskbar.jsp", "currentAction", "SIGN_OFF",
			"sessionId", key });
		assertTrue(off.toString(), off.url.contains("/tid/signOff.jsp") && off.text.contains("You are now signed off"));
		// Reusing the same key after sign-off lands on errorWrapper.jsp with an error code instead
		// of the welcome page.
		TestWeb.Page again = browser.get("secure/welcome.jsp?sessionId=" + key);
		assertTrue(again.toString(), again.url.contains("/tid/errorWrapper.jsp") && again.text.contains("BIMS0102E"));
	}
}
