/*
 * Runs the webapp from src/main/webapp in an embedded Jetty on a free port under /tid, after
 * TestHome.prepare() has copied the home and started its servers, and drives it over HTTP. Browser
 * sends each GET or form post through open(), which carries one session cookie, follows 302 and
 * 303 redirects by hand and returns a Page. Page then pulls form fields and link targets out of
 * the returned HTML by regular expression. base, set by startJetty, is what relative URLs and
 * every post resolve against, so startJetty must run before any Browser call.
 */
package com.ibm.bim.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real webapp (its web.xml, filter and JSPs) in an embedded Jetty at
 * /tid, with the servers of TestHome; and a browser for the tests, which
 * keeps its own session cookie and follows redirects.
 */
public class TestWeb {

	public static Server server;
	public static String base;
	private static WebAppContext app;

	/** the webapp's servlet context */
	public static javax.servlet.ServletContext context() {
		return app.getServletContext();
	}

	public static void start() throws Exception {
		TestHome.prepare();
		startJetty();
	}

	public static void startJetty() throws Exception {
		server = new Server(TestHome.freePort());
		app = new WebAppContext(new File("src/main/webapp").getAbsolutePath(), "/tid");
		// Parent loader first, so the webapp uses the test classpath's classes and sees static
		// fields the tests set, such as TimServlet's loggers.
		app.setParentLoaderPriority(true);
		// A directory named by System.nanoTime keeps each start's JSP work files apart.
		File tmp = new File("target/jetty-" + System.nanoTime());
		tmp.mkdirs();
		app.setTempDirectory(tmp);
		// Registers Jasper's initializer and an InstanceManager so the embedded Jetty can compile
		// and serve the JSPs; the starter bean runs the initializer when the context starts.
		app.setAttribute("org.eclipse.jetty.containerInitializers",
			Arrays.asList(new ContainerInitializer[] { new ContainerInitializer(new JettyJasperInitializer(), null) }));
		app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		app.addBean(new ServletContainerInitializersStarter(app), true);
		// A failing servlet start-up then surfaces as an exception from server.start() instead of
		// a quietly unavailable context.
		app.setThrowUnavailableOnStartupException(true);
		server.setHandler(app);
		server.start();
		// Reads back the bound port; the trailing slash lets relative paths such as signOn.jsp
		// resolve under /tid.
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/tid/";
	}

	/** A page the browser shows: where it is and its text. */
	public static class Page {
		public String url;
		public String text;

		/** the value of a form field */
		public String field(String name) {
			// Matches only name="..." followed by one space and value="..."; &amp; is the only
			// entity decoded, and null is returned when the field is absent.
			Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(text);
			return m.find() ? m.group(1).replace("&amp;", "&") : null;
		}

		/** the target of the link with the text */
		public String link(String label) throws Exception {
			// The label must be the whole link text; the href is resolved against this page's own
			// URL, so relative links from nested pages work.
			Matcher m = Pattern.compile("<a href=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "</a>").matcher(text);
			return m.find() ? new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString() : null;
		}

		public String toString() {
			return url + "\n" + text;
		}
	}

	/** A browser with its own session. */
	public static class Browser {
		private String cookie;

		public Page get(String url) throws Exception {
			return open(url, null);
		}

		/** posts name, value, ... to the servlet */
		public Page post(String[] fields) throws Exception {
			StringBuffer body = new StringBuffer();
			// fields alternate name and value, e.g. {"a","1","b","x y"} gives a=1&b=x+y; an
			// odd-length array throws at the last name.
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			return open(base + "TimServlet", body.toString());
		}

		private Page open(String url, String body) throws Exception {
			// Relative URLs resolve against base, e.g. signOn.jsp becomes base + signOn.jsp.
			if (!url.startsWith("http"))
				url = new URL(new URL(base), url).toString();
			// At most ten requests per call, one per redirect hop.
			for (int hops = 0; hops < 10; hops++) {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Redirects are followed here so each hop's Set-Cookie is captured and sent on the
				// next request.
				c.setInstanceFollowRedirects(false);
				if (cookie != null)
					c.setRequestProperty("Cookie", cookie);
				if (body != null) {
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = c.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
				}
				// Keeps the part before the first ';', replacing any earlier cookie, e.g.
				// JSESSIONID=abc; Path=/tid becomes JSESSIONID=abc.
				String set = c.getHeaderField("Set-Cookie");
				if (set != null)
					cookie = set.substring(0, set.indexOf(';'));
				int status = c.getResponseCode();
				if (status == 302 || status == 303) {
					url = new URL(new URL(url), c.getHeaderField("Location")).toString();
					// The hop after a redirect is a GET, so the form body is dropped.
					body = null;
					continue;
				}
				// Error statuses are read from getErrorStream, which can be null, hence the null
				// check in the loop.
				InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while (in != null && (n = in.read(b)) > 0)
					buf.write(b, 0, n);
				Page page = new Page();
				page.url = url;
				page.text = buf.toString("UTF-8");
				// Any final status other than 200 fails the test, showing the status, URL and page
				// text.
				if (status != 200)
					throw new AssertionError("HTTP " + status + " " + page);
				return page;
			}
			throw new AssertionError("too many redirects: " + url);
		}

		/** signs on through the sign-on page; returns the page it leads to */
		public Page signOnPage(String user, String password) throws Exception {
			// The sign-on form's sessionId is echoed back in the post.
			Page form = get("signOn.jsp");
			return post(new String[] { "currentJSP", "signOn.jsp", "currentAction", "SIGN_ON",
				"sessionId", form.field("sessionId"), "__USERNAME__", user, "__PASSWORD__", password });
		}

		/** signs on, leaving the challenge questions for later when asked */
		public Page signOn(String user, String password) throws Exception {
			Page page = signOnPage(user, password);
			// Sign-on that lands on nowOrLater.jsp follows the Configure Later link; otherwise the
			// landing page is returned as is.
			return page.url.contains("/nowOrLater.jsp") ? get(page.link("Configure Later")) : page;
		}
	}
}
