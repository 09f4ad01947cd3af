package com.ibm.bim.servlet.domainRole;

import java.text.Collator;
import java.util.Locale;

/**
 * Roles sort by their localized name, not by roleName, so two roles whose localized names collate
 * equal count as the same element in a TreeSet and the second add is dropped.
 */
public class Role implements Comparable
{
    private static final String sccsId = "@(#)71       1.6  src/tim/com/ibm/bim/servlet/domainRole/Role.java, timr1_servlet, tim_1.1, ECS_20011024B 8/3/01 14:58:44";
    private static final String S = "(C) Copyright Example Corp. 2001.";

    /** holds the name of the role */
    private String roleName;

    /** holds the localized name of this role */
    private String localizedRoleName;

    /** holds the role name with localized role name and (delegable)
     * For Use in top of table for delegable roles
     */
    private String localizedRoleNameAndDelegable;

    /** holds the localized text for 'None' for the roles delegable column */
    private String localizedNone;

    /** true if role is delegable by the Tivoli admin */
    private boolean adminDelegable;

    /** true if role is delegable by the user */
    private boolean userDelegable;

    /** true if user has the role, is delegated to them originally */
    private boolean userHasRole;

    /** true if the user has just modified the role */
    private boolean roleChanged;

    /** locale */
    private Locale locale;

    /**
     * A null locale falls back to the JVM default locale, so the locale field is never null after
     * construction. The two localized helper strings start null until their setters run.
     */
    protected Role( String roleName,
            String localizedRoleName,
            boolean adminDelegable,
            boolean userDelegable,
            boolean userHasRole,
            Locale locale )
    {
        this.roleName = roleName;
        this.localizedRoleName = localizedRoleName;
        this.adminDelegable = adminDelegable;
        this.userDelegable = userDelegable;
        this.userHasRole = userHasRole;

        localizedRoleNameAndDelegable = null;
        localizedNone = null;
        roleChanged = false;

        if ( locale == null )
        {
            this.locale = Locale.getDefault();
        }
        else
        {
            this.locale = locale;
        }
    }

    public String getRoleName()
    {
        return roleName;
    }

    protected void setRoleName( String roleName )
    {
        this.roleName = roleName;
    }

    protected void setLocalizedRoleName( String localizedRoleName )
    {
        this.localizedRoleName = localizedRoleName;
    }

    public String getLocalizedRoleName()
    {
        return localizedRoleName;
    }

    /**
     *  Method setLocalizedRoleNameAndDelegable Set the localized name of this 
     *  role and (delegable)
     *
     *
     * @param   localizedRoleNameAndDelegable       The role name with the localized role 
     *                                                                 name and (delegable)
     */
    protected void setLocalizedRoleNameAndDelegable( String localizedRoleNameAndDelegable )
    {
        this.localizedRoleNameAndDelegable = localizedRoleNameAndDelegable;
    }

    /**
     *  Method getLocalizedRoleNameAndDelegable Return localized role name and 
     *  (delegable)
     *
     *
     * @return the localized role name and (delegable)
     */
    public String getLocalizedRoleNameAndDelegable()
    {
        return localizedRoleNameAndDelegable;
    }

    protected void setLocalizedNone( String localizedNone )
    {
        this.localizedNone = localizedNone;
    }

    public String getLocalizedNone()
    {
        return localizedNone;
    }


    public boolean getAdminDelegable()
    {
        return adminDelegable;
    }

    public void setAdminDelegable( boolean adminDelegable )
    {
        this.adminDelegable = adminDelegable;
    }

    public boolean getUserDelegable()
    {
        return userDelegable;
    }

    public void setUserDelegable( boolean userDelegable )
    {
        this.userDelegable = userDelegable;
    }

    public boolean getUserHasRole()
    {
        return userHasRole;
    }

    public void setUserHasRole( boolean userHasRole )
    {
        this.userHasRole = userHasRole;
    }


    public void setRoleChanged( boolean roleChanged )
    {
        this.roleChanged = roleChanged;
    }

    public boolean getRoleChanged()
    {
        return roleChanged;
    }

    
    public void printRole()
    {
        // Debug output only; it prints null for any localized text whose setter has not been
        // called.
        System.out.println("   Role Name: " + roleName);
        System.out.println("     Localized Name: " + localizedRoleName);
        System.out.println("     Localized Name and Delegable: " + localizedRoleNameAndDelegable);
        System.out.println("     Localized None: " + localizedNone);
        System.out.println("     Admin Delegable: " + adminDelegable);
        System.out.println("     User Delegable: " + userDelegable);
        System.out.println("     User Has It: " + userHasRole);
        System.out.println("     Role Changed: " + roleChanged);
    }

    /**
     *  Method compareTo sorts roles by their localized name using the locale
     *
     *@param  obj                                     the role to compare with
     *@return                                         the collation comparison result
     */
    public int compareTo( Object obj )
    {
        // Throws ClassCastException if obj is not a Role, and a null localized name on either side
        // will fail inside getCollationKey.
        Role newObj = (Role) obj;
        // The collator comes from this role's locale, so roles built with different locales may
        // not order consistently against each other.
        Collator collator = Collator.getInstance( locale );
        // A collator is fetched and two keys are built on every call; collation keys are compared
        // instead of the raw strings so the order follows the locale's rules rather than code
        // points.
        return collator.getCollationKey( getLocalizedRoleName() ).compareTo( collator.getCollationKey( newObj.getLocalizedRoleName() ) );
    }
}
