package com.ibm.bim.servlet;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ibm.bim.TidLogger;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The servers the servlet's code needs, for the tests: a temporary copy of
 * the shipped home whose settings point at an in-memory directory loaded
 * from the home's LDIF and at a GreenMail server, and a copy of the
 * user-administration stand-in's data pointing at the same directory.
 * Each test class runs in a JVM of its own, so start() is called once.
 */
public class TestHome {

	public static File home;
	public static InMemoryDirectoryServer directory;
	public static int directoryPort;
	public static GreenMail mail;

	/**
	 * Asks the system for an unused port and closes the socket so the caller can bind that port
	 * itself.
	 */
	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * ISO-8859-1 maps each byte to one char and back, so a read, replace and write leaves every
	 * other byte as it was.
	 */
	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	public static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	/**
	 * Copies the home and starts the directory and the mail server; the
	 * settings are not loaded yet.
	 */
	public static void prepare() throws Exception {
		home = Files.createTempDirectory("tidhome").toFile();
		final Path from = new File("home").toPath();
		// Files.walk visits a directory before its entries, so createDirectories runs before any
		// file is copied into it.
		Stream walk = Files.walk(from);
		for (Iterator it = walk.iterator(); it.hasNext();) {
			Path p = (Path) it.next();
			Path to = home.toPath().resolve(from.relativize(p).toString());
			if (Files.isDirectory(p))
				Files.createDirectories(to);
			else
				Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
		}
		// Closing the stream releases the directory handles the walk keeps open.
		walk.close();

		directoryPort = freePort();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, the LDIF's entries load without being checked against one.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", directoryPort));
		directory = new InMemoryDirectoryServer(config);
		// true clears the in-memory directory before the import.
		directory.importFromLDIF(true, new File(home, "directory.ldif"));
		directory.startListening();

		mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		mail.start();

		File settings = new File(home, "config/tid.properties");
		// Each replace must match the shipped text exactly; otherwise the settings keep the
		// shipped port or host and nothing fails here.
		write(settings, read(settings).replace("LdapPort=3389", "LdapPort=" + directoryPort)
			.replace("SMTPServer=localhost", "SMTPServer=localhost:" + mail.getSmtp().getPort()));

		InputStream in = TestHome.class.getResourceAsStream("/tuars.properties");
		// With \A as the delimiter, next() returns the whole resource as one token; an empty
		// resource makes next() throw.
		String data = new java.util.Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
		in.close();
		File tuars = new File(home, "tuars.properties");
		write(tuars, data.replace("ldap://localhost:3389", "ldap://localhost:" + directoryPort));

		// Set before start() builds ConfigInfo and before Jetty starts.
		System.setProperty("tid.home", home.getPath());
		System.setProperty("tuars.data", tuars.getPath());
		TidLogger logger = new TidLogger("servlet");
		TimServlet.trcLogger = logger.getTrcLogger();
		TimServlet.msgLogger = logger.getMsgLogger();
		TimServlet.msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
	}

	/**
	 * Waits until count mails arrived in all, then returns the subjects and
	 * texts of those to the address, oldest first.
	 */
	public static String mailTo(String address, int count) throws Exception {
		// The count is of all mails the server received, not only those to the address; the wait
		// is at most 5 seconds.
		if (!mail.waitForIncomingEmail(5000, count))
			throw new AssertionError("fewer than " + count + " mails");
		javax.mail.internet.MimeMessage[] all = mail.getReceivedMessages();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < all.length; i++) {
			// A substring match, so an address contained in a longer one also matches.
			if (java.util.Arrays.asList(all[i].getAllRecipients()).toString().contains(address))
				text.append(all[i].getSubject()).append('\n').append(GreenMailUtil.getBody(all[i])).append('\n');
		}
		return text.toString();
	}

	/**
	 * Gives the user one role, not delegable, on one profile, in place of its roles.
	 */
	public static void setRole(String uid, String role, String profile) throws Exception {
		java.util.HashSet roles = new java.util.HashSet();
		com.ibm.bim.servlet.directoryAccess.UserRole r = new com.ibm.bim.servlet.directoryAccess.UserRole(role, "user");
		r.addProfile(profile, false);
		roles.add(r);
		new com.ibm.bim.servlet.directoryAccess.DirectoryAccess().setRoles("uid=" + uid + ",ou=people,dc=example,dc=com", roles);
	}

	/** an attribute value as the user-administration server takes it */
	public static java.util.HashMap attr(Object value) {
		java.util.HashMap attr = new java.util.HashMap();
		attr.put("attr_value", value);
		return attr;
	}

	/**
	 * prepare(), then loads the settings.
	 */
	public static ConfigInfo start() throws Exception {
		prepare();
		return new ConfigInfo();
	}
}
