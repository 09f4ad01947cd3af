package com.ibm.bim.servlet.accountSchema;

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

/**
 * The AccountSchemaParser is a SAX compliant, validating parser that reads in and 
 * validates an established account schema xml document.  It uses the services of an
 * AccountSchemaBuilder object to create a descriptor for the identity being handled.
 * 
 * @see com.ibm.bim.servlet.accountSchema.AccountSchemaBuilder
 */
public class AccountSchemaParser extends DefaultHandler {

	private static final String S = "(C) Copyright Sample Systems 2001.";
	private static final String sccsId = "@(#)92       1.5  src/tim/com/ibm/bim/servlet/accountSchema/AccountSchemaParser.java, timr1_servlet, tim_1.1, ECS_20011024B 7/13/01 17:07:58";

    // The constructor for the parser does not need an arguments.

    /**
     * This method is invoked from outside the parser.  The account schema is parsed and 
     * an identity descriptor is created based on the AccountSchemaBuilder we were called with.
     * Validation is performed against the dtd.  
     * 
     * @param filename The name of the file to be parsed  
     * @param pathToDtd The directory where the dtd can be found  
     * @param descriptorBuilder  An account schema builder.  The parser uses the builder to supply the 
     * account schema data that has been parsed.  The builder also creates the descriptor.
     * @exception AccountSchemaException  is thrown if we encounter a parsing error.
     */
    public void parse(String filename, String pathToDtd, AccountSchemaBuilder descriptorBuilder )
								throws AccountSchemaException{
        // The builder and DTD path are kept in fields so the SAX callbacks and resolveEntity can
        // reach them; one parser instance should not run two parses at once.
        builder  = descriptorBuilder;
	dtdPath  = pathToDtd;
	// create a parser and attach it to this content handler (itself)
        XMLReader parser = new SAXParser();
        parser.setContentHandler(this);
        parser.setErrorHandler(this);
        // Registering this object as entity resolver is what lets the DTD named in the document be
        // loaded from dtdPath instead of its system id.
        parser.setEntityResolver(this);
	// Make the parser validating
        try {
	    // Validation must be switched on before parse; error() then rethrows each validation
	    // error, so an invalid document stops the parse.
	    parser.setFeature("http://xml.org/sax/features/validation", true);
	    parser.parse(new InputSource(new FileReader(filename)));
        } catch (Exception e) {
	    System.err.println(e);
	    System.out.println(e);
	    // Every failure, including a missing file and any SAX exception rethrown by error() or
	    // fatalError(), reaches the caller as an AccountSchemaException carrying only the message.
	    throw new AccountSchemaException(e.getMessage());
	}
	return;
    }

