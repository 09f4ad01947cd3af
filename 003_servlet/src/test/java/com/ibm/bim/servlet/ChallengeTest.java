/*
 * Drives the challenge-question pages over HTTP through TestWeb browsers and checks both the pages
 * reached and the answers stored on the directory entry as ibm-bim-cr1 and ibm-bim-cr2. The
 * configure helper signs a user on and posts answers from the configure page that sign-on offers.
 * The forgot and answer helpers walk the forgotten-password path, and they must run in that order
 * in one browser because each post reuses the sessionId field of the page before it. All tests
 * share the class-wide fixture, so they mostly use different users. approver is used twice, and
 * its answers stay empty in both tests.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;

/**
 * Challenge questions: configuring the answers at sign-on, and signing on
 * with them when the password is forgotten.
 */
public class ChallengeTest {

	/**
	 * Runs once for the class, so whatever TestWeb.start sets up, including entries the tests
	 * change, is shared by all tests below.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestWeb.start();
	}

	private static Entry entry(String uid) throws Exception {
		// Builds the full DN from the login, e.g. "kwong" gives
		// uid=kwong,ou=people,dc=example,dc=com. The tests call it again for each assertion
		// instead of keeping the entry, so each check reads the directory as it stands then.
		return TestHome.directory.getEntry("uid=" + uid + ",ou=people,dc=example,dc=com");
	}

	/** answers the questions on the configure page that sign-on offers */
	private static TestWeb.Page configure(TestWeb.Browser browser, String user, String[] answers) throws Exception {
		// A user with no stored answers must be stopped at nowOrLater.jsp. If sign-on goes
		// straight to the welcome page, the assertion fails with the whole page as its message.
		TestWeb.Page page = browser.signOnPage(user, "passw0rd");
		assertTrue(page.toString(), page.url.contains("/secure/challenge/nowOrLater.jsp"));
		page = browser.get(page.link("Configure Now"));
		// Fields alternate name and value. The first six entries are three fixed pairs, and the
		// answers array, itself in pairs, follows. Two answers (four strings) give ten entries.
		// The sessionId comes from the configure page, so the post continues that session.
		String[] fields = new String[6 + answers.length];
		System.arraycopy(new String[] { "currentJSP", "secure/challenge/password.jsp?ConfigureOrChallenge=configure",
			"currentAction", "OK", "sessionId", page.field("sessionId") }, 0, fields, 0, 6);
		System.arraycopy(answers, 0, fields, 6, answers.length);
		return browser.post(fields);
	}

	@Test
	public void answersAreAskedUntilAllAreStored() throws Exception {
		TestWeb.Browser browser = new TestWeb.Browser();
		// Only the first question gets an answer. The blank second answer must leave ibm-bim-cr2
		// absent rather than stored as an empty value.
		TestWeb.Page page = configure(browser, "kwong", new String[] { "crquestion1", "Wong", "crquestion2", "" });
		assertTrue(page.toString(), page.url.contains("/message2.jsp") && page.text.contains("BIMS0109I"));
		assertEquals("Wong", entry("kwong").getAttributeValue("ibm-bim-cr1"));
		assertFalse(entry("kwong").hasAttribute("ibm-bim-cr2"));
		// Following OK from the message page must still finish the sign-on to the welcome page,
		// although one answer is missing.
		page = browser.get(page.link("OK"));
		assertTrue(page.text, page.text.contains("Signed On User: kwong"));

		// the next sign-on asks only the unanswered question
		page = browser.signOnPage("kwong", "passw0rd");
		// This page is only inspected. The configure call below signs on afresh, which still stops
		// at nowOrLater.jsp because cr2 is unanswered.
		page = browser.get(page.link("Configure Now"));
		assertTrue(page.text, page.text.contains("City of birth") && !page.text.contains("Mother"));
		page = configure(browser, "kwong", new String[] { "crquestion2", "Perth" });
		assertTrue(page.text, page.text.contains("BIMS0109I"));
		assertEquals("Perth", entry("kwong").getAttributeValue("ibm-bim-cr2"));
		// With both answers stored, sign-on now goes straight to the welcome page.
		page = browser.signOnPage("kwong", "passw0rd");
		assertTrue(page.toString(), page.text.contains("Signed On User: kwong"));

		// tid_admin is never asked
		page = browser.signOnPage("tid_admin", "tid_admin");
		assertTrue(page.toString(), page.text.contains("Signed On User: tid_admin"));
	}

