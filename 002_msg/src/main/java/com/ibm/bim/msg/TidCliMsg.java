/*
 * Supplies the usage, prompt and numbered error text for a user-registration command line client
 * as a ListResourceBundle, looked up by key; TidCliMsg_en adds no rows, so English lookups return
 * this table unchanged.
 */
package com.ibm.bim.msg;

import java.util.ListResourceBundle;

/**
 * This class provides the  text strings displayed by the
 * command line interface for performing a user registration.
 */
public class TidCliMsg
 extends ListResourceBundle
{
  /**
   * Hands the library the static table, which it turns into a key map on the first lookup; a key
   * not in the table makes getString throw MissingResourceException.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each row pairs a key with its text, and most texts begin with a newline so they print on a
   * fresh line. The error texts carry the codes BIMU0001E through BIMU0010E in order, and several
   * end in a colon and a space, leaving the line open for text placed after them. The three usage
   * texts are separate keys, each a multi-line string joined with +.
   */
  static final Object[][] contents = {

  { "TID_CLI_usage_text1", "\n"+
     "Usage: com.ibm.bim.cli.userRegistration\n" +
     "  -url         <TID servlet URL>\n" +
     "  -username    <TID username>\n" +
     "  -password    <TID password>\n" +
     "  [-userprofile  <TUA profilename for created user>]\n" +
     "  -email       <email address of user to be notified upon completion>\n" +
     "  -attrs       <attrname1=value1 attrname2=value2 .... attrnameN=value>\n"
  },
  { "TID_CLI_usage_text2", "\n"+
     "Example:\n"+
     "\n" +
     "Usage: com.ibm.bim.cli.userRegistration\n" +
     "  -url http://servername.com:9080/tid/TimServlet\n" +
     "  -username tid_admin\n" +
     "  -password tid_admin\n" +
     "  -userprofile TIDProfile\n" +
     "  -email TIDuser@test.com\n" +
     "  -attrs attribute1=value1 attribute2=value2 attribute2=value3\n"
  },
  { "TID_CLI_usage_text3", "\n"+
     "Note: For SSL support, the url option should be specified as follows:\n"+
     "  -url https://servername.com:9443/tid/TimServlet\n"
  },
  { "TID_CLI_password_prompt", "\nEnter password:"
  },
  { "TID_CLI_incorrect_attrs_syntax", "\nBIMU0001E Incorrect syntax of attrs option."
  },
  { "TID_CLI_incorrect_option", "\nBIMU0002E Unrecognized option: "
  },
  { "TID_CLI_unsupported_option", "\nBIMU0003E Unsupported option: "
  },
  { "TID_CLI_jsse_provider_failed", "\nBIMU0004E Install of JSSE provider failed: "
  },
  { "TID_CLI_password_error", "\nBIMU0005E Error reading password."
  },
  { "TID_CLI_incorrect_url", "\nBIMU0006E Incorrect format of url."
  },
  { "TID_CLI_unknown_servername", "\nBIMU0007E Unknown servername in url."
  },
  { "TID_CLI_connection_failure", "\nBIMU0008E Failure opening a successful connection to server.\n"+
     "          Error caused by failure to connect to the servlet, or failure\n"+
     "          of servlet to connect to LDAP, or failure of servlet to authenticate\n"+
     "          to LDAP using the provided username and password."
  },
  { "TID_CLI_disconnection_failure", "\nBIMU0009E Failure disconnecting from the server."
  },
  { "TID_CLI_value_omitted", "\nBIMU0010E A value for a preceeding option may have been omitted."
  },
  };
}
