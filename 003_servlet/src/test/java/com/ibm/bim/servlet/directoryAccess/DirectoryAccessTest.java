/*
 * Drives DirectoryAccess directly against the in-memory LDAP server that TestHome.start() loads
 * from the home's LDIF, with one bound instance shared by every test. It covers sign-on by
 * password or by challenge answers, password change, storing and removing roles and answers, and
 * the error codes for an unknown login and an unreachable server. Tests change kwong's password
 * and bsmith's roles and answers, while jdoe, checked by two tests, stays untouched; the last test
 * restarts the listener so the server is up again afterwards.
 */
package com.ibm.bim.servlet.directoryAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.servlet.TestHome;

/**
 * DirectoryAccess against the in-memory directory loaded from the home's LDIF.
 */
public class DirectoryAccessTest {

	private static final String JDOE = "uid=jdoe,ou=people,dc=example,dc=com";
	private static DirectoryAccess da;

	@BeforeClass
	public static void start() throws Exception {
		TestHome.start();
		da = new DirectoryAccess();
		// One bind serves all tests; the unreachable-server test has to rebind.
		da.bind();
	}

	/**
	 * Returns 0 on success, including a null result for a wrong password, else the error code; an
	 * unknown login gives 3, an unreachable server 2.
	 */
	private static int code(String login, String pwd) {
		try {
			da.authenticate(login, pwd);
			return 0;
		} catch (DirectoryAccessException e) {
			return e.getErrorCode();
		}
	}

	@Test
	public void authenticatesBySignOnAttribute() throws Exception {
		assertEquals(JDOE, da.authenticate("jdoe", "passw0rd"));
		// A wrong or empty password returns null instead of throwing.
		assertNull(da.authenticate("jdoe", "wrong"));
		assertNull(da.authenticate("jdoe", ""));
		assertEquals(3, code("nobody", "passw0rd"));
		assertEquals(Arrays.asList(new String[] { "jdoe@example.com" }), da.getEmailAddresses(JDOE));
		assertEquals(Arrays.asList(new String[] { "jdoe" }), da.getCommonLogin(JDOE));
		assertTrue(da.comparePassword(JDOE, "passw0rd"));
		assertFalse(da.comparePassword(JDOE, "other"));
	}

	@Test
	public void setPasswordChangesTheBindPassword() throws Exception {
		String dn = "uid=kwong,ou=people,dc=example,dc=com";
		da.setPassword(dn, "n3wpass");
		assertEquals(dn, da.authenticate("kwong", "n3wpass"));
		assertNull(da.authenticate("kwong", "passw0rd"));
	}

	/**
	 * Flattens roles into sorted name/type/profile/delegable strings, e.g.
	 * AddUser/user/Staff/true, so two sets compare equal regardless of iteration order or object
	 * identity.
	 */
	private static String describe(HashSet roles) {
		ArrayList lines = new ArrayList();
		for (Iterator it = roles.iterator(); it.hasNext();) {
			UserRole role = (UserRole) it.next();
			for (Iterator p = role.getProfiles(); p.hasNext();) {
				RoleProfile profile = (RoleProfile) p.next();
				lines.add(role.getRoleName() + "/" + role.getRoleType() + "/" + profile.getProfileName() + "/"
					+ profile.getDelegable());
			}
		}
		java.util.Collections.sort(lines);
		return lines.toString();
	}

	@Test
	public void rolesAndChallengeAnswersRoundTripAndAreDeleted() throws Exception {
		String dn = "uid=bsmith,ou=people,dc=example,dc=com";
		// bsmith starts with no roles; a user role with two profiles and a global role on
		// ##TIDALL## must read back the same.
		assertTrue(da.getRoles(dn).isEmpty());
		HashSet roles = new HashSet();
		UserRole add = new UserRole("AddUser", "user");
		add.addProfile("Staff", true);
		add.addProfile("Contractors", false);
		roles.add(add);
		UserRole approver = new UserRole("Approver", "global");
		approver.addProfile("##TIDALL##", false);
		roles.add(approver);
		da.setRoles(dn, roles);
		assertEquals(describe(roles), describe(da.getRoles(dn)));

		assertFalse(da.hasCRAttribs("bsmith"));
		HashMap answers = new HashMap();
		answers.put("ibm-bim-cr1", "Smith");
		answers.put("ibm-bim-cr2", "Oslo");
		da.setCRAttribs(dn, answers);
		// Writing one answer replaces only that one: cr1 stays Smith, cr2 becomes Bergen.
		HashMap one = new HashMap();
		one.put("ibm-bim-cr2", "Bergen");
		da.setCRAttribs(dn, one);
		answers.put("ibm-bim-cr2", "Bergen");
		assertEquals(answers, da.getCRAttribs(dn));
		assertTrue(da.hasCRAttribs("bsmith"));
		// The answers map signs on like a password; a wrong answer gives null, and so does an
		// unknown login here, unlike the password form, which throws code 3.
		assertEquals(dn, da.authenticate("bsmith", answers));
		one.put("ibm-bim-cr2", "Oslo");
		assertNull(da.authenticate("bsmith", one));
		assertNull(da.authenticate("nobody", answers));

		// Removes roles and answers but keeps the entry and its password; a second call on the
		// cleared entry does not throw.
		da.deleteTidUserData(dn);
		assertTrue(da.getRoles(dn).isEmpty());
		assertTrue(da.getCRAttribs(dn).isEmpty());
		assertEquals(dn, da.authenticate("bsmith", "passw0rd"));
		da.deleteTidUserData(dn);
		try {
			da.hasCRAttribs("nobody");
			fail();
		} catch (DirectoryAccessException e) {
			assertEquals(3, e.getErrorCode());
		}
	}

	@Test
	public void unreachableServerGivesCodeTwoAndRebindRecovers() throws Exception {
		// With the listener stopped, sign-on and rebind both fail with code 2.
		TestHome.directory.shutDown(false);
		try {
			assertEquals(2, code("jdoe", "passw0rd"));
			try {
				da.rebind();
				fail();
			} catch (DirectoryAccessException e) {
				assertEquals(2, e.getErrorCode());
			}
		} finally {
			// Restarted in finally so a failed assertion does not leave the server down for other
			// tests.
			TestHome.directory.startListening();
		}
		da.rebind();
		assertEquals(JDOE, da.authenticate("jdoe", "passw0rd"));
	}
}
