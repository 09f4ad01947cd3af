package com.ibm.bim.servlet.directoryAccess;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class is a JavaBean which represents a user role.
 *
 */
public class UserRole implements Serializable {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId = "@(#)53       1.2  src/tim/com/ibm/bim/servlet/directoryAccess/UserRole.java, timr1_servlet, tim_1.1, ECS_20011024B 7/9/01 11:01:28";

    /**
     * Role name.
     */
    private String roleName;

    /**
     * Role type.
     */
    private String roleType;

    /**
     * Holds RoleProfile objects; RoleProfile does not override equals, so uniqueness by name comes
     * from addProfile, not from the set.
     */
    private HashSet profiles;

    /**
     * Constructor.
     */
    public UserRole()
    {
        roleName = null;
        roleType = null;
        profiles = new HashSet();
    }

    /**
     * Constructor.
     */
    public UserRole(String roleName, String roleType)
    {
        this.roleName = roleName;
        this.roleType = roleType;
        profiles = new HashSet();
    }

    /**
     * Prints this UserRole.
     */
    public void printUserRole()
    {
        System.out.println("Role Name:" + roleName);
        System.out.println("Role Type:" + roleType);

        if(profiles != null)
        {
           for (Iterator it = profiles.iterator(); it.hasNext();) {
              RoleProfile profile = (RoleProfile)it.next();
              profile.printRoleProfile();
           }
        }
    }

    /**
     * Add a Profile for this Role.
     */
   public void addProfile(String profileName, boolean delegable ) {

       if ( profiles == null )
           profiles  = new HashSet();

       // Removes any profile that has the same name first, so adding again replaces its delegable
       // flag instead of keeping two entries.
       removeProfile(profileName);

       RoleProfile rp = new RoleProfile(profileName, delegable);
       profiles.add(rp);

   }

    /**
     * Remove a Profile for this Role.
     */
   public  void removeProfile(String profileName) {

       //  Get the previous Profile.
       RoleProfile rp = getProfile(profileName);

       //  If a Profile exists, then remove it from the Set.
       if ( rp != null  ) {
           // Removes only the first profile found with the name; addProfile keeps names unique.
           profiles.remove(rp);
       }

   }

    /**
     * Returns the RoleProfile based on ProfileName.
     */
   public RoleProfile getProfile(String profileName)
   {
       // Throws NullPointerException when the set was cleared by setProfiles(null), since
       // iteration starts before any null check.
       for (Iterator it = getProfiles(); it.hasNext();) {
           RoleProfile profile = (RoleProfile)it.next();
           // Matching is case sensitive, and a stored profile with a null name throws here.
           if ( profile.getProfileName().equals(profileName)) {
               return profile;
            }
        }
       return null;
   }

    /**
     * Returns an iterator over the RoleProfile Set.
     */
    public Iterator getProfiles()
    {
        return profiles.iterator();
    }

   /**
    * Sets the Profile Set
    */
   public void setProfiles(HashSet profiles)
   {
       // Stores the given set itself, so later changes made by the caller show up here; passing
       // null leaves the getters failing until addProfile builds a new set.
       this.profiles = profiles;
   }

   /**
    * Returns the role name.
    */
   public String getRoleName()
   {
       return roleName;
   }

   /**
    * Returns the role type.
    */
   public String getRoleType()
   {
       return roleType;
   }

   /**
    * Sets the role name.
    */
   public void setRoleName(String roleName)
   {
       this.roleName = roleName;
   }

   /**
    * Sets the role type.
    */
   public void setRoleType(String roleType)
   {
       this.roleType = roleType;
   }
}
