package com.ibm.bim.servlet.accountSchema;

import java.io.IOException;

/**
 * Exception thrown when the account schema cannot be parsed or the
 * account input is not valid.
 * <p>
 * The SCCS ID format is:
 *  @(#) level.release.maintenance  filename, fileType, release, date time
 * <p>
 */
public class AccountSchemaException extends IOException
{
  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)99       1.1  src/tim/com/ibm/bim/servlet/accountSchema/AccountSchemaException.java, timr1_servlet, tim_1.1, ECS_20011024B 7/13/01 17:16:55";

  /**
   * Public constructor of exception AccountSchemaException.
   */
  public AccountSchemaException() {
    // Because this extends IOException, callers that catch IOException also catch schema and input
    // errors.
    super();
  }
  /**
   * Public constructor of exception AccountSchemaException, with custom msg.
   * @param s - Custom message to print.
   */
  public AccountSchemaException(String s) {
    // For validation failures, the message is a BIMS message id rather than readable text.
    super(s);
  }
}
