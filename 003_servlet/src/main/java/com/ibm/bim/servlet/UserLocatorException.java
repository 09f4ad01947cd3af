/*
 * Checked exception, derived from IOException, carrying a message key or text; UserLocator throws
 * it for a missing search state, no profiles, no matches or a lost Tuars connection.
 */
package com.ibm.bim.servlet;

public class UserLocatorException extends java.io.IOException {

   private static final String copyRight = "(C) Copyright Example Corp. 2001.";
   private static final String sccsId = "@(#)16       1.1  src/tim/com/ibm/bim/servlet/UserLocatorException.java, timr1_servlet, tim_1.1, ECS_20011024B 7/28/01 14:36:44";

   /**
    * Constructor for UserLocatorException.
    */
   public UserLocatorException() {
      super();
   }

   /**
    * Constructor for UserLocatorException.
    * @param s exception message
    */
   public UserLocatorException(String s) {
      super(s);
   }

}
