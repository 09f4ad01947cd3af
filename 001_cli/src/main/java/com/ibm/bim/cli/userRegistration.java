package com.ibm.bim.cli;

import com.ibm.jsse.JSSEProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Command line program that sends a user registration request to a server
 * and prints the server's response.
 *
 * Usage:
 *   userRegistration -url &lt;URL&gt; -username &lt;username&gt;
 *                    [-password &lt;password&gt;] -email &lt;email address&gt;
 *                    [-userprofile &lt;specific profile&gt;]
 *                    [-attrs &lt;attribute&gt;=&lt;value&gt; ...]
 *
 * Errors are reported on standard out.
 */

public class userRegistration {

  /** Specifies the copyright notice. */
  private final static String copyRight =
    "(C) Copyright IBM Corp. 2001.";

 /** Specifies the class version. */
  private final static String sccsId =
    "@(#)14       1.14  src/tim/com/ibm/bim/cli/userRegistration.java, timr1_cli, tim_1.1, ECS_20011024B 10/10/01 16:29:17";

  private static Vector tuaAttrs = new Vector();
  private static int argsIndex = 0;

  private static int size;

 /**
  * Constructor
  */
  public userRegistration() {
  }

  /**
   * The method representing the main class.
   *
   * @param args the run time arguments of the invocation.
   */

