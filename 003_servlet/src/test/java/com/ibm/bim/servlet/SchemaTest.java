/*
 * Parses the shipped account and challenge-response schemas and checks the shape of the parsed
 * result. It then checks that documents breaking their DTDs throw the matching schema exception.
 * The first test also cross-checks tuars.properties from the classpath against the account schema
 * text.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

import com.ibm.bim.servlet.accountSchema.AccountSchema;
import com.ibm.bim.servlet.accountSchema.AccountSchemaException;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseSchema;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseSchemaException;

/**
 * The shipped schemas, parsed as TimServlet.init parses them.
 */
public class SchemaTest {

	/**
	 * Resolved against the working directory and passed as the second constructor argument. The
	 * second test passes its temporary directory of DTD copies in the same place.
	 */
	private static final String CONFIG = new File("home/config").getAbsolutePath();

	@Test
	public void shippedSchemasParse() throws Exception {
		AccountSchema schema = new AccountSchema(CONFIG + "/accountSchema.xml", CONFIG);
		schema.parseAccountSchema();
		ArrayList pwdTypes = schema.getPwdTypes();
		assertEquals(1, pwdTypes.size());
		assertEquals("LDAP", ((HashMap) pwdTypes.get(0)).get("name"));
		assertEquals(2, schema.getSchema().size());

		ChallengeResponseSchema cr = new ChallengeResponseSchema(CONFIG + "/challengeResponseSchema.xml", CONFIG);
		cr.parseChallengeResponseSchema();
		ArrayList crSchema = cr.getSchema();
		assertEquals(3, crSchema.size());
		assertTrue(((HashMap) crSchema.get(0)).containsKey("croptions"));
		assertTrue(((HashMap) crSchema.get(2)).containsKey("crquestion2"));

		// every attribute a user profile of the stand-in lists is in the account schema
		String text = TestHome.read(new File(CONFIG, "accountSchema.xml"));
		Properties data = new Properties();
		data.load(getClass().getResourceAsStream("/tuars.properties"));
		for (Iterator it = data.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (!key.startsWith("userProfile."))
				continue;
			// Values are split on single spaces. Each name must appear, as plain text, as the name
			// attribute of an attrCharacteristics element.
			String[] attrs = data.getProperty(key).split(" ");
			for (int i = 0; i < attrs.length; i++)
				assertTrue(attrs[i], text.contains("<attrCharacteristics name=\"" + attrs[i] + "\""));
		}
	}

	@Test
	public void documentsThatBreakTheirDtdAreRefused() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory("schema").toFile();
		// The DTDs are copied beside the altered documents, and that directory is what the parsers
		// are given.
		java.nio.file.Files.copy(new File(CONFIG, "accountSchema.dtd").toPath(), new File(dir, "accountSchema.dtd").toPath());
		java.nio.file.Files.copy(new File(CONFIG, "challengeResponseSchema.dtd").toPath(),
			new File(dir, "challengeResponseSchema.dtd").toPath());
		File bad = new File(dir, "account.xml");
		// isPwdType="maybe" breaks the DTD, so parsing must throw AccountSchemaException. fail()
		// throws AssertionError, which the catch does not take, so a parse that succeeds fails the
		// test.
		TestHome.write(bad, TestHome.read(new File(CONFIG, "accountSchema.xml")).replace("isPwdType=\"true\"", "isPwdType=\"maybe\""));
		try {
			new AccountSchema(bad.getPath(), dir.getPath()).parseAccountSchema();
			fail();
		} catch (AccountSchemaException e) {
		}
		bad = new File(dir, "cr.xml");
		// Removing the randomizehowmany element breaks the challenge DTD, so
		// ChallengeResponseSchemaException is expected the same way.
		TestHome.write(bad, TestHome.read(new File(CONFIG, "challengeResponseSchema.xml")).replace("<randomizehowmany numberquestions=\"2\"/>", ""));
		try {
			new ChallengeResponseSchema(bad.getPath(), dir.getPath()).parseChallengeResponseSchema();
			fail();
		} catch (ChallengeResponseSchemaException e) {
		}
	}
}
