/*
 * Backs a delete-users flow of three request steps. Search finds matching users, Confirmation
 * turns the submitted indices into the list of users to delete, and Delete removes each listed
 * user. Each step first checks the DELETE_USERS authorization and returns a BIMS message ID. The
 * steps share state only through session attributes: deleteUsersPreviousSrch, DeleteUsers,
 * SearchMatches, TuarsInSession and DirAccess. During Delete, a directory error on one user is
 * collected and reported with the others, while a Tuars error ends the whole loop.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.DescriptorUtils;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class DeleteUserManager {


   private static final String copyRight =
     "(C) Copyright Example Corp. 2001.";

   private static final String sccsId =
     "@(#)58       1.14  src/tim/com/ibm/bim/servlet/DeleteUserManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/13/01 10:18:30";

   /**
    * Set true by Search whenever a result is not exactly one user; nothing on this instance sets
    * it back to false.
    */
   private boolean searchFoundMany;

   public DeleteUserManager() {
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
      searchFoundMany = false;
   }

   /**
    * With exactly one match, stores that list as DeleteUsers and returns BIMS0000I. With zero or
    * several matches it returns BIMS0011I and leaves DeleteUsers as it was. A locator error
    * returns the UserLocatorException message as the code, and a Tuars error returns BIMS9999E
    * with the Tuars text in currentMessage.
    */
   public String Search(HttpServletRequest request) throws NullValueException, NullSessionException {
      String methodName = "Search";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      String rc = "BIMS0000I";
      if (TaskAZNManager.isAuthorized(request, "DELETE_USERS")) {
         UserLocator ul = new UserLocator();
         // Reuses the values saved by an earlier search when present; a fresh object is used the
         // first time.
         PreviousSearchValues psv = 
            (PreviousSearchValues)TidUtilities.querySessionAttribute(request, "deleteUsersPreviousSrch");
         if (psv == null) {
           psv = new PreviousSearchValues();
         }
         try {
            ArrayList users = ul.Search(request, psv);
            // Saved before the result size is checked, so the search values persist whether one or
            // many users matched.
            TidUtilities.setSessionAttribute(request, "deleteUsersPreviousSrch", psv);
            // An empty result also takes the else branch: size 0 yields BIMS0011I and sets
            // searchFoundMany just as several matches do.
            if (users.size() == 1) {
               TidUtilities.setSessionAttribute(request, "DeleteUsers", users);
            } else {
               rc = "BIMS0011I";
               searchFoundMany = true;
            }
         } catch (UserLocatorException ule) {
            rc = ule.getMessage();
         } catch (TuarsException te) {
            TidUtilities.setSessionAttribute(request, "currentMessage", te.getMessage());
            rc = "BIMS9999E";
            msgLogger.message(4L, className, methodName,
               "BIMS0073E", te.getMessage());
         }
      } else {
         rc = "BIMS0025E";
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, "Returning: "+rc);
      }
      return rc;
   }

   /**
    * Returns BIMS0000I when SelectedUsersIndices names at least one user and BIMS0025E without
    * DELETE_USERS. When no user is selected, it removes DeleteUsers from the session and returns
    * BIMS0027E.
    */
   public String Confirmation(HttpServletRequest request)
     throws NullValueException, NullSessionException {
      String methodName = "Confirmation";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      String rc = "BIMS0000I";
      if (TaskAZNManager.isAuthorized(request, "DELETE_USERS")) {
         ArrayList selectedUsers = null;
         String indices = request.getParameter("SelectedUsersIndices");
         // An absent or blank parameter, and a parameter holding only commas, both leave
         // selectedUsers null, since getUsers creates its list only at the first non-blank index.
         if (indices != null && !indices.trim().equals("")) {
            selectedUsers = getUsers(request, indices);
         }
         if (selectedUsers != null) {
            TidUtilities.setSessionAttribute(request, "secure/wwu/selectUser/index.jsp", "true");
            TidUtilities.setSessionAttribute(request, "DeleteUsers", selectedUsers);
         } else {
            // Clearing the old list keeps a later Delete from acting on a previous selection.
            TidUtilities.removeSessionAttribute(request, "DeleteUsers");
            rc = "BIMS0027E";
         }
       } else {
         rc = "BIMS0025E";
       }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, "Returning: "+rc);
      }
      return rc;
   }

   /**
    * Maps a comma-separated index string onto entries of the session's SearchMatches list; for
    * example "0,2" yields the first and third matches in that order. Returns null when
    * SearchMatches is null or no token is non-blank. Each token must parse as an int inside the
    * list bounds, and a repeated index adds the same user twice.
    */
   private ArrayList getUsers(HttpServletRequest request, String indices)
     throws NullValueException, NullSessionException {
      String methodName = "getUsers";
      String task = request.getParameter("currentTask");
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName, "currentTask="+task+", selectedUsers="+indices);
      }
      // Creating the list lazily means input with no usable index returns null rather than an
      // empty list, which Confirmation treats as no selection.
      boolean listIsNull = true;
      ArrayList selectedUsers = null;
      ArrayList searchMatches = (ArrayList)TidUtilities.getSessionAttribute(request, "SearchMatches");
      if (searchMatches != null) {
         StringTokenizer st = new StringTokenizer(indices, ",");
         while (st.hasMoreTokens()) {
            String index = st.nextToken();
            if (!index.trim().equals("")) {
               if (listIsNull) {
                  selectedUsers = new ArrayList();
                  listIsNull = false;
               }
               selectedUsers.add((HashMap)searchMatches.get(Integer.parseInt(index)));
            }
         }
      } else {
         if (trcLogger.isLoggable(16L)) {
            trcLogger.trace(16L, className, methodName, "Users List in session is NULL");
         }
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, "selectedUsers="+selectedUsers);
      }
      return selectedUsers;
   }

   /**
    * Deletes every user in the session's DeleteUsers list and returns BIMS0079I when all succeed.
    * Returns BIMS9999E with a combined currentMessage when any directory delete failed or
    * DeleteUsers is missing. A Tuars connection failure gives BIMS0103E, any other Tuars failure
    * gives BIMS9999E, and a caller without DELETE_USERS gets BIMS0025E.
    */
   public String Delete(HttpServletRequest request)
     throws NullValueException, NullSessionException {
      String methodName = "Delete";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      String rc = "BIMS0000I";
      if (TaskAZNManager.isAuthorized(request, "DELETE_USERS")) {
         // Gets the HTTP session, creating one if none exists; the returned object is not kept.
         request.getSession();
         ArrayList toBeDeleted = (ArrayList)TidUtilities.getSessionAttribute(request, "DeleteUsers");
         Tuars t = (Tuars)TidUtilities.getSessionAttribute(request, "TuarsInSession");
         if (toBeDeleted != null) {
            try {
               String uid = null;
               HashMap userAttrs = null;
               ArrayList issueList = new ArrayList();
 
               DirectoryAccess dirAccess = (DirectoryAccess)
                  TidUtilities.getSessionAttribute(request, "DirAccess");
               ManageRolesManager man = new ManageRolesManager();

               // A Tuars exception for any user leaves this loop for the outer catch, so earlier
               // users are already deleted and later ones are not tried.
               for (int i = 0; i < toBeDeleted.size(); i++) {
                  try {
                     HashMap user = (HashMap)toBeDeleted.get(i);
                     uid = (String)user.get("sso_login");
                     String userProfile = (String)user.get("user_profile");
                     userAttrs = t.getUserAttrs(userProfile, uid);
                     HashMap cat2Attrs = (HashMap)userAttrs.get("LDAP_dn");
                     // Users with no LDAP_dn attribute, or whose value resolves to null, skip the
                     // directory step and are removed from Tuars only.
                     if (cat2Attrs != null) {
                         DescriptorUtils du = new DescriptorUtils();
                         String dn = du.getTuaAttrValue(cat2Attrs);
                         if (dn != null) {
                            dn = man.expandUserDN(dn);
                            dirAccess.deleteTidUserData(dn);
                         }
                     }
                     // Runs only after the directory data is deleted; a DirectoryAccessException
                     // skips it, so that user stays in Tuars and is listed in issueList instead.
                     t.deleteUser(userProfile, uid);
                  } catch (DirectoryAccessException dae) {
                     Object[] replStringValues = { uid };
                     // uid is assigned at the top of each iteration, so the message names the user
                     // that was being processed.
                     issueList.add(TidUtilities.getResourceBundleText("Error deleting user "+uid,
                        "com.ibm.bim.msg.TimMessages", "BIMS0082E", (Locale)TidUtilities.getSessionAttribute(request, "locale"), replStringValues));
                  }
               }
               // The combined message starts with the BIMS0108E text, followed by one HTML break
               // per failed user before that user's line. For example, two failures give the
               // header, a break, then break-line pairs for each user.
               if (issueList.size() != 0) {
                  StringBuffer text = new StringBuffer();
                  text.append(TidUtilities.getResourceBundleText("Connection to LDAP could not be established. Please contact your TID Adminstrator and try again later.",
                     "com.ibm.bim.msg.TimMessages", "BIMS0108E", (Locale)TidUtilities.getSessionAttribute(request, "locale")));
                  text.append("<BR>");
                  for (int i = 0; i < issueList.size(); i++) {
                     text.append("<BR>");
                     text.append((String)issueList.get(i));
                  }
                  TidUtilities.setSessionAttribute(request, "currentMessage", text.toString());
                  rc = "BIMS9999E";
               } else {
                  rc = "BIMS0079I";
               }
            } catch (TuarsConnectionException tce) {
               msgLogger.message(4L, className, methodName,
                  "BIMS0073E", tce.getMessage());
               rc = "BIMS0103E";
            } catch (TuarsException te) {
               TidUtilities.setSessionAttribute(request, "currentMessage", te.getMessage());
               msgLogger.message(4L, className, methodName,
                  "BIMS0073E", te.getMessage());
               rc = "BIMS9999E";
            }
         } else {
            // Without a DeleteUsers list nothing is deleted. The message joins the
            // missing-attribute and no-users-deleted texts in the request's locale rather than the
            // session's locale attribute.
            msgLogger.message(4L, className, methodName,
                              "BIMS0075E", "DeleteUsers");
            TidUtilities.setSessionAttribute(request, "currentMessage",
               TidUtilities.getResourceBundleText(
                  "Internal error.  Attribute not found in request: DeleteUsers",
                   "com.ibm.bim.msg.TimMessages", "BIMS0075E",
                   request.getLocale()) +
                   "\n" +
               TidUtilities.getResourceBundleText(
                  "No users were deleted.",
                  "com.ibm.bim.msg.TimMessages", "BIMS0078I",
                  request.getLocale()));
            rc = "BIMS9999E";
         }
      } else {
         rc = "BIMS0025E";
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, "Returning: "+rc);
      }
      return rc;
   }


   /**
    * Class name
    */
   private String className = "DeleteUsersManager";

   /** Logger associated with TIM servlet messages and logs
    */
   private TidLogger logger = new TidLogger("servlet");

   /**trace logger class instance variable */
   private RASITraceLogger trcLogger = logger.getTrcLogger();

   /** message logger class instance variable */
   private RASIMessageLogger msgLogger = logger.getMsgLogger();


}
