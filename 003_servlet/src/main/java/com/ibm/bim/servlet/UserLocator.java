package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

// 
// Check user search matches
//

public class UserLocator {

   private static final String copyRight = "(C) Copyright Example Corp. 2001.";
   private static final String sccsId = "@(#)11       1.15  src/tim/com/ibm/bim/servlet/UserLocator.java, timr1_servlet, tim_1.1, ECS_20011024B 9/12/01 18:47:46";

   /**
    * Constructor for UserLoactor.
    */
   public UserLocator() {
      super();
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
   }


   /**
    * Search for a tid user
    * 
    * @param request    servlet request object
    * @param previousSearchValues user search criteria
    * 
    * @return object containing matched tid user names
    * 
    * @throws UserLocatorException if search fails or no matches found.
    * @throws TuarsException if error returned by the Tuars server while
    *             searching for user.
    * @throws NullValueException if a required session value is null
    * @throws NullSessionException if Tuars object does not exist in session
    *             object
    */
   
   public ArrayList Search(HttpServletRequest request, PreviousSearchValues previousSearchValues)
      throws UserLocatorException, TuarsException, NullValueException, NullSessionException {
      // Search saves whatever criteria the request carries into previousSearchValues before
      // searching, so ReSearch can repeat the same search later from those saved values.
      String methodName = "Search(HttpServletRequest,PreviousSearchValues)";
      String data [];
      String filter = null;
      ArrayList matches;
  
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,className,methodName);

      // Save search input values from the user in the previousSearchValues object
      
      if (previousSearchValues == null)
      {
        throw new UserLocatorException("BIMS0062E");
      }
      
      // Populate name
      filter = null; 
      // A missing __USERNAME__ leaves the saved filter as it was, but the search itself still runs
      // with a null filter, which doTheSearch widens to "*".
      filter  = request.getParameter("__USERNAME__");
      if (filter != null)
      {
        previousSearchValues.setSearchFilter(filter);
      }
      
       // Populate user profile
      data = null;
      String selectedProfilesIndices = request.getParameter("SelectedProfilesIndices");
      
      // Indices into the session profile list take precedence over profile names posted directly;
      // a blank index string falls back to the posted names.
      if (selectedProfilesIndices != null && !selectedProfilesIndices.trim().equals("")) {
         data = getProfiles(request, selectedProfilesIndices);
      }
      else {
         data = request.getParameterValues("SearchSelectedUserProfiles");
      }
      
      // A null profile array leaves the saved profiles unchanged, yet doTheSearch still receives
      // null and rejects it with BIMS0063E.
      if (data != null) {
        previousSearchValues.setSearchProfiles(data);
      }
      
      try {
         // The catch blocks below only rethrow, so both exception types reach the caller
         // unchanged.
         matches = doTheSearch(request, data, filter);
      }
      catch (UserLocatorException ee) {
      throw ee;
      }
      catch (TuarsException ue) {
         throw ue;
      }
      
