/*
 * Exercises password changes over HTTP: users changing their own, and administrators resetting
 * another user's after choosing the target by login (go) or by search and selection. The reset
 * post names no user; it acts on whichever user the session chose last. So each reset must follow
 * go or a SELECT post with the same sessionId. Results are checked by message codes and by fresh
 * sign-ons through signsOn. Some are also checked by mail to the user or by the directory entry.
 * resetsReachTheTargetOrFail changes tid_admin's directory password and sets it back at once,
 * because later sign-ons use tid_admin/tid_admin.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;


/**
 * Changing one's own password and resetting another user's.
 */
public class PasswordTest {

	@BeforeClass
	public static void start() throws Exception {
		TestHome.prepare();
		// tid_admin has an account in Staff, so that an administrator can reset its password
		File data = new File(TestHome.home, "tuars.properties");
		TestHome.write(data, TestHome.read(data) + "account.Staff.tid_admin.sso_login=tid_admin\n");
		TestWeb.startJetty();
	}

	private static boolean signsOn(String user, String password) throws Exception {
		// A new browser per call keeps the check out of any session a test holds. The result is
		// true only when the welcome page names this user.
		return new TestWeb.Browser().signOn(user, password).text.contains("Signed On User: " + user);
	}

	private static TestWeb.Page change(TestWeb.Browser browser, String key, String old, String pwd, String confirm,
		String which) throws Exception {
		// which is COMMON_PASSWORD or ACCOUNTS_PASSWORD in these tests, and the post always names
		// the LDAP account.
		return browser.post(new String[] { "currentJSP", "secure/password/changePassword.jsp?currentTask=CHANGE_MY_PASSWORD",
			"currentAction", "CHANGE", "sessionId", key, "OLD_PASSWORD", old, "NEW_PASSWORD", pwd,
			"CONFIRM_PASSWORD", confirm, "CHANGE_WHICH_PASSWORD", which, "accountSelect", "LDAP" });
	}

