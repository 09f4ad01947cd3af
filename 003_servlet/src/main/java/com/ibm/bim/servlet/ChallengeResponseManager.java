package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountType;
import com.ibm.bim.servlet.directoryAccess.DirConstants;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.ras.RASIMessageLogger;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class Saves a users Challenge and Response
 * and does authentication on them.
 *
 */
public class ChallengeResponseManager
{
    // Tivoli Information
    private static final String copyRight = "(C) Copyright IBM Corp. 2001.";
    private static final String sccsId =
			"@(#)56       1.16  src/tim/com/ibm/bim/servlet/ChallengeResponseManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/18/01 15:33:08";

    private String className = "ChallengeResponseManager";
	private TidLogger logger = new TidLogger("servlet");
	private RASIMessageLogger msgLogger = logger.getMsgLogger();

	
    public ChallengeResponseManager()
	{
		// Set up any message formatting specific stuff
		msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
	}

	/**
	 * Save a LOGIN users Challenge Response Data.			
	 *
	 *
	 * @param request HttpServletRequest object
	 *
	 * @return String Message Code
	 *
	 */
	public String LoginChallengeResponseSave(HttpServletRequest request) throws NullValueException,NullSessionException
	{
		DirectoryAccess da = null;
		HashMap attribs = null;
		AccountType at = null;
		String userDN = "";
		String returnCode =  "BIMS0109I"; //Default Success

		try
		{

			at = (AccountType)TidUtilities.getSessionAttribute(request, "PasswordChallengeQandA");

			//rebuild the AT attribs into a HashMap
			attribs = extractAttribs(at); 

			// no attribs
			if (attribs.isEmpty())
			{
				// No non-blank answers gives BIMS0030I, and nothing is written.
				returnCode = "BIMS0030I";
			}
			else
			{
				UserCredentials creds  = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
				userDN = creds.getUserDN();

				da = new DirectoryAccess();
				da.setCRAttribs(userDN, attribs);
			}

		}
		catch (DirectoryAccessException e)
		{
			int result = e.getErrorCode();
			returnCode = "BIMS0108E";
			
			msgLogger.message(4L, className, "DirectoryAccessException", e.getMessage());
			// 2 = server down
			if (result == DirectoryAccessException.LDAP_SERVER_DOWN)
			{
				// try reconnect
				try
				{
					// After a server-down error a rebind is tried so that later calls can reach
					// the directory. A failed rebind is ignored and the code stays BIMS0108E.
					da.rebind();
				}
				catch (DirectoryAccessException ex)
				{

				}
			}
		}
		catch (IllegalStateException e)
		{
			// An invalidated session throws IllegalStateException, which maps to BIMS0006E.
			System.out.println("Session already invalid");
			returnCode = "BIMS0006E";
		}	
		return(returnCode);
	} //LoginChallengeResponseSave



	/**
	 * Save a SELFCARE Users Challenge Response Data.			
	 *
	 *
	 * @param request HttpServletRequest object
	 *
	 * @throws NullValueException
	 * @throws NullSessionException
	 *
	 * @return String Message Code
	 *
	 */
	public String SelfCareChallengeResponseSave(HttpServletRequest request,AccountType newAt) throws NullValueException,NullSessionException
	{

		DirectoryAccess da = null;
		HashMap newAttribs = null;
		HashMap oldAttribs = null;
		String userDN = "";
		String returnCode =  "BIMS0109I"; //Default Success

		try
		{
			// rebuild the AT attribs into a HashMap
			newAttribs = extractAttribs(newAt);	
			
			// attribs?
			if (newAttribs.isEmpty())
			{
				returnCode = "BIMS0032E";
			}
			else
			{
                // go compare old with new - no point trying to 
				// save new ones if they are the same 
                                
				// get the current ids 
                UserCredentials creds  = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
				userDN = creds.getUserDN();
				// Self-care reuses the DirectoryAccess kept in the session. The login paths create
				// a new one.
				da = (DirectoryAccess) TidUtilities.getSessionAttribute(request, "DirAccess");
                // create a Hashmap with their current data
                oldAttribs = da.getCRAttribs(userDN);

				// BIMS0000I means every new answer equals the stored one. Identical answers are
				// reported as BIMS0032E and not written.
				if (compareAttribs(newAttribs,oldAttribs).equals("BIMS0000I"))
				{
					returnCode = "BIMS0032E";
				}
				else
				{
					// update
					da.setCRAttribs(userDN, newAttribs);
				}	
			}

		}
		catch (DirectoryAccessException e)
		{
			int result = e.getErrorCode();
			returnCode = "BIMS0108E";
			
 			msgLogger.message(4L, className, "DirectoryAccessException", e.getMessage());
			// 2 = server down
			if (result == DirectoryAccessException.LDAP_SERVER_DOWN)
			{
				// try reconnect
				try
				{
					da.rebind();
				}
				catch (DirectoryAccessException ex)
				{
                    //do nothing
				}

			}
		}
		catch (IllegalStateException e)
		{
			System.out.println("Session already invalid");
			returnCode = "BIMS0006E";
		}
		return(returnCode);
	} // SelfCareChallengeResponseSave



