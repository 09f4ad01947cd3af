/*
 * Exercises the authorization and security-group pages through TestWeb browsers, checking results
 * in the page text, in the test directory or through Tuars as tid_admin. The tests cover granting
 * a role level in a profile, refusing an account with no directory entry and a user without the
 * task, changing group membership, and what a failed group call leaves on the page. The helpers
 * build the form posts: search submits the user search for a task, grant copies every editable
 * role from the page with one level changed, and index with manage picks a row of the user list.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * Changing a user's authorizations and security-group membership through the pages.
 */
public class AuthorizationTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the shared test web once for the class.
		TestWeb.start();
	}

	/**
	 * Follows the task link to get the form's session key, then posts the search with a name
	 * pattern and a profile.
	 */
	private static TestWeb.Page search(TestWeb.Browser b, TestWeb.Page welcome, String task, String link, String name,
		String profile) throws Exception {
		TestWeb.Page form = b.get(welcome.link(link));
		return b.post(new String[] { "currentJSP", "secure/wwu/searchUser/index.jsp", "currentTask", task,
			"currentAction", "SEARCH", "sessionId", form.field("sessionId"), "__USERNAME__", name,
			"SearchSelectedUserProfiles", profile });
	}

	/** the fields of the selected-profile page, with the level of one role changed */
	private static String[] grant(TestWeb.Page page, String roleName, String level) {
		// The session key and the count of editable roles are copied from the page so the post
		// matches the form that was shown.
		List fields = new ArrayList(Arrays.asList(new String[] { "currentJSP",
			"secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=userRoleDescriptor",
			"SelectedRoleDescriptor", "userRoleDescriptor", "currentAction", "OK", "sessionId", page.field("sessionId"),
			"numberOfEditableRoles", page.field("numberOfEditableRoles") }));
		// Pairs each role-name field with the Selected field that follows it: group 1 is the role
		// index, group 2 its name, group 3 its one-digit current level.
		Matcher m = Pattern.compile("name=\"editableRole(\\d+)RoleName\" value=\"([^\"]*)\">\\s*"
			+ "<input type=\"hidden\" name=\"editableRole\\d+Selected\" value=\"(\\d)\"").matcher(page.text);
		while (m.find()) {
			// Each role is sent with its name, its current level and a new level; for a role Add
			// at index 3 and level 0, granting level 1 sends editableRole3RoleName=Add,
			// editableRole3Selected=0 and editableRole3=1.
			fields.addAll(Arrays.asList(new String[] { "editableRole" + m.group(1) + "RoleName", m.group(2),
				"editableRole" + m.group(1) + "Selected", m.group(3), "editableRole" + m.group(1),
				m.group(2).equals(roleName) ? level : m.group(3) }));
		}
		return (String[]) fields.toArray(new String[0]);
	}

	@Test
	public void adminGrantsARoleInAProfile() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page welcome = admin.signOn("tid_admin", "tid_admin");
		// A search with one match goes straight to the confirmation page.
		TestWeb.Page page = search(admin, welcome, "CHANGE_USER_AUTHORIZATIONS", "Change User Authorizations", "Jane*", "Staff");
		assertTrue(page.toString(), page.url.contains("/authorizations/confirmation/index.jsp")
			&& page.text.contains("<td>Common Login:</td><td>jdoe</td>"));
		String key = page.field("sessionId");
		page = admin.post(new String[] { "currentJSP", "secure/wwu/authorizations/confirmation/index.jsp",
			"currentAction", "CONTINUE", "sessionId", key });
		// The general page must offer a Servers link and must not show the literal ##TIDALL##.
		assertTrue(page.toString(), page.url.contains("/authorizations/general/index.jsp") && page.link("Servers") != null
			&& !page.text.contains("##TIDALL##"));
		// OK with nothing changed gives BIMS0132I.
		page = admin.post(new String[] { "currentJSP", "secure/wwu/authorizations/general/index.jsp", "currentAction", "OK",
			"sessionId", key });
		assertTrue(page.text, page.text.contains("BIMS0132I"));

		// Back through the OK link to the Staff profile of the user.
		page = admin.get(admin.get(page.link("OK")).link("Staff"));
		assertTrue(page.text, page.text.contains("<option value=\"2\">Add and Delegate</option>"));
		// Raises the Add role to level 1 and leaves the others at their current levels.
		page = admin.post(grant(page, "Add", "1"));
		assertTrue(page.toString(), page.url.contains("/authorizations/general/index.jsp") && page.text.contains("Add<br>"));
		page = admin.post(new String[] { "currentJSP", "secure/wwu/authorizations/general/index.jsp", "currentAction", "OK",
			"sessionId", key });
		assertTrue(page.text, page.text.contains("BIMS0028I"));
		// The granted role is stored in the user's directory entry, and the user then sees Create
		// User on signing on.
		assertEquals("AddUser;user;Staff;false", TestHome.directory.getEntry("uid=jdoe,ou=people,dc=example,dc=com")
			.getAttributeValue("ibm-bim-role"));
		assertTrue(new TestWeb.Browser().signOn("jdoe", "passw0rd").link("Create User") != null);
	}

	@Test
	public void refusalsAndUnknownDirectoryAccounts() throws Exception {
		// The account is still found by the search in Contractors, but with its directory entry
		// gone the flow stops at invalidUser.jsp naming it.
		TestHome.directory.delete("uid=kwong,ou=people,dc=example,dc=com");
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = search(admin, admin.signOn("tid_admin", "tid_admin"), "CHANGE_USER_AUTHORIZATIONS",
			"Change User Authorizations", "Kim*", "Contractors");
		assertTrue(page.toString(), page.url.contains("/authorizations/invalidUser.jsp") && page.text.contains("kwong"));

		// A user granted only AddUser sees Create User but no authorization link, and a direct
		// post for that task is refused with BIMS0025E.
		TestHome.setRole("bsmith", "AddUser", "Staff");
		TestWeb.Browser clerk = new TestWeb.Browser();
		page = clerk.signOn("bsmith", "passw0rd");
		assertTrue(page.link("Create User") != null);
		assertTrue(page.link("Change User Authorizations") == null);
		page = clerk.post(new String[] { "currentJSP", "secure/wwu/searchUser/index.jsp", "currentTask",
			"CHANGE_USER_AUTHORIZATIONS", "currentAction", "SEARCH", "sessionId", page.field("sessionId"),
			"__USERNAME__", "*", "SearchSelectedUserProfiles", "Staff" });
		assertTrue(page.text, page.text.contains("BIMS0025E"));
	}

	/**
	 * Reads the user's groups from the server as tid_admin and returns their sec_group names in
	 * the order given.
	 */
	private static ArrayList groups() throws Exception {
		ConnectionManager cm = (ConnectionManager) TestWeb.context().getAttribute("TuarsInSession");
		ArrayList names = new ArrayList();
		ArrayList rows = new Tuars(cm, "tid_admin", null).getTsmGroupMembership("Staff", "jdoe");
		for (int i = 0; i < rows.size(); i++)
			names.add(((java.util.HashMap) rows.get(i)).get("sec_group"));
		return names;
	}

	/**
	 * indices is a comma-terminated list of group rows, for example "0,1,"; an empty string
	 * selects no group.
	 */
	private static TestWeb.Page setGroups(TestWeb.Browser b, String key, String indices) throws Exception {
		return b.post(new String[] { "currentJSP", "secure/wwu/manageSecurity/index.jsp", "currentAction", "OK",
			"sessionId", key, "SelectedSecGroupsIndices", indices });
	}

	@Test
	public void adminChangesSecurityGroupMembership() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page welcome = admin.signOn("tid_admin", "tid_admin");
		TestWeb.Page page = search(admin, welcome, "MANAGE_SECURITY_MEMBERSHIP", "Manage Security Membership", "Jane*", "Staff");
		// The user starts in developers (row 0) and not in operators (row 1).
		assertTrue(page.text, page.text.contains("value=\"0\" checked></td>\n<td>developers</td>")
			&& page.text.contains("value=\"1\"></td>\n<td>operators</td>"));
		String key = page.field("sessionId");
		// Saving the selection already shown gives BIMS0136I; adding row 1 gives BIMS0137I and
		// both groups on the server.
		assertTrue(setGroups(admin, key, "0,").text.contains("BIMS0136I"));
		page = setGroups(admin, key, "0,1,");
		assertTrue(page.text, page.text.contains("BIMS0137I"));
		assertEquals(Arrays.asList(new String[] { "developers", "operators" }), groups());
		// Searching again under the same key returns to the membership page before the empty
		// selection is saved.
		page = search(admin, welcome, "MANAGE_SECURITY_MEMBERSHIP", "Manage Security Membership", "Jane*", "Staff");
		assertTrue(setGroups(admin, key, "").text.contains("BIMS0137I"));
		assertTrue(groups().isEmpty());
	}

	private static String index(TestWeb.Page page, String name) {
		// The greedy leading .* makes the captured number the last value="n" before the name: for
		// text ending value="0"…value="1"…Gil Two it gives 1; with no value= before the name the
		// whole prefix is returned.
		return page.text.substring(0, page.text.indexOf(name)).replaceAll("(?s).*value=\"(\\d+)\".*", "$1");
	}

	/**
	 * Opens the membership page for the user list row with the given index.
	 */
	private static TestWeb.Page manage(TestWeb.Browser b, String key, String index) throws Exception {
		return b.post(new String[] { "currentJSP", "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP",
			"currentAction", "MANAGE", "sessionId", key, "SelectedUserNameAndProfileIndex", index });
	}

	@Test
	public void failedGroupCallsLeaveTheMembershipAsSaved() throws Exception {
		// Two Staff users are made through Tuars so the test can delete and recreate them under
		// the pages.
		Tuars tuars = new Tuars((ConnectionManager) TestWeb.context().getAttribute("TuarsInSession"), "tid_admin", null);
		HashMap one = new HashMap();
		one.put("sso_login", TestHome.attr("gone1"));
		one.put("real_name", TestHome.attr("Gus One"));
		HashMap two = new HashMap();
		two.put("sso_login", TestHome.attr("gone2"));
		two.put("real_name", TestHome.attr("Gil Two"));
		tuars.createUser("Staff", one);
		tuars.createUser("Staff", two);
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = search(admin, admin.signOn("tid_admin", "tid_admin"), "MANAGE_SECURITY_MEMBERSHIP",
			"Manage Security Membership", "gone*", "Staff");
		String key = page.field("sessionId");
		String gus = index(page, "Gus One"), gil = index(page, "Gil Two");

		// the user's membership can't be read: no groups are shown as not joined
		tuars.deleteUser("Staff", "gone1");
		// The first user was deleted after the list was shown, so opening it leads to message.jsp
		// naming that login.
		page = manage(admin, key, gus);
		assertTrue(page.toString(), page.url.contains("/message.jsp") && page.text.contains("gone1"));

		// a save that fails leaves the shown selection as saved, and the same selection is sent again
		page = manage(admin, key, gil);
		// The second user is shown outside developers, row 0.
		assertTrue(page.text, page.text.contains("value=\"0\"></td>\n<td>developers</td>"));
		tuars.deleteUser("Staff", "gone2");
		// With the user deleted the save fails with BIMS0106E; recreated from the same attributes,
		// the same selection saves with BIMS0137I and leaves one group on the server.
		assertTrue(setGroups(admin, key, "0,").text.contains("BIMS0106E"));
		tuars.createUser("Staff", two);
		assertTrue(setGroups(admin, key, "0,").text.contains("BIMS0137I"));
		assertEquals(1, tuars.getTsmGroupMembership("Staff", "gone2").size());
	}
}
