/*
 * Works out which user and security group profile names the session's user may act on for each
 * kind of task. The constructor reads the locale, the Tuars client and the user's credentials from
 * the HTTP session, loads the full lists of user and security profiles in the TMR through that
 * client and sorts them, and keeps the user's allowed roles. Each public get...Profiles method
 * names the roles that grant its task and passes them to getUsersProfiles. That method keeps only
 * the role profiles found in the matching full list, and the caller then sorts the result by the
 * session locale.
 */
package com.ibm.bim.servlet.domainRole;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.Sorter;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.UserCredentials;
import com.ibm.bim.servlet.directoryAccess.RoleProfile;
import com.ibm.bim.servlet.directoryAccess.UserRole;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASILogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This class populates a list of user and security group profiles based on task roles.
 *
 */
public class ProfileDescriptorEngine {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId = "@(#)72       1.14  src/tim/com/ibm/bim/servlet/domainRole/ProfileDescriptorEngine.java, timr1_servlet, tim_1.1, ECS_20011024B 9/10/01 18:19:45";

    /**
     * Session locale, used by every locale-aware sort in this class; it is read before the profile
     * lists are loaded.
     */
    private Locale locale;
    /**
     * UserRole objects from the user's credentials; each role carries the profile names it applies
     * to.
     */
    private HashSet userRoles;
    /**
     * Full sorted list of user profile names in the TMR; it is never null once the constructor
     * returns, because the loader falls back to an empty list.
     */
    private ArrayList allUserProfiles;
    /**
     * Full sorted list of security profile names in the TMR, with the same non-null rule as the
     * user list.
     */
    private ArrayList allSecProfiles;
    /**
     * Client taken from the session; both loader methods call it, so it must be set before they
     * run.
     */
    private Tuars theTuars;

    // Logger
	private static String className = "ProfileDescriptorEngine";
    private TidLogger   logger   = new TidLogger("servlet");
    private RASITraceLogger  trcLogger = logger.getTrcLogger();

    /**
     * Constructor
     */
    public ProfileDescriptorEngine(HttpServletRequest request)

                throws TuarsException, TuarsException, NullValueException, NullSessionException {

        String method  = "constructor";
        userRoles = null;
        allUserProfiles = null;
        allSecProfiles = null;
        theTuars=null;
    	// The locale is read first because both loaders below sort with it.
    	locale = (Locale)TidUtilities.getSessionAttribute(request,"locale");
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }

