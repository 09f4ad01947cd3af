package com.ibm.bim.servlet.challengeResponseSchema;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Builder to build the object model
 *
 */

public class ChallengeResponseSchemaBuilder {
	
		final static private String S = "(C) Copyright Example Corp. 2001.";
		final static private String sccsId =
		"@(#)43       1.3  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseSchemaBuilder.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 15:31:36";
		
		/**
		 * The schema list starts with the croptions element, followed by one single-entry map per
		 * question in document order.
		 */
		private ArrayList schemaInfo = new ArrayList();
		private HashMap currentAttribute;
		private HashMap currentAttrMap;
		
		ArrayList getSchema() {
			return schemaInfo;
		}
		
		// At this point have enough info to do the cr options
		void newCROptions (HashMap croptions) {
			// The options map is created here but added to the list only when the croptions
			// element closes.
			currentAttribute = new HashMap();
			currentAttribute.put("croptions", croptions);
		}
		
		// And at this point we clean up the CR Options
		void endCROptions() {
			schemaInfo.add(currentAttribute);
		}
		
		//At this point we have enough info to start adding the attribute map
		void newCRQuestion ( String key, String name) {
			currentAttrMap = new HashMap();
			currentAttrMap.put("name", name);
			// Each question is wrapped in a map keyed by its question tag, which is the shape
			// buildNewElement expects.
			currentAttribute = new HashMap();
			currentAttribute.put(key, currentAttrMap);
		}
		
		//At this point we can clean up the attribute
		void endCRQuestion () {
			schemaInfo.add(currentAttribute);
		}
		
		// Methods to construct the characteristics, label and htmlControl
		void setCRQuestionCharacteristics (HashMap map) {
			// These setters write into the most recent question; called before any newCRQuestion,
			// they throw a NullPointerException.
			currentAttrMap.put ("characteristics", map);
		}
		
		void setCRQuestionLabel (HashMap map) {
			currentAttrMap.put ("label", map);
		}
		
		void setCRQuestionHtmlControl (HashMap map) {
			currentAttrMap.put ("htmlControl", map);
		}
	}