	@Test
	public void userChangesItsPassword() throws Exception {
		TestWeb.Browser browser = new TestWeb.Browser();
		TestWeb.Page page = browser.signOn("bsmith", "passw0rd");
		page = browser.get(page.link("Change My Password"));
		// The form must offer the old-password field and the LDAP account that change posts.
		assertTrue(page.text, page.text.contains("name=\"OLD_PASSWORD\"") && page.text.contains("value=\"LDAP\""));
		String key = page.field("sessionId");
		page = change(browser, key, "passw0rd", "s3cond", "s3cond", "COMMON_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0060I"));
		assertTrue(TestHome.mailTo("bsmith@example.com", 1).contains("has completed successfully"));
		assertTrue(signsOn("bsmith", "s3cond"));
		// The previous password must no longer sign on.
		assertFalse(signsOn("bsmith", "passw0rd"));
		// The same sessionId still works after the first change, and the old password to give is
		// now s3cond.
		page = change(browser, key, "s3cond", "th1rdpw", "th1rdpw", "ACCOUNTS_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0060I"));
		assertTrue(signsOn("bsmith", "th1rdpw"));
	}

	@Test
	public void refusedChangesLeaveThePassword() throws Exception {
		TestWeb.Browser browser = new TestWeb.Browser();
		String key = browser.signOn("kwong", "passw0rd").field("sessionId");
		// Each refusal has its own code. The first is a wrong old password, then a confirmation
		// that differs by one letter, then a three-character password under the six-character
		// minimum.
		TestWeb.Page page = change(browser, key, "wrong", "s3cond", "s3cond", "COMMON_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0054E"));
		page = change(browser, key, "passw0rd", "s3cond", "s3cont", "COMMON_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0053E"));
		page = change(browser, key, "passw0rd", "abc", "abc", "COMMON_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0055E") && page.text.contains("at least 6 characters"));
		// After a refusal, OK returns to the change form of the same task.
		assertTrue(page.link("OK").contains("changePassword.jsp?currentTask=CHANGE_MY_PASSWORD"));
		// The same short password is posted without CHANGE_WHICH_PASSWORD and accountSelect, and
		// the length check still applies.
		page = browser.post(new String[] { "currentJSP", "secure/password/changePassword.jsp?currentTask=CHANGE_MY_PASSWORD",
			"currentAction", "CHANGE", "sessionId", key, "OLD_PASSWORD", "passw0rd", "NEW_PASSWORD", "abc", "CONFIRM_PASSWORD", "abc" });
		assertTrue(page.text, page.text.contains("BIMS0055E"));
		// None of the refused posts changed the password.
		assertTrue(signsOn("kwong", "passw0rd"));
	}

	private static TestWeb.Page reset(TestWeb.Browser browser, String key, String pwd) throws Exception {
		// No target user is posted, so the reset applies to the user the session chose last. The
		// posts also send EXPIRE_FIRST_TIME=checked.
		return browser.post(new String[] { "currentJSP", "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD",
			"currentAction", "CHANGE", "sessionId", key, "NEW_PASSWORD", pwd, "CONFIRM_PASSWORD", pwd,
			"RESET_WHICH_PASSWORD", "COMMON_PASSWORD", "EXPIRE_FIRST_TIME", "checked" });
	}

	private static TestWeb.Page go(TestWeb.Browser b, String key, String login) throws Exception {
		// GO looks the login up directly through CommonName. When the admin may reset that user,
		// it opens the reset form; otherwise a message code comes back.
		return b.post(new String[] { "currentJSP", "secure/wwu/searchUserCommon/index.jsp", "currentTask",
			"RESET_USERS_PASSWORD", "currentAction", "GO", "sessionId", key, "CommonName", login });
	}

	@Test
	public void adminResetsAPasswordFoundByLoginOrByName() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.signOn("tid_admin", "tid_admin");
		page = admin.get(page.link("Reset User's Password"));
		String key = page.field("sessionId");
		page = go(admin, key, "jdoe");
		assertTrue(page.toString(), page.url.contains("changePassword.jsp?currentTask=RESET_USERS_PASSWORD")
			&& page.text.contains("jdoe"));
		page = reset(admin, key, "r3setpw");
		assertTrue(page.text, page.text.contains("BIMS0112I"));
		assertTrue(signsOn("jdoe", "r3setpw"));
		// The reset posted EXPIRE_FIRST_TIME=checked, and jdoe's directory entry must now carry
		// pwdReset TRUE.
		assertEquals("TRUE", TestHome.directory.getEntry("uid=jdoe,ou=people,dc=example,dc=com").getAttributeValue("pwdReset"));
		// the notice of a change of my own password, made after the reset, goes to me
		page = change(admin, key, "tid_admin", "tid_admin", "tid_admin", "COMMON_PASSWORD");
		assertTrue(page.text, page.text.contains("BIMS0060I"));
		assertTrue(TestHome.mailTo("tid_admin@example.com", 2).contains("has completed successfully"));

		// A wildcard search over two profiles. *o* matches logins such as jdoe and kwong, so it
		// leads to the selection list rather than straight to the form.
		page = admin.post(new String[] { "currentJSP", "secure/wwu/searchUserCommon/index.jsp", "currentTask",
			"RESET_USERS_PASSWORD", "currentAction", "SEARCH", "sessionId", key, "__USERNAME__", "*o*",
			"SearchSelectedUserProfiles", "Staff", "SearchSelectedUserProfiles", "Contractors" });
		assertTrue(page.toString(), page.url.contains("selectUser/index.jsp?currentTask=RESET_USERS_PASSWORD"));
		assertTrue(page.text, page.text.contains("Kim Wong") && page.text.contains("Jane Doe"));
		int kim = page.text.indexOf("Kim Wong");
		// The greedy .* keeps the last value="N" before Kim Wong's name, which is the index of
		// Kim's row. For ...value="0"...Jane Doe...value="1"...Kim Wong, the index is 1. (?s) lets
		// .* cross line breaks.
		String index = page.text.substring(0, kim).replaceAll("(?s).*value=\"(\\d+)\".*", "$1");
		page = admin.post(new String[] { "currentJSP", "secure/wwu/selectUser/index.jsp?currentTask=RESET_USERS_PASSWORD",
			"currentTask", "RESET_USERS_PASSWORD", "currentAction", "SELECT", "sessionId", key,
			"SelectedUserNameAndProfileIndex", index });
		// Selection moved the session's target from jdoe to kwong, so the next reset reaches
		// kwong.
		assertTrue(page.text, page.text.contains("kwong"));
		page = reset(admin, key, "k1mspw");
		assertTrue(page.text, page.text.contains("BIMS0112I"));
		assertTrue(signsOn("kwong", "k1mspw"));
	}

	@Test
	public void resetRefusals() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		String key = admin.signOn("tid_admin", "tid_admin").field("sessionId");
		TestWeb.Page page = admin.post(new String[] { "currentJSP", "secure/wwu/searchUserCommon/index.jsp",
			"currentTask", "RESET_USERS_PASSWORD", "currentAction", "SEARCH", "sessionId", key, "__USERNAME__",
			"Nobody*", "SearchSelectedUserProfiles", "Staff" });
		// A search that matches no one is refused.
		assertTrue(page.text, page.text.contains("BIMS0009E"));
		page = go(admin, key, "approver");
		// Choosing approver by login is refused, with a code different from the empty search
		// above.
		assertTrue(page.text, page.text.contains("BIMS0107E"));

		// bsmith may reset passwords in Staff only; kwong is a contractor
		TestHome.setRole("bsmith", "AdminChangePassword", "Staff");
		TestWeb.Browser helpdesk = new TestWeb.Browser();
		key = helpdesk.signOn("bsmith", "passw0rd").field("sessionId");
		page = go(helpdesk, key, "kwong");
		// kwong lies outside bsmith's Staff scope, so go refuses.
		assertTrue(page.text, page.text.contains("BIMS0100E"));
	}

	@Test
	public void resetsReachTheTargetOrFail() throws Exception {
		// tid_admin's password is reset, not the password of the administrator who resets it
		TestHome.setRole("approver", "AdminChangePassword", "Staff");
		TestWeb.Browser helpdesk = new TestWeb.Browser();
		String key = helpdesk.signOn("approver", "passw0rd").field("sessionId");
		// The page go returns is not checked. It sets the session's target to tid_admin, whose
		// Staff account was added in start.
		go(helpdesk, key, "tid_admin");
		TestWeb.Page page = reset(helpdesk, key, "adm1npw");
		// This success code differs from the BIMS0112I of the resets made by tid_admin.
		assertTrue(page.text, page.text.contains("BIMS0111I"));
		assertTrue(signsOn("tid_admin", "adm1npw"));
		assertTrue(signsOn("approver", "passw0rd"));
		// Restores tid_admin's password at once, since the sign-on below uses tid_admin/tid_admin.
		TestHome.directory.modify("uid=tid_admin,ou=people,dc=example,dc=com",
			new Modification(ModificationType.REPLACE, "userPassword", "tid_admin"));

		// the notice goes to a user's single mail address; the common password is the default
		HashMap attrs = new HashMap();
		attrs.put("sso_login", TestHome.attr("nsolo"));
		attrs.put("mail_address", TestHome.attr("nsolo@example.com"));
		// Creates nsolo through the Tuars client on the webapp's own ConnectionManager, read from
		// the servlet context attribute TuarsInSession.
		new Tuars((ConnectionManager) TestWeb.context().getAttribute("TuarsInSession"), "tid_admin", null)
			.createUser("Staff", attrs);
		TestWeb.Browser admin = new TestWeb.Browser();
		key = admin.signOn("tid_admin", "tid_admin").field("sessionId");
		go(admin, key, "nsolo");
		// Posted without RESET_WHICH_PASSWORD or EXPIRE_FIRST_TIME, and it must still succeed.
		page = admin.post(new String[] { "currentJSP", "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD",
			"currentAction", "CHANGE", "sessionId", key, "NEW_PASSWORD", "s0lopw", "CONFIRM_PASSWORD", "s0lopw" });
		assertTrue(page.text, page.text.contains("BIMS0112I"));
		assertTrue(TestHome.mailTo("nsolo@example.com", 1).contains("has completed successfully"));
		assertTrue(signsOn("nsolo", "s0lopw"));

		// the directory refuses the password: the reset is reported as failed
		TestHome.directory.delete("uid=nsolo,ou=people,dc=example,dc=com");
		// The session still targets nsolo, whose entry was just deleted, so this reset must report
		// an error code rather than success.
		page = reset(admin, key, "s0lopw2");
		assertTrue(page.text, page.text.contains("BIMS0058E"));
	}
}
