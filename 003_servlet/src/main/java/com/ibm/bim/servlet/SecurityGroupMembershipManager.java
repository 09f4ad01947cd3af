package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * A non-UI class used for the management of security group membership of administration users.   
 * 
 */
public class SecurityGroupMembershipManager
{

	private static final String copyRight = "(C) Copyright IBM Corp. 2001.";

	private static final String sccsId =

		"@(#)63       1.16  src/tim/com/ibm/bim/servlet/SecurityGroupMembershipManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/19/01 16:40:39";

	private String className = "SecurityGroupMembershipManager";

	private RASITraceLogger trcLogger;
	private RASIMessageLogger msgLogger;

	private Tuars tuars = null;

	private String compName = null;

	/** Constructor
	 */
	public SecurityGroupMembershipManager()
	{
		// Shares the loggers owned by TimServlet. Setting the message file here changes it on that
		// shared logger.
		trcLogger = TimServlet.trcLogger;
		/** get the message logger object */
		msgLogger = TimServlet.msgLogger;

		/** set the message logger message file to TimMessages */
		msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
	}

	// end of constructor

	/**
	 *
	 * The method used by the GUI to retrieve a list of all security groups
	 * defined in TSM along with an indicator if a particular user is a member
	 * of that group.
	 *
	 * @arg fromSession used to distinguish among flows in which data is already
	 *      available in the session (true) and where data must parsed from request
	 */
	public String GetGroups(HttpServletRequest request, boolean fromSession)
		throws NullValueException, NullSessionException
	{
		String outputCode = "BIMS0000I";
		// compName is an instance field and each method overwrites it, so log entries name
		// whichever method set it last.
		compName = "GetSecGroups";

		if (trcLogger.isLoggable(4L))
			trcLogger.entry(4L, className, compName, "Entry");

		/** make the security manager authorization check */
		if (!TaskAZNManager.isAuthorized(request, "MANAGE_SECURITY_MEMBERSHIP"))
		{
			outputCode = "BIMS0025E";

			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);

			return outputCode;
		}

		String cn = null;
		String userProfile = null;

		if (!fromSession)
		{
			String userNameAndProfileIndex =
				request.getParameter("SelectedUserNameAndProfileIndex");

			if (userNameAndProfileIndex == null || userNameAndProfileIndex.trim().equals(""))
			{
				outputCode = "BIMS0027E";
				if (trcLogger.isLoggable(4L))
					trcLogger.entry(4L, className, compName, outputCode);

				return outputCode;
			}

			int index = Integer.parseInt(userNameAndProfileIndex);
			// The index is a position in the "SearchMatches" list that Search stores when more
			// than one user matches.
			HashMap h = (HashMap) ((ArrayList) TidUtilities.getSessionAttribute(request, "SearchMatches")).get(index);
			String userName = (String) h.get("real_name");
			userProfile = (String) h.get("user_profile");
			cn = (String) h.get("sso_login");
			// Stores the chosen user so later calls with fromSession true, and SetGroups, act on
			// the same user.
			TidUtilities.setSessionAttribute(request, "CommonName", cn);
			TidUtilities.setSessionAttribute(request, "UserProfile", userProfile);
			TidUtilities.setSessionAttribute(request, "__USERNAME__", userName);
			TidUtilities.setSessionAttribute(request, "secure/wwu/selectUser/index.jsp", "true");
		}
		else
		{
			// Here the caller must already have stored "CommonName" and "UserProfile", as Search
			// does for a single match.
			cn = (String) TidUtilities.getSessionAttribute(request, "CommonName");
			userProfile = (String) TidUtilities.getSessionAttribute(request, "UserProfile");
		}

		/** Get the admin profiles array */
		ArrayList adminSecProfiles =
			(ArrayList) TidUtilities.querySessionAttribute(request, "allSecurityProfiles");

