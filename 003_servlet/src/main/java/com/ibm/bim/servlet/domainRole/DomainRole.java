package com.ibm.bim.servlet.domainRole;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class is a JavaBean which represents a domain role
 *
 */
public class DomainRole  {

    // Copyright Header
    private final static String S = "(C) Copyright IBM Corp. 2001.";

    // identifiaction
    private final static String sccsId="@(#)70       1.3  src/tim/com/ibm/bim/servlet/domainRole/DomainRole.java, timr1_servlet, tim_1.1, ECS_20011024B 8/3/01 14:54:35";

    private TidLogger logger;
    private RASITraceLogger trcLogger;

    /**
     * Domain name.
     */
    private String domainName;

    /**
     * Domain type.
     */
    private String domainType;

    /**
     * Role Set
     */
    TreeSet roles;

    /**
     * Constructor.
     */
    public DomainRole()
    {
        domainName = null;
        domainType = null;
        // Roles stays null until set; printDomainRole checks for that, but callers of getRoles
        // must also check.
        roles = null;
    }

    /**
     * Constructor.
     */
    public DomainRole(String domainName, String domainType, TreeSet roles)
    {
        this.domainName = domainName;
        this.domainType = domainType;
        // The caller's TreeSet is kept as is, so its ordering and any later changes apply to this
        // object.
        this.roles = roles;
    }

   /**
    * Returns the domain name.
    */
   public String getDomainName()
   {
      return domainName;
   }

   /**
    * Sets the domain name.
    */
   public void setDomainName(String domainName)
   {
      this.domainName = domainName;
   }

   /**
    * Returns the domain type.
    */
   public String getDomainType()
   {
      return domainType;
   }

   /**
    * Sets the domain type.
    */
   public void setDomainType(String domainType)
   {
      this.domainType = domainType;
   }

   /**
    * Returns the Role Set.
    */
   public TreeSet getRoles()
   {
      return roles;
   }

   /**
    * Sets the Role Set.
    */
   public void setRoles(TreeSet roles)
   {
      this.roles = roles;
   }

   /**
    * Prints this Domain Role.
    */
    public void  printDomainRole()
    {
       System.out.println("Domain Name: " + domainName);
       System.out.println("Domain Type: " + domainType);

       if(roles != null)
       {
          for (Iterator it = roles.iterator(); it.hasNext();) {
             // Every element must be a Role, or the cast fails.
             Role r = (Role)it.next();
             r.printRole();
          }
       }
    }
}
