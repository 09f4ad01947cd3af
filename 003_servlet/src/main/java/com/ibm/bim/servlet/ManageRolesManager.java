/*
 * Drives a web task that lets an authorized administrator find a user, confirm who they are, and
 * edit that user's directory roles, returning a message code string from each step. The expected
 * order is Search or Confirmation, then ConfirmationOk, then any number of ChangeRole calls, then
 * Process. Search or Confirmation verifies the chosen user through isTIDUser, which leaves the
 * expanded DN in the userDN field. ConfirmationOk reads the user's roles for that DN and stores
 * three role descriptor lists in the session. ChangeRole edits Role objects inside those stored
 * lists in place, and Process writes any flagged changes back to the directory for the same
 * userDN.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountType;
import com.ibm.bim.servlet.accountSchema.DescriptorUtils;
import com.ibm.bim.servlet.accountSchema.IdentityDescriptorBuilder;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.domainRole.DomainRole;
import com.ibm.bim.servlet.domainRole.Role;
import com.ibm.bim.servlet.domainRole.RoleDescriptorEngine;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds one piece of per-instance state, userDN, which carries the verified user from the search
 * or confirmation step into the role steps, so those steps must run on the same instance.
 */
public class ManageRolesManager {
    private static final String copyRight =
    "(C) Copyright Example Vendor 2001.";

    private static final String sccsId =
    "@(#)" +
    "60       " +
    "1.27  " +
    "" +
    "src/tim/com/ibm/bim/servlet/ManageRolesManager.java, timr1_servlet, tim_1.1, ECS_20011024B " +
    "9/13/01 19:26:23" +
    "" +
    "";

    /**
     * Set only by isTIDUser and read by ConfirmationOk and Process; while it is null,
     * ConfirmationOk builds no role descriptors.
     */
    private String userDN = null;

    private String className = "ManageRolesManager";

    /**
     * Every method traces entry and exit at level 4L and detailed values at level 16L, each
     * guarded by isLoggable so that trace strings are only built when tracing is on.
     */
    private TidLogger logger = new TidLogger("servlet");
    private RASITraceLogger trcLogger = logger.getTrcLogger();
    private RASIMessageLogger msgLogger = logger.getMsgLogger();

    public ManageRolesManager() {
        // make sure the TIM message catalog is used
        msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    }

    /**
    *
    *  Retrieve the user to be changed
    *
    */
    public String Confirmation(HttpServletRequest req, ServletContext sc) throws NullValueException, NullSessionException {
        String methodName = "Confirmation";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }

        // Each public method starts from a success code and overwrites it with the code of the
        // last failure met, which is then returned to the caller.
        String retval = "BIMS0000I";

