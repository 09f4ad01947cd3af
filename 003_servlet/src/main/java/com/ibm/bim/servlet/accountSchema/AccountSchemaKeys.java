/*
 * Names the XML elements and attributes of the account-schema file, and the keys under which
 * parsed attribute data is stored in maps. Several of these strings appear as literals elsewhere:
 * name, value, error, htmlControl, label, characteristics, type, textArea and isList in
 * AccountSchemaBuilder and AccountInputAnalyzer, and defaultText, resourceBundle and resourceKey
 * in AccountSchema.getPwdTypes. Changing a constant here therefore does not change those lookups.
 */
package com.ibm.bim.servlet.accountSchema;

/**
 * Contains keys used for parsing the account schema and fetching GUI labels and content.
 * <p>
 * The SCCS ID format is:
 *  @(#) level.release.maintenance  filename, fileType, release, date time
 * <p>
 */

public final class AccountSchemaKeys {


  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)91       1.7  src/tim/com/ibm/bim/servlet/accountSchema/AccountSchemaKeys.java, timr1_servlet, tim_1.1, ECS_20011024B 7/30/01 15:42:16";

  public static final String ACCOUNTSCHEMA = "account-schema";
  public static final String ACCOUNT = "account";
  public static final String ACCOUNT_CHARACTERISTICS = "acctCharacteristics";
  public static final String ATTRIBUTE = "attribute";
  public static final String ATTRIBUTE_CHARACTERISTICS = "attrCharacteristics";
  public static final String CHARACTERISTICS = "characteristics";
  public static final String CHECKBOX = "checkbox";
  public static final String CHECKED = "checked";
  public static final String COLUMNS = "columns";
  public static final String CHOICELIST = "choiceList";
  public static final String CHOICES = "choices";
  public static final String CONFIRMATIONDATA = "confirmationData";
  public static final String DATATYPE = "dataType";
  public static final String DEFAULTTEXT = "defaultText";
  public static final String DEFAULTVALUE = "defaultValue";
  public static final String DROPDOWNCHOICELIST = "dropDownChoiceList";
  public static final String EDITABLE = "editable";
  /**
   * AccountInputAnalyzer.validate sets this to Boolean true on an attribute map when its value is
   * invalid or a required value is missing.
   */
  public static final String ERROR = "error";
  /**
   * Key of the map that describes the attribute's form control; AccountSchemaBuilder stores it on
   * each attribute map.
   */
  public static final String HTMLCONTROL = "htmlControl";
  public static final String IS_PWD_TYPE = "isPwdType";
  /**
   * Only read for textArea controls; its string is parsed as a boolean, and when true the input is
   * split on whitespace into a list of values.
   */
  public static final String ISLIST = "isList";
  public static final String LABEL = "label";
  public static final String MAXLENGTH = "maxLength";
  public static final String MULTISELECTIONCHECKBOX = "multiSelectionCheckBox";
  public static final String NAME = "name";
  public static final String PASSWORD = "password";
  public static final String RADIO = "radio";
  public static final String RESOURCEBUNDLE = "resourceBundle";
  public static final String RESOURCEKEY = "resourceKey";
  public static final String REQUIRED = "required";
  public static final String ROWS = "rows";
  public static final String SELFCARE = "selfcare";
  public static final String SELECTED = "selected";
  public static final String SELECTIONVALUE = "selectionValue";
  public static final String SIZE = "size";
  public static final String USERREGISTRATION = "userRegistration";
  public static final String TEXTAREA = "textArea";
  public static final String TEXTBOX = "textBox";
  public static final String TYPE = "type";
  public static final String VALUE = "value";
  public static final String WRAP = "wrap";

}
