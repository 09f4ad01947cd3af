package com.ibm.bim.servlet.accountSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The AccountType object is used to represent
 * a IdentityType in the standard descriptor.
 */
public class AccountType {

	private static final String S = "(C) Copyright Sample Systems 2001.";
	private static final String sccsId = "@(#)93       1.5  src/tim/com/ibm/bim/servlet/accountSchema/AccountType.java, timr1_servlet, tim_1.1, ECS_20011024B 8/1/01 17:49:40";
  
  /**
   * The null constructor creates an empty AccountType.  This
   * encapsulates all of the state for the AccountType.
   */ 
    public AccountType(){ 
	// Empty strings, not null, so the getters that copy these values work on a fresh instance.
	labelKey = "";
	labelBundle = "";
	labelText = "";
	tuaName = "";
	isPwdTypeValue = false;
    }

  /**
   * Creates an AccountType with the given label, TUA name and password type flag.
   * Attributes are added with addAttribute().
   */ 
    AccountType(String aKey, String aBundle, String alabel, String tName,
		boolean isPwdType){
	// Package-private; used to clone an account type together with its TUA name and password flag.
	labelKey = aKey;
	labelBundle = aBundle;
	labelText = alabel;
	tuaName = tName;
	isPwdTypeValue = isPwdType;
    }


  /**
   * During the web requests the filter for the servlet can use this to cycle 
   * through the attributes in the account type.
   * @return    The iterator across the list of attributes.
   */ 
  public Iterator iterator(){
   // The iterator is over the live list; removing through it changes this account type.
   return attributes.iterator();
  }
   
  /**
   * Does the AccountType have any attributes.
   * @return If it has some return true, otherwise return false. 
   */ 
    public boolean hasAttrs(){
	return ! attributes.isEmpty();
    }

  /**
   * Add an attribute to the list.
   * @param attrMap  A HashMap of the attribute values.
   */ 
  public void addAttribute(HashMap attrMap){
    // Maps are stored by reference, not copied.
    attributes.add(attrMap);
  }

  /**
   * @param    value
   */ 
    public void setLabel(String labelKey, String labelBundle, String value){
	this.labelKey = labelKey;
	this.labelBundle = labelBundle;
	this.labelText = value;
    }

  public String getLabelText(){
    // Throws NullPointerException if the label was set to null, since String(String) rejects null.
    return new String(labelText);
  }
  public String getLabelBundle(){
    return new String(labelBundle);
  }
  public String getLabelKey(){
    return new String(labelKey);
  }
  public String getTuaName() {
    return new String(tuaName);
  }
  public void   setTuaName(String value) {
    tuaName = value;
  }
  public boolean isPwdType() {
    return isPwdTypeValue;
  }
  public void    setIsPwdType( boolean value) {
    isPwdTypeValue = value;
  }

  private String labelKey;
  private String labelBundle;
  private String labelText;
  private String tuaName;
  private ArrayList attributes = new ArrayList();
  private boolean isPwdTypeValue;
}
