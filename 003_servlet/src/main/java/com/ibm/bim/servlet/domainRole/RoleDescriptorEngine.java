package com.ibm.bim.servlet.domainRole;

import com.ibm.bim.Sorter;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.directoryAccess.RoleProfile;
import com.ibm.bim.servlet.directoryAccess.UserRole;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

/**
 *  <pre>
 * 
 * RoleDescriptorEngine Creates a role descriptor for all of users admin and
 * own delegatable roles in the form of an array list
 *
 * </pre>
 */

public class RoleDescriptorEngine
{
    private static final String sccsId = "@(#)73       1.14  src/tim/com/ibm/bim/servlet/domainRole/RoleDescriptorEngine.java, timr1_servlet, tim_1.1, ECS_20011024B 8/29/01 17:36:04";
    private static final String S = "(C) Copyright Example Corp. 2001.";

    /** the users locale */
    private Locale locale;

    /** holds all security management profiles in the tmr */
    private ArrayList allSecProfiles;

    /** holds all user management profiles in the tmr */
    private ArrayList allUserProfiles;

    /** class name used in trace output */
    private static String className = "RoleDescriptorEngine";

    private TidLogger logger;
    private RASITraceLogger trcLogger; //tracing object


    /**
     * With this constructor the logger fields stay null, so every build method would fail at its
     * first trace check.
     */
    public RoleDescriptorEngine()
    {
    }


    //--------------------------------------------------------------------------
    /**
     *  RoleDescriptorEngine constructor set private variables with
     *
     * @param   allSecProfiles    all security management profiles in the tmr
     * @param   allUserProfiles   all user management profiles in the tmr
     * @param   locale            the users locale
     */
    //--------------------------------------------------------------------------
    public RoleDescriptorEngine( ArrayList allSecProfiles, ArrayList allUserProfiles, Locale locale )
    {
        this.allSecProfiles = allSecProfiles;
        this.allUserProfiles = allUserProfiles;
        this.locale = locale;
        // The trace logger is taken from the servlet logger once and shared by every method of
        // this engine.
        logger = new TidLogger( "servlet" );
        trcLogger = logger.getTrcLogger();
    }

    //--------------------------------------------------------------------------
    /**
     *  Calls more specific build role descriptor methods. Roles passed in one
     *  set have delegability and the other set of roles initialy does not have
     *  delegability.
     *
     *
     * @param   userRolesWithRole    all roles with user delegatable passed in 
     * @param   userRolesWithoutRole all roles without user delegable passed in
     * @return                       A RoleDescriptor comprised of domain roles
     */
    //--------------------------------------------------------------------------
    public ArrayList buildUserRoles( HashSet userRolesWithRole, HashSet userRolesWithoutRole )
    {
        String methodName = "buildUserRoles";
        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.entry( 4L, className, methodName );
        }

        ArrayList domainRoles = new ArrayList();
        String roleType = "user";

        //builds domain objects with roles
        buildDomainRoles( userRolesWithRole, domainRoles, roleType, true );
        // The set the user holds is processed first: a later entry with userHasRole false only
        // updates adminDelegable on a role that already exists, so running the sets in the other
        // order would change the resulting flags.
        buildDomainRoles( userRolesWithoutRole, domainRoles, roleType, false );

        //remove any empty domainRoles
        removeEmptyDomainRoles( domainRoles );

