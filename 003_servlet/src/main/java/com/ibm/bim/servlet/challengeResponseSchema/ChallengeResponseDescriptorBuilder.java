package com.ibm.bim.servlet.challengeResponseSchema;

import com.ibm.bim.TidLogger;
import com.ibm.bim.servlet.accountSchema.AccountType;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * This class's purpose in life is to build the "answer" form or suf 
 * from the servers challenge-response schema 
 *
 */

public class ChallengeResponseDescriptorBuilder {
	
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId =
		"@(#)85       1.6  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseDescriptorBuilder.java, timr1_servlet, tim_1.1, ECS_20011024B 9/7/01 15:53:19";

		/**
		 * The loggers are set up in the constructor, but buildIt does not use them.
		 */
		private String className = "ChallengeResponseDescriptorBuilder";

		private TidLogger logger;
		private RASITraceLogger trcLogger;
		private RASIMessageLogger msgLogger;
	 
	 /**
	  * getDescriptor returns this field, but the build methods return their result without storing
	  * it here, so it stays null.
	  */
	 private AccountType crAttributes= null;

	/**
	 *  Sets up the loggers.
	 */
	public ChallengeResponseDescriptorBuilder() {

		// for tracing and debugging
		 logger = new TidLogger ("servlet");
		 trcLogger = logger.getTrcLogger();
		 msgLogger = logger.getMsgLogger();
		 msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");

	} // end ChallengeResponseDescriptorBuilder

  //////////////////////////////////////////////////////////////
  //  (public) buildDescriptor without any answers, in the given mode
  /////////////////////////////////////////////////////////////
  public AccountType buildDescriptor(ArrayList schemaInfo, String mode ) {
	// An empty answer map marks every enabled question as unanswered, so each gets an empty value.
	return ( buildIt ( schemaInfo, new HashMap(0), mode) );
  } // end  buildDescriptor

  public AccountType buildDescriptorNotSetOnly(ArrayList schemaInfo, HashMap answers ) {

	// In this mode only unanswered questions are returned, and null is returned when every
	// question already has an answer.
	return ( buildIt ( schemaInfo, answers , "NotSetOnly") );
  } // end  buildDescriptor

  //////////////////////////////////////////////////////////////
  //  (public) buildDescriptor from the given answers in configure mode
  /////////////////////////////////////////////////////////////
  public AccountType buildDescriptor(ArrayList schemaInfo, HashMap answers ) {


	// Configure mode never randomizes, so every enabled question is shown.
	return ( buildIt ( schemaInfo, answers, "configure") );
  } // end exported method buildDescriptor overloaded second call

  //////////////////////////////////////////////////////////////
  //  getDescriptor
  /////////////////////////////////////////////////////////////
  public AccountType getDescriptor() {

	return (crAttributes);
  } // end getDescriptor


  //////////////////////////////////////////////////////////////
  //  buildIt
  /////////////////////////////////////////////////////////////