    /**
     * Perform the entity resolution.  Used to get the local copy of the dtd (in pathToDtd).
     * <p>
     * If the system id points to a file with a slash somewhere it will try to resolve the dtd as follows.
     * <code>
     *		<br>
     *		http://server.example/v1/dtds/accountSchema.dtd ->> app/resources/accountSchema.dtd 
     * </code>
     * <p>If running on NT try to resolve the dtd as follows.
     * <code>
     *		<br>
     *		C:\myIdentityFiles\dtds\accountSchema.dtd ->> app\resources\accountSchema.dtd 
     * </code>
     * 
     * @param publicId 
     * @param systemId 
     * @return An InputSource handle to the resolved file or null 
     *		if the dtd could not be found.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
	String file = null;
	String path = "";
	// Look for either a "/" or "\".
	int index = systemId.lastIndexOf("/");
	// A forward slash is preferred; a backslash is tried only when the system id has no slash at
	// all.
	if(index < 0) {
	    index = systemId.lastIndexOf("\\");
	}
	if(index >= 0) {
	    // Only the file name after the last separator is kept; for "a/b/accountSchema.dtd" that is
	    // "accountSchema.dtd".
	    file = systemId.substring(index+1);
	    // Parse up the path and resolve the location of the dtd.
	    if (!dtdPath.endsWith("/") && !dtdPath.endsWith("\\")) {
		// A dtdPath with a "/" past its first character is joined with "/", anything else with
		// "\"; "/dtds" has its only slash at index 0, so it gets "\".
		if(dtdPath.lastIndexOf("/") > 0) {
		    path = dtdPath+"/"+file;
		} else {
		    path = dtdPath+"\\"+file;
	  	}
	    } else {
    		path = dtdPath+file;
	    } 
	    // Try to find the dtd
	    try {
		// On failure the error is printed and null is returned, so the parser falls back to its
		// default handling of the system id.
		return new InputSource(new FileReader(path));	
	    } catch (Exception e) {
		System.err.println(e);
	    }
	}
	// A system id with no separator also returns null here.
	return null;
    }
    ////////////////////////////////////////////////////////////////////
    // Part of the ContentHandler interface.
    ////////////////////////////////////////////////////////////////////

    public void startDocument(){ }

    public void characters(char[] ch, int start, int length){ }   

    public void startElement(String namespaceURI, String lName, 
    				String qName, Attributes attrs) {
	// If the element is one of the ones we care about, push it on a stack.
	if(isAState(lName)) {
	    // Only names accepted by isAState are pushed, and endElement pops only those, so the stack
	    // mirrors the nesting of these elements.
	    currentState.push(lName);
        }

	if(! currentState.empty() ) {
	    // Object type handling.
	    if((currentState.peek().equals("account")) && (lName.equals("acctCharacteristics"))){
		// acctCharacteristics must come before label inside an account; the label branch reads
		// this map and then clears it.
		accountCharacteristics = new HashMap();
		accountCharacteristics.put("name",attrs.getValue("name"));
		accountCharacteristics.put("isPwdType",attrs.getValue("isPwdType"));
	    }
	    if((currentState.peek().equals("account")) && (lName.equals("label"))){
       		String isPwdType = (String)accountCharacteristics.get("isPwdType");
		// The Boolean is built from the isPwdType text, so any value other than "true", ignoring
		// case, gives false.
		builder.newAccountType(attrs.getValue("defaultText"),attrs.getValue("resourceBundle"),attrs.getValue("resourceKey"),(String)accountCharacteristics.get("name"),new Boolean(isPwdType));
		accountCharacteristics = null; // reset the accountcharacteristics.
	    }
	    // Attribute handling.
	    if((currentState.peek().equals("attribute")) && (lName.equals("attrCharacteristics"))) {
		HashMap atts = new HashMap();
		storeAttrs(atts,attrs);
		// The attribute is started with its name before its characteristics are set, so
		// newAttribute must be called first.
		builder.newAttribute((String)atts.get("name"));
		builder.setAttrCharacteristics(atts);
	    }
	    // Grab the simple controls.
	    if(isASimpleControl(lName)) {
		HashMap atts = new HashMap();
		atts.put("type", lName);
		storeAttrs(atts,attrs);
		builder.setAttrHtmlControl(atts);
	    }
	    // Grab the selection list controls.
	    if(isASelectionListControl(lName)) {
		// A fresh list per selection control; each selectionValue child is added here and
		// endElement hands the list to the builder.
		choices = new ArrayList();  
	    }

	    // This includes checkboxes.  It is how we identify
	    // the potential choices for each selection list.
	    if(isASelectionListControl((String)currentState.peek())) {
		if(lName.equals("selectionValue")) {
		    HashMap choice = new HashMap();
		    storeAttrs(choice,attrs);
		    choices.add(choice);
		} 
	    } 
	     	     
	    // Grab the attribute label.
	    if((currentState.peek().equals("attribute")) && (lName.equals("label"))) {
		HashMap label = new HashMap();
		storeAttrs(label,attrs);
		builder.setAttrLabel(label);
	    }	
	}
    }  

    // Utility that grabs the attributes of the current tag and stuffs them
    // into a HashMap.   This is a convenience for the builder to use.
    private void storeAttrs(HashMap map, Attributes attrs) {
    	    // Keys are local names; with no namespace support a parser may leave them empty, in
    	    // which case entries collide under one key.
    	    for (int i = 0; i < attrs.getLength(); i++) {
                map.put(attrs.getLocalName(i),attrs.getValue(i));
    	   }
    	   return;
    }

    public void endElement(String namespaceURI, String lName, String qName) {
	// This is the end of the current element so remove it from the stack 
	// of current states.
	if(lName.equals("attribute")) {
	    builder.endAttribute();
	}
	if(lName.equals("account")) {
	    builder.endAccountType();
	}
	// Set the choices on the htmlControl when we reach the end tag for 
	// the selection list.
	if(isASelectionListControl(lName)) {
	    HashMap atts = new HashMap();
	    atts.put("type", lName);
	    atts.put("choices",choices);
	    builder.setAttrHtmlControl(atts);
	}	
	// The empty check keeps an unmatched end tag from throwing EmptyStackException.
	if(isAState(lName) && (! currentState.empty())) {
	    currentState.pop();
        }
    }  

    public void endDocument(){ }
  
    ///////////////////////////////////////////////////////////
    private boolean isAState(String lName) {
	// Elements that form states pushed on currentState; selection controls also appear here so
	// their children can be matched by peek.
	if(! (lName.equals("account-schema") ||
       	     lName.equals("attribute")  ||
             lName.equals("htmlControl")     ||
             lName.equals("radio")     ||
             lName.equals("choiceList")     ||
             lName.equals("dropDownChoiceList")     ||
             lName.equals("multiSelectionCheckBox")     ||
             lName.equals("account") ) ) 
	 {
	     return false;
         }  else {
	     return true;
	 }
    }

    ///////////////////////////////////////////////////////////
    private boolean isASelectionListControl(String lName) {
	if(! (lName.equals("radio")     ||
             lName.equals("choiceList")     ||
             lName.equals("dropDownChoiceList")     ||
             lName.equals("multiSelectionCheckBox")  ) ) 
	 {
	     return false;
         }  else {
	     return true;
	 }
    }

    ///////////////////////////////////////////////////////////
    private boolean isASimpleControl(String lName) {
	if(! (lName.equals("textBox") ||
       	      lName.equals("textArea")   ||
              lName.equals("password") ||
  	      lName.equals("checkbox") ) ) {
	    return false;
         }  else {
	     return true;
	 }
    }

    ///////////////////////////////////////////////////////////
    // Handle warning messages.
    public void warning(SAXParseException e) {
	System.err.println("WARNING: line " + 
			    e.getLineNumber() + ": " +
			    e.getMessage());
    }
  
    // Handle validation errors.
    public void error(SAXParseException e) throws SAXException {
	System.err.println("ERROR: line " + 
			    e.getLineNumber() + ": " +
			    e.getMessage());
	// Rethrowing makes validation errors fatal to parse() instead of only being logged.
	throw e;
    }
  
    // Handle fatal errors.
    public void fatalError(SAXParseException e) throws SAXException {
	System.err.println("FATAL: line " + 
			    e.getLineNumber() + ": " +
			    e.getMessage());
	throw e;
    }

    //////////////////////////////////////////////////////////
    // Instance data
    private Stack currentState = new Stack();
    private AccountSchemaBuilder builder;
    private String dtdPath;
    private HashMap accountCharacteristics;
    private ArrayList choices;
  
}
