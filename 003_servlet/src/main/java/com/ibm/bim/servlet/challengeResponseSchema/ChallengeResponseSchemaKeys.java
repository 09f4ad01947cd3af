/*
 * Holds the XML element and attribute names of the challenge-response schema, which double as keys
 * in the maps the builder produces. The parser compares tag names against these strings, so
 * changing a value changes which XML it recognizes.
 */
package com.ibm.bim.servlet.challengeResponseSchema;

/**
 * Attributes to represent XML keys
 *
 */

public final class ChallengeResponseSchemaKeys {
	final static private String S = "(C) Copyright Example Corp. 2001.";
	final static private String sccsId = 
		"@(#)45       1.3  src/tim/com/ibm/bim/servlet/challengeResponseSchema/ChallengeResponseSchemaKeys.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 15:33:01";
	/**
	 * The root element; the parser treats it as a state and pushes it onto its stack.
	 */
	public static final String CRSCHEMA = "challengeresponse-schema";
	
	/**
	 * Both the options element and the key under which the builder stores the options map, which
	 * is the first entry of the schema list.
	 */
	public static final String CROPTIONS = "croptions";
	public static final String RANDOMIZETRUEFALSE = "randomize";
	/**
	 * Child element of the options element; its numberquestions attribute completes the options
	 * map, which is then handed to the builder.
	 */
	public static final String RANDOMIZEHOWMANY = "randomizehowmany";
	public static final String NUMBERQUESTIONS = "numberquestions";
	
	/**
	 * The question element names also become the keys of the question maps; only these ten are
	 * recognized as states and questions.
	 */
	public static final String CRQUESTION1 = "crquestion1";
    /**
     * The parser fills this key from the first attribute of the question element, taken by
     * position rather than by this name.
     */
    public static final String NAME = "name";
   
    public static final String CRQUESTION2 = "crquestion2";
    public static final String CRQUESTION3 = "crquestion3";
    public static final String CRQUESTION4 = "crquestion4";
    public static final String CRQUESTION5 = "crquestion5";
    public static final String CRQUESTION6 = "crquestion6";
    public static final String CRQUESTION7 = "crquestion7";
    public static final String CRQUESTION8 = "crquestion8";
    public static final String CRQUESTION9 = "crquestion9";
    public static final String CRQUESTION10 = "crquestion10";
    /**
     * Every attribute of this element is stored under its local name, e.g. the enabled flag read
     * when building a descriptor.
     */
    public static final String CHARACTERISTICS = "characteristics";
    public static final String REQUIRED = "required";
    public static final String EDITABLE = "editable";
    public static final String ENABLED = "enabled";

    public static final String LABEL =  "label";
      public static final String DEFAULTTEXT = "defaultText";
      public static final String RESOURCEBUNDLE = "resourceBundle";
      public static final String RESOURCEKEY = "resourceKey";

    /**
     * A state element; textBox is the only control tag the parser turns into a map, and it stores
     * the tag name under type.
     */
    public static final String HTMLCONTROL = "htmlControl";
    public static final String TYPE = "type";
      public static final String TEXTBOX = "textBox";
      public static final String SIZE = "size";
      public static final String MAXLENGTH = "maxLength";
      public static final String DATATYPE = "dataType";
    
    // state of the attribute
    public static final String ERROR =  "error";
      public static final String VALUE =  "value";

	
}