        //sort RoleDescriptor by domain name using locale
        Sorter.sortArrayList( domainRoles, new RoleDescListComparer( locale ) );

        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.exit( 4L, className, methodName );
        }

        return domainRoles;

    }

    //--------------------------------------------------------------------------
    /**
     *  Calls more specific build role descriptor methods. Roles passed in one
     *  set have delegability and the other set of roles initialy does not have
     *  delegability.
     *
     *
     * @param   adminRolesWithRole    all roles with admin delegatable passed in
     * @param   adminRolesWithoutRole all roles without admin delegable passed in
     * @return                        A RoleDescriptor comprised of domain roles
     */
    //--------------------------------------------------------------------------
    public ArrayList buildSecRoles( HashSet adminRolesWithRole, HashSet adminRolesWithoutRole )
    {
        String methodName = "buildSecRoles";
        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.entry( 4L, className, methodName );
        }

        //define ArrayList of domainRoles
        ArrayList domainRoles = new ArrayList();
        String roleType = "security";

        //builds domain objects with roles
        buildDomainRoles( adminRolesWithRole, domainRoles, roleType, true );
        // Same order rule as buildUserRoles: held roles first, so their user flags win over the
        // later admin-only pass.
        buildDomainRoles( adminRolesWithoutRole, domainRoles, roleType, false );

        //remove any empty domainRoles
        removeEmptyDomainRoles( domainRoles );

        //sort RoleDescriptor by domain name using locale
        Sorter.sortArrayList( domainRoles, new RoleDescListComparer( locale ) );

        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.exit( 4L, className, methodName );
        }

        return domainRoles;
    }

    //--------------------------------------------------------------------------
    /**
     *  Calls more specific build role descriptor methods. Roles passed in one
     *  set have delegability and the other set of roles initialy does not have
     *  delegability. Global roles are not run through build domain
     *  roles and are not tied directly to any profile.
     *
     *
     * @param   globalRolesWithRole    all roles with user delegatable passed in
     * @param   globalRolesWithoutRole all roles without user delegable passed in
     * @return                         A RoleDescriptor comprised of domain roles
     */
    //--------------------------------------------------------------------------
    public ArrayList buildGlobalRoles( HashSet globalRolesWithRole, HashSet globalRolesWithoutRole )
    {
        String methodName = "buildGlobalRoles";
        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.entry( 4L, className, methodName );
        }

        //def arrayList of domian roles
        ArrayList domainRoles = new ArrayList();
        String roleType = "global";

        //builds global roles
        buildGlobalDomainRole( globalRolesWithRole, domainRoles, roleType, true );
        buildGlobalDomainRole( globalRolesWithoutRole, domainRoles, roleType, false );

        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.exit( 4L, className, methodName );
        }
        return domainRoles;
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns all current user roles in the form of a hash set list of
     *  UserRole structs.
     *
     *
     * @param   initialUserRoles       the initial set of user roles
     * @param   initialSecurityRoles   the initial set of security roles
     * @param   initialGlobalRoles     the initial set of global roles
     * @return                         A hashset of all roles tied to profiles to be used as role list
     */
    //--------------------------------------------------------------------------
    public HashSet getUsersRoles( ArrayList initialUserRoles, ArrayList initialSecurityRoles, ArrayList initialGlobalRoles )
    {
        String methodName = "getUsersRoles";
        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.entry( 4L, className, methodName );
        }

        HashSet allRoles = new HashSet();

        // The three lists share one set, so a role name and type that appears in more than one
        // list gathers all its profiles into a single UserRole.
        setUserRoles( allRoles, initialUserRoles );
        setUserRoles( allRoles, initialSecurityRoles );
        setUserRoles( allRoles, initialGlobalRoles );

        if ( trcLogger.isLoggable( 4L ) )
        {
            trcLogger.exit( 4L, className, methodName );
        }

        return allRoles;

    }


    //--------------------------------------------------------------------------
    /**
     *  Adds every role the user has, tied to its profile, to the given hashset.
     *
     *
     * @param   allRoles            the set to add the user roles to
     * @param   initialRoles        the initial set of domain roles
     */
    //--------------------------------------------------------------------------
    private void setUserRoles( HashSet allRoles, ArrayList initialRoles )
    {

        int initRolesSize = initialRoles.size();

        for ( int initRoleIndex = 0; initRoleIndex < initRolesSize; initRoleIndex++ )
        {
            DomainRole thisDomainRole = ( (DomainRole) initialRoles.get( initRoleIndex ) );

            TreeSet rolesTS = thisDomainRole.getRoles();
            Iterator roleItr = rolesTS.iterator();

            Role thisRole = null;
            while ( roleItr.hasNext() )
            {
                thisRole = (Role) roleItr.next();
                // Only roles the user holds are collected; roles that are merely admin delegable
                // are skipped.
                if ( thisRole.getUserHasRole() )
                {
                    UserRole thisUserRole = new UserRole( thisRole.getRoleName(), thisDomainRole.getDomainType() );
                    // The domain name is passed as the profile name, so each domain the role sits
                    // in becomes one profile of the UserRole.
                    addUserRole( thisUserRole, thisDomainRole.getDomainName(), thisRole.getUserDelegable(), allRoles );
                }
            }
        }
    }


    //--------------------------------------------------------------------------
    /**
     *  The hashset of user roles. If there is already a role with the same
     *  name and type in the hashset, the profile is added to that role
     *  instead of adding the passed userRole.
     *
     *
     * @param   newUserRole  Role to be added to the HashSet
     * @param   profileName  Profile name the role is tied to
     * @param   delegable    True if the role is delegable
     * @param   allRoles     The complete list of roles to add roles to
     */
    //--------------------------------------------------------------------------
    private void addUserRole( UserRole newUserRole, String profileName, boolean delegable, HashSet allRoles )
    {
        // Linear scan instead of a hash lookup because a match is by case-insensitive name and
        // type. Example: "Admin"/"user" and "admin"/"USER" merge into one entry.
        if ( !allRoles.isEmpty() )
        {
            int roleCounter = 0;
            int numOfValues = allRoles.size();

            UserRole role = null;
            Iterator roleItr = allRoles.iterator();
            while ( roleItr.hasNext() )
            {
                role = (UserRole) roleItr.next();
                String roleKey = role.getRoleName();
                String roleType = role.getRoleType();

                if ( ( roleKey.equalsIgnoreCase( newUserRole.getRoleName() ) ) && ( roleType.equalsIgnoreCase( newUserRole.getRoleType() ) ) )
                {
                    role.addProfile( profileName, delegable );
                    break;
                }
                else
                {
                    roleCounter++;
                }
            }

            // roleCounter equals the size only when the loop ran to the end without a match, which
            // is when the new role is added.
            if ( roleCounter == numOfValues )
            {
                newUserRole.addProfile( profileName, delegable );
                allRoles.add( newUserRole );

            }

        }
        else
        {
            newUserRole.addProfile( profileName, delegable );
            allRoles.add( newUserRole );
        }

    }


    //--------------------------------------------------------------------------
    /**
     *  Creates a Global domain role. Each profile of each matching role is
     *  added to the single global domain structure.
     *
     *
     * @param   UserRoles    The roles to be added to the arraylist
     * @param   domainRoles  ArrayList of domain roles to have roles added to
     * @param   roleType     Type of role is being created
     * @param   userHasRole  true if this is a role the user has delegated to him
     */
    //--------------------------------------------------------------------------
    private void buildGlobalDomainRole( HashSet UserRoles, ArrayList domainRoles, String roleType, boolean userHasRole )
    {
        if ( UserRoles != null )
        {
            //create new global domain role object
            DomainRole thisDomainRole = buildDomainRole( "##TIDALL##", roleType, domainRoles );

            Iterator UserRolesItr = UserRoles.iterator();
            while ( UserRolesItr.hasNext() )
            {
                UserRole thisUserRole = (UserRole) UserRolesItr.next();

                if ( thisUserRole.getRoleType().equalsIgnoreCase( roleType ) )
                {

                    Iterator profileItr = thisUserRole.getProfiles();
                    while ( profileItr.hasNext() )
                    {
                        RoleProfile thisProfile = (RoleProfile) profileItr.next();

                        // The profile's delegable flag is used for both the admin and the user
                        // delegable arguments.
                        addRoleToDomainRole( thisUserRole, thisProfile.getDelegable(), thisProfile.getDelegable(), userHasRole, thisDomainRole );
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     *  Removes any instances of domainroles in the RoleDescriptor with a
     *  roles array without any roles in it.
     *
     *
     * @param   domainRoles ArrayList with possible empty domain roles
     */
    //--------------------------------------------------------------------------
    private void removeEmptyDomainRoles( ArrayList domainRoles )
    {
        //stepping backwards in the arraylist so that removing an element
        //does not shift the elements still to be checked
        int size = domainRoles.size() - 1;
        // Walking from the end means a removal never shifts an index still to be visited; an empty
        // list gives size -1 and the loop does not run.
        for ( int i = size; i >= 0; i-- )
        {
            if ( ( (DomainRole) domainRoles.get( i ) ).getRoles().isEmpty() )
            {
                domainRoles.remove( i );
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     *  Creates an array list of domainroles comprised of domains out of an
     *  initial set of user roles. The redundent domains are deleted and the
     *  roles tied to a specific domain are one level down in the roles
     *  arraylist. This method calls private method buildDomainRole and
     *  addRoleToDomainRole.
     *
     *
     * @param   UserRoles                   The initial set of roles to be organized by domain
     * @param domainRoles                   ArrayList of roles organized by domain
     * @param roleType                      "user" or "security" depending on type of role
     * @param userHasRole                   true if this role has been delegated to user
     */
    //--------------------------------------------------------------------------
    private void buildDomainRoles( HashSet UserRoles, ArrayList domainRoles, String roleType, boolean userHasRole )
    {
        if ( UserRoles != null )
        {
            String currDomain;
            Iterator UserRolesItr = UserRoles.iterator();
            while ( UserRolesItr.hasNext() )
            {
                UserRole thisUserRole = (UserRole) UserRolesItr.next();

                if ( thisUserRole.getRoleType().equalsIgnoreCase( roleType ) )
                {
                    // A role granted on all profiles is spread over every known profile of its
                    // type, one domain for each.
                    if ( allProfilesInTmr( thisUserRole ) )
                    {
                        // The list returned is the engine's own field, not a copy. Any type other
                        // than user or security gets an empty list, so such a role adds no
                        // domains.
                        ArrayList domains = getAllProfilesInTmr( roleType );

                        int numOfDomains = domains.size();
                        for ( int i = 0; i < numOfDomains; i++ )
                        {
                            currDomain = (String) domains.get( i );
                            DomainRole thisDomainRole = buildDomainRole( currDomain, roleType, domainRoles );
                            // For an all-profiles role, delegability is read from its first
                            // profile and is the same in every domain.
                            addRoleToDomainRole( thisUserRole, isRoleDelegable( thisUserRole ), isRoleDelegable( thisUserRole ), userHasRole, thisDomainRole );
                        }
                    }
                    else
                    {
                        Iterator profileItr = thisUserRole.getProfiles();
                        while ( profileItr.hasNext() )
                        {
                            RoleProfile thisProfile = (RoleProfile) profileItr.next();

                            currDomain = thisProfile.getProfileName();
                            DomainRole thisDomainRole = buildDomainRole( currDomain, roleType, domainRoles );
                            addRoleToDomainRole( thisUserRole, thisProfile.getDelegable(), thisProfile.getDelegable(), userHasRole, thisDomainRole );
                        }
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns an arraylist of all profiles of the given role type
     *
     *
     * @param   roleType which types list is desired, "user" or "security"
     * @return all profiles of that type, an empty list for any other type
     */
    //--------------------------------------------------------------------------
    private ArrayList getAllProfilesInTmr( String roleType )
    {
        ArrayList result = new ArrayList();

        //default arraylist has no values in it

        if ( roleType.equalsIgnoreCase( "user" ) )
        {
            // A null profile list passed to the constructor would be returned here and fail at
            // size() in the caller.
            result = allUserProfiles;
        }
        else if ( roleType.equalsIgnoreCase( "security" ) )
        {
            result = allSecProfiles;
        }

        return result;
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns true if the role has been delegated to all profiles
     *
     *
     * @param   thisUserRole which role is being checked
     * @return 				 true if role is delegated to all profiles
     */
    //--------------------------------------------------------------------------
    private boolean allProfilesInTmr( UserRole thisUserRole )
    {
        boolean all = false;

        Iterator profileItr = thisUserRole.getProfiles();
        if ( profileItr.hasNext() )
        {
            // Only the first profile is checked for the marker, so a marker listed after other
            // profiles is not recognised.
            if ( ( (RoleProfile) profileItr.next() ).getProfileName().equals( "##TIDALL##" ) )
            {
                all = true;
            }
        }

        return all;
    }

    //--------------------------------------------------------------------------
    /**
     *  returns the delegability of the first profile of the role, used when
     *  a role is added to all profiles
     *
     *
     * @param   thisUserRole  role to be checked for delegability
     * @return true if role is delegable
     */
    //--------------------------------------------------------------------------
    private boolean isRoleDelegable( UserRole thisUserRole )
    {
        boolean isDelegable = false;

        Iterator profileItr = thisUserRole.getProfiles();
        if ( profileItr.hasNext() )
        {
            // No profiles yields false.
            isDelegable = ( (RoleProfile) profileItr.next() ).getDelegable();
        }

        return isDelegable;
    }


    //--------------------------------------------------------------------------
    /**
     *  method that adds a role to a domain role. This method takes multiple role
     *  profiles and organizes them so that a role may be cleanly displayed as a
     *  checkbox with delegable and user atributed attatched to them
     *
     *
     * @param   thisUserRole   role to be added to domain struct
     * @param   adminDel       true if the admin can delegate to user
     * @param   userDel        true if the user can delegate his role
     * @param   roleDel        true if the user has the role
     * @param   thisDomainRole the struct to add the role to
     */
    //--------------------------------------------------------------------------
    private void addRoleToDomainRole( UserRole thisUserRole, boolean adminDel, boolean userDel, boolean roleDel, DomainRole thisDomainRole )
    {
        // Entries the user does not hold are kept only when they are admin delegable, and then
        // with user delegability off. Example: roleDel false and adminDel true gives a role with
        // userDel false.
        if ( !roleDel )
        {
            //if role is not delegable by the user don't add to list
            if ( adminDel )
            {
                //adminDelegable take presidence
                userDel = false;
            }
            else
            {
                return;
            }
        }

        //Translate the role normally, and also the role title with 'and Delegate'
        TreeSet roleList = thisDomainRole.getRoles();
        if ( !roleList.isEmpty() )
        {
            int roleCounter = 0;
            int numOfRoles = roleList.size();
            Iterator roleListItr = roleList.iterator();
            while ( roleListItr.hasNext() )
            {
                Role thisRole = (Role) roleListItr.next();
                String roleKey = thisRole.getRoleName();

                // Names match case-insensitively here, but the TreeSet orders by localized name,
                // so a role with the same name but a different case is still found and updated.
                if ( roleKey.equalsIgnoreCase( thisUserRole.getRoleName() ) )
                {
                    //this role already exists in the tree set set the myCheckBoxList item values
                    if ( roleDel )
                    {
                        thisRole.setUserDelegable( userDel );
                        thisRole.setUserHasRole( roleDel );
                    }
                    else
                    {
                        thisRole.setAdminDelegable( adminDel );
                    }
                    break;
                }
                else
                {
                    roleCounter++;
                }
            }

            // Reached only if the loop found no role with the same name.
            if ( roleCounter == numOfRoles )
            {
                if ( roleDel )
                {
                    // A role the user holds is never also marked admin delegable when it is first
                    // created.
                    adminDel = false;
                }

                // The first argument is the fallback text and the last is the resource key; the
                // key is the role name upper-cased.
                String displayNameAndDelegable = TidUtilities.getResourceBundleText( ( thisUserRole.getRoleName() ), "com.ibm.bim.msg.TimMessages", thisUserRole.getRoleName().toUpperCase(), locale );
                Role newRole = new Role( thisUserRole.getRoleName(), displayNameAndDelegable, adminDel, userDel, roleDel, locale );
                newRole.setLocalizedRoleNameAndDelegable( TidUtilities.getResourceBundleText( ( thisUserRole.getRoleName() ) + "and Delegate", "com.ibm.bim.msg.TimMessages", ( thisUserRole.getRoleName().toUpperCase() ) + "DELEGABLE", locale ) );
                newRole.setLocalizedNone( TidUtilities.getResourceBundleText( "None", "com.ibm.bim.msg.TimMessages", "NONE", locale ) );
                // If another role already has a localized name that collates equal, the TreeSet
                // keeps the old one and this role is not added.
                roleList.add( newRole );
            }
        }
        else
        {
            if ( roleDel )
            {
                adminDel = false;
            }

            String displayNameAndDelegable = TidUtilities.getResourceBundleText( ( thisUserRole.getRoleName() ), "com.ibm.bim.msg.TimMessages", thisUserRole.getRoleName().toUpperCase(), locale );
            Role newRole = new Role( thisUserRole.getRoleName(), displayNameAndDelegable, adminDel, userDel, roleDel, locale );
            newRole.setLocalizedRoleNameAndDelegable( TidUtilities.getResourceBundleText( ( thisUserRole.getRoleName() ) + "and Delegate", "com.ibm.bim.msg.TimMessages", ( thisUserRole.getRoleName().toUpperCase() ) + "DELEGABLE", locale ) );
            newRole.setLocalizedNone( TidUtilities.getResourceBundleText( "None", "com.ibm.bim.msg.TimMessages", "NONE", locale ) );
            roleList.add( newRole );
        }
    }

    //--------------------------------------------------------------------------
    /**
     *  Returns the domain role with the given name, building a new one and
     *  adding it to the list if it does not already exist.
     *
     *
     * @param   domainName   Name of the domain to be created
     * @param   roleType     User domain or security domain
     * @param   domainRoles  the list of domain roles to look in
     * @return               the existing or new struct with profile name and type set
     */
    //--------------------------------------------------------------------------
    private DomainRole buildDomainRole( String domainName, String roleType, ArrayList domainRoles )
    {
        DomainRole domainRole = null;

        if ( !domainRoles.isEmpty() )
        {
            // The search matches domain names exactly, with case, unlike the role matching.
            int domainCounter = 0;
            int numOfDomains = domainRoles.size();

            for ( domainCounter = 0; domainCounter < numOfDomains; domainCounter++ )
            {
                domainRole = (DomainRole) domainRoles.get( domainCounter );
                // A domain found here keeps the type it was first created with, even if roleType
                // differs.
                if ( domainRole.getDomainName().equals( domainName ) )
                {
                    break;
                }
            }

            // The counter equals the size only when no domain matched, so a new domain is made and
            // added to the list.
            if ( domainCounter == numOfDomains )
            {
                domainRole = new DomainRole( domainName, roleType, new TreeSet() );
                domainRoles.add( domainRole );
            }
        }
        else
        {
            domainRole = new DomainRole( domainName, roleType, new TreeSet() );
            domainRoles.add( domainRole );
        }

        return domainRole;
    }

    //--------------------------------------------------------------------------
    /**
     *  Prints the roles structure for debug. This can be used to verify
     *  building a good roles structure.
     *
     *
     * @param   domainRoles    the domain roles to print
     */
    //--------------------------------------------------------------------------
    public void printRoleDescriptor( ArrayList domainRoles )
    {
        int domainRolesSize = domainRoles.size();

        for ( int i = 0; i < domainRolesSize; i++ )
        {
            ( (DomainRole) domainRoles.get( i ) ).printDomainRole();
        }
    }

}
