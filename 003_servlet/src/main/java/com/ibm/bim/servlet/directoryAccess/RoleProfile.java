package com.ibm.bim.servlet.directoryAccess;

import java.io.Serializable;

/**
 * This class is a JavaBean which represents a domain profile.
 *
 */
public class RoleProfile implements Serializable {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId = "@(#)54       1.3  src/tim/com/ibm/bim/servlet/directoryAccess/RoleProfile.java, timr1_servlet, tim_1.1, ECS_20011024B 7/12/01 10:54:01";

    /**
     * Profile Name
     */
    private String profileName;

    /**
     * If delegable is true.
     */
    private boolean delegable;

    /**
     * Empty constructor.
     */
    RoleProfile()
    {
        // Fields start as their Java defaults; the name stays null until the two-argument
        // constructor is used, and no setter exists.
        profileName = null;
        delegable = false;
    }

    /**
     * Constructor.
     */
    RoleProfile(String profileName, boolean delegable)
    {
        this.profileName = profileName;
        this.delegable = delegable;
    }

    /**
     * Returns the Profile Name.
     */
    public String getProfileName()
    {
        // Lookups in UserRole call equals on this value, so a profile with a null name makes those
        // lookups fail.
        return profileName;
    }

    /**
     * Returns the delegable property.
     */
    public boolean getDelegable()
    {
        return delegable;
    }

    /**
     * Prints this Role Profile.
     */
    public void  printRoleProfile()
    {
        System.out.println("     Profile Name:" + profileName);
        System.out.println("     Delegable:" + delegable);
    }

}
