/*
 * Holds the filter, profile list and common login of a user search, so a search can be kept in the
 * session and repeated later. The constructors and setters replace the fields directly; the
 * profile array is stored and returned by reference without copying, so later changes to it by a
 * caller show up here.
 */
package com.ibm.bim.servlet;

/**
 * This is a container for a bunch of search values. It is used to communicate search
 * values between the UserLocator and the ManageUsersManager.
 */

public class PreviousSearchValues
{
    /**
     * Starts with an empty filter and common login and a null profile list, so getSearchProfiles
     * returns null until profiles are set.
     */
    public PreviousSearchValues()
    {
        search_Filter = "";
        search_Profiles = null;
        search_Comlogin = "";
    }

    public PreviousSearchValues(String       filter,
                                String []    profiles,
                                String       comlogin )
    {
        search_Filter = filter;
        search_Profiles = profiles;
        search_Comlogin = comlogin;
    }

    /**
     * Uses the filter "*" with the given profiles and an empty common login.
     */
    public PreviousSearchValues(String []    profiles)
    {
        search_Filter = "*";
        search_Profiles = profiles;
        search_Comlogin = "";
    }

    public void setSearchValues(String       filter,
                                String []    profiles,
                                String       comlogin    )
    {
        search_Filter = filter;
        search_Profiles = profiles;
        search_Comlogin = comlogin;
    }

    /**
     * Replaces only the filter and profiles, leaving the stored common login unchanged.
     */
    public void setSearchValues(String       filter,
                                String []    profiles    )
    {
        search_Filter = filter;
        search_Profiles = profiles;
    }

    public void setSearchProfiles(String [] profiles)
    {
        search_Profiles = profiles;
    }
    
    public void setSearchFilter(String filter)
    {
        search_Filter = filter;
    }
    
    public String getSearchFilter()
    {
        return search_Filter;
    }
    
    public void setSearchComlogin( String value )
    {
        search_Comlogin = value;
    }
   
    public String getSearchComlogin()
    {
        return search_Comlogin;
    }

    /**
     * Returns the stored array itself, which is null when no profiles were given.
     */
    public String [] getSearchProfiles()
    {
        return search_Profiles;
    }
    
    private String search_Filter; 
    private String[]   search_Profiles;
    private String     search_Comlogin;

    private static final String copyRight = 
        "(C) Copyright Sample Software Ltd. 2001.";
    private static final String sccsId = 
        "@(#)12       1.3  src/tim/com/ibm/bim/servlet/PreviousSearchValues.java, timr1_servlet, tim_1.1, ECS_20011024B 7/28/01 14:32:37";
}
