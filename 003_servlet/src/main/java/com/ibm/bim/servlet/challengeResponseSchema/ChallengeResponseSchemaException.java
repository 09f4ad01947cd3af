/*
 * Signals a failed schema parse and carries the message of the exception that caused it; because
 * it extends IOException, callers that catch IOException also catch it.
 */
package com.ibm.bim.servlet.challengeResponseSchema;

import java.io.IOException;

public class ChallengeResponseSchemaException extends IOException {
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId =
		"@(#)44       1.1  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseSchemaException.java, timr1_servlet, tim_1.1, ECS_20011024B 7/25/01 10:49:44";
	
	public ChallengeResponseSchemaException () {
		super();
	}
	
	public ChallengeResponseSchemaException( String ex ) {
		super(ex);
	}
}
