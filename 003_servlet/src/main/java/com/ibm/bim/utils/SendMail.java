package com.ibm.bim.utils;

import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.ConfigInfo;
import com.ibm.ras.RASIMessageLogger;

import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the notification mails, through the SMTPServer of the configuration
 * (host or host:port). The subjects and texts are configuration values, each
 * a key into the WkflowResourceBundle bundle.
 */
public class SendMail {

	private static String className = "SendMail";
	private static RASIMessageLogger msgLogger = new TidLogger("servlet").getMsgLogger();

	/**
	 * Mails the change-password success text ("approved") or failure text to
	 * each address of the list.
	 */
	public void SendChangePasswordEmail(ConfigInfo cfg, String to, String status, Locale loc) {
		// Any status other than exactly "approved", null included, gets the failure text.
		String text = "approved".equals(status) ? ConfigInfo.getChangePasswordSuccessText()
			: ConfigInfo.getChangePasswordFailureText();
		send(to, getText(ConfigInfo.getWkflowNotifySubject(), loc), getText(text, loc));
	}

	/**
	 * Returns the bundle text of a configured key, or the value itself.
	 */
	public static String getText(String key, Locale loc) {
		return TidUtilities.getResourceBundleText(key, ConfigInfo.getWkflowResourceBundle(), key, loc);
	}

	/**
	 * Sends a mail to each address of a list separated by commas or blanks. A
	 * mail that can't be sent is logged.
	 */
	public static void send(String to, String subject, String text) {
		String server = ConfigInfo.getSMTPServer();
		try {
			Properties props = new Properties();
			// The last colon splits host from port, so "smtp:2525" gives host "smtp" and port
			// 2525. A value without a colon is all host and keeps the default port.
			int colon = server.lastIndexOf(':');
			props.put("mail.smtp.host", colon == -1 ? server : server.substring(0, colon));
			if (colon != -1)
				props.put("mail.smtp.port", server.substring(colon + 1));
			// Both limits are 5000 ms, so an unreachable server can't hold the caller for long.
			props.put("mail.smtp.connectiontimeout", "5000");
			props.put("mail.smtp.timeout", "5000");
			MimeMessage msg = new MimeMessage(Session.getInstance(props));
			msg.setFrom(new InternetAddress("tid@localhost"));
			// Splitting can leave an empty first entry, for instance when the list starts with a
			// comma. Empty entries are skipped below.
			String[] addresses = to.trim().split("[,\\s]+");
			for (int i = 0; i < addresses.length; i++) {
				if (addresses[i].length() > 0)
					msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addresses[i]));
			}
			msg.setSubject(subject);
			msg.setText(text);
			Transport.send(msg);
		} catch (Exception e) {
			// Every failure, a null server included, is only logged. The caller is never told.
			msgLogger.message(4L, className, "send", "SendMail to " + to + " via " + server + " failed: " + e);
		}
	}
}
