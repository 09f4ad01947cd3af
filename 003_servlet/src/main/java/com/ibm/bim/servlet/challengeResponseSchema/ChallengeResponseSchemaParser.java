/*
 * Validates the challenge-response schema XML with a SAX parser and turns its elements into calls
 * on the builder. A stack of open state element names tells each callback which parent encloses
 * the current element. The options element opens a map that is completed and sent at its
 * randomizehowmany child; each question element starts a question, its characteristics, label and
 * textBox children fill it, and closing tags hand the options or question to the list. The DTD is
 * loaded from dtdPath using the file name part of the system id. Any parse or validation error
 * ends the parse and comes back as ChallengeResponseSchemaException.
 */
package com.ibm.bim.servlet.challengeResponseSchema;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ChallengeResponseSchemaParser extends DefaultHandler {
	
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId =
		"@(#)46       1.3  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseSchemaParser.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 15:36:42";

	
	
	private ArrayList choices;
	/**
	 * Only tags accepted by isAState are pushed, so the top is the innermost open state, not
	 * necessarily the parent element.
	 */
	private Stack currentState = new Stack();
	private ChallengeResponseSchemaBuilder builder;
	private String dtdPath;
	/**
	 * Created when an options element starts and passed to the builder when randomizehowmany is
	 * seen.
	 */
	private HashMap theAttributes;
	
	
	public void parse( String fileName, String dtdPath, ChallengeResponseSchemaBuilder builder) throws ChallengeResponseSchemaException {
		this.builder = builder;
		this.dtdPath = dtdPath;
		// Registering this object as content, error and entity handler routes DTD lookup through
		// resolveEntity and validation errors through error().
		XMLReader parser = new SAXParser();
		parser.setContentHandler( this );
		parser.setErrorHandler( this );
		parser.setEntityResolver( this );
		try {
			// With validation on, DTD violations reach error(), which rethrows, so an invalid
			// document stops the parse.
			parser.setFeature( "http://xml.org/sax/features/validation", true );
			parser.parse(new InputSource(new FileReader(fileName) ) );
		} catch (Exception ex) {
			System.err.println(ex);
			System.out.println(ex);
			// A missing file, an I/O failure and a SAX error all become the same exception type
			// with the original message; the builder may already hold part of the schema.
			throw new ChallengeResponseSchemaException(ex.getMessage());
		}		
  	}
  	
  	
  	public InputSource resolveEntity( String publicId, String systemId ) {
  		
  		int pos = systemId.lastIndexOf("/");
  		if ( pos < 0 ) {
  			pos = systemId.lastIndexOf("\\");
  		}
  		if ( pos >= 0 ) {
  			String fileName = systemId.substring(pos+1);
  			String path = null;
  			if ( dtdPath.endsWith("/") || dtdPath.endsWith("\\") ) {
  				path = new StringBuffer(dtdPath).append(fileName).toString();
  			} else {
  				if ( dtdPath.lastIndexOf("/") > 0 ) {
  					path = new StringBuffer(dtdPath).append("/").append(fileName).toString();
  				} else {
  					path = new StringBuffer(dtdPath).append("\\").append(fileName).toString();
  				}
  			}
  			// Create an input source for the DTD
  			try {
  				return new InputSource(new FileReader(path));
  			} catch (Exception ex) {
  				System.err.println(ex);
  			}
  		} 
  		// Returning null makes the parser resolve the entity by its own default means; this
  		// happens when the system id has no separator or the file cannot be opened.
  		return null;
  	}
  	
  	public void startDocument() {
  	}
  	
  	/**
  	 * Element text is ignored; all schema data comes from attributes.
  	 */
  	public void characters( char[] ch, int start, int length) {
  	}
  	
  	/**
  	 * Tags are matched on rawName, which receives the second SAX argument, the element's local
  	 * name.
  	 */
  	public void startElement( String uri, String rawName, String localName, Attributes attributes) {
		// For each of the established states
		if ( isAState(rawName) ){
			// The push happens before the checks below, so for a question element the top of the
			// stack is its own name, e.g. "crquestion3".
			currentState.push(rawName);
		}
		// If currentstate is not empty
		if ( !currentState.empty() ) {
			// Are we entering the croptions state.  if so store a new hashmap with randomize option
			if ( rawName.equals(ChallengeResponseSchemaKeys.CROPTIONS)) {
				theAttributes = new HashMap();
				String randomize = attributes.getValue(ChallengeResponseSchemaKeys.RANDOMIZETRUEFALSE);
				theAttributes.put(ChallengeResponseSchemaKeys.RANDOMIZETRUEFALSE, randomize);
			} 
			// If we're in croptions and see RANDOMIZEHOWMANY, send the options
			if ( currentState.peek().equals(ChallengeResponseSchemaKeys.CROPTIONS) && rawName.equals(ChallengeResponseSchemaKeys.RANDOMIZEHOWMANY)) {
				String howmany = attributes.getValue(ChallengeResponseSchemaKeys.NUMBERQUESTIONS);
				theAttributes.put(ChallengeResponseSchemaKeys.NUMBERQUESTIONS, howmany);
				// send option info to the builder
				builder.newCROptions(theAttributes); 
			}
			//If we have a crquestion know its name for creating the key value for the schema
			if ( isACRQuestion((String)currentState.peek()) && isACRQuestion(rawName) ) {
				// Example: <crquestion3 name="q"> pushes "crquestion3", then starts a question
				// keyed "crquestion3" with name taken from its first attribute.
				builder.newCRQuestion((String)currentState.peek(), attributes.getValue(0) );
  			}
  			// Have a cr characteristic
  			if ( isACRQuestion((String)currentState.peek()) && rawName.equals(ChallengeResponseSchemaKeys.CHARACTERISTICS)) {
  				HashMap map = new HashMap();
  				storeAttrs(map, attributes);
  				builder.setCRQuestionCharacteristics(map);
  			}
  			// Have a cr label
  			if ( isACRQuestion((String)currentState.peek()) && rawName.equals(ChallengeResponseSchemaKeys.LABEL)) {
  				HashMap map = new HashMap();
  				storeAttrs(map, attributes);
  				builder.setCRQuestionLabel(map);
  			}
  			// Have an html control
  			if ( isASimpleControl(rawName) ) {
  				HashMap map = new HashMap();
  				map.put(ChallengeResponseSchemaKeys.TYPE, rawName);
  				storeAttrs(map, attributes);
  				builder.setCRQuestionHtmlControl(map);
			}
  		}
  	}
  	
  	/**
  	 * Attributes are keyed by local name, so the map mirrors the element's attributes, e.g. size
  	 * and maxLength on a textBox.
  	 */
  	private void storeAttrs( HashMap attrMap, Attributes attributes ) {
  		int length = attributes.getLength();
  		for ( int i = 0; i < length; i++ ) {
  			attrMap.put( attributes.getLocalName(i), attributes.getValue(i) );
  		}
  	}
  	
  	/**
  	 * The builder is told to close the options or question before the state is popped; only state
  	 * tags pop, and never from an empty stack.
  	 */
  	public void endElement( String uri, String rawName, String localName) {
  		// If we are ending a croptions state
		if ( rawName.equals(ChallengeResponseSchemaKeys.CROPTIONS)){
			builder.endCROptions();
		}
		// If we are ending a CR Question
		if ( isACRQuestion(rawName) ) {
			builder.endCRQuestion();
  		}
  		// If we are in a state and we end
  		if ( isAState(rawName) && !currentState.empty() ) {
  			currentState.pop();
  		}
  	}
  	
  	public void endDocument() {
  	}
  	
  	// Helper methods
	private boolean isAState (String tag) {
		if ( tag.equals(ChallengeResponseSchemaKeys.CRSCHEMA) ||
  		tag.equals(ChallengeResponseSchemaKeys.CROPTIONS) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION1) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION2) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION3) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION4) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION5) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION6) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION7) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION8) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION9) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION10) ||
		tag.equals(ChallengeResponseSchemaKeys.HTMLCONTROL)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isACRQuestion (String tag) {
		if ( tag.equals(ChallengeResponseSchemaKeys.CRQUESTION1) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION2) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION3) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION4) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION5) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION6) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION7) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION8) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION9) ||
		tag.equals(ChallengeResponseSchemaKeys.CRQUESTION10)) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isASimpleControl(String tag) {
		if ( tag.equals( ChallengeResponseSchemaKeys.TEXTBOX ) ) {
			return true;
		}
		else {
			return false;
		}
	}
	
  	/**
  	 * Warnings are only printed; parsing continues.
  	 */
  	public void warning( SAXParseException ex ) {
  		System.err.println(new StringBuffer().append("WARNING: line " ).append(ex.getLineNumber()).append(": ").append(ex.getMessage()).toString());
  	}
  	
  	/**
  	 * Rethrowing stops the parse, and parse() wraps the exception for the caller.
  	 */
  	public void error( SAXParseException ex) throws SAXException {
  		System.err.println(new StringBuffer().append("ERROR: line " ).append(ex.getLineNumber()).append(": ").append(ex.getMessage()).toString());
  		throw ex;
  	}
  	
  	public void fatalError(SAXParseException ex) throws SAXException {
  		System.err.println(new StringBuffer().append("FATAL: line " ).append(ex.getLineNumber()).append(": ").append(ex.getMessage()).toString());
  		throw ex;
  	}
}