        // Every public step repeats this task check because each request may arrive separately. An
        // unauthorized request returns BIMS0025E without touching the session.
        if (TaskAZNManager.isAuthorized(req, "CHANGE_USER_AUTHORIZATIONS")) {
            String selection = req.getParameter("SelectedUserNameAndProfileIndex");
            if ((selection == null) || (selection.trim().equals(""))) {
                /* The required selected user/profile is not specified */
                retval = "BIMS0027E";
            } else {
                // A non-numeric index makes parseInt throw NumberFormatException, which no catch
                // clause here handles.
                int selectedIndex = Integer.parseInt(selection);

                // The list stored under SearchMatches holds one HashMap per candidate user. The
                // posted index picks one entry, and the bounds test below rejects negative or
                // too-large indexes with the same code used for a missing selection.
                ArrayList searchMatches = (ArrayList)TidUtilities.getSessionAttribute(req,"SearchMatches");
                if ((selectedIndex < 0) || (selectedIndex >= searchMatches.size())) {
                    /* The selected user/profile is not among the search matches */
                    retval = "BIMS0027E";
                } else {
                    // get the selected user data
                    HashMap userData = (HashMap)searchMatches.get(selectedIndex);

                    // Each match map is read through the keys real_name, user_profile and
                    // sso_login. The profile and login together identify the user in the Tuars
                    // lookup below.
                    String selectedUser = (String)userData.get("real_name");
                    String selectedUserProfile = (String)userData.get("user_profile");
                    String selectedCommonName = (String)userData.get("sso_login");

                    try {
                        String userprofile = selectedUserProfile;
                        String commonName = selectedCommonName;

                        Tuars myTuars = (Tuars)TidUtilities.getSessionAttribute(req,"TuarsInSession");
                        try {
                            // The selected identity is stored in the session before verification,
                            // so it stays there even if the checks below fail.
                            TidUtilities.setSessionAttribute(req,"UserProfile",userprofile);
                            TidUtilities.setSessionAttribute(req,"CommonName",commonName);
                            TidUtilities.setSessionAttribute(req,"__USERNAME__",selectedUser);

                            // This flag is stored in the session under the selection page's path,
                            // with the value true.
                            TidUtilities.setSessionAttribute(req,"secure/wwu/selectUser/index.jsp","true");

                            // getUserAttrs returns a map of attributes whose LDAP_dn entry is
                            // itself a map. DescriptorUtils turns that entry into a single DN
                            // string, and tuadn stays null when the entry is absent.
                            HashMap ho = myTuars.getUserAttrs(userprofile,commonName);
                            HashMap ldap_dn = (HashMap)ho.get("LDAP_dn");
                                String tuadn = null;
                                if (ldap_dn != null)
                                {
                                    DescriptorUtils du = new DescriptorUtils();
                                    tuadn = du.getTuaAttrValue(ldap_dn);
                                }
                            // isTIDUser is evaluated only when a DN was found, because of the
                            // short-circuit. Besides returning the match result, it sets userDN,
                            // which the later role steps depend on.
                            if((tuadn != null) && (isTIDUser(req,tuadn, commonName))) {
                                IdentityDescriptorBuilder builder = new IdentityDescriptorBuilder();

                                    // The confirmation descriptor is built from the schema list
                                    // held in the servlet context together with the user's
                                    // attributes. It is stored only when it has at least one
                                    // entry; otherwise the stored descriptor is left as it was.
                                    AccountType at = builder.buildConfirmDescriptor((ArrayList)sc.getAttribute("SchemaInfo"),ho);
                                    if(at != null && at.iterator().hasNext()){
                                        TidUtilities.setSessionAttribute(req,"confirmAttrsDescriptor",at);
                                    }
                                    else{
                                        retval = "BIMS000IE";
                                    }
                            } else {
                                // the user could not be verified in the directory
                                retval = "BIMS0014E";
                            }
                        }catch(TuarsConnectionException tce){
                            // A failed connection is logged with the full exception and reported
                            // with its own code, separate from other Tuars errors.
                            msgLogger.message(4L, className, methodName, "BIMS0073E", tce);
                            /* A connection to Tuars was unobtainable */
                            retval = "BIMS0103E";
                        }catch(TuarsException te){
                            // For other Tuars errors, the exception text is put in currentMessage
                            // so the page can show it alongside the generic BIMS9999E code.
                            TidUtilities.setSessionAttribute(req,"currentMessage",te.getMessage());
                            msgLogger.message(4L, className, methodName, "BIMS0073E", te);
                            retval = "BIMS9999E";
                        }
                    } catch (IllegalStateException ise) {
                        /* Session invalid */
                        msgLogger.message(4L, className, methodName, "BIMS0102E", ise);
                        // IllegalStateException is treated as an invalidated session, whichever
                        // session access in the block raised it.
                        retval = "BIMS0102E";
                    }
                }
            }
        } else {
            retval = "BIMS0025E";
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, retval);
        }

        return retval;
    }

    /**
    *
    *  User confirmed, so get domain roles for this user
    *
    */
    public String ConfirmationOk(HttpServletRequest req) throws NullValueException, NullSessionException {
        String methodName = "ConfirmationOk";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }

        String retval = "BIMS0000I";

        if (TaskAZNManager.isAuthorized(req, "CHANGE_USER_AUTHORIZATIONS")) {
            // userDN is set by isTIDUser() during Search() or Confirmation()

        	HashSet userPropertyRoles = null;
            // Both sets stay null unless the directory lookup succeeds. This null state is what
            // gates the two following blocks.
            HashSet allowedRoles = null;

            // get the roles that the user has from the directory
            if (userDN != null) {
                // A missing userDN skips the lookup and the descriptor build, yet the method still
                // returns the default success code.
                try {
                    DirectoryAccess dm = (DirectoryAccess) TidUtilities.getSessionAttribute(req, "DirAccess");
                    // getRoles returns the full role set the directory holds for the DN stored
                    // earlier by isTIDUser.
                    userPropertyRoles = dm.getRoles(userDN);
                }catch (IllegalStateException ise){
                    /*Invalid session - just return error message*/
                    System.out.println("Session invalid!");
                    retval = "BIMS9999E";
                }catch(com.ibm.bim.servlet.directoryAccess.DirectoryAccessException dam){
                    TidUtilities.setSessionAttribute(req,"currentMessage",dam.getMessage());
                    retval = "BIMS9999E";
                }
            }

            // The administrator's credentials are fetched only when the user's roles were read, so
            // a directory failure leaves allowedRoles null as well.
            if (userPropertyRoles != null) {
                // get the roles that this administrator is allowed to administer
                allowedRoles = ((UserCredentials)TidUtilities.getSessionAttribute(req,"userCreds")).getAllowedRoles();
            }

            if ((userPropertyRoles != null) && (allowedRoles != null)) {

                // build the domains of roles hierarchy
                RoleDescriptorEngine rde = new RoleDescriptorEngine(
                                    (ArrayList)TidUtilities.getSessionAttribute(req,
                                    "allSecurityProfiles"),
                                    (ArrayList)TidUtilities.getSessionAttribute(req,
                                    "allUserProfiles"),
                                    (Locale)TidUtilities.getSessionAttribute(req,
                                    "locale"));

                // The same two role sets feed all three builders. Each resulting list is stored
                // under the key that ChangeRole and Process later read, so these key names must
                // match in all three methods.
                TidUtilities.setSessionAttribute(req,"userRoleDescriptor",rde.buildUserRoles(userPropertyRoles,allowedRoles));
                TidUtilities.setSessionAttribute(req,"secRoleDescriptor",rde.buildSecRoles(userPropertyRoles,allowedRoles));
                TidUtilities.setSessionAttribute(req,"globalRoleDescriptor",rde.buildGlobalRoles(userPropertyRoles,allowedRoles));
            }
        } else {
            retval = "BIMS0025E";
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, retval);
        }

        return retval;
    }

    /**
    *
    *  Finish roles for this user
    *
    */
    public String Process(HttpServletRequest req) throws NullValueException, NullSessionException {
        String methodName = "Process";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }

        // BIMS0028I is the success code returned after roles are written. BIMS0132I replaces it
        // when nothing was flagged as changed.
        String retval = "BIMS0028I";

        if (TaskAZNManager.isAuthorized(req, "CHANGE_USER_AUTHORIZATIONS")) {
            try {
                ArrayList userRoleDescriptor = (ArrayList) TidUtilities.getSessionAttribute(req, "userRoleDescriptor");
                ArrayList secRoleDescriptor = (ArrayList) TidUtilities.getSessionAttribute(req, "secRoleDescriptor");
                ArrayList globalRoleDescriptor = (ArrayList) TidUtilities.getSessionAttribute(req, "globalRoleDescriptor");

                // If any of the three lists is missing from the session, no write is made and the
                // default code is returned.
                if ((userRoleDescriptor != null) && (secRoleDescriptor != null) && (globalRoleDescriptor != null)) {
                    // The engine is rebuilt from the same session profiles and locale as in
                    // ConfirmationOk, so that getUsersRoles reads the lists the same way they were
                    // built.
                    RoleDescriptorEngine rde = new RoleDescriptorEngine(
                                        (ArrayList)TidUtilities.getSessionAttribute(req,
                                        "allSecurityProfiles"),
                                        (ArrayList)TidUtilities.getSessionAttribute(req,
                                        "allUserProfiles"),
                                        (Locale)TidUtilities.getSessionAttribute(req,
                                        "locale"));

                    // rolesChanged stops at the first Role flagged by ChangeRole, so an untouched
                    // form never causes a directory write.
                    if (rolesChanged(userRoleDescriptor, secRoleDescriptor, globalRoleDescriptor)) {
                        // getUsersRoles folds the three edited lists back into one set of role
                        // values. That set is passed whole to setRoles for the stored userDN.
                        HashSet userPropertyRoleSet = rde.getUsersRoles(userRoleDescriptor, secRoleDescriptor, globalRoleDescriptor);
                        DirectoryAccess dm = (DirectoryAccess) TidUtilities.getSessionAttribute(req, "DirAccess");
                        UserCredentials userCredentials = (UserCredentials)TidUtilities.getSessionAttribute(req, "userCreds");

                        try {
                            dm.setRoles(userDN, userPropertyRoleSet);

                            // The audit message records the target DN and the acting
                            // administrator's user name. It is written at level 1L only after
                            // setRoles has returned normally.
                            Object[] parms = new Object[2];
                            parms[0] = userDN;
                            parms[1] = userCredentials.getUserName();

                            msgLogger.message(1L, className, methodName, "CHANGEDROLES", parms);
                        }catch(com.ibm.bim.servlet.directoryAccess.DirectoryAccessException dam) {
                            TidUtilities.setSessionAttribute(req,"currentMessage",dam.getMessage());
                            // On a write failure, the directory error text goes to currentMessage
                            // for display and is also logged with the DN under CHANGEROLESERR.
                            retval = "BIMS9999E";

                            Object[] parms = new Object[2];
                            parms[0] = userDN;
                            parms[1] = dam.getMessage();

                            msgLogger.message(4L, className, methodName, "CHANGEROLESERR", parms);
                        }
                    } else {
                        // no roles were changed
                        retval = "BIMS0132I";
                    }
                }
            }catch(IllegalStateException ise) {
                /*Session Invalid*/
                System.out.println("Session Invalid!");
                retval = "BIMS9999E";
            }
        } else {
            retval = "BIMS0025E";
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, retval);
        }

        return retval;
    }

    /**
    *  Apply the submitted role changes to the selected domain of this user profile.
    */
    public String ChangeRole(HttpServletRequest req) throws NullValueException, NullSessionException {
        String methodName = "ChangeRole";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }

        // The return value is only changed by a failed authorization check. Edits are applied in
        // place to Role objects held in the session lists, so nothing here writes to the
        // directory.
        String retval = "BIMS0000I";

        if (TaskAZNManager.isAuthorized(req, "CHANGE_USER_AUTHORIZATIONS")) {
            // check whether a specific tree is highlighted
            String selectedRoleDescriptor = req.getParameter("SelectedRoleDescriptor");

            // The form names which stored list is being edited. Any value other than
            // userRoleDescriptor selects the security list, so the global list is never edited by
            // this method.
            String selectedProfileName;
            // Currently working on Domain tree.
            AbstractList currentWorkingArrayList;
            if (trcLogger.isLoggable(16L)) {
                trcLogger.trace(16L, className, methodName, "selectedProfileType=" + selectedRoleDescriptor);
            }

            // A missing SelectedRoleDescriptor parameter makes this call throw
            // NullPointerException.
            if (selectedRoleDescriptor.equals("userRoleDescriptor")) {
                selectedProfileName = (String)TidUtilities.getSessionAttribute(req, "SelectedUserProfileName");
                currentWorkingArrayList = (ArrayList) TidUtilities.getSessionAttribute(req, "userRoleDescriptor");
            } else {
                // either a security profile or global profile
                selectedProfileName = (String)TidUtilities.getSessionAttribute(req, "SelectedSecProfileName");
                currentWorkingArrayList = (ArrayList) TidUtilities.getSessionAttribute(req, "secRoleDescriptor");
            }

            // hunt for the currently selected role (domain description record) from the selectedRoleDescriptor arraylist
            Iterator iter = currentWorkingArrayList.iterator();
            // The loop stops at the DomainRole whose domain name equals the profile name stored in
            // the session for the chosen list.
            DomainRole currentDR = null;
            while (iter.hasNext()) {
                currentDR = (DomainRole)iter.next();
                if (currentDR.getDomainName().equals(selectedProfileName)) {
                    break;
                }
            }
            // determine the number of editableRole parameters
            int qty = -1;
            // When numberOfEditableRoles is absent or blank, qty stays -1 and the loop below does
            // not run, so no role is touched.
            String qtyParam = req.getParameter("numberOfEditableRoles");
            if ((qtyParam != null) && (!qtyParam.trim().equals(""))) {
                qty = Integer.parseInt(qtyParam);
            }
            // The form posts, for each index i, the new value as editableRole<i>, the value it was
            // shown with as editableRole<i>Selected, and the localized role name as
            // editableRole<i>RoleName. For example, i=0 reads editableRole0, editableRole0Selected
            // and editableRole0RoleName.
            for (int i=0; i<qty; i++) {
                String newRoleValue = req.getParameter("editableRole" + i);
                String oldRoleValue = req.getParameter("editableRole" + i + "Selected");
                if (trcLogger.isLoggable(16L)) {
                    trcLogger.trace(16L, className, methodName, "role index = " + i + ", current=" + newRoleValue +
                    ", previous=" + oldRoleValue);
                }
                // Only rows whose value differs from the value first shown are applied, so
                // resubmitting an unchanged form flags nothing.
                if (!newRoleValue.equals(oldRoleValue)) {
                    String roleName = req.getParameter("editableRole" + i + "RoleName");

                    if ((roleName != null) && (!roleName.equals(""))) {

                        // Roles are matched by localized name, the same string the form displays,
                        // within the domain found above.
                        Iterator iter2 = currentDR.getRoles().iterator();
                        Role r;
                        while (iter2.hasNext()) {
                            r = (Role)iter2.next();
                            if (r.getLocalizedRoleName().equals(roleName)) {
                                if (trcLogger.isLoggable(16L)) {
                                    trcLogger.trace(16L, className, methodName, "Found matching role for " + roleName +
                                    ", new value=" + newRoleValue);
                                }
                                // This flag is what roleDescriptorChanged looks for in Process; a
                                // role not flagged here is never treated as changed.
                                r.setRoleChanged(true);
                                // The posted value selects one of three states. "0" means the user
                                // lacks the role, "1" means the user has it but cannot delegate
                                // it, and "2" means the user has it and may delegate it.
                                if (newRoleValue.equals("0")) {
                                    r.setUserDelegable(false);
                                    r.setUserHasRole(false);
                                } else if (newRoleValue.equals("1")) {
                                    r.setUserDelegable(false);
                                    r.setUserHasRole(true);
                                } else if (newRoleValue.equals("2")) {
                                    r.setUserDelegable(true);
                                    r.setUserHasRole(true);
                                } else {
                                    if (trcLogger.isLoggable(16L)) {
                                        trcLogger.trace(16L, className, methodName, "invalid currentValue=" + newRoleValue);
                                    }
                                }
                                // Only the first role with a matching name is updated for each
                                // form row.
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            retval = "BIMS0025E";
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, retval);
        }

        return retval;
    }

    /**
     * Looks up users from the posted search form. When exactly one user matches, it verifies that
     * user the same way Confirmation does; otherwise it returns BIMS0013I so a user can be chosen
     * from the matches.
     */
    public String Search(HttpServletRequest req, ServletContext sc) throws NullValueException, NullSessionException {
        String methodName = "Search";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }
        // Default to success
        String retval = "BIMS0000I";

        // Perform simple authorization check
        if (!TaskAZNManager.isAuthorized(req, "CHANGE_USER_AUTHORIZATIONS")) {
            retval = "BIMS0025E";

            if(trcLogger.isLoggable(4L)) {
                trcLogger.exit(4L, className, methodName, retval);
            }

            // Unauthorized callers leave here after the exit trace, before any session state is
            // read or changed.
            return retval;
        }

        // UserLocator does the actual query. It is given the previous search values so it can read
        // them and store the current request's values in them.
        UserLocator ul = new UserLocator();
        PreviousSearchValues previousValues = null;

        try {
            // get previous search data from session - may be null if not yet searching
            previousValues = (PreviousSearchValues) TidUtilities.querySessionAttribute(req,"rolesPreviousSrch");

            // On the first search, querySessionAttribute returns null and an empty values object
            // is used instead.
            if (previousValues == null) {
               // create a new empty values object
               previousValues = new PreviousSearchValues();
            }

            // Any confirmation descriptor left from an earlier user is removed before searching,
            // so a failed verification cannot show stale data.
            TidUtilities.removeSessionAttribute(req, "confirmAttrsDescriptor");

            ArrayList foundUsers = ul.Search(req,previousValues);
            // The values object is stored back after the search, so the next search in this
            // session starts from it.
            TidUtilities.setSessionAttribute(req,"rolesPreviousSrch",previousValues);

            // Both zero and several matches take the else branch, which returns BIMS0013I.
            if (foundUsers.size() == 1) {
                HashMap userData = (HashMap) foundUsers.get(0);

                // The single match is stored under the same three session keys that Confirmation
                // sets, so later steps behave the same whichever path was taken.
                TidUtilities.setSessionAttribute(req,
                                  "UserProfile",
                                  userData.get("user_profile"));
                TidUtilities.setSessionAttribute(req,
                                  "CommonName",
                                  userData.get("sso_login"));
                TidUtilities.setSessionAttribute(req,
                                  "__USERNAME__",
                                  userData.get("real_name"));


                Tuars myTuars = (Tuars)TidUtilities.getSessionAttribute(req,"TuarsInSession");

                try {
                    String userprofile = (String)userData.get("user_profile");
                    String commonName = (String)userData.get("sso_login");
                    // From here on, the steps repeat Confirmation: the Tuars lookup, DN
                    // extraction, directory check and confirmation descriptor build. isTIDUser
                    // again sets userDN for ConfirmationOk.
                    HashMap ho = myTuars.getUserAttrs(userprofile, commonName);
                    HashMap ldap_dn = (HashMap)ho.get("LDAP_dn");
                    String tuadn = null;
                    if (ldap_dn != null)
                    {
                        DescriptorUtils du = new DescriptorUtils();
                        tuadn = du.getTuaAttrValue(ldap_dn);
                    }
                    if ((tuadn != null) && (isTIDUser(req,tuadn,(String)userData.get("sso_login")))) {
                        IdentityDescriptorBuilder builder = new IdentityDescriptorBuilder();

                        AccountType at = builder.buildConfirmDescriptor((ArrayList)sc.getAttribute("SchemaInfo"),ho);
                        if(at != null && at.iterator().hasNext()){
                           TidUtilities.setSessionAttribute(req,"confirmAttrsDescriptor",at);
                        } else {
                           retval = "BIMS000IE";
                        }
                    } else {
                        // the user could not be verified in the directory
                        retval = "BIMS0014E";
                    }
                }catch(TuarsConnectionException tce){
                    msgLogger.message(4L, className, methodName, "BIMS0073E", tce);
                    /* A connection to Tuars was unobtainable */
                       retval = "BIMS0103E";
                }catch(TuarsException te){
                    TidUtilities.setSessionAttribute(req,"currentMessage",te.getMessage());
                    msgLogger.message(4L, className, methodName, "BIMS0073E", te);
                    retval = "BIMS9999E";
                }

            } else {
                // not exactly one user found, so the user to change has to be selected
                retval = "BIMS0013I";
            }

        }catch (IllegalStateException ise) {
            // An invalid session prints a note to standard output and returns BIMS0102E.
            System.out.println("Session Invalid!");
            /* Session invalid */
            retval = "BIMS0102E";
        }catch (com.ibm.bim.servlet.UserLocatorException ulException){
            /* an error has occurred, return the error message */
            retval = ulException.getMessage();
        }catch(TuarsException te){
            // This outer handler catches Tuars errors thrown outside the inner try, such as from
            // ul.Search. It logs only the message text, not the exception object.
            TidUtilities.setSessionAttribute(req,"currentMessage",te.getMessage());
            retval = "BIMS9999E";

            String teMsg = te.getMessage();
            msgLogger.message(4L, className, methodName, "BIMS0073E", teMsg);
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, retval);
        }

        return retval;
    }

    /**
     * Determine if the provided DN and Common Login match a user in the directory.
     * Also stores the expanded DN in userDN.
     * @param req Servlet Request
     * @param providedDN Distinguished Name provided by UserLocator
     * @param commonLogin CommonLogin provided by UserLocator
     * @return <b>true</b> if the DN and Login describe the same user; otherwise,
     * <b>false</b> if they cannot be verified
     * @exception NullValueException Value unexpectedly null
     * @exception NullSessionException Error using session variables
     */
    private boolean isTIDUser(HttpServletRequest req,String providedDN, String commonLogin) throws NullValueException, NullSessionException {
        final String methodName = "isTIDUser";

        if(trcLogger.isLoggable(4L)) {
            trcLogger.entry(4L, className, methodName);
        }

        // The result starts false and becomes true only when the directory lookup succeeds and
        // matches. Session and directory errors are caught below and leave it false.
        boolean retval = false;

        try {
            DirectoryAccess dm = (DirectoryAccess) TidUtilities.getSessionAttribute(req, "DirAccess");

            // userDN is assigned before the directory is read, so it holds the expanded DN even
            // when the check fails or throws.
            userDN = expandUserDN(providedDN);

            // Compare the login(s) obtained for the DN with the login
            // provided by the UserLocator
            if (dm.getCommonLogin(userDN).contains(commonLogin)) {
                // getCommonLogin returns the login or logins stored for the DN. The user counts as
                // verified when the UserLocator's login is among them, for example when ["jdoe"]
                // contains "jdoe".
                retval = true;
            }
        } catch (IllegalStateException ise) {
            /*Session Invalid - user is not verified*/
        } catch(com.ibm.bim.servlet.directoryAccess.DirectoryAccessException dam){
            /* Directory not accessible - user is not verified */
        }

        if(trcLogger.isLoggable(4L)) {
            trcLogger.exit(4L, className, methodName, new Boolean(retval));
        }

        return retval;
    }

    /**
     * Check whether or not the %b exists in DN.
     * If so extract the base and return the complete dn with the suffix in place
     * of %b.
     * @param originalDN the DN provided by Tuars
     * @return Full DN with the LDAP suffix in place of the %b
     */
    public String expandUserDN(String originalDN){
        // A DN not ending in %b is returned unchanged, and a null DN throws NullPointerException
        // at endsWith.
        String expandedDN = originalDN;
        if (originalDN.endsWith("%b")) {
            // Everything after the last comma, including the %b marker, is replaced by the
            // configured LDAP suffix. For example, "cn=a,ou=b,%b" keeps "cn=a,ou=b," and the
            // suffix is appended after it.
            int position = originalDN.lastIndexOf(",");
            // With no comma, position is -1 and substring(0,0) is "", so a DN of just "%b" expands
            // to the suffix alone.
            String dnBase = originalDN.substring(0,position+1);
            expandedDN = dnBase+ConfigInfo.getLdapSuffix();
        }

        return expandedDN;
    }

    /**
     * Reports true as soon as any of the three lists holds a Role whose changed flag is set. Later
     * lists are not checked once one is found.
     */
    private boolean rolesChanged(ArrayList userRoleDescriptor, ArrayList secRoleDescriptor, ArrayList globalRoleDescriptor) {
        if (roleDescriptorChanged(userRoleDescriptor)) return true;
        if (roleDescriptorChanged(secRoleDescriptor)) return true;
        if (roleDescriptorChanged(globalRoleDescriptor)) return true;
        return false;
    }

    /**
     * Every element must be a DomainRole, or the cast throws ClassCastException. An empty list, or
     * domains with no roles, returns false.
     */
    private boolean roleDescriptorChanged(ArrayList arrList) {
        // for each entry in the arraylist
        for (int i=0; i<arrList.size(); i++) {
            Iterator iter = ((DomainRole)arrList.get(i)).getRoles().iterator();
            while (iter.hasNext()) {
                // Returns on the first changed Role, so the remaining roles in this list and in
                // the other lists are not visited.
                if (((Role)iter.next()).getRoleChanged()) return true;
            }
        }
        return false;
    }
}
