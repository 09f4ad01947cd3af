package com.ibm.bim.servlet.accountSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A class which knows algorithms for analyzing
 * the input from the User Registration Servlet
 */

public class UserRegInputAnalyzer {
	
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId =
		"@(#)96       1.2  src/tim/com/ibm/bim/servlet/accountSchema/UserRegInputAnalyzer.java, timr1_servlet, tim_1.1, ECS_20011024B 8/9/01 10:42:06";

	// /////////////////////////////////////////////////////////////////// //
	// Parameter TUA atributes into is_array_list and attr_value pairs     //
	// /////////////////////////////////////////////////////////////////// //
	public HashMap buildTuarsAttrs (ArrayList accountSchema,
									HashMap serverTuarsAttrs) {


		// Keys are the TUARS attribute names; each value is a map holding "is_array_list" and
		// "attr_value", one entry per input entry.
		HashMap tuarsAttrs = new HashMap(); // return this

		// for each TUARS attribute
		Set entrySet = serverTuarsAttrs.entrySet();
		Iterator iter = entrySet.iterator();
		while (iter.hasNext()) {
			// make up this attr desc
			HashMap attrMap = new HashMap();

			Map.Entry mEntry = (Map.Entry) iter.next();
			// A name not found in the schema is treated as single-valued, because isTuaString
			// returns true when nothing matches.
			if (isTuaString(accountSchema, (String)mEntry.getKey())) {
				attrMap.put("is_array_list", new Boolean (false) );
			}else{
				attrMap.put("is_array_list", new Boolean (true) );
			}
			// The submitted value is stored as given, whether it is a single string or a list.
			attrMap.put("attr_value", mEntry.getValue() );
			tuarsAttrs.put(mEntry.getKey(), attrMap);
		} // end for each TUARS attribute

		return(tuarsAttrs);
	} // end buildTuarsAttrs method

	// ///////////////////////////////////////////////////////////////// //
	// Exported utility to check a TUA attr to see if its a single list  
	// attribute
	// /////////////////////////////////////////////////////////////////// //
	public boolean isTuaString (ArrayList accountSchema, String attrName) {

		// iterate accountSchema  
		
		for (Iterator acctIter = accountSchema.iterator(); 
			 acctIter.hasNext(); ) {
			 // list each type of account - like user, group etc
			 AccountType thisAccountType = 
				(AccountType) acctIter.next();

		     // iterate through attributes in an account
			 for (Iterator acctAttrIter = thisAccountType.iterator();
			 	acctAttrIter.hasNext(); ) {
				HashMap acctAttrMap = 
					(HashMap)acctAttrIter.next();


				// The first schema attribute with this name decides the answer, even if a later
				// account type defines the same name.
				if (attrName.equals ( (String)acctAttrMap.get("name") ) ){
				// this accountAttr is the attr we're looking for
				HashMap htmlMap = 
					(HashMap) acctAttrMap.get ("htmlControl");
				// A matching attribute whose htmlControl has no "type" key does not end the
				// search; the loop moves on to later attributes.
				if (htmlMap.containsKey ("type") ) {


				String strType = 
					(String) htmlMap.get ("type") ;
					// Only a multi-selection checkbox, or a textArea whose "isList" is exactly
					// "true", counts as a list; every other control type is single-valued.
					if (!strType.equals ("multiSelectionCheckBox") &&
						! (strType.equals ("textArea") &&  
							htmlMap.containsKey ("isList") &&
							((String)htmlMap.get ("isList")).equals("true")) ) {
							 return (true);
					}

					return (false);
				}
				}

			} // end iterate through attributes in an account
		} // end iterate type of account in schema

		// must not have found it
		return (true);

	} // end exported utility to check a TUA attr to see if its a single list  
	  // attribute


	// ////////////////////////////////////////////////////////// //
	// verify that all of the required attributes are present
	// and build a list of missing attributes
	// ///////////////////////////////////////////////////////// //

