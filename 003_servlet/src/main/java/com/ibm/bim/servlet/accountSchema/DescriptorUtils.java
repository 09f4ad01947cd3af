package com.ibm.bim.servlet.accountSchema;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The DescriptorUtils class contains a set of services that the 
 * descriptor builders use to manage the logic for building
 * a descriptor.
 */


public class DescriptorUtils {
  private static final String S = "(C) Copyright Sample Systems 2001.";
  private static final String sccsId = "@(#)06       1.5  src/tim/com/ibm/bim/servlet/accountSchema/DescriptorUtils.java, timr1_servlet, tim_1.1, ECS_20011024B 8/2/01 17:21:25";

    public DescriptorUtils() {
	msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    }
    /**
     * Convert the attribute value that is in an ArrayList into a String.
     */
    static String stringIt(ArrayList attrValue) {
	// Each element is followed by a newline, so ["a","b"] gives "a\nb\n"; null or empty gives "".
	String reply = "";
        if(attrValue != null) {
	    Iterator iter = attrValue.iterator();
	    while(iter.hasNext()) {
	        reply += (String)iter.next() + "\n"; 
	    }
	    return reply;
        }
	return reply;
    }

    /**
     * Retrieves the value for a given TUA attribute name from the HashMap of TUAAttributes.
     * Returns null if the attribute is not present.
     */
    public static String getTuaAttrValue(String attrName, HashMap tuaAttrs){
	String result = null;
	HashMap entry = (HashMap)tuaAttrs.get(attrName);
	if(entry != null) {
	    // An entry with no "is_array_list" key throws NullPointerException when the flag is
	    // unboxed.
	    result = getTuaAttrValue(entry);
	    System.out.println("Found attr " + attrName + " in the TUA attrs");
	}
	return result;
    }

    /**
     * Utility that digests a single TUA attribute value.
     */
    public static String getTuaAttrValue(HashMap attr) {
	String reply = "";
        if(attr != null) {
	    if(((Boolean)attr.get("is_array_list")).booleanValue()) {
		reply = stringIt((ArrayList)attr.get("attr_value"));
	    } else {
		reply = (String)attr.get("attr_value");
	    }
        }
	return reply;
    }
    /**
     * Return the attribute values that came in on a request
     * from the GUI based on the type of control that
     * created it.
     */ 
    String getInputValue(HashMap attr) {
	String value = new String("");
	if(isMultiChkBox(attr)) {
	    // Multi-select values arrive as String[]; each is followed by the separator, so {"x","y"}
	    // gives "x\ny\n".
	    String[] values = (String[])attr.get("value");
	    int i=0;
	    while(i<values.length) {
		value += values[i] + getMultiChkBoxSeparator();
		i++;
	    }
	} else {
	    value = (String)attr.get("value");
	}
	return value;
    }
    /**
     * Is the attribute a multiple selection checkbox control, as denoted
     * by the type of the HashMap attribute named "htmlControl" in
     * the HashMap attr.
     * 
     */
    static boolean isMultiChkBox(HashMap attr) {
	HashMap htmlControl = (HashMap)attr.get("htmlControl");
	// Throws NullPointerException if the attribute has no htmlControl or its type is null.
	if(((String) htmlControl.get("type")).equals("multiSelectionCheckBox")) {
	    return true;
	} else {
	    return false;
	}
    }
    /**
     * Return the string that separates the individual selections that are
     * part of a multiple selection control.
     */ 
    String getMultiChkBoxSeparator() {
	// Must match the separator stringIt appends, since tuarsFormatToGuiFormat splits TUA values on
	// it.
	return "\n";
    }
    /**
     * Utility to determine if a particular
     * attribute value in the descriptor must be populated before the request
     * can be executed.  
     */
    static boolean attrValueIsRequired(HashMap attr) {
	HashMap characteristics = (HashMap)attr.get("characteristics");
	// Only "true", ignoring case, counts as required; a missing value means not required.
	return new Boolean((String)characteristics.get("required")).booleanValue();
    }
    /////////////////////////////////////////////////////////////
    // Instance data 
    private String className = "IdentityDescriptorBuilder";
    private TidLogger logger = new TidLogger("servlet");
    private RASITraceLogger trcLogger = logger.getTrcLogger();
    private RASIMessageLogger msgLogger = logger.getMsgLogger();
  

}