   public static void main( String[] args ) {

     String url = null;
     String username = null;
     String password = null;
     String userProfile = null;
     String email = null;
     BufferedReader in = null;
     PrintWriter out = null;
     HttpURLConnection urlConnection = null;
     URL servletURL = null;

	 ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.bim.msg.TidCliMsg", Locale.getDefault());
    try {
      size = args.length;

      while (argsIndex < size) {        

        if (args[argsIndex].equals("-url")) {
          // A value-taking option as the last argument throws ArrayIndexOutOfBoundsException,
          // which is reported as usage text below.
          url = args[argsIndex+1];
        }
        else if (args[argsIndex].equals("-username")) {
          username = args[argsIndex+1];
        }
        else if (args[argsIndex].equals("-password")) {
          password = args[argsIndex+1];
        }
        else if (args[argsIndex].equals("-userprofile")) {
          userProfile = args[argsIndex+1];
        }
        else if (args[argsIndex].equals("-email")) {
          email = args[argsIndex+1];

        } else if (args[argsIndex].equals("-attrs")) {
          // retrieve user specific attributes and their values
          argsIndex += 1;

          if (argsIndex==size) {
            // attributes not specified
            String usage = new String(bundle.getString("TID_CLI_usage_text1"));

            System.out.println(usage);
            usage = new String(bundle.getString("TID_CLI_usage_text2"));
            System.out.println(usage);
            usage = new String(bundle.getString("TID_CLI_usage_text3"));
            System.out.println(usage);
            System.exit(1);
          }

          int oldIndex = argsIndex;
          // retrieveAttrs reads and advances the shared argsIndex and appends to the static
          // tuaAttrs, so it must run with argsIndex on the first value after -attrs.
          if (!retrieveAttrs(args)) {
            String msg = new String(bundle.getString("TID_CLI_incorrect_attrs_syntax"));
            System.out.println(msg);
            System.exit(1);
          }
          else if (oldIndex==argsIndex) {
            String usage = new String(bundle.getString("TID_CLI_usage_text1"));

            System.out.println(usage);
            usage = new String(bundle.getString("TID_CLI_usage_text2"));
            System.out.println(usage);
            usage = new String(bundle.getString("TID_CLI_usage_text3"));
            System.out.println(usage);
            System.exit(1);
          }
          // argsIndex already points at the next option - compensate for the increase by 2 below
          argsIndex -= 2;

        } else if (args[argsIndex].startsWith("-")) {
          // unknown option used
          String msg = new String(bundle.getString("TID_CLI_unsupported_option"));
          System.out.println(msg + args[argsIndex]);
          System.exit(1);
        } else {
          // no option used but value - means - forgot option
          String msg = new String(bundle.getString("TID_CLI_incorrect_option"));
          System.out.println(msg + args[argsIndex]);
          msg = new String(bundle.getString("TID_CLI_value_omitted"));
          System.out.println(msg);
          System.exit(1);
        }

        // arguments come in the form <option> <value>, hence increase by two
        argsIndex += 2;

      }

      // verify that url, username and email are entered
      if ((url == null) || (username == null) || (email == null)) {
        // one of the arguments is null
        String usage = new String(bundle.getString("TID_CLI_usage_text1"));

        System.out.println(usage);
        usage = new String(bundle.getString("TID_CLI_usage_text2"));
        System.out.println(usage);
        usage = new String(bundle.getString("TID_CLI_usage_text3"));
        System.out.println(usage);
        System.exit(1);
      }

      // if password is null prompt for it
      if (password == null) {
        String msg = new String(bundle.getString("TID_CLI_password_prompt"));
        System.out.println(msg);

        try {
          BufferedReader is = new BufferedReader(new InputStreamReader(System.in));
          // readLine returns null on end of input, and that null would make encodeURL throw, which
          // ends in the generic connection failure message.
          password = is.readLine();

        } catch (IOException e) {
          msg = new String(bundle.getString("TID_CLI_password_error"));
          System.out.println(msg);
          System.exit(1);
        }
      }

      // check if "HTTPS" protocol is being used
      String httpsString = "https";
      if (url.startsWith(httpsString)) {
	try {
	  // The provider is added only once per JVM to avoid a duplicate registration.
	  if(Security.getProvider("com.ibm.jsse.JSSEProvider")==null) {
	    Security.addProvider(new com.ibm.jsse.JSSEProvider());
	  }
	} catch (Exception e) {
	  String msg = new String(bundle.getString("TID_CLI_jsse_provider_failed"));
	  System.out.println(msg);
	  System.exit(1);
	}
	// The handler package must be set before the URL object is created, because URL picks its
	// protocol handler at construction time.
	System.getProperties().put
		("java.protocol.handler.pkgs",
			"com.ibm.net.ssl.internal.www.protocol");
      }
      // Build the request body

      StringBuffer requestBody = new StringBuffer();
      requestBody.append("userRegistration=userRegistration");
      requestBody.append("&");
      // All parameters travel in the body of the POST, so the password stays out of the URL.
      requestBody.append("__USERNAME__=" + encodeURL(username, "UTF8"));
      requestBody.append("&");
      requestBody.append("__PASSWORD__=" + encodeURL(password, "UTF8"));
      requestBody.append("&");
      requestBody.append("__USER_EMAIL__=" + encodeURL(email, "UTF8"));

	  //generate Transaction Identifier and add to the above string
	  Date currentDate = new Date();
	  double currentValue = Math.random();
	  String currentString = "" + currentValue;
	  char firstChar = currentString.charAt(0);
	  String unsignedString = currentString.replace('-', firstChar);
	  // The id is the epoch milliseconds followed by the random double's digits after its first
	  // two characters, ending in a dot. For 1002744557000 and 0.4821 this gives
	  // "sessionId=10027445570004821.". The replace keeps the text free of '-' by substituting the
	  // first character.
	  String transactionId = "sessionId=" + currentDate.getTime() + unsignedString.substring(2) + ".";
	  requestBody.append("&");
	  requestBody.append(transactionId);

      if (userProfile != null)
      {
         requestBody.append("&");
         requestBody.append("__TUA_PROFILE__=" + encodeURL(userProfile, "UTF8"));
      }


      for( Enumeration e = tuaAttrs.elements() ; e.hasMoreElements() ; ) {
         requestBody.append("&");

         String tuaAttr = (String)e.nextElement();
         int index = tuaAttr.indexOf("=");
         // Only the first '=' splits name from value; the name is appended unencoded and the value
         // is encoded, so "a=b=c" sends name "a" and value "b=c".
         requestBody.append(tuaAttr.substring(0, index + 1));
         requestBody.append(encodeURL(tuaAttr.substring(index + 1), "UTF8"));
      }

      servletURL = new URL(url);

      urlConnection = (HttpURLConnection) servletURL.openConnection();
      // The server is sent the client's default language so its reply can match the locale of the
      // local message bundle.
      urlConnection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
      urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      urlConnection.setDoOutput(true);
      urlConnection.setDoInput(true);
      urlConnection.setRequestMethod("POST");
      out = new PrintWriter(urlConnection.getOutputStream());
      out.print(requestBody.toString());
      out.flush();

      in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
      // Read from connection
      StringBuffer buf = new StringBuffer();
      String line;

      while (( line = in.readLine()) != null) {
        buf.append(line + "\n");
      }

      // The response is printed as received, one newline per line read, after a leading blank
      // line.
      System.out.println("\n"+buf.toString());
    } catch (ArrayIndexOutOfBoundsException e) {
      String usage = new String(bundle.getString("TID_CLI_usage_text1"));

      System.out.println(usage);
      usage = new String(bundle.getString("TID_CLI_usage_text2"));
      System.out.println(usage);
      usage = new String(bundle.getString("TID_CLI_usage_text3"));
      System.out.println(usage);
      System.exit(1);
    }
    catch (MalformedURLException e) {
      String msg = new String(bundle.getString("TID_CLI_incorrect_url"));
      System.out.println(msg);
      System.exit(1);
    }
    catch (UnknownHostException e) {
      String msg = new String(bundle.getString("TID_CLI_unknown_servername"));
      System.out.println(msg);
      System.exit(1);
    }
    catch (Exception e) {
       String msg = new String(bundle.getString("TID_CLI_connection_failure"));
       System.out.println(msg);
       System.exit(1);
    } finally {
      try {
          // urlConnection is still null if failure happens before openConnection, and this call
          // then throws NullPointerException from the finally block.
          urlConnection.disconnect();
          if (in!=null) {
              in.close();
          }
          if (out != null) {
              out.close();
          }
      } catch (IOException e) {
          String msg = new String(bundle.getString("TID_CLI_disconnection_failure"));
          System.out.println(msg);
      }
    }
  }

