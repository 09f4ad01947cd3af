/*
 * Checks how constructing ConfigInfo rewrites tid.properties. A clear-text password is replaced by
 * an encrypted LdapPassword, values are trimmed, and extra keys and escaped backslashes are
 * written back intact. The second test checks that the shipped settings and directory.ldif agree
 * on the directory account and its password.
 */
package com.ibm.bim.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class ConfigInfoTest {

	@Test
	public void loadsTrimsAndEncryptsTheClearPassword() throws Exception {
		TestHome.prepare();
		File settings = new File(TestHome.home, "config/tid.properties");
		// replaceAll drops the whole LdapPassword line, because the dot stops at the newline. The
		// literal replace puts \\\\srv\\keys in the file. Properties reads that as \\srv\keys, the
		// value asserted after the save.
		String text = TestHome.read(settings).replaceAll("LdapPassword=.*\n", "LdapPasswordInClear=new secret\n")
			.replace("DefaultUserProfile=Staff", "DefaultUserProfile=  Staff  ")
			.replace("TuarsSslKeyFile=", "TuarsSslKeyFile=\\\\\\\\srv\\\\keys") + "CustomerFiles=custom.jar\nlastModifiedBy=jdoe\n";
		TestHome.write(settings, text);
		new ConfigInfo();
		assertEquals("Staff", ConfigInfo.getDefaultUserProfile());
		String saved = TestHome.read(settings);
		assertFalse(saved, saved.contains("InClear"));
		assertTrue(saved, saved.contains("DefaultUserProfile=Staff\n"));
		Properties p = new Properties();
		p.load(new FileInputStream(settings));
		assertEquals("new secret", ConfigInfo.decryptStr(p.getProperty("LdapPassword"), "localhost"));
		assertEquals(p.getProperty("LdapPassword"), ConfigInfo.getLdapPassword());
		assertEquals("\\\\srv\\keys", p.getProperty("TuarsSslKeyFile"));
		assertEquals("custom.jar", p.getProperty("CustomerFiles"));
		assertEquals("jdoe", p.getProperty("lastModifiedBy"));
	}

	@Test
	public void shippedDirectoryPasswordIsTheLdifs() throws Exception {
		Properties p = new Properties();
		p.load(new FileInputStream("home/config/tid.properties"));
		String password = ConfigInfo.decryptStr(p.getProperty("LdapPassword"), p.getProperty("LdapServer"));
		String ldif = TestHome.read(new File("home/directory.ldif"));
		assertTrue(ldif.contains("dn: " + p.getProperty("LdapUserid") + "\n"));
		assertTrue(ldif.contains("userPassword: " + password + "\n"));
	}
}
