/*
 * Sends change-password mails through SendMail to GreenMail and checks, per recipient, the subject
 * from the workflow resource bundle and the success or failure text.
 */
package com.ibm.bim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.bim.servlet.ConfigInfo;
import com.ibm.bim.servlet.TestHome;

public class SendMailTest {

	@BeforeClass
	public static void start() throws Exception {
		TestHome.start();
	}

	@Test
	public void mailsTheSuccessOrFailureTextToEachAddress() throws Exception {
		// the list as PasswordManager.parseEmailaddr builds it
		new SendMail().SendChangePasswordEmail(null, "a@example.com,b@example.com\n,", "approved", Locale.US);
		// Waits for two mails in all, one per listed address.
		String b = TestHome.mailTo("b@example.com", 2);
		String heading = ResourceBundle.getBundle(ConfigInfo.getWkflowResourceBundle(), Locale.US)
			.getString(ConfigInfo.getWkflowNotifySubject());
		assertTrue(b, b.startsWith(heading + "\n") && b.contains("has completed successfully"));
		new SendMail().SendChangePasswordEmail(null, "a@example.com", "rejected", Locale.US);
		String a = TestHome.mailTo("a@example.com", 3);
		assertTrue(a, a.contains("has completed successfully") && a.contains("has failed"));
		// b still has only the first mail, since the second send went to a alone.
		assertEquals(b, TestHome.mailTo("b@example.com", 3));
	}
}
