package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.bim.utils.SendMail;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Each call overwrites the per-request fields (userCred, tuars, accountlist, locale), and the
 * private helpers read them rather than taking parameters. Every public method must therefore set
 * them before it calls setPwdandsendEmail, sendEmail or parseEmailaddr. The helpers see only the
 * values from the most recent call on this instance.
 */
public class PasswordManager {

   private static final String copyRight = "(C) Copyright Sample Vendor 2001.";

   private static final String sccsId = "@(#)62       1.35  src/tim/com/ibm/bim/servlet/PasswordManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/14/01 15:12:41";

   private String className = "PasswordManager";
   private RASITraceLogger trcLogger;
   private RASIMessageLogger msgLogger;
   private UserCredentials userCred = null;
   private Tuars tuars = null;
   private ArrayList accountlist = null;
   private String compName = null;
   private Locale locale;

   /**
    * Uses the loggers held in TimServlet's static fields, so TimServlet must have set them before
    * any instance is built. The message file is set on that shared logger, not on a private copy.
    */
   public PasswordManager() {
      this.trcLogger = TimServlet.trcLogger;
      this.msgLogger = TimServlet.msgLogger;
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
   }

   public String GetAccountTypes(HttpServletRequest request) {
      // stub method
      return "BIMS0000I";
   }

   /**
    * Resolves the target user for an administrator password reset, either typed in (currentAction
    * "GO") or picked from the list Search left in the session. Returns BIMS0000I only when
    * CommonName was stored for the target.
    */
   public String GetPwdInfo(HttpServletRequest request)
    throws NullValueException, NullSessionException {
      String methodName = "GetPwdInfo";

      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName);

      String returnCode = "BIMS0000I";

      /* check for authority to execute this method, regardless of who the button came from */
      if (!TaskAZNManager.isAuthorized(request, "RESET_USERS_PASSWORD")) {
         returnCode = "BIMS0025E";
         if (trcLogger.isLoggable(4L))
            trcLogger.entry(4L,
             className, methodName, returnCode);
         return returnCode;
      }

      /* the user may have selected a target user from a list or
          entered a target user in the UserID field; below, we
          retrieve the relevant values from the form
          REQUEST */
      String searchComlogin = null;
      String searchRegistryuuid = null;
      String searchRealname = null;
      String searchUserprofile = null;
      String currentAction = request.getParameter("currentAction");

      if (currentAction.equals("GO")) {
         /* user entered userid in UserID field */
         searchComlogin = request.getParameter("CommonName");
      } else {
         /* user selected a userid from the list of possible userids
             determine which values the user selected in searchresults.jsp:
             the selected id index is the position in the list
             of the userid selected.  this number is used to retrieve
             the real name and user profile */
         String selectedIndexString = request.getParameter("SelectedUserNameAndProfileIndex");

         if (selectedIndexString != null && !selectedIndexString.trim().equals("")) {
            // The index points into the SearchMatches list that Search stores when it returns
            // BIMS0015I. A value that is not a number, or is out of that list's range, throws here
            // instead of producing a return code.
            int selectedIndex = Integer.parseInt(selectedIndexString);

            HashMap searchMatch =
             (HashMap) (((ArrayList) TidUtilities.
             getSessionAttribute(request, "SearchMatches")).
             get(selectedIndex));
            searchRealname = (String)searchMatch.get("real_name");
            searchUserprofile = (String)searchMatch.get("user_profile");
            searchComlogin = (String)searchMatch.get("sso_login");
         } else {
            returnCode = "BIMS0027E";
            if (trcLogger.isLoggable(4L))
               trcLogger.entry(4L,
                className, methodName, returnCode);
            return returnCode;
         }
      }