	/**
	 * Compare a User provided Challenge Response Data against the stored one.			
	 *
	 *
	 * @param request HttpServletRequest object
	 * 
	 * @throws NullValueException
	 * @throws NullSessionException
	 *
	 * @return String Message Code
	 *
	 */
	public String LoginChallengeResponseCompare(HttpServletRequest request,ServletContext context) throws NullValueException,NullSessionException
	{
		AccountType at = null;
		DirectoryAccess da = null;
		HashMap attribs = null;
		HashMap compareAttribs = null; //holds from ldap
		String userDN = "";
		String cn = "";
		String returnCode = "BIMS0000I";
		UserSession userSession = null;

		try
		{

			at = (AccountType)TidUtilities.getSessionAttribute(request, "PasswordChallengeQandA");
			// Unlike the save path, blank answers are kept here so that checkAttribs can reject
			// them with BIMS0022E.
			attribs = extractAttribsForCompare(at); //rebuild attribs into a HashMap

			// no attribs
			if (attribs.isEmpty() || !hasCRAttribs(attribs))
			{
				returnCode = "BIMS0032E";
			}
			else
			{
                // Any empty attribs?
				returnCode = checkAttribs(attribs);
			}

			if (returnCode.equals("BIMS0000I")) //no errors so far
			{
				UserCredentials creds = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
				userDN = creds.getUserDN();

				da = new DirectoryAccess();

				// no DN, so authenticate by user name and answers
				if (userDN == null || userDN.equals(""))
				{
					cn = creds.getUserName();
					String ud = da.authenticate(cn, attribs);
					
					if (ud == null) // no hit
					{
						returnCode = "BIMS0032E";
					}
					else
					{
						// simulate end users login with DN
						// returns a BIMS
    				    userSession = new UserSession(request, context);
						// init must return BIMS0000I. Otherwise the new session is destroyed and
						// the login fails with BIMS0026E. On success it is stored under
						// UserSession.
						returnCode  = userSession.init(request, cn, null, ud);
						if (!returnCode.equals("BIMS0000I"))
                        {
                            userSession.destroy(request);
                            returnCode = "BIMS0026E";
                        }
                        else
                        {
						    TidUtilities.setSessionAttribute(request, "UserSession", userSession);
                        }
					}
				}
				else
				{
					compareAttribs = da.getCRAttribs(userDN);
					returnCode = compareAttribs(attribs, compareAttribs);
				}

			}
		}
		catch (DirectoryAccessException e)
		{
			int result = e.getErrorCode();
			returnCode = "BIMS0108E";
			
 			msgLogger.message(4L, className, "DirectoryAccessException", e.getMessage());
			// 2 = server down
			if (result == DirectoryAccessException.LDAP_SERVER_DOWN)
			{
				// try reconnect
				try
				{
					da.rebind();
				}
				catch (DirectoryAccessException ex)
				{

				}

			}
		}
		catch (IllegalStateException e)
		{
			System.out.println("Session already invalid");
			returnCode = "BIMS0006E";
		}

		return(returnCode);
    } // LoginChallengeResponseCompare


	// Rebuild attribs into HashMap, skipping empty values
	protected HashMap extractAttribs(AccountType at)
	{
		String name = "";
		String val = "";
		HashMap m = null;

		m = new HashMap(0); // for LDAP calls

		// Any attribs?
		if (at.hasAttrs())
		{

            // for as long as there is another attrib
			for (Iterator iter = at.iterator(); iter.hasNext();)
			{
				HashMap h = (HashMap)iter.next();
				name = (String)h.get("name");
				val = (String)h.get("value");
				// Null or blank answers are skipped, so a save never writes an empty value.
				if (val != null && !val.equals(""))
				{
					// crToLdap maps every unrecognised name to "", so such entries share one key
					// and a later one replaces an earlier one.
					m.put(crToLdap(name), val);
				}
			}
			return (m);
        }
		else // nothing
		{
			return(m);
		}
	}

	// Rebuild attribs into HashMap
	protected HashMap extractAttribsForCompare(AccountType at)
	{
		String name = "";
		String val = "";
		HashMap m = null;

		m = new HashMap(0); // for LDAP calls

		// Any attribs?
		if (at.hasAttrs())
		{

            // for as long as there is another attrib
			for (Iterator iter = at.iterator(); iter.hasNext();)
			{
				HashMap h = (HashMap)iter.next();
				name = (String)h.get("name");
				val = (String)h.get("value");
				// Values are kept as given, null or "" included.
				m.put(crToLdap(name), val);
			}
			return (m);
        }
		else // nothing
		{
			return(m);
		}
	}