	@Test
	public void savingNoAnswersStoresNothing() throws Exception {
		// Both answers are blank, which gives a different message code from the partial save above
		// and stores nothing. forgottenPasswordRefusals relies on approver having no answers.
		TestWeb.Page page = configure(new TestWeb.Browser(), "approver", new String[] { "crquestion1", "", "crquestion2", "" });
		assertTrue(page.text, page.text.contains("BIMS0030I"));
		assertFalse(entry("approver").hasAttribute("ibm-bim-cr1"));
	}

	/** asks for a forgotten password; returns the challenge page or the error */
	private static TestWeb.Page forgot(TestWeb.Browser browser, String user) throws Exception {
		// The form is fetched only for its sessionId. The sign-on post then carries an empty
		// password with forgotPassword=true instead of credentials.
		TestWeb.Page form = browser.get("signOn.jsp");
		return browser.post(new String[] { "currentJSP", "signOn.jsp", "currentAction", "SIGN_ON", "sessionId",
			form.field("sessionId"), "__USERNAME__", user, "__PASSWORD__", "", "forgotPassword", "true" });
	}

	private static TestWeb.Page answer(TestWeb.Browser browser, TestWeb.Page page, String a1, String a2) throws Exception {
		// Takes sessionId from the challenge page that forgot returned, so it must follow forgot
		// in the same browser.
		return browser.post(new String[] { "currentJSP", "secure/challenge/password.jsp?ConfigureOrChallenge=challenge",
			"currentAction", "OK", "sessionId", page.field("sessionId"), "crquestion1", a1, "crquestion2", a2 });
	}

	@Test
	public void forgottenPasswordIsSetAfterTheRightAnswers() throws Exception {
		// Answers are configured in a separate browser, so the forgotten-password path below
		// starts from a session of its own.
		configure(new TestWeb.Browser(), "jdoe", new String[] { "crquestion1", "Doe", "crquestion2", "Oslo" });
		TestWeb.Browser browser = new TestWeb.Browser();
		TestWeb.Page page = forgot(browser, "jdoe");
		assertTrue(page.toString(), page.url.contains("/secure/challenge/password.jsp?ConfigureOrChallenge=challenge"));
		assertTrue(page.text, page.text.contains("City of birth"));
		page = answer(browser, page, "Doe", "Oslo");
		assertTrue(page.toString(), page.url.contains("/secure/challenge/chgPassword.jsp"));
		// Posted with the sessionId of the chgPassword page that the right answers led to. The new
		// password and its confirmation match.
		page = browser.post(new String[] { "currentJSP", "secure/challenge/chgPassword.jsp", "currentAction", "CHANGE",
			"sessionId", page.field("sessionId"), "NEW_PASSWORD", "n3wsecret", "CONFIRM_PASSWORD", "n3wsecret" });
		assertTrue(page.text, page.text.contains("BIMS0091I"));
		assertTrue(new TestWeb.Browser().signOn("jdoe", "n3wsecret").text.contains("Signed On User: jdoe"));
		// The old password must now be refused with the code SignOnTest expects for a wrong
		// password.
		assertTrue(new TestWeb.Browser().signOnPage("jdoe", "passw0rd").text.contains("BIMS0005E"));
	}

	@Test
	public void forgottenPasswordRefusals() throws Exception {
		configure(new TestWeb.Browser(), "bsmith", new String[] { "crquestion1", "Smith", "crquestion2", "Leeds" });
		TestWeb.Browser browser = new TestWeb.Browser();
		// A right first answer with a wrong second one is refused, and OK leads back to signOn.jsp
		// rather than to another try. Each attempt starts with a new forgot in the same browser.
		TestWeb.Page page = answer(browser, forgot(browser, "bsmith"), "Smith", "Paris");
		assertTrue(page.text, page.text.contains("BIMS0032E") && page.link("OK").contains("/signOn.jsp"));
		// A blank answer gets its own code, distinct from a wrong answer.
		page = answer(browser, forgot(browser, "bsmith"), "Smith", "");
		assertTrue(page.text, page.text.contains("BIMS0022E"));
		// approver never stored answers in this class, so forgot itself returns the refusal.
		page = forgot(browser, "approver");
		assertTrue(page.text, page.text.contains("BIMS0029E"));
	}
}
