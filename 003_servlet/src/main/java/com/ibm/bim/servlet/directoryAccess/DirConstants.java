package com.ibm.bim.servlet.directoryAccess;

/**
 * This class contains constants for LDAP or CLI access.
 *
 */
public interface DirConstants {

  // Copyright Header
  public final static String S = "(C) Copyright IBM Corp. 2001.";

  // identifiaction
	public final static String sccsId = "@(#)38       1.2  src/tim/com/ibm/bim/servlet/directoryAccess/DirConstants.java, timr1_servlet, tim_1.1, ECS_20011024B 7/30/01 10:48:02";

  // Roles, one value per role and profile: roleName;roleType;profileName;delegable
  public final static String ROLE_ATTR = "ibm-bim-role";

  // Challenge answers are ibm-bim-cr1 .. ibm-bim-cr10
  public final static String CR_ATTR_PREFIX = "ibm-bim-cr";
  public final static int CR_ATTR_COUNT = 10;

  public final static String MAIL_ATTR = "mail";
  public final static String PASSWORD_ATTR = "userPassword";

}
