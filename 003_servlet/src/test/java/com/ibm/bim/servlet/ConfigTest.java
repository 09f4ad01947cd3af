/*
 * Saves settings through the configuration page as the admin would, and checks what reaches
 * tid.properties. It also checks that a non-admin can neither view nor save the page. The saved
 * helper rereads the file from disk, so assertions see what was written rather than ConfigInfo's
 * memory.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Editing the settings through the configuration page.
 */
public class ConfigTest {

	@BeforeClass
	public static void start() throws Exception {
		TestHome.prepare();
		File settings = new File(TestHome.home, "config/tid.properties");
		// This extra key is added before Jetty starts, and adminSavesTheSettings checks that a
		// save keeps it.
		TestHome.write(settings, TestHome.read(settings) + "CustomerFiles=custom.jar\n");
		TestWeb.startJetty();
	}

	private static Properties saved() throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(new File(TestHome.home, "config/tid.properties"));
		p.load(in);
		in.close();
		return p;
	}

	@Test
	public void adminSavesTheSettings() throws Exception {
		TestWeb.Browser admin = new TestWeb.Browser();
		TestWeb.Page page = admin.get(admin.signOn("tid_admin", "tid_admin").link("Edit Configuration"));
		List fields = new ArrayList();
		// Collects every field as the page shows it. The first alternative captures a size-40
		// input's name and value (groups 1 and 2). The second captures a select's name and its
		// SELECTED option (groups 3 and 4), skipping unselected options before it. E.g. <select
		// name="X"><option value="a">A</option><option value="b" SELECTED> yields X and b.
		Matcher m = Pattern.compile("<input name=\"(\\w+)\" size=\"40\" type=\"\\w+\" value=\"([^\"]*)\">"
			+ "|<select name=\"(\\w+)\">(?:\\s*<option value=\"\\w+\">[^<]*</option>)*\\s*<option value=\"(\\w+)\" SELECTED>")
			.matcher(page.text);
		while (m.find()) {
			fields.add(m.group(1) != null ? m.group(1) : m.group(3));
			String value = m.group(1) != null ? m.group(2) : m.group(4);
			// Only LoginBanner is changed, so every other setting is posted back as shown.
			fields.add(m.group(1) != null && m.group(1).equals("LoginBanner") ? "Welcome back" : value);
		}
		// Expects forty fields, each a name and a value. A layout change that the pattern misses
		// shows up here.
		assertEquals(page.text, 40 * 2, fields.size());
		fields.addAll(java.util.Arrays.asList(new String[] { "currentJSP", "secure/config/index.jsp", "currentAction", "SAVE",
			"sessionId", page.field("sessionId") }));
		page = admin.post((String[]) fields.toArray(new String[0]));
		assertTrue(page.text, page.text.contains("BIMS0068I"));
		Properties p = saved();
		assertEquals("Welcome back", p.getProperty("LoginBanner"));
		assertEquals("tid_admin", p.getProperty("lastModifiedBy"));
		assertEquals("custom.jar", p.getProperty("CustomerFiles"));
		assertEquals("enabled", p.getProperty("ChallengeResponse"));
		assertEquals("secret", ConfigInfo.decryptStr(p.getProperty("LdapPassword"), p.getProperty("LdapServer")));
	}

	@Test
	public void othersAreRefused() throws Exception {
		TestWeb.Browser user = new TestWeb.Browser();
		String key = user.signOn("jdoe", "passw0rd").field("sessionId");
		TestWeb.Page page = user.get("secure/config/index.jsp?sessionId=" + key);
		// A direct GET with a valid non-admin key is refused and must not show the settings,
		// LdapPassword among them.
		assertTrue(page.text, page.text.contains("BIMS0025E") && !page.text.contains("LdapPassword"));
		// The file is read before the refused save and compared whole afterwards, so any change to
		// it fails the test.
		String before = TestHome.read(new File(TestHome.home, "config/tid.properties"));
		page = user.post(new String[] { "currentJSP", "secure/config/index.jsp", "currentAction", "SAVE", "sessionId", key,
			"LdapServer", "localhost", "LoginBanner", "Hacked" });
		assertTrue(page.text, page.text.contains("BIMS0025E"));
		assertEquals(before, TestHome.read(new File(TestHome.home, "config/tid.properties")));
	}
}