	/**
	 * Check the attribs for any empty values
	 *
	 * @param m attribs to check
	 * @return String Message Code
	 *
	 */
	protected String checkAttribs(HashMap m)
	{
		String val = "";
		String returnCode = "BIMS0000I";

		// Only keys present are checked, so a missing answer passes. Any blank one gives
		// BIMS0022E.
		if (m.containsKey("ibm-bim-cr1"))
		{
			val = (String)m.get("ibm-bim-cr1");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr2"))
		{
			val = (String)m.get("ibm-bim-cr2");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr3"))
		{
			val = (String)m.get("ibm-bim-cr3");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}


		if (m.containsKey("ibm-bim-cr4"))
		{
			val = (String)m.get("ibm-bim-cr4");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr5"))
		{
			val = (String)m.get("ibm-bim-cr5");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr6"))
		{
			val = (String)m.get("ibm-bim-cr6");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr7"))
		{
			val = (String)m.get("ibm-bim-cr7");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr8"))
		{
			val = (String)m.get("ibm-bim-cr8");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr9"))
		{
			val = (String)m.get("ibm-bim-cr9");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}

		if (m.containsKey("ibm-bim-cr10"))
		{
			val = (String)m.get("ibm-bim-cr10");
			if (val == null || val.equals(""))
            {
				returnCode = "BIMS0022E";
            }
		}
		return(returnCode);

	}

	/**
	 * Compare 2 sets of attribs.			
	 *
	 * @param userSuppliedAttribs user supplied attribs
	 * @param ldapAttribs LDAP attribs
	 * @return String Message Code
	 *
	 */
	protected String compareAttribs(HashMap userSuppliedAttribs, HashMap ldapAttribs)
	{
		String val = "";
		String valLdap = "";
		String returnCode = "BIMS0000I"; //assume match for now

		// Only answers the user supplied are compared, with exact, case-sensitive String.equals.
		// Stored answers the user did not give are ignored. For example, a user sends cr1 and cr3,
		// both matching, and cr2 is also stored: the result is BIMS0000I. A supplied key with no
		// stored value compares against null, so the result is BIMS0032E.
		if (userSuppliedAttribs.containsKey("ibm-bim-cr1"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr1");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr1");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr2"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr2");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr2");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr3"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr3");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr3");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}


		if (userSuppliedAttribs.containsKey("ibm-bim-cr4"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr4");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr4");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr5"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr5");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr5");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr6"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr6");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr6");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}


		if (userSuppliedAttribs.containsKey("ibm-bim-cr7"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr7");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr7");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr8"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr8");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr8");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr9"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr9");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr9");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		if (userSuppliedAttribs.containsKey("ibm-bim-cr10"))
		{
			val = (String)userSuppliedAttribs.get("ibm-bim-cr10");
			valLdap = (String)ldapAttribs.get("ibm-bim-cr10");
			if (!val.equals(valLdap))
				returnCode = "BIMS0032E";
		}

		return(returnCode);
	}


	// Does the map hold at least one challenge response attrib?
	private boolean hasCRAttribs(HashMap m)
	{
		// Key suffixes run from 1 to CR_ATTR_COUNT inclusive.
		for (int i = 1; i <= DirConstants.CR_ATTR_COUNT; i++)
		{
			if (m.containsKey(DirConstants.CR_ATTR_PREFIX + i))
			{
				return true;
			}
		}
		return false;
	}

	/* Convert challenge response question names to LDAP attrib names */
	String crToLdap(String a)
	{
		String b = "";

		// crquestionN maps to ibm-bim-crN for N from 1 to 10. Any other name gives "", and a null
		// name throws NullPointerException.
		if (a.equals("crquestion1"))
		{
			b = "ibm-bim-cr1";
		}
		else if (a.equals("crquestion2"))
		{
			b = "ibm-bim-cr2";
		}
		else if (a.equals("crquestion3"))
		{
			b = "ibm-bim-cr3";
		}
		else if (a.equals("crquestion4"))
		{
			b = "ibm-bim-cr4";
		}
		else if (a.equals("crquestion5"))
		{
			b = "ibm-bim-cr5";
		}
		else if (a.equals("crquestion6"))
		{
			b = "ibm-bim-cr6";
		}
		else if (a.equals("crquestion7"))
		{
			b = "ibm-bim-cr7";
		}
		else if (a.equals("crquestion8"))
		{
			b = "ibm-bim-cr8";
		}
		else if (a.equals("crquestion9"))
		{
			b = "ibm-bim-cr9";
		}
		else if (a.equals("crquestion10"))
		{
			b = "ibm-bim-cr10";
		}
		return(b);
	}
} //end class
