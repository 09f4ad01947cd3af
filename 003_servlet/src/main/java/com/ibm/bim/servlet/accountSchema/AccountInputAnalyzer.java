package com.ibm.bim.servlet.accountSchema;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Determines if user input is valid.
 * <p>
 * The SCCS ID format is:
 *  @(#) level.release.maintenance  filename, fileType, release, date time
 * <p>
 */

public class AccountInputAnalyzer {

  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)37       1.12  src/tim/com/ibm/bim/servlet/accountSchema/AccountInputAnalyzer.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 17:21:24";

  public AccountInputAnalyzer() {
    // msgLogger is a field initialiser, and field initialisers run before the constructor body, so
    // it is already set here.
    this.msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    this.descUtils = new DescriptorUtils();
  }

  /**
   * Puts all of the user's input attributes into a HashMap to submit to TUA.
   * @param accounts ArrayList of AccountType objects containing the user's input.
   * @return HashMap containing all attribute names and values.
   */
  public HashMap buildAllAttrs( ArrayList accounts ) {

    // With an empty current map, every attribute found in the request, even one with an empty
    // value, counts as changed only when the stored value is non-empty. A new empty field is
    // therefore left out.
    return buildTuarsAttrs( accounts, new HashMap() );
  }



  /**
   * Puts all of the user's changed input attributes into a HashMap to submit to TUA.
   * @param accounts ArrayList of AccountType objects containing the user's input.
   * @param forCurrentAttrs HashMap of current account attributes.
   * @return HashMap containing the name and value of each attr that has changed.
   */
  public HashMap buildModifiedAttrs( ArrayList accounts, HashMap forCurrentAttrs )
  {
    return buildTuarsAttrs(accounts, forCurrentAttrs);
  }


  /**
   * Puts all of the user's input or changed attributes into a HashMap to submit to TUA.
   * @param accounts ArrayList of AccountType objects containing the user's input.
   * @return HashMap containing user's input or changed attribute key names and values.
   */
  private HashMap buildTuarsAttrs( ArrayList accounts, HashMap forCurrentAttrs ) {

    // Keys are attribute names, so the same name in two account types keeps only the last one's
    // entry.
    HashMap tuarsAttrs = new HashMap();

    // For each AccountType in accounts
    //   For each att in AccountType
    //      Add att name and value to TIM args

    Iterator atIt = accounts.iterator();
    while( atIt.hasNext()) {
      AccountType acctTyp = (AccountType)atIt.next();
      Iterator ait = acctTyp.iterator();
      while( ait.hasNext() ) {
        HashMap attr = (HashMap)ait.next();
        String attrName = (String)attr.get("name");
        // A null result means the attribute was not in the request at all, and it is skipped. An
        // empty string means the user cleared the field.
        String theAttrInput = this.descUtils.getInputValue( attr );

        // If theAttrInput is not null, then DescriptorUtils found the attribute in
        // the HttpServlet request and it may or may not have a value.

        if ( theAttrInput != null )
        {
          System.out.println("Checking value of attr: "+attrName );

          // Get the current value of the attribute and see if it is changed. If
          // theAttrInput has a value, it is changed unless it equals the current
          // value.  If theAttrInput is a null string (a zero length string) then
          // the user has erased the value so it is changed if the forCurrentAttrs
          // HashMap already had a value.

          if ( attrValueIsChanged( attr, theAttrInput, forCurrentAttrs ) )
          {

            if ( this.trcLogger.isLoggable(16L) )
              this.trcLogger.trace( 16L,
                               this.className,
                               "buildTuarsAttrs",
                               "Found an attribute with a changed value: name="+attrName,
                               ", value="+((theAttrInput.length()==0)?
                                            "Empty String":theAttrInput) );

            // Fill in attributes that will be passed to tuars

            HashMap asImap = new HashMap();
            // For example, list input "a b\nc" is sent as ["a","b","c"] with is_array_list true;
            // any other input is sent as the raw string.
            if ( isListValue(attr ) )
            {
              asImap.put( "is_array_list", new Boolean(true) );
              ArrayList vList = stringToArrayList(theAttrInput);
              asImap.put("attr_value", vList );
            }
            else
            {
              asImap.put("is_array_list", new Boolean(false) );
              asImap.put("attr_value", theAttrInput );
            }
            // Each value is a map holding is_array_list (a Boolean) and attr_value (an ArrayList
            // or a String).
            tuarsAttrs.put(attrName, asImap);
          }
        }
      }
    }
    return tuarsAttrs;
  }

  /**
   * Validates the attributes for each TUA type.
   * @param accounts
   * @throws AccountSchemaException
   */
  public void validate( ArrayList accounts )
    throws AccountSchemaException
  {

    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.entry( 4L,
                       this.className,
                       "validate", "Entry" );
    // For each AccountType in accounts
    //   For each att in AccountType
    //      Validate att name and value

    boolean invalidInput = false;
    boolean noValueForRequired = false;
    boolean inputIsValid = true;
    String errMsgId = "";

    Iterator atIt = accounts.iterator();
    while( atIt.hasNext()) {
      AccountType acctTyp = (AccountType)atIt.next();
      Iterator ait = acctTyp.iterator();
      while( ait.hasNext() ) {
        HashMap mmap = (HashMap)ait.next();
        String attrName = (String)mmap.get("name");
        String attrVal = (String)mmap.get("value");
        // A non-empty value is only checked for validity, never for being required. An empty or
        // null value is only checked for being required.
        if ( (attrVal != null) && (attrVal.length() > 0) ) {
          if ( !attrValueIsValid(mmap, attrVal ) ) {
            if ( this.trcLogger.isLoggable(16L) )
              this.trcLogger.trace( 16L,
                               this.className,
                               "inputIsValid",
                               "Found an attribute with an invalid value: name="+attrName,
                               ", value="+attrVal );
            invalidInput = true;
            // The error flag is written into the schema map itself, so it stays there if the same
            // map is validated again.
            mmap.put("error", new Boolean(true) );
          }
        } // end-if (attrVal has a value)
        else if ( DescriptorUtils.attrValueIsRequired( mmap) ) {

            if ( this.trcLogger.isLoggable(16L) )
              this.trcLogger.trace( 16L,
                               this.className,
                               "inputIsValid",
                               "Found a required attribute with no value: name="+attrName );

            noValueForRequired = true;
            mmap.put("error", new Boolean(true) );
          }
      }
    }

    // Invalid values only give BIMS0021E, invalid values plus missing required values give
    // BIMS0023E, and missing required values only give BIMS0022E.
    if ( invalidInput && !noValueForRequired )
    {
      inputIsValid = false;
      errMsgId = "BIMS0021E";
    }
    else if ( invalidInput && noValueForRequired )
    {
      inputIsValid = false;
      errMsgId = "BIMS0023E";
    }
    else if ( !invalidInput && noValueForRequired )
    {
      inputIsValid = false;
      errMsgId = "BIMS0022E";
    }

    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.exit( 4L,
                      this.className,
                      "validate", "inputIsValid="+inputIsValid+
                        "   errMsgId="+errMsgId );

    if ( !inputIsValid )
    {
      // The message id becomes the exception message so callers can look it up.
      throw new AccountSchemaException( errMsgId );
    }

  }

  /**
   * Determines if an attribute value is a list bvased on the GUI type.
   * @param attr
   * @return a value of true if the attribute value is a list.
   */
  private boolean isListValue( HashMap attr ) {
    HashMap htmlCntl = (HashMap)attr.get("htmlControl");
    // A missing htmlControl map throws a NullPointerException. Only a textArea with an isList of
    // "true" (in any letter case) counts as a list.
    if ( htmlCntl.containsKey("type") && 
        ((String)htmlCntl.get("type")).equals("textArea") &&
         htmlCntl.containsKey("isList")) 
      return new Boolean( (String)htmlCntl.get("isList") ).booleanValue();
      
    return false;
  }
  
  /**
   * Splits an input string type into an ArrayList of single strings.
   * It is used for putting input for textArea fields into a List.
   * @param theString
   * @return ArrayList of strings
   */
  private ArrayList stringToArrayList( String theString ) {
    ArrayList vList = new ArrayList();
    // Space, tab, CR and LF all separate values, and runs of them give no empty entries, so an
    // item can never contain a space.
    StringTokenizer valStk = new StringTokenizer( theString, " \n\r\t" );
    while (valStk.hasMoreTokens() )
      vList.add( valStk.nextToken() );
    return vList;
  }
  
  /**
   * Validates the attribute input from the GUI.
   * @param attr
   * @param attrVal
   * @return true if the attribute input is valid
   */
  private boolean attrValueIsValid( HashMap attr, String attrVal ) {
    // No checks are made yet; every value is accepted.
    return true;
  }

  /**
   * Determines if an account attribute value has been changed by the user.
   * @param attr
   * @param theAttrInput
   * @param forCurrentAttrs
   * @return true if the attribute value has been changed.
   */
  private boolean attrValueIsChanged( HashMap attr, String theAttrInput, HashMap forCurrentAttrs ) {

    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.entry( 4L,
                       this.className,
                       "attrValueIsChanged", "Entry" );
    boolean valueOfAttrIsChanged = true;

    String attrName = (String)attr.get("name");

    if ( this.trcLogger.isLoggable(16L) )
      this.trcLogger.trace( 16L,
                       this.className,
                       "attrValueIsChanged",
                       "Working on attr: "+attrName );

    System.out.println("theAttrInput="+((theAttrInput.length()>0)?
                                        theAttrInput:"Empty String"));

    // A null result means there is no current value, such as when creating an account.
    String  tuaAttrValue = DescriptorUtils.getTuaAttrValue( attrName, forCurrentAttrs );

    // Here we compare the input from the HTML form with the attribute value in the
    // forCurrentAttrs HashMap.  If theAttrInput is a null string (a zero length string)
    // then the user has erased the value so theAttrInput has been changed if the map had
    // a value.

    if ( theAttrInput.length() > 0 )
    {
      System.out.println("Attr "+attrName+" has a value from the gui" );

      // A non-empty input with no current value stays changed (the default true).
      if ( tuaAttrValue != null )
      {
        valueOfAttrIsChanged = (tuaAttrValue.equals(theAttrInput))? false : true;
      }
    }
    else
    {
      System.out.println("Attr "+attrName+
                         " has NO value from the gui" );
      // A cleared field counts as changed only when the current value was non-empty; null and ""
      // are treated as the same.
      if ( (tuaAttrValue != null) &&
           (tuaAttrValue.length() > 0)  )
      {
        valueOfAttrIsChanged = true;
      }
      else
      {
        valueOfAttrIsChanged = false;
      }
    }

    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.exit( 4L,
                      this.className,
                      "attrValueIsChanged", "returning: "+valueOfAttrIsChanged);

    return valueOfAttrIsChanged;
  }

  private String      className = "AccountInputAnalyzer";
  /**
   * These are instance fields, so every analyzer creates its own TidLogger.
   */
  private TidLogger logger = new TidLogger("servlet");
  private RASITraceLogger trcLogger = logger.getTrcLogger();
  private RASIMessageLogger msgLogger = logger.getMsgLogger();

  DescriptorUtils descUtils;

}
