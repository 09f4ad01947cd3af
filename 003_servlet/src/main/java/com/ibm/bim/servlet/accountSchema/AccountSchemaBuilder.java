package com.ibm.bim.servlet.accountSchema;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builds an array list of AccountType objects where each AccountType
 * represents the account schema parsed from an account-schema XML file.
 * <p>
 * The SCCS ID format is:
 *  @(#) level.release.maintenance  filename, fileType, release, date time
 * <p>
 */
public class AccountSchemaBuilder {

  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)90       1.2  src/tim/com/ibm/bim/servlet/accountSchema/AccountSchemaBuilder.java, timr1_servlet, tim_1.1, ECS_20011024B 7/12/01 15:50:20";

    public AccountSchemaBuilder(){};

    /**
     * The parser drives these package-private callbacks in order: newAccountType, then
     * newAttribute, setters and endAttribute for each attribute, then endAccountType.
     */
    ArrayList getSchema() { return schemaInfo; }

    void newAccountType( String aTuaName, String labelKey, String labelBundle,
                         String labelText, boolean isPwdTyp ){
        currentAccount = new AccountType( labelBundle, labelKey, aTuaName,
                                          labelText, isPwdTyp );
    }

    void endAccountType() {
        // This adds the same object each time, so endAccountType must be called only once for each
        // newAccountType.
        schemaInfo.add( currentAccount );
    }

    void newAttribute(String name){
        currentAttribute = new HashMap();
        currentAttribute.put("name", name);
    }

    void endAttribute(){
        // Calling this before newAccountType or newAttribute fails with a NullPointerException
        // because the current objects are still null.
        currentAccount.addAttribute( currentAttribute );
    }

    void setAttrCharacteristics( HashMap aMap ){
        currentAttribute.put("characteristics", aMap);
    }

    void setAttrHtmlControl( HashMap aMap ){
        // AccountInputAnalyzer.isListValue expects this map to hold "type", and "isList" as a
        // String.
        currentAttribute.put("htmlControl", aMap);
    }

    void setAttrLabel( HashMap aMap ){
        currentAttribute.put("label", aMap);
    }

   private ArrayList schemaInfo = new ArrayList();
   private HashMap currentAttribute;
   private AccountType currentAccount;

}