      if (searchComlogin == null || searchComlogin.equals("")) {
         returnCode = "BIMS0009E";
         msgLogger.message(1L, className, compName, returnCode);
      } else {
         /* user selected userid from list, and values are resolved below:
             set the session userprofile and commonname so that change password 
             is reflective of the input search */
         if (currentAction.equals("GO")) {
            // These are cleared before the Tuars check, so a rejected target leaves no earlier
            // target behind. UserProfile and __USERNAME__ are not set again on this path;
            // parseEmailaddr then takes the "common name only" case for this user.
            TidUtilities.removeSessionAttribute(request, "CommonName");
            TidUtilities.removeSessionAttribute(request, "__USERNAME__");
            TidUtilities.removeSessionAttribute(request, "UserProfile");
            /* if the request came from within the servlet, then the        */
            /* previous search string must be preserved for later screens.  */
            PreviousSearchValues pwdPreviousSrch = new PreviousSearchValues();
            pwdPreviousSrch.setSearchComlogin(searchComlogin);
            TidUtilities.setSessionAttribute(request, "pwdPreviousSrch", pwdPreviousSrch);

            /* only go to Tuars (TIM server) if we came here by using 
                "CommonName" as the direct userid for the form, and 
                need to verify that the user steps are ok to process
                */
            tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");
            try
            {
              // searchRegistryuuid is always null here, so only the login name picks the profiles.
              AbstractList userprofiles = tuars.getUserProfiles(searchComlogin, searchRegistryuuid);
              //check if one of the target's user profiles is among
              //the profiles the logged-in user may change passwords for
              ArrayList authorizedUserProfiles = (ArrayList)TidUtilities.getSessionAttribute(request,"ChangePwdUserProfiles");
              Iterator iter = userprofiles.iterator();
              boolean match = false;
              String t_user_profile = null;
              while(iter.hasNext())
              {
                 t_user_profile = (String)iter.next();
                 if(authorizedUserProfiles.contains(t_user_profile))
                 {
                   match = true;
                   break;
                 }
              }
              // An empty profile list also ends here: the target needs at least one profile found
              // in ChangePwdUserProfiles.
              if(match == false)
                {
                  returnCode = "BIMS0100E";
                }
            }
            catch (TuarsConnectionException e) {
              msgLogger.message(4L, className, methodName, "BIMS0103E",e);
              returnCode = "BIMS0103E";
            }
            catch (TuarsException e) {
              returnCode = "BIMS0107E";
              msgLogger.message(4L, className, compName,
                    (returnCode + e.getMessage()));
            }
            // Any Tuars failure or failed profile match changes returnCode, so CommonName is
            // stored only when the target passed every check above.
            if (returnCode.equals("BIMS0000I")) {
              TidUtilities.setSessionAttribute(request,"CommonName", searchComlogin);
            }
         } else {
            /* if the request came from searchresults.jsp, then the 
                userprofile and common name were resolved above - set the session
                variables accordingly */
            TidUtilities.setSessionAttribute(request,"CommonName", searchComlogin);
            TidUtilities.setSessionAttribute(request,"UserProfile", searchUserprofile);
            TidUtilities.setSessionAttribute(request,"__USERNAME__", searchRealname);
            TidUtilities.removeSessionAttribute(request, "RESET_WHICH_PASSWORD");
            TidUtilities.removeSessionAttribute(request, "accountSelect");
            // A user picked from the list starts with the expire-on-first-login box checked and no
            // earlier account choice. Both are read back when the reset form is shown again.
            TidUtilities.setSessionAttribute(request,"EXPIRE_FIRST_TIME", "checked");
         }
      }
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + returnCode);
      return returnCode;
   }

   /**
    * Runs the UserLocator search and stores the outcome in the session. No match gives BIMS0009E.
    * One match stores the target and returns BIMS0000I. Several matches are kept under
    * SearchMatches and BIMS0015I is returned, so that GetPwdInfo can resolve the pick later.
    */
   public String Search(HttpServletRequest request) 
    throws NullValueException, NullSessionException {
      String methodName = "Search";
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName);

      String returnCode = null;

      /* check for authority to execute this method, regardless of who the button came from */
      if (!TaskAZNManager.isAuthorized(request, "RESET_USERS_PASSWORD")) {
         returnCode = "BIMS0025E";
         if (trcLogger.isLoggable(4L))
            trcLogger.entry(4L,
             className, methodName, returnCode);
         return returnCode;
      }

      /* go through the regular search routines, because the user has not yet been
         selected */
      PreviousSearchValues pwdPreviousSrch = new PreviousSearchValues();

      try {
         UserLocator tl = new UserLocator();
         /* get list of matches back from user locator, save them to the session,   */
         /* so that if multiple matches are returned, we can have a method          */
         /* use them to present matches to the user, and they do not have to 
             be passed around as parms */
         ArrayList searchMatches = tl.Search(request, pwdPreviousSrch);
         // The search values are kept for the next screens. The UserLocatorException path below
         // stores them too, so the form can be filled in again after an error.
         TidUtilities.setSessionAttribute(request, "pwdPreviousSrch", pwdPreviousSrch);

         int matchesListSize = searchMatches.size();
         if (matchesListSize == 0) {
            /* userlocator did not find anything, so set a 
                descriptive message accordingly */
            returnCode = "BIMS0009E";
         } else if (matchesListSize == 1) {
            /* one match found - go ahead and be done with it
                by setting session variables accordingly */
            HashMap searchMatch = (HashMap) searchMatches.get(0);
            TidUtilities.setSessionAttribute(request,"UserProfile",
             searchMatch.get("user_profile"));
            TidUtilities.setSessionAttribute(request,"CommonName",
             searchMatch.get("sso_login"));
            TidUtilities.setSessionAttribute(request,"__USERNAME__",
             searchMatch.get("real_name"));
            returnCode = "BIMS0000I";
         } else if (matchesListSize > 1) {
            /* if user Locator returned more than one match,
                dont store them into individual member 
                variables; instead, let caller re-invoke
                this method return code to signify that
                case */
            returnCode = "BIMS0015I";
            // store results in the session
            TidUtilities.setSessionAttribute(request, "SearchMatches",
             searchMatches);
         }
      } catch (UserLocatorException ex) {
         /* somewhere in the searchMatches logic, an exception occurred; get
             user locator to return the descriptive errorid from the message
             it was going to display */
         TidUtilities.setSessionAttribute(request, "pwdPreviousSrch", pwdPreviousSrch);
         // UserLocatorException carries a message id, not free text, and that id is returned as
         // this method's code.
         returnCode = ex.getMessage();
         msgLogger.message(4L, this, compName, returnCode);
      } catch (TuarsException ex) {
         TidUtilities.setSessionAttribute(request, "currentMessage", ex.getMessage());
         returnCode = "BIMS9999E";
         msgLogger.message(4L, className, 
          methodName, "BIMS0073E", ex.getMessage());
      }

      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + returnCode);
      return returnCode;
   }

   /**
    * Resets the password of the target stored in CommonName. The order of checks is: both password
    * fields present and equal, a target set, accounts chosen when needed, then Tuars or the
    * directory. Success is BIMS0112I with mail, or BIMS0111I without.
    */
   public String AdminChange(HttpServletRequest request, ServletContext context) 
    throws NullValueException, NullSessionException {
      String methodName = "AdminChange";

      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName);

      String returnCode = "BIMS0000I";

      /* check for authority to execute this method, regardless of who the button came from */
      if (!TaskAZNManager.isAuthorized(request, "RESET_USERS_PASSWORD")) {
         returnCode = "BIMS0025E";
         if (trcLogger.isLoggable(4L))
             trcLogger.exit(4L,
             className, methodName);
         return returnCode;
      }

      String userName = null;
      String newPassword = request.getParameter("NEW_PASSWORD");
      String confirmPassword = request.getParameter("CONFIRM_PASSWORD");
      String resetWhichPassword = request.getParameter("RESET_WHICH_PASSWORD");
      // Each form value is copied into the session, or removed when absent, so a redisplayed form
      // shows this submission and not an older one. An unchecked box sends no parameter at all,
      // which removes the session value.
      if (resetWhichPassword == null) {
         TidUtilities.removeSessionAttribute(request, "RESET_WHICH_PASSWORD");
      } else {
         TidUtilities.setSessionAttribute(request, "RESET_WHICH_PASSWORD", resetWhichPassword);
      }
      String[] accountSelect = request.getParameterValues("accountSelect");
      if (accountSelect == null) {
         TidUtilities.removeSessionAttribute(request, "accountSelect");
      } else {
         TidUtilities.setSessionAttribute(request, "accountSelect", accountSelect);
      }
      String expireFirstTime = request.getParameter("EXPIRE_FIRST_TIME");
      if (expireFirstTime == null) {
         TidUtilities.removeSessionAttribute(request, "EXPIRE_FIRST_TIME");
      } else {
         TidUtilities.setSessionAttribute(request, "EXPIRE_FIRST_TIME", expireFirstTime);
      }

      if (newPassword != null && !newPassword.equals("")) {
         if (confirmPassword != null && !confirmPassword.equals("")) {
            if (newPassword.equals(confirmPassword)) {
               userCred = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");
               tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");
               locale = request.getLocale();

               userName = (String) TidUtilities.getSessionAttribute(request, "CommonName");
               boolean gblpwd = true;

               // Any value other than "ACCOUNTS_PASSWORD", including a missing one, means the
               // global password.
               if ("ACCOUNTS_PASSWORD".equals(resetWhichPassword)) {
                  gblpwd = false;
               }
               // parseEmailaddr reads the userCred and tuars fields, so both must be assigned
               // above before this call. A null or empty result turns off mail and is not treated
               // as an error.
               String emailAddresses = parseEmailaddr(request);
               boolean sendEmail = true;

               if (emailAddresses != null && !emailAddresses.equals("")) {
                  TidUtilities.setSessionAttribute(request, "userEmail", emailAddresses);
               } else {
                  //don't send mail, set the returnCode to BIMS0111I
                  msgLogger.message(1L, className, compName, "BIMS0096I");
                  sendEmail = false;
               }

               if (userName == null) {
                  returnCode = "BIMS0097E";
               } else {
                  // Account passwords need at least one selected account; a first entry that is
                  // empty counts as no selection.
                  if (!gblpwd && (accountSelect == null || accountSelect[0].equals(""))) {
                     returnCode = "BIMS0056E";
                  } else {
                     /* userid value should have been set by the search routine, if one
                         was made at all (this code will be branched to both before and
                         after a search was done
                         (the set password routine will dump out if the id wasnt set
                         before this invocation, so just go ahead and make the call to it) */
                     if (!gblpwd) {
                         // The selection is copied into a list that setPwdandsendEmail passes to
                         // Tuars. null there means the global password.
                         accountlist = new ArrayList(Arrays.asList(accountSelect));
                     } else {
                         accountlist = null;
                     }

                     /*if the user want to reset the password for the tid_admin, we should call the security server*/
                     if (userName.equalsIgnoreCase("tid_admin")) {
                        try
                        {
                           // tid_admin is changed in the directory, not through Tuars, so no Tuars
                           // password check runs and the expire-first-time flag is not applied.
                           DirectoryAccess dirAccess = (DirectoryAccess) TidUtilities.getSessionAttribute(request,"DirAccess");
                           dirAccess.setPassword(dirAccess.findDN(userName), newPassword);
                           if (sendEmail) {
                              sendEmail(request,context, "approved");
                              returnCode = "BIMS0112I";
                           } else {
                              returnCode = "BIMS0111I";
                           }
                        }
                        catch (Exception e) {
                           msgLogger.message(4L, this, compName, 
                              ("BIMS0101E" + e.getMessage()));                        
                           returnCode = "BIMS0101E";
                        }
                     } else {
                        try
                        {
                           if (gblpwd) {
                              // The check runs before anything is set: a rejection throws a
                              // TuarsException, so no password is changed and no mail is sent.
                              this.tuars.checkPasswd(userName, newPassword);
                           } else {
                              /* userid value should have been set by the search routine, if one
                                  was made at all (this code will be branched to both before and
                                  after a search was done
                                  (the set password routine will dump out if the id wasnt set
                                  before this invocation, so just go ahead and make the call to it) */
                              this.tuars.checkPasswd(userName, newPassword, accountlist);
                           }
                           boolean expireFirst = true;
                           // The box is on only when the parameter is present and not empty.
                           if (expireFirstTime == null || expireFirstTime.equals("")) {
                              expireFirst = false;
                           }
                           if (!this.setPwdandsendEmail(request, context, userName, newPassword, expireFirst, sendEmail))
                              returnCode = "BIMS9999E";
                           else if (sendEmail)
                              returnCode = "BIMS0112I";
                           else
                              returnCode = "BIMS0111I";
                        } catch (TuarsConnectionException e) {
                           msgLogger.message(4L, className, methodName, 
                            "BIMS0103E",e);
                           returnCode = "BIMS0103E";
                        } catch (TuarsException ex) {
                           Object args[] = {ex.getMessage()};
                           TidUtilities.setSessionAttribute(request,"currentMessage",
                           TidUtilities.getResourceBundleText("Tuars check password " +
                           "generated errors: " + ex.getMessage(), 
                           "com.ibm.bim.msg.TimMessages",
                           "BIMS0055E",request.getLocale(),args));

                           returnCode = "BIMS9999E";
                           msgLogger.message(4L, this, compName, 
                            "BIMS0055E", ex.getMessage());
                        }
                     }
                  }
               }

            } else {
               returnCode = "BIMS0053E";
            }
         } else {
            returnCode = "BIMS0052E";
         }
      } else {
         returnCode = "BIMS0051E";
      }
      // Success codes are logged at level 1 and everything else at level 4, so a new success code
      // must be added to this test as well.
      if (returnCode.equals("BIMS0112I") || returnCode.equals("BIMS0111I") || returnCode.equals("BIMS0000I")) {
          msgLogger.message(1L, className, compName, returnCode);
      } else {
          msgLogger.message(4L, className, compName, returnCode);
      }


      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + returnCode);
      return returnCode;
   }

   /**
    * Lets the signed-in user change their own password after proving the old one. actionType is
    * the task name checked for authority. Success is BIMS0060I with mail, or BIMS0059I without.
    */
   public String UserChange(HttpServletRequest request, ServletContext context, String actionType) 
    throws NullValueException, NullSessionException {
      String methodName = "UserChange";

      if (trcLogger.isLoggable(4L))
       trcLogger.entry(4L,
        className, methodName);

      String returnCode = "BIMS0000I";

      /* check for authority to execute this method, regardless of who the button came from */
      if (!TaskAZNManager.isAuthorized(request, actionType)) {
         returnCode = "BIMS0025E";
         if (trcLogger.isLoggable(4L))
             trcLogger.exit(4L,
             className, methodName);
         return returnCode;
      }
      String userName = null;
      String userDN = null;
      String oldPassword = request.getParameter("OLD_PASSWORD");
      String newPassword = request.getParameter("NEW_PASSWORD");
      String confirmPassword = request.getParameter("CONFIRM_PASSWORD");
      String changeWhichPassword = request.getParameter("CHANGE_WHICH_PASSWORD");
      if (changeWhichPassword == null) {
         TidUtilities.removeSessionAttribute(request, "CHANGE_WHICH_PASSWORD");
      } else {
         TidUtilities.setSessionAttribute(request, "CHANGE_WHICH_PASSWORD", changeWhichPassword);
      }
      String[] accountSelect = request.getParameterValues("accountSelect");
      if (accountSelect == null) {
         TidUtilities.removeSessionAttribute(request, "accountSelect");
      } else {
         TidUtilities.setSessionAttribute(request, "accountSelect", accountSelect);
      }

      if (oldPassword != null && !oldPassword.equals("")) {
         if (newPassword != null && !newPassword.equals("")) {
            if (confirmPassword != null && !confirmPassword.equals("")) {
               if (newPassword.equals(confirmPassword)) {
                  userCred = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");
                  tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");

                  locale = request.getLocale();
                  // The account changed is the signed-in user's own, taken from the session
                  // credentials. A target chosen earlier in the session is never used here.
                  userName = userCred.getUserName();
                  boolean gblpwd = true;

                  if ("ACCOUNTS_PASSWORD".equals(changeWhichPassword)) {
                     gblpwd = false;
                  }

                  /* the notice goes to the user's own addresses: drop the target
                      that an earlier task in this window left in the session */
                  TidUtilities.removeSessionAttribute(request, "CommonName");
                  TidUtilities.removeSessionAttribute(request, "UserProfile");
                  // With CommonName and UserProfile removed, parseEmailaddr takes its third case
                  // and reads the addresses held in userCred. That is why userCred is assigned
                  // above first.
                  String emailAddresses = parseEmailaddr(request);
                  boolean sendEmail = true;

                  if (emailAddresses != null && !emailAddresses.equals("")) {
                     TidUtilities.setSessionAttribute(request, "userEmail", emailAddresses);
                  } else {
                     //don't send mail, set the returnCode to BIMS0059I
                     msgLogger.message(1L, className, compName, "BIMS0096I");
                     sendEmail = false;
                  }

                  DirectoryAccess dirAccess = (DirectoryAccess) TidUtilities.getSessionAttribute(request,"DirAccess");
                  userDN = userCred.getUserDN();
                  boolean passwordflag = false;
                  try {
                     // Both a wrong old password and a directory error leave passwordflag false.
                     passwordflag = dirAccess.comparePassword(userDN, oldPassword);
                  }
                  catch (Exception e) {
                     msgLogger.message(4L, this, compName, 
                           ("BIMS0101E" + e.getMessage()));                        
                     returnCode = "BIMS0101E";
                  }

                  if (!passwordflag) {                        
                     // A directory error has already set BIMS0101E; only a plain mismatch becomes
                     // BIMS0054E.
                     if (returnCode.equals("BIMS0000I"))
                        returnCode = "BIMS0054E";
                  } else {
                     if (userName == null) {
                        returnCode = "BIMS0006E";
                     } else {
                        if (!gblpwd && (accountSelect == null || accountSelect[0].equals(""))) {
                           returnCode = "BIMS0056E";
                        } else {
                           /* userid value should have been set by the search routine, if one
                               was made at all (this code will be branched to both before and
                               after a search was done
                               (the set password routine will dump out if the id wasnt set
                               before this invocation, so just go ahead and make the call to it) */
                           if (!gblpwd) {
                              accountlist = new ArrayList(Arrays.asList(accountSelect));
                           } else {
                              accountlist = null;
                           }

                           /*if the user want to change the password for the tid_admin, we should call the security server*/
                           if (userName.equalsIgnoreCase("tid_admin")) {
                              try
                              {
                                 dirAccess.setPassword(userDN, newPassword);
                                 if (sendEmail) {
                                    sendEmail(request, context, "approved");
                                    returnCode = "BIMS0060I";
                                 } else {
                                    returnCode = "BIMS0059I";
                                 }
                              }
                              catch (Exception e) {
                                 msgLogger.message(4L, this, compName, 
                                       ("BIMS0101E" + e.getMessage()));                        
                                 returnCode = "BIMS0101E";
                              }
                           } else {
                              try
                              {
                                 if (gblpwd) {
                                    this.tuars.checkPasswd(userName, newPassword);
                                 } else {
                                    /* userid value should have been set by the search routine, if one
                                        was made at all (this code will be branched to both before and
                                        after a search was done
                                        (the set password routine will dump out if the id wasnt set
                                        before this invocation, so just go ahead and make the call to it) */
                                    this.tuars.checkPasswd(userName, newPassword, accountlist);
                                 }

                                 emailAddresses = parseEmailaddr(request);

                                 // A user changing their own password never gets the
                                 // expire-on-first-login flag.
                                 if (!this.setPwdandsendEmail(request, context, userName, newPassword, false, sendEmail))
                                    returnCode = "BIMS9999E";
                                 else if (sendEmail)
                                    returnCode = "BIMS0060I";
                                 else
                                    returnCode = "BIMS0059I";

                              } catch (TuarsConnectionException e) {
                                 msgLogger.message(4L, className, methodName, "BIMS0103E",e);

                                 returnCode = "BIMS0103E";
                              } catch (TuarsException ex) {
                                 Object args[] = {ex.getMessage()};
                                 TidUtilities.setSessionAttribute(request,"currentMessage",
                                 TidUtilities.getResourceBundleText("Tuars check password " +
                                 "generated errors: " + ex.getMessage(), 
                                 "com.ibm.bim.msg.TimMessages",
                                 "BIMS0055E",request.getLocale(),args));

                                 returnCode = "BIMS9999E";
                                 msgLogger.message(4L, this, compName, 
                                  "BIMS0055E", ex.getMessage());
                              }
                           }
                        }
                     }
                  }

               } else {
                  returnCode = "BIMS0053E";
               }
            } else {
               returnCode = "BIMS0052E";
            }
         } else {
            returnCode = "BIMS0051E";
         }
      } else {
         returnCode = "BIMS0050E";
      }
      if (returnCode.equals("BIMS0060I") || returnCode.equals("BIMS0059I") 
          || returnCode.equals("BIMS0000I")) {
          msgLogger.message(1L, className, compName, returnCode);
      } else {
          msgLogger.message(4L, className, compName, returnCode);
      }


      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + returnCode);
      return returnCode;
   }

   /**
    * Sets the signed-in user's password for the "LDAP" account only, with no mail. The session
    * credential takes the new password only when the result is still BIMS0091I.
    */
   public String UserChangeLdapPassword(HttpServletRequest request, ServletContext context)
    throws NullValueException, NullSessionException {
      String methodName = "UserChangeLdapPassword";

      String userName = null;
      String userDN = null;
      String newPassword = null;
      String confirmPassword = null;
      String accountName = "LDAP";
      // This local variable hides the field of the same name. parseEmailaddr, which reads the
      // field, is not called from this method.
      UserCredentials userCred = null;
      String returnCode = "BIMS0091I";

      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Entry");      

      newPassword = request.getParameter("NEW_PASSWORD");
      confirmPassword = request.getParameter("CONFIRM_PASSWORD");

      if (newPassword != null && !newPassword.equals("")) {
         if (confirmPassword != null && !confirmPassword.equals("")) {
            if (newPassword.equals(confirmPassword)) {
               try {
                  userCred = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");
                  userName = userCred.getUserName();
                  userDN = userCred.getUserDN();

                  tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");

                  // This assignment also makes setPwdandsendEmail call the per-account form of
                  // setPasswd.
                  accountlist = new ArrayList();
                  accountlist.add(accountName);                  
                  // For tid_admin no Tuars call is made; returnCode stays BIMS0091I and only the
                  // stored credential is updated below.
                  if (!userName.equalsIgnoreCase("tid_admin")) {                      
                     tuars.checkPasswd(userName, newPassword, accountlist);
                     if (!setPwdandsendEmail(request, context, userName, newPassword, false, false))
                        returnCode = "BIMS9999E";
                  } 
                  // Keeps the session credential in step with the new password, so later directory
                  // calls made with it still work.
                  if (returnCode.equals("BIMS0091I"))
                     userCred.setPassword(newPassword);
               }
               catch (IllegalStateException ex) {
                  System.out.println("Session already invalid");
                  returnCode = "BIMS0006E";
               }
               catch (TuarsConnectionException e) {
                  msgLogger.message(4L, className, compName, "BIMS0103E",e);
                  returnCode = "BIMS0103E";
               }
               catch (TuarsException ex) {
                  Object args[] = {ex.getMessage()};
                  TidUtilities.setSessionAttribute(request,"currentMessage",
                     TidUtilities.getResourceBundleText("Tuars check password " +
                     "generated errors: " + ex.getMessage(), 
                     "com.ibm.bim.msg.TimMessages",
                     "BIMS0055E",request.getLocale(),args));

                  returnCode = "BIMS9999E";
                  msgLogger.message(4L, this, compName, 
                   "BIMS0055E", ex.getMessage());
               }
            } else {
                returnCode = "BIMS0053E";
            }
         } else {
             returnCode = "BIMS0052E";
         }
      } else {
          returnCode = "BIMS0051E";
      }

      if (returnCode.equals("BIMS0091I")) {
         msgLogger.message(1L, className, compName, returnCode);        
      } else {
         msgLogger.message(4L, className, compName, returnCode);
      }

      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Exit");      
      
      return returnCode;
   }

   /* returns false when the server refused the password; the message is then in "currentMessage" */
   private boolean setPwdandsendEmail(HttpServletRequest request, ServletContext context, String userName,
   String newPassword, boolean expFirstLog, boolean sendEmail) {
      String methodName = "setPwdandsendEmail";
      boolean passwordSet = true;
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Entry");         
      // The setPasswd form is chosen by the accountlist field, which the caller must have set for
      // this request. null means the global password; a list means those accounts.
      try
      {
         /* set password to method with lists for both admin and change
            cases
            (the set password routine will dump out if the id wasnt set
            before this invocation, so just go ahead and make the call to it) */
         if (accountlist == null)
            this.tuars.setPasswd(userName, newPassword, expFirstLog);
         else
            this.tuars.setPasswd(userName, newPassword, expFirstLog, accountlist);
         if (sendEmail) {
             this.sendEmail(request, context, "approved");
         }
      } catch (TuarsException ex) {
         Object args[] = {ex.getMessage()};
         TidUtilities.setSessionAttribute(request,"currentMessage",
         TidUtilities.getResourceBundleText("Tuars set password " +
         "generated errors: " + ex.getMessage(), 
         "com.ibm.bim.msg.TimMessages",
         "BIMS0058E",request.getLocale(),args));

         msgLogger.message(4L, className, compName, 
          "BIMS0058E", ex.getMessage());
         // A failed set still sends mail when mail is on, with status "rejected" in place of
         // "approved".
         if (sendEmail) {
             this.sendEmail(request, context, "rejected");
         }
         passwordSet = false;
      }

      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName);                  
      return passwordSet;
   }

   /**
    * The mail goes to the session's userEmail using the locale field, so callers set both before
    * this. Any failure is only logged, and the password result is unchanged.
    */
   private void sendEmail(HttpServletRequest request, ServletContext context,
   String status) {
      String methodName = "sendEmail";
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Entry");         
      try
      {
         SendMail sendMail = new SendMail();
         sendMail.SendChangePasswordEmail((ConfigInfo) (context.getAttribute("configInfoBean")),
                                          (String) TidUtilities.getSessionAttribute(request,"userEmail"),
                                          status, locale);
      } catch (Exception ex) {
         msgLogger.message(4L, className, compName, 
          "SendMail" + ex.getMessage());                        
      }
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName);
   }

   /**
    * Builds the notice address list, preferring the session target over the signed-in user. With
    * CommonName and UserProfile set, the addresses come from that one profile. With only
    * CommonName set, every profile of that user is tried. With neither, the addresses in userCred
    * are used. Returns null when nothing is found.
    */
   private String parseEmailaddr(HttpServletRequest request)
    throws NullValueException, NullSessionException {
      String methodName = "parseEmailaddr";
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Entry");      

      boolean isCommonName = false;
      boolean isUserPfl = false;
      StringBuffer emailaddress = new StringBuffer();
      String emailaddresses = null;
      AbstractList userProfileList = null;
      String searchRegistryuuid = null;
      String common_name = null;
      String user_profile = null;
      common_name = (String) TidUtilities.querySessionAttribute(request, "CommonName");
      user_profile = (String) TidUtilities.querySessionAttribute(request, "UserProfile");
      if (common_name != null && !common_name.equals("")) {
          isCommonName = true;
      }
      if (user_profile != null && !user_profile.equals("")) {
          isUserPfl = true;
      }
      //case 1: user profile and common name is present
      if (isCommonName && isUserPfl) {            
            emailaddresses = getEmailaddrfromUserAttr(user_profile, common_name);
      } else if (isCommonName) {
            //case 2: only common name is present
          try {
             // Addresses from all profiles are joined with ",". A profile with no mail address is
             // skipped.
             userProfileList = tuars.getUserProfiles(common_name, searchRegistryuuid);
             for (int i=0; i < userProfileList.size(); i++) {
                String emailAddressesTemp = getEmailaddrfromUserAttr((String)userProfileList.get(i), common_name);
                if (emailAddressesTemp != null) {
                     emailaddress.append(emailAddressesTemp);
                     emailaddress.append(",");
                 }
             }
             //insert a line break before the last character
             int emailFoundLength = emailaddress.length();
             // A newline is inserted before the final comma, so "a@x,b@y," becomes "a@x,b@y\n,". A
             // length of 0 means no profile gave an address, and the result stays null.
             if (emailFoundLength > 1) {                                 
                  emailaddress.replace(emailFoundLength-1,
                 emailFoundLength-1, "\n");
                emailaddresses = emailaddress.toString();
             }  
          } catch (TuarsException te) {
                 msgLogger.message(4L, className, compName, 
                    ("BIMS0074E" + te.getMessage()));    
           }   
            
            
      } else {
            //case 3. take local credential
            ArrayList username_emailaddress = userCred.getEmailAddresses();
            // Same joining as above: the list [a@x, b@y] gives "a@x,b@y\n,". An empty or missing
            // list leaves the result null.
            if (username_emailaddress != null && !username_emailaddress.isEmpty()) {
                for (Iterator iter = username_emailaddress.iterator(); iter.hasNext();) {
                   emailaddress.append(iter.next() + ",");
                }
                //insert a line break before the trailing ","
                emailaddress.replace(emailaddress.length()-1,
                 emailaddress.length()-1, "\n");
                emailaddresses= emailaddress.toString();
            } 
      }
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + emailaddresses);               
      return emailaddresses;
   }     

   /**
    * Reads the "mail_address" attribute of one profile. Returns null when the attribute is absent
    * or Tuars fails; the failure is logged as BIMS0074E.
    */
   private String getEmailaddrfromUserAttr(String userProfile, String common_name) {
      String methodName = "getEmailaddrfromUserAttr";
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L,
          className, methodName, "Entry");      

      StringBuffer emailaddress = new StringBuffer();
      String emailaddresses = null;
      //get the mail address from user profile
      try {
           HashMap mail_address = (HashMap) tuars.getUserAttrs(userProfile, common_name).get("mail_address");


           if (mail_address != null) {
                // The attribute map says whether attr_value is a list, and a list is joined the
                // same way as in parseEmailaddr ("a@x,b@y\n,").
                if (((Boolean) mail_address.get("is_array_list")).booleanValue() == true) {
                     ArrayList mail_address_list = (ArrayList) mail_address.get("attr_value"); 
                     for (Iterator iter = mail_address_list.iterator(); iter.hasNext();) {
                         emailaddress.append(iter.next() + ",");
                     }
                     //insert a line break before the trailing ","
                     emailaddress.replace(emailaddress.length()-1,
                         emailaddress.length()-1, "\n");
                     emailaddresses= emailaddress.toString();
                 } else {
                      // A single value is returned as it is, without a trailing comma or newline.
                      emailaddresses = (String)mail_address.get("attr_value");
                 }
            }
      } catch (TuarsException te)
      {
           msgLogger.message(4L, className, compName, 
              "BIMS0074E", ( te.getMessage()));
      }
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L,
          className, methodName, "returning: " + emailaddresses);      
      return emailaddresses;
   }
}