	public boolean requiredTuaAttrs (ArrayList accountSchema, 
									 HashMap submittedTuaAttrs,
									 ArrayList missingAttrs) {

		// iterate through the account schema
		
		for (Iterator acctIter = accountSchema.iterator(); 
			 acctIter.hasNext(); ) {
			 // list each type of account - like user, group etc
			 AccountType thisAccountType = 
				(AccountType) acctIter.next();

		     // iterate through attributes in an account
			 for (Iterator acctAttrIter = thisAccountType.iterator();
			 	acctAttrIter.hasNext(); ) {
				// is this attr required ?
				HashMap acctAttrMap = 
					(HashMap)acctAttrIter.next();


						// Required attributes are collected from every account type, so a name
						// required in two types is added to missingAttrs twice.
						if (DescriptorUtils.attrValueIsRequired (acctAttrMap) ){
							// if required, is it present ?
			                String thisAttrName = (String)acctAttrMap.get ("name");

							// Presence means the key exists; a key mapped to an empty or null
							// value still counts as submitted.
							if (!submittedTuaAttrs.containsKey(thisAttrName)) {
								// missing attr
								missingAttrs.add(thisAttrName);
							}
						}

			} // end iterate through attributes in an account
		} // end iterate type of account in schema


		// missingAttrs is appended to, never cleared, so a list that was already non-empty on
		// entry makes this return false.
		if (missingAttrs.size() != 0) {
			return (false);
		}else{
			return (true);
		}

	}  // end verify that all of the required attributes are present
	   //  and build a list of missing attributes


	// ////////////////////////////////////////////////////////// //
	// verify that a given list of attributes are found in the TUA schema
	// and build a list of missing attributes
	// ///////////////////////////////////////////////////////// //

	public boolean tuaAttrsExist (ArrayList accountSchema, 
									 HashMap inputAttrsHashMap,
									 ArrayList missingAttrs) {

		// Only the keys of the input map are checked; the values are ignored.
		for (Iterator argAttrIter = inputAttrsHashMap.entrySet().iterator(); 
			 argAttrIter.hasNext(); ) {

			 Map.Entry loopMapEntry = (Map.Entry) argAttrIter.next();

			 if (!tuaAttrExist (accountSchema,  (String)loopMapEntry.getKey() ) ) {
			 	missingAttrs.add (loopMapEntry.getKey());
			 }
			
		} // end for each input attrName

		// As in requiredTuaAttrs, entries already in missingAttrs on entry also cause a false
		// result.
		if (missingAttrs.size() != 0) {
			return (false);
		}else{
			return (true);
		}


	} // end verify that a given list of attributes are found in the TUA schema
	  //  and build a list of missing attributes

	// ////////////////////////////////////////////////////////// //
	// verify that a TUA attribut exists in the account schema
	// ///////////////////////////////////////////////////////// //
	private boolean tuaAttrExist (ArrayList accountSchema, String argAttrName) {

		// iterate through the account schema
		
		for (Iterator acctIter = accountSchema.iterator(); 
			 acctIter.hasNext(); ) {
			 // list each type of account - like user, group etc
			 AccountType thisAccountType = 
				(AccountType) acctIter.next();

		     // iterate through attributes in an account
			 for (Iterator acctAttrIter = thisAccountType.iterator();
			 	acctAttrIter.hasNext(); ) {
				// is this accts schema attr one of the ones we've been asked about ?
				HashMap acctAttrMap = 
					(HashMap)acctAttrIter.next();

			     // The name comparison is case-sensitive, and an empty schema yields false for
			     // every name.
			     if (argAttrName.equals ( (String)acctAttrMap.get("name") ) ){
					return(true);
				}

			} // end iterate through attributes in an account
		} // end iterate type of account in schema

		return (false);


	} // end verify that a TUA attribut exists in the account schema



} // end User Regis Input Analyzer
