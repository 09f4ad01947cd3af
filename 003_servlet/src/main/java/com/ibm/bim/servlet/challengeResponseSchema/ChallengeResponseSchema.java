/*
 * Wraps the challenge-response schema parse: it holds the schema file name and DTD directory, runs
 * the SAX parser into a fresh builder on request, and keeps the resulting list of maps. Callers
 * set the file and DTD path, through the two-argument constructor or the setters, then call
 * parseChallengeResponseSchema before iterator or getSchema. Until a parse succeeds, schemaInfo is
 * null, so iterator() throws a NullPointerException.
 */
package com.ibm.bim.servlet.challengeResponseSchema;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Interface to parse the ChallengeResponse Schema
 */

public class ChallengeResponseSchema {
	
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId =
		"@(#)42       1.1  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseSchema.java, timr1_servlet, tim_1.1, ECS_20011024B 7/25/01 10:49:41";
	
	/**
	 * Holds the builder's list from the last successful parse: the options map first, then one map
	 * per question.
	 */
	private ArrayList schemaInfo = null;
	private ChallengeResponseSchemaParser theParser = null;
	private ChallengeResponseSchemaBuilder theSchemaBuilder = null;
	private String crSchemaFileName = "";
	private String dtdPath = "";
	
	// for tracing
			private String className = "ChallengeResponseSchema";
	  
			private TidLogger logger;
			private RASITraceLogger trcLogger;
			private RASIMessageLogger msgLogger;
		
	/**
	 * A void method, not a constructor, so it runs only when called; it sets up the loggers again
	 * and replaces the parser and builder.
	 */
	public void ChallengeReponseSchema() {
		initTrace();
		createParser();
	}
	
	/**
	 * The file name and DTD path are kept for later; nothing is read until
	 * parseChallengeResponseSchema is called.
	 */
	public ChallengeResponseSchema( String fileName, String dtdPath ) {
		initTrace();
		crSchemaFileName = fileName;
		this.dtdPath = dtdPath;
		createParser();	
	}
	/**
	* Set up the logger
	*/
	private void initTrace () {

		logger = new TidLogger ("servlet");

		trcLogger = logger.getTrcLogger();
		msgLogger = logger.getMsgLogger();
		msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");

	} // end initTrace	

	/**
	* Create the parser and the builder
	*/
	private void createParser() {
		theParser = new ChallengeResponseSchemaParser();
		theSchemaBuilder = new ChallengeResponseSchemaBuilder();
	}
	
	public void setFileName( String fileName ) {
		crSchemaFileName = fileName;
	}
	
	public void setDtdPath( String fileName ) {
		dtdPath = fileName;
	}
	
	public void parseChallengeResponseSchema() throws ChallengeResponseSchemaException {
		try {
			// A new builder for each parse, so a second parse does not append to the first list.
			theSchemaBuilder = new ChallengeResponseSchemaBuilder();
			// The parser fills the builder through its callbacks; if it throws, the assignment
			// below is skipped and schemaInfo keeps the previous result.
			theParser.parse(crSchemaFileName,dtdPath,theSchemaBuilder);
			schemaInfo = theSchemaBuilder.getSchema();
		} catch (ChallengeResponseSchemaException e) {
			throw e;	
		}
	}
	
	public Iterator iterator() {
		return schemaInfo.iterator();
	}
	
	public ArrayList getSchema() {
		return schemaInfo;
	}

}