      // Return matches
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,className,methodName,
           "Found " + matches.size() + " matches.");
      return matches;
   } // Search

   /**
    * Get the selected user profiles from the profile list kept in session
    * for the current task
    *
    * @param request servlet request object
    * @param selectedProfilesIndices comma separated indices into the profile list
    *
    * @throws NullValueException if a session value is null
    * @throws NullSessionException if session object which has list of profiles is null
    *
    * @return String array with the selected profiles, or null if there is no profile list
    */
   private String[] getProfiles(HttpServletRequest request, String selectedProfilesIndices)
      throws NullValueException, NullSessionException {
      String methodName = "getProfiles";

      // The task name picks which session list the indices refer to; an unknown, blank or missing
      // task yields null rather than an error.
      String currentTask = request.getParameter("currentTask");
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L, className, methodName,
            "currentTask=" + currentTask + ", selectedProfiles=" + selectedProfilesIndices);

      Vector selectedProfiles = null;
      if (currentTask != null && !currentTask.trim().equals("")) {

         ArrayList listProfiles = null;
         if (currentTask.equals("MANAGE_USERS")) {
            listProfiles = (ArrayList) TidUtilities.getSessionAttribute(request, "ManageUsersUserProfiles");
         }
         else if (currentTask.equals("DELETE_USERS")) {
            listProfiles = (ArrayList) TidUtilities.getSessionAttribute(request, "DeleteUsersUserProfiles");
         }
         else if (currentTask.equals("CHANGE_USER_AUTHORIZATIONS")) {
            listProfiles = (ArrayList) TidUtilities.getSessionAttribute(request, "ManageRolesUserProfiles");
         }
         else if (currentTask.equals("MANAGE_SECURITY_MEMBERSHIP")) {
            listProfiles = (ArrayList) TidUtilities.getSessionAttribute(request, "ManageSecgrpUserProfiles");
         }
         else if (currentTask.equals("RESET_USERS_PASSWORD")) {
            listProfiles = (ArrayList) TidUtilities.getSessionAttribute(request, "ChangePwdUserProfiles");
         }

         if (listProfiles != null) {
            selectedProfiles = new Vector();
            // Indices are comma separated and empty tokens are skipped, so "0,,2" selects list
            // entries 0 and 2. A non-numeric token throws NumberFormatException and an index past
            // the end of the list throws IndexOutOfBoundsException.
            StringTokenizer token = new StringTokenizer(selectedProfilesIndices,",");
            while (token.hasMoreTokens()) {
               String tmpRole = token.nextToken();
               if (!tmpRole.trim().equals("")) {
                  selectedProfiles.add((String)listProfiles.get(Integer.parseInt(tmpRole)));
               }
            }
         }
         else
            if (trcLogger.isLoggable(16L)) {
               trcLogger.trace(16L, className, methodName,
                  "profile List in session is NULL");
            }
      }

      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName,
            "selectedProfiles="+selectedProfiles);
      }

      // Null, not an empty array, signals that there was no task or no profile list, so the caller
      // can tell that apart from an empty selection.
      if (selectedProfiles != null)
         return (String[])selectedProfiles.toArray(new String[0]);
      else
         return null;
   } // getProfiles


   /**
    * Search for a tid user again, using the values saved from the previous search.
    * 
    * @param request servlet request object
    * @param previousSearchValues values saved from the previous search
    * 
    * @return object containing matched tid user names
    * 
    * @throws UserLocatorException if search fails or no matches found.
    * @throws TuarsException if error returned by the Tuars server while searching for user.
    * @throws NullValueException if a required session value is null
    * @throws NullSessionException if Tuars object does not exist in session object
    */
   
   public ArrayList ReSearch(HttpServletRequest request, PreviousSearchValues previousSearchValues)
      throws UserLocatorException, TuarsException, NullValueException, NullSessionException {
       String methodName = "ReSearch";
      ArrayList matches;
  
      if (trcLogger.isLoggable(4L))
      {
         trcLogger.entry(4L,className,methodName);
      }
      
      // Uses only the values saved by an earlier Search; a null previousSearchValues fails here
      // with a NullPointerException rather than a UserLocatorException.
      matches = doTheSearch(request, previousSearchValues.getSearchProfiles(), previousSearchValues.getSearchFilter());

      if (trcLogger.isLoggable(4L))
      {
        trcLogger.exit(4L,className,methodName, "Found " + matches.size() + " matches.");
      }

      return matches;
   } // ReSearch


   /**
    * Runs the Tuars search for the given profiles and name filter. On success the matches and the
    * filter used are stored in the session and the matches are returned. It never returns null or
    * an empty list; those cases are thrown as BIMS0009E.
    */
   private ArrayList doTheSearch (HttpServletRequest request, String data[], String filter)
     throws UserLocatorException, TuarsException, NullValueException, NullSessionException {
      String methodName = "doTheSearch";
      if (trcLogger.isLoggable(4L))
      {
      trcLogger.entry(4L,className,methodName);
      }

      ArrayList matches = null;

      // * is valid as searchString, if no user filter was provided.
      if (filter == null || filter.equals("")) {
         // Both a null and an empty filter become "*", so a search with profiles but no name
         // matches every user in those profiles.
         filter = new String("*");
      }
        
      // At least one profile is required and only the first entry is checked for emptiness, so a
      // zero-length array throws ArrayIndexOutOfBoundsException.
      if (data!=null && !data[0].equals("")) {

         Tuars tuars = (Tuars)TidUtilities.getSessionAttribute(request, "TuarsInSession");

            // Check filter/prompt values, search for users.
       // Transform array of user profiles into a ArrayList
       ArrayList arrayUsrProfiles = new ArrayList(Arrays.asList(data));
       
       // Clears the old matches before searching so that a failed or empty search leaves no stale
       // results in the session.
       TidUtilities.removeSessionAttribute(request, "SearchMatches");

         try {
            matches = tuars.locateUser(arrayUsrProfiles, filter);
       if (matches == null || matches.size() == 0) {
          throw new UserLocatorException("BIMS0009E");
      }
      //  save user names in session
      TidUtilities.setSessionAttribute(request, "SearchMatches", matches);
         } catch (TuarsConnectionException tue) {
            // catch this again to display proper error message
            msgLogger.message(4L,className,methodName,
            "BIMS0087E", tue.getMessage());
            // Connection failures are logged and turned into BIMS0103E; every other Tuars error is
            // logged and rethrown as it is.
            UserLocatorException userLocatorException = new UserLocatorException("BIMS0103E");
        throw userLocatorException;
      } catch (TuarsException ue) {
        msgLogger.message(4L,className,methodName,
            "BIMS0087E", ue.getMessage());
        throw ue;
      }

      // save username in session
      TidUtilities.setSessionAttribute(request, "__USERNAME__", filter);
        
      }
      else
      {
      throw new UserLocatorException("BIMS0063E");
      }

      if (trcLogger.isLoggable(4L))
      {
        trcLogger.exit(4L,className,methodName,
            "Found " + matches.size() + " matches.");
        }
        
      return matches;
   } // doTheSearch

  /**
   * Declared after the methods but initialised before the constructor body runs, so the loggers
   * are ready when the constructor sets the message file.
   */
  private String className = "UserLocator";

   private TidLogger logger = new TidLogger("servlet");
   private RASITraceLogger trcLogger = logger.getTrcLogger();
   private RASIMessageLogger msgLogger = logger.getMsgLogger();

}