  /**
   * Collects the attribute=value arguments following -attrs, stopping at the
   * next option or at the first argument with incorrect syntax.
   *
   * @return false if an attribute with incorrect syntax was found.
   */
  public static boolean retrieveAttrs(String[] args) {

    boolean endOfTuaAttrs = false;
    boolean correctSyntax = true;

    String oneAttr = null;

    // Stops at the end of args, at the next argument starting with '-', or at the first malformed
    // attribute. A value that itself starts with '-' is therefore treated as the next option.
    while ((argsIndex < size) && (!endOfTuaAttrs)) {

      oneAttr = args[argsIndex];
      if (!args[argsIndex].startsWith("-")) {

        // test if attribute syntax is OK
        if ((oneAttr.indexOf("=") == -1 ) ||
            (oneAttr.startsWith("=")) || (oneAttr.endsWith("="))) {
          endOfTuaAttrs = true;
          correctSyntax = false;
        }
        else {
          tuaAttrs.addElement(oneAttr);
        }
        // The index is advanced even past a malformed attribute, but the caller exits in that
        // case.
        argsIndex += 1;

      } else {

        endOfTuaAttrs = true;
      }
    }

    return correctSyntax;
  }

  /**
   * URL-encodes the given string; bytes of 128 and above are written as
   * %xx escapes directly.
   */
  public static String encodeURL(String encodeMe, String enc)
    throws UnsupportedEncodingException {

    StringBuffer newstr = new StringBuffer();

    byte buf[] = encodeMe.getBytes(enc);

    for (int i = 0; i < buf.length; i++) {
      // Only single-byte ASCII is passed to URLEncoder one byte at a time, so multi-byte UTF-8
      // sequences are never decoded back into characters by the default charset.
      if (((buf[i])&0xFF) < 128) {

        newstr.append(URLEncoder.encode(new String(buf, i, 1, enc)));
      } else {
        // toHexString yields two digits here because the masked value is 128 to 255, e.g. 0xC3
        // gives "%c3".
        newstr.append("%").append(Integer.toHexString(buf[i]&0xFF));
      }
    }

    return newstr.toString();
  }
}