        try {
    		theTuars = (Tuars)TidUtilities.getSessionAttribute(request,"TuarsInSession");
    		// Order matters: theTuars must be assigned before the loaders use it, and both full
    		// lists must exist before any getUsersProfiles call filters against them.
    		allUserProfiles = getAllUserProfilesInTmr();
    		allSecProfiles = getAllSecProfilesInTmr();
    		UserCredentials user = null;
    		user =(UserCredentials) TidUtilities.getSessionAttribute(request,"userCreds");
    		userRoles = user.getAllowedRoles();
    	} catch( TuarsConnectionException tuarsExcep ) {

    		// Tuars failures are passed on unchanged, so no engine exists with half-loaded lists.
    		throw( tuarsExcep );

    	} catch( TuarsException tuarsExcep ) {

    		throw( tuarsExcep );

    	} catch (IllegalStateException e) {
            // the session has gone invalid
            System.out.println("Session already invalid");
            // After the message is printed to standard output, the caller still gets the
            // exception.
            throw( e );
        }

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

    }

    /**
     * Returns a list of all user profiles in the TMR.
     */
    private ArrayList getAllUserProfilesInTmr()
        throws TuarsConnectionException, TuarsException
    {
        String method  = "getAllUserProfilesInTmr";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        // This empty list is returned when Tuars reports error code 1, because the assignment
        // below never happens when the call throws.
        ArrayList allUserProfilesList = new ArrayList();

        try
        {
            allUserProfilesList = theTuars.getAllUserProfilesInTmr(false);
            // A null reply becomes an empty list, so the contains checks in getUsersProfiles never
            // see null.
            if(allUserProfilesList != null )
               Sorter.sortArrayListOfStrings( allUserProfilesList , locale );
            else
                allUserProfilesList = new ArrayList();
        }
        catch (TuarsConnectionException tuarsExcep) {
            // Connection failures are caught first and always rethrown, whatever their error code.
            throw( tuarsExcep );
        }
        catch( TuarsException tuarsExcep ) {
            // ignore error code 1 (no user profiles found)
            if ( tuarsExcep.getErrorCode() != 1 )
                throw( tuarsExcep );
        }
        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return( allUserProfilesList );
    }

    /**
     * Returns a list of all security user profiles in the TMR.
     */
    private ArrayList getAllSecProfilesInTmr()
        throws TuarsConnectionException, TuarsException {

        String method  = "getAllSecProfilesInTmr";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allSecProfilesList = new ArrayList();

        try
        {
            // Works like the user profile loader but asks for security profiles; on error code 1
            // the empty list created above is returned.
            allSecProfilesList = theTuars.getAllTsmProfilesInTmr(false);

            if( allSecProfilesList != null)
               Sorter.sortArrayListOfStrings( allSecProfilesList , locale );
            else
                allSecProfilesList = new ArrayList();
        }
        catch (TuarsConnectionException tuarsExcep) {
            throw( tuarsExcep );
        }
        catch( TuarsException tuarsExcep ) {
            // ignore error code 1 (no security profiles found)
            if ( tuarsExcep.getErrorCode() != 1 )
                throw( tuarsExcep );
        }

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return( allSecProfilesList );
    }

    /**
     * Returns a list of user profiles manageable by the user.
     */
    public ArrayList getManageUsersProfiles()
    {
        String method  = "getManageUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        // Holding any one of these three roles is enough; getUsersProfiles merges the profiles of
        // every matching role without duplicates.
        neededRoles.add("ModifyUser");
        neededRoles.add("ViewUser");
        neededRoles.add("DeleteUser");

        // When a matching role carries the wildcard profile, the result is the allUserProfiles
        // field itself, not a copy, so anything done to the returned list acts on the engine's
        // full list.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);

        // The sort is needed because the merged order follows the iteration order of the role and
        // profile hash sets.
        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    /**
     * Returns a list of user profiles in which the user may create users.
     */
    public ArrayList getCreateUserProfiles()
    {
        String method  = "getCreateUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("AddUser");
        // Only the AddUser role grants creating users, so profiles from other roles are not
        // included.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);
        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }


    /**
     * Returns a list of user profiles in which the user may modify users.
     */
    public ArrayList getModifyUserProfiles()
    {
        String method  = "getModifyUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("ModifyUser");
        // Only ModifyUser counts here, unlike the manage list, which also accepts ViewUser and
        // DeleteUser.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);

        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    /**
     * Returns a list of user profiles in which the user may change passwords.
     */
    public ArrayList getChgPwdUserProfiles()
    {
        String method  = "getChgPwdUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("AdminChangePassword");
        // Only the AdminChangePassword role grants changing other users' passwords.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);

        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    /**
     * Returns a list of user profiles in which the user may view users.
     */
    public ArrayList getViewUserProfiles()
    {
        String method  = "getViewUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("ViewUser");
        // Only ViewUser counts here.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);

        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    /**
     * Returns a list of user profiles in which the user may delete users.
     */
    public ArrayList getDeleteUserProfiles()
    {
        String method  = "getDeleteUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("DeleteUser");
        // Only DeleteUser counts here.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, true);

        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    /**
     * Returns a list of security group profiles for a user.
     */
    public ArrayList getSecUserProfiles()
    {
        String method  = "getSecUserProfiles";
        if (trcLogger.isLoggable(4L)){
            trcLogger.entry(4L,className,method);
        }
        ArrayList allowedProfiles;
        ArrayList neededRoles = new ArrayList();

        neededRoles.add("SecurityGroupMembership");

        // Passing false selects the security profile list, both for the wildcard return and for
        // the membership check.
        allowedProfiles = getUsersProfiles(userRoles, neededRoles, false);

        Sorter.sortArrayListOfStrings( allowedProfiles, locale );

        if (trcLogger.isLoggable(4L))
		{ trcLogger.exit(4L,className,method);}

        return(allowedProfiles);
    }

    public ArrayList getAllProfiles()
    {
        // Returned without copying; after construction it is never null.
        return( allUserProfiles );
    }

    public ArrayList getAllSecProfiles()
    {
        return( allSecProfiles );
    }

    /**
     * Prints profiles
     */
    public void printProfiles(ArrayList profiles)
    {
        String profileName;
        int size;

        // The list must hold Strings; each is printed on its own line.
        size = profiles.size();
        for(int i = 0; i < size; i++)
        {
        profileName = (String)profiles.get(i);
            System.out.println("Profile Name: " + profileName);
        }
    }

    /**
     * Returns a list of profiles a task has access to.
     */
     private ArrayList getUsersProfiles(HashSet userRoles, ArrayList needRoles, boolean isUserProfile)
    {
        ArrayList allowedProfileList = new ArrayList();

        // With no roles, the result is an empty list.
        if(userRoles != null)
        {
            for (Iterator it = userRoles.iterator(); it.hasNext();) {
               UserRole ur = (UserRole)it.next();
               String roleName = ur.getRoleName();
               for(int j = 0, needRolesSize = needRoles.size(); j < needRolesSize; j++)
               {
                   // Role names match the needed role without regard to case, while profile names
                   // below are compared case-sensitively.
                   if(roleName.equalsIgnoreCase( (String) needRoles.get(j)) == true)
                   {
                      for (Iterator it1 = ur.getProfiles(); it1.hasNext();) {
                         RoleProfile rp = (RoleProfile)it1.next();
                         // The wildcard profile ends the whole search at once and returns the full
                         // list for the chosen kind, discarding any names collected so far.
                         if(rp.getProfileName().equals("##TIDALL##"))
                         {
                            if(isUserProfile == true)
                               return( allUserProfiles );
                            else
                               return( allSecProfiles );
                         }

                        // Worked example: ViewUser with profiles A and B, DeleteUser with B and X,
                        // and allUserProfiles [A, B, C] give [A, B] for the manage list; B is
                        // added once, and X is dropped because it is not in the TMR list.
                        if( allowedProfileList.contains( rp.getProfileName() )  == false )
                        {
                            if(isUserProfile == true  && allUserProfiles.contains( rp.getProfileName() ))
                            {
                                allowedProfileList.add( rp.getProfileName() );
                            }
                            else if(isUserProfile == false  && allSecProfiles.contains( rp.getProfileName() ))
                            {
                                allowedProfileList.add( rp.getProfileName() );
                            }
                        }

                      }

                   }
               }
            }
        }

        // Names appear in the order they are found, so callers sort the list before use.
        return( allowedProfileList );
    }
}