  private AccountType buildIt(ArrayList schemaInfo, HashMap answers , String mode) {

    // This records whether any enabled question lacks an answer; it drives both the NotSetOnly
    // form and the null return.
    boolean anyMissingQuestionsInPage = false;

    // used to build a list of the enabled questions which have no answer yet
    ArrayList theListOfUnassignedItems = new ArrayList();

    ArrayList enabledAttributes = new ArrayList();

      AccountType formAttrs = new AccountType();
      formAttrs.setLabel ("CRLabel", "com.ibm.bim.msg.TimMessages", "Challenge/Response");
   
	  // The schema's first element must be the croptions map; a question placed first fails the
	  // cast or yields a null options map.
	  Iterator iter = schemaInfo.iterator();
	
	  // Check for CR Options - number of questions to ask, randomize
	 // the first element holds the options
	  	HashMap crOptions = (HashMap) (((HashMap)iter.next()).get("croptions"));
	  	boolean doRandom = false;	
	  	// Both "randomize" and "numberquestions" must be present; a missing value throws a
	  	// NullPointerException or NumberFormatException.
	  	if (((String)crOptions.get("randomize")).equals("true")) {
	  		doRandom = true;
	  	}
	  	int totalQuestions = Integer.parseInt((String)crOptions.get("numberquestions"));

	    while (iter.hasNext() ) {
	  	
		// get the next attribute into building its htmlControl values
		// this  construct is actually easier to put together in a function call
		// to allow a little cleanner code
	    HashMap attrDescription = buildNewElement ((HashMap)iter.next());

		// This extracts the "attrKey" value - just one loop through
		Iterator subIter = attrDescription.keySet().iterator();
		// Each schema element is a single-entry map, so the first key is the question key.
		String attrKey = (String) subIter.next();
		HashMap attr = (HashMap)attrDescription.get(attrKey);
		
		// is this attribute enabled ?
		String attrName = (String)attr.get("name");
		HashMap characteristics = (HashMap)attr.get("characteristics");
		String enabled = (String)characteristics.get("enabled");
		boolean b_enabled;
		// Disabled questions are skipped before any value is set, so they never reach the form or
		// the unanswered list.
		if (enabled.equals("true")) {
			b_enabled = true;
		}else{
			b_enabled = false;
			continue ; // skip this disabled attr
		}
		
	    ((HashMap)attrDescription.get(attrKey)).put("error", new Boolean("false"));

		// For initialization
		if (b_enabled && answers.containsKey(crToLdap(attrName))) {
			// convert the attrName/Question Key to the servlet friendly name
			attr.put("value", answers.get(crToLdap(attrName)));
		}
		else
		{   // no answer for this question yet
			
			// An empty value both marks the question unanswered and clears any old value on the
			// shared map.
			attr.put("value", "");
			 anyMissingQuestionsInPage = true;
			 theListOfUnassignedItems.add(attr);

		}

		//  The enabledAttributes list is used to generate a random list if requested
		enabledAttributes.add(attr); 

	    }  // end while iterate input form 

		// NotSetOnly with gaps shows only the unanswered questions, in schema order, with no
		// randomizing.
		if ( (mode.equals("NotSetOnly")) &&  anyMissingQuestionsInPage) {
			Iterator tuaIter = theListOfUnassignedItems.iterator();
			while (tuaIter.hasNext()) {
				formAttrs.addAttribute ( (HashMap)tuaIter.next());
			}
		}else{


		    // Randomizing runs only when fewer questions are asked than are enabled; for example,
		    // 3 of 5 enabled picks 3 distinct ones, and asking 5 of 5 shows all in order.
		    if (doRandom && !mode.equals("configure") && totalQuestions < enabledAttributes.size()) {
				// randomize if 
				// we are randomizing, not configuring an account, and there are enough attrs to ask
		   		Random aRandom = new Random();
			
		   		// pick each random attr until we got all we need
		       	while (totalQuestions >0) {
		       		// pick the next random attribute to keep
		       		int pickedQuestionIndex = aRandom.nextInt(enabledAttributes.size());
		       		formAttrs.addAttribute ( (HashMap)enabledAttributes.get (pickedQuestionIndex));
		       		// Removing the picked entry prevents a question from being chosen twice.
		       		enabledAttributes.remove(pickedQuestionIndex);

		       			totalQuestions--;
		       		} // while more questions to select
		       	}else{ // randomize or ask all attributes
		    		// dont randomize - just add all potential attributes
		    		Iterator attrIter = enabledAttributes.iterator();
			        while (attrIter.hasNext()) {
			       		formAttrs.addAttribute ( (HashMap)attrIter.next());
			    	}

		    } // end randomize without permission

		} // end if in (NotSetOnly mode) && hasMissing

		   // In NotSetOnly mode there is no form when every question already has an answer
		   if (!anyMissingQuestionsInPage && mode.equals("NotSetOnly")) {
		   		// Callers must handle null here, meaning no form is needed.
		   		return(null);
		   }
		   return (formAttrs);

	 
  }  // end method buildIt


//////////////////////////////////////////////////////////////////////////
////// This is the formatter which changes the characteristic
//                  attribute parts of the schema to the final schema
//////////////////////////////////////////////////////////////////////////
    HashMap buildNewElement (HashMap oldAttrMap ) {

		// The new map is built from scratch and never reuses the old map;
		// only name, characteristics, label and htmlControl are copied over.

		HashMap newAttrMap = new HashMap();
		HashMap newAttrKeyMap = new HashMap();
		Iterator iter = oldAttrMap.keySet().iterator();
		// Only the first key is read; the element is assumed to be a single-entry map keyed by the
		// question.
		String attrKey = (String) iter.next();
		HashMap oldAttr = (HashMap) oldAttrMap.get(attrKey);
		newAttrMap.put (attrKey, newAttrKeyMap);
		newAttrKeyMap.put ( "name", (String) oldAttr.get("name") );
		// The sub-maps are shared with the schema, not copied; the "value" and "error" entries are
		// added to the new map only.
		newAttrKeyMap.put ( "characteristics", (HashMap)oldAttr.get("characteristics"));
		newAttrKeyMap.put ( "label", (HashMap)oldAttr.get("label") );
		newAttrKeyMap.put ( "htmlControl",  (HashMap)oldAttr.get("htmlControl") );


	return (newAttrMap);

	} //end buildNewElement


	//////////////////////////////////////////////////////////////////////////
	////// This function translates  challenge responses to ldap names
	/////////////////////////////////////////////////////////////////////////

	String crToLdap (String crName) {

		// Any name outside crquestion1 to crquestion10 maps to an empty string, which will not
		// match an answer key.
		String ldapName = "";
		if (crName.equals ("crquestion1")) {
			ldapName = "ibm-bim-cr1";
		}
		else if (crName.equals ("crquestion2")) {
				ldapName = "ibm-bim-cr2";
				}
		else if (crName.equals ("crquestion3")) {
				ldapName = "ibm-bim-cr3";
				}	
		else if (crName.equals ("crquestion4")) {
				ldapName = "ibm-bim-cr4";
				}	
		else if (crName.equals ("crquestion5")) {
				ldapName = "ibm-bim-cr5";
				}	
		else if (crName.equals ("crquestion6")) {
				ldapName = "ibm-bim-cr6";
				}	
		else if (crName.equals ("crquestion7")) {
				ldapName = "ibm-bim-cr7";
				}	
		else if (crName.equals ("crquestion8")) {
				ldapName = "ibm-bim-cr8";
				}	
		else if (crName.equals ("crquestion9")) {
				ldapName = "ibm-bim-cr9";
				}	
		else if (crName.equals ("crquestion10")) {
				ldapName = "ibm-bim-cr10";
				}		
		return (ldapName);

	}


} // end class