		/** if the user has no access to security profiles, that's an error */
		if (adminSecProfiles == null || adminSecProfiles.size() == 0)
		{
			outputCode = "BIMS0133E";
			msgLogger.message(1L, className, compName, outputCode);
			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);
			return outputCode;
		}

		// Checked after the profile test, so a user without security profiles gets BIMS0133E even
		// when no user is selected.
		if (cn == null || cn.equals(""))
		{
			outputCode = "BIMS0006E";
			msgLogger.message(1L, className, compName, outputCode);
			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);
			return outputCode;
		}
		// end if(cn == null || cn.equals("")) 

		tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");

		ArrayList usertsmgroup = null;

		try
		{
			usertsmgroup = tuars.getTsmGroupMembership(userProfile, cn);

			if (trcLogger.isLoggable(16L))
				trcLogger.entry(16L, className, compName, "usertsmgroup = " + usertsmgroup);
		}
		catch (TuarsException ex)
		{
			// A failed membership lookup ends here with the error, so that no list shows the
			// user's groups as not joined.
			msgLogger.message(4L, this, compName, ex.getMessage());
			TidUtilities.setSessionAttribute(request, "currentMessage", ex.getMessage());
			outputCode = "BIMS9999E";
			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);
			return outputCode;
		}

		try
		{
			AbstractList admintsmgroup =
				tuars.getTsmGroupsInProfiles(
					(ArrayList) TidUtilities.getSessionAttribute(
						request,
						"secGrpSecurityProfiles"));

			if (trcLogger.isLoggable(16L))
				trcLogger.entry(16L, className, compName, "admintsmgroup = " + admintsmgroup);

			Iterator it = admintsmgroup.iterator();
			HashMap g = null;
			/** list the groups and mark which groups the user belongs to */
			ArrayList allGroupsFlaggedWithUser = new ArrayList();
			while (it.hasNext())
			{
				g = (HashMap) it.next();
				HashMap groupFlagded = new HashMap();
				groupFlagded.put("sec_group", g.get("sec_group"));
				groupFlagded.put("sec_profile", g.get("sec_profile"));
				// The match uses HashMap equality, so a membership entry counts only if its keys
				// and values equal the whole group entry from getTsmGroupsInProfiles.
				if (usertsmgroup != null && usertsmgroup.contains(g))
					groupFlagded.put("is_userin", "true");

				allGroupsFlaggedWithUser.add(groupFlagded);
			}
			// end while(it.hasNext())
			TidUtilities.setSessionAttribute(
				request,
				"USER_SECGRP_LIST",
				allGroupsFlaggedWithUser);

			if (trcLogger.isLoggable(16L))
				trcLogger.entry(
					16L,
					className,
					compName,
					"secgroup manage list = " + allGroupsFlaggedWithUser);
		}
		catch (TuarsConnectionException ex)
		{
			// A connection failure returns BIMS0103E and leaves the previous "USER_SECGRP_LIST" in
			// the session.
			msgLogger.message(4L, className, compName, "BIMS0105E", ex);
			outputCode = "BIMS0103E";
		}
		catch (TuarsException ex)
		{
			Object[] messageArgs = { ex.getMessage()};

			// Puts a localized message in the session for the page to show; the first argument is
			// the text used if no bundle entry is found.
			TidUtilities.setSessionAttribute(
				request,
				"currentMessage",
				TidUtilities.getResourceBundleText(
					"An error occurred find security groups: " + ex.getMessage(),
					"com.ibm.bim.msg.TimMessages",
					"BIMS0105E",
					request.getLocale(),
					messageArgs));

			msgLogger.message(4L, className, compName, "BIMS0105E", ex.getMessage());
			outputCode = "BIMS9999E";
		}
		catch (IllegalStateException ex)
		{
			msgLogger.message(4L, className, compName, "BIMS0102E", ex.getMessage());
			outputCode = "BIMS0102E";
		}

		if (trcLogger.isLoggable(4L))
			trcLogger.entry(4L, className, compName, outputCode);

		return outputCode;
	}

	// end of method 

	/**
	 * A non-UI method used to implement a user search fom the UI.
	 */
	public String Search(HttpServletRequest request)
		throws NullValueException, NullSessionException
	{

		String outputCode = null;
		compName = "SecgroupSearch";

		if (trcLogger.isLoggable(4L))
			trcLogger.entry(4L, className, compName, "Entry");

		/** make the security manager authorization check */
		if (!TaskAZNManager.isAuthorized(request, "MANAGE_SECURITY_MEMBERSHIP"))
		{
			outputCode = "BIMS0025E";

			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);

			return outputCode;
		}

		PreviousSearchValues pwdPreviousSrch = new PreviousSearchValues();
		ArrayList srchmatches = null;
		try
		{
			srchmatches = new UserLocator().Search(request, pwdPreviousSrch);

			/** remember the values used for the prevous search */
			TidUtilities.setSessionAttribute(request, "secPreviousSrch", pwdPreviousSrch);
			int matches = srchmatches.size();

			if (trcLogger.isLoggable(16L))
				trcLogger.entry(16L, className, compName, "sec user search result size is " + matches);

			if (matches == 0)
			{
				// return a flag to provide a displayable message in the browser
				outputCode = "BIMS0009E";
			}
			// if only 1 match was found...go to the next step in the process
			else if (matches == 1)
			{
				// With exactly one match the user is stored in the session and the group list is
				// built at once, skipping the selection page.
				HashMap tempMap = (HashMap) srchmatches.get(0);
				TidUtilities.setSessionAttribute((request), "UserProfile", tempMap.get("user_profile"));
				TidUtilities.setSessionAttribute((request), "CommonName", tempMap.get("sso_login"));
				TidUtilities.setSessionAttribute((request), "__USERNAME__", tempMap.get("real_name"));
				// The flag true makes GetGroups read the user from the session values set just
				// above.
				outputCode = GetGroups(request, true);

			}
			// if more than 1 user matches the search criteria
			else if (matches > 1)
			{
				// With several matches the list is kept so GetGroups can pick one by its index.
				TidUtilities.setSessionAttribute(request, "SearchMatches", srchmatches);
				outputCode = "BIMS0015I";
			}
		}
		catch (UserLocatorException ex)
		{
			/** store the previous search info parms and msg */
			TidUtilities.setSessionAttribute(request, "secPreviousSrch", pwdPreviousSrch);
			// The exception message is used as the output code returned to the caller.
			outputCode = ex.getMessage();
			msgLogger.message(4L, this, compName, outputCode);
		}

		catch (TuarsException ex)
		{
			TidUtilities.setSessionAttribute(request, "currentMessage", ex.getMessage());
			outputCode = "BIMS9999E";
			msgLogger.message(4L, className, compName, "BIMS0073E", ex.getMessage());
		}

		if (trcLogger.isLoggable(4L))
			trcLogger.entry(4L, className, compName, outputCode);

		return outputCode;

	}

	// end of method

	/**
	 *
	 * The method used by the GUI set the list of TSM security groups for a user.
	 * 
	 * @arg request servlet request
	 */
	public String SetGroups(HttpServletRequest request) throws NullValueException, NullSessionException
	{
		String outputCode = "BIMS0137I";
		compName = "SetSecGroups";

		if (trcLogger.isLoggable(4L))
			trcLogger.entry(4L, className, compName, "Entry");

		/** make the security manager authorization check */
		if (!TaskAZNManager.isAuthorized(request, "MANAGE_SECURITY_MEMBERSHIP"))
		{
			outputCode = "BIMS0025E";
			if (trcLogger.isLoggable(4L))
				trcLogger.entry(4L, className, compName, outputCode);

			return outputCode;
		}

		tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");
		String cn = (String) TidUtilities.getSessionAttribute(request, "CommonName");
		String userProfile = (String) TidUtilities.getSessionAttribute(request, "UserProfile");
		ArrayList secgroupmanagerlist = null;
		secgroupmanagerlist = (ArrayList) TidUtilities.getSessionAttribute(request, "USER_SECGRP_LIST");

		if (trcLogger.isLoggable(16L))
			trcLogger.trace(16L, className, compName, "secgroup manage list " + secgroupmanagerlist);

		// Builds the current selection as a comma-terminated index string, e.g. groups 0 and 2
		// flagged gives "0,2,". The request value must use the same form for the "no change" test
		// below to match.
		String oldGroupsIndexList = "";
		for (int i = 0; i < secgroupmanagerlist.size(); i++)
		{
			HashMap a = (HashMap) secgroupmanagerlist.get(i);
			if (a.get("is_userin") != null)
				oldGroupsIndexList += i + ",";
		}

		String newGroupsIndexList =
			request.getParameter("SelectedSecGroupsIndices");

		if (trcLogger.isLoggable(16L))
			trcLogger.trace(16L, className, compName, "preselected groups: " + oldGroupsIndexList + ": new groups=" + newGroupsIndexList);

		// An unchanged selection returns BIMS0136I without calling the server. The indices must
		// match exactly, including the trailing comma, so "0,2" compared with "0,2," counts as a
		// change and is sent.
		if (newGroupsIndexList != null && newGroupsIndexList.trim().equals(oldGroupsIndexList))
		{
			outputCode = "BIMS0136I";
			if (trcLogger.isLoggable(4L))
				trcLogger.exit(4L, className, compName,	"No changes were made, returning  " + outputCode);

			return outputCode;
		}

		// Clears every old flag before the new selection is applied, so a group left out of the
		// request ends up not flagged. These flags are written on copies of the entries of the
		// "USER_SECGRP_LIST" session attribute, which replace it once the server took them.
		Iterator c = secgroupmanagerlist.iterator();
		secgroupmanagerlist = new ArrayList();
		while (c.hasNext())
			secgroupmanagerlist.add(new HashMap((HashMap) c.next()));
		for (int i = 0; i < secgroupmanagerlist.size(); i++)
		{
			HashMap a = (HashMap) secgroupmanagerlist.get(i);
			if (a != null)
				a.remove("is_userin");
		}

		if (newGroupsIndexList != null && !newGroupsIndexList.trim().equals(""))
		{
			StringTokenizer st = new StringTokenizer(newGroupsIndexList, ",");
			while (st.hasMoreTokens())
			{
				String oneGroupIndex = st.nextToken();
				// Skips empty tokens, such as those between doubled commas.
				if (oneGroupIndex.trim().equals(""))
					continue;
				// Each index is a position in the list built by GetGroups, so the page must post
				// indices in that list's order.
				HashMap b = (HashMap) secgroupmanagerlist.get(Integer.parseInt(oneGroupIndex));
				b.put("is_userin", "true");
			}
			// end of while(st.hasMoreTokens())
		}

		try
		{
			// Collects only the flagged groups. An empty or missing selection sends an empty list,
			// which asks for membership in none of the listed groups.
			Iterator it = secgroupmanagerlist.iterator();
			HashMap g = null;
			ArrayList allGroupsFlaggedWithUser = new ArrayList();
			while (it.hasNext())
			{
				g = (HashMap) it.next();
				if (g.get("is_userin") != null)
				{
					HashMap groupFlagded = new HashMap();
					groupFlagded.put("sec_group", g.get("sec_group"));
					groupFlagded.put("sec_profile", g.get("sec_profile"));
					allGroupsFlaggedWithUser.add(groupFlagded);
				}
			} // end of while(it.hasNext())

			if (trcLogger.isLoggable(16L))
				trcLogger.trace(16L, className, compName,	"set secgroup user list " + allGroupsFlaggedWithUser);

			// Sends the full wanted membership in one call, not the groups added or removed.
			tuars.modifyTsmGroupMembership(userProfile, cn, allGroupsFlaggedWithUser);
			TidUtilities.setSessionAttribute(request, "USER_SECGRP_LIST", secgroupmanagerlist);

		}
		catch (TuarsConnectionException ex)
		{
			msgLogger.message(4L, className, compName, "BIMS0106E", ex);
			outputCode = "BIMS0103E";
		}
		catch (TuarsException ex)
		{
			Object[] msgArg = { ex.getMessage()};

			TidUtilities.setSessionAttribute(request, "currentMessage",
				TidUtilities.getResourceBundleText(
					"An error occurred setting security groups: " + ex.getMessage(),
					"com.ibm.bim.msg.TimMessages",
					"BIMS0106E",
					request.getLocale(),
					msgArg));

			msgLogger.message(4L, className, compName, "BIMS0106E", ex.getMessage());
			outputCode = "BIMS9999E";
		}

		if (trcLogger.isLoggable(4L))
			trcLogger.exit(4L, className, compName, outputCode);

		return outputCode;
	}

}
