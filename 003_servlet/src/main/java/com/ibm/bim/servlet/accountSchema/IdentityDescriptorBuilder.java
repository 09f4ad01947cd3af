package com.ibm.bim.servlet.accountSchema;

import com.ibm.bim.TidLogger;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * The IdentityDescriptorBuilder builds an identity descriptor corresponding to
 * what is to be shown in the given application.
 * 
 */


public class IdentityDescriptorBuilder {

	private static final String S = "(C) Copyright Sample Systems 2001.";
	private static final String sccsId = "@(#)70       1.19  src/tim/com/ibm/bim/servlet/accountSchema/IdentityDescriptorBuilder.java, timr1_servlet, tim_1.1, ECS_20011024B 8/21/01 15:22:40";

    DescriptorUtils descUtils;

    public IdentityDescriptorBuilder(){ 
	msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
	descUtils = new DescriptorUtils();
    }
  /**
   * It creates a Descriptor that is used by other actions.  It does not
   * populate any TUA values into the attributes.  The application must specify
   * the identity types and the list of attributes to use.
   * 
   * @param identityTypes A List of AccountType objects that describe the identities
   * @param attributes A list of the attributes to appear in the descriptor within a given account type
   * @return Returns a standard account type list that contains descriptions of identities. 
   */ 
    public ArrayList buildDescriptor(ArrayList identityTypes, ArrayList attributes) {
	// An empty TUA map means every listed attribute takes its control's initial value.
	return buildSchemaBasedDescriptor(identityTypes,attributes,new HashMap(0),null);
    }

  /**
   * It creates a Descriptor that is used by other actions.
   * The Descriptor gets loaded with the attributes that appear in the TUAAttributes map
   * that are present in the identityTypes list.
   * 
   * @param identityTypes  A List of AccountType objects that describe the identities
   * @param attributes  A list of the attributes to appear in the descriptor within a given account type
   * @param TUAAttributes  Controlled attributes available to update.
   * @return Returns a list of AccountType objects that describe the identities. 
   */       
  public ArrayList buildDescriptor(ArrayList identityTypes, ArrayList attributes, HashMap TUAAttributes) {
	return buildSchemaBasedDescriptor(identityTypes,attributes,TUAAttributes,null);
  }
    // This one is used for the self-care scenario.
    public ArrayList buildSelfCareDescriptor(ArrayList identityTypes, 
                                             ArrayList attributes,
                                             HashMap TUAAttributes) {
 	return buildSchemaBasedDescriptor(identityTypes,attributes,TUAAttributes,"selfcare");
    }
    // Builds a descriptor for the web app based on all the attributes in the 
    // account schema that are marked for workflow approval.
    // identityTypes is the account schema.
    // TUAAttributes is the attrs that were returned from the ADK.
    public ArrayList buildWfAllAttrsDescriptor(ArrayList identityTypes, 
 	                                       HashMap    TUAAttributes) {
	// A null attribute list selects every attribute; the wfApproval characteristic then filters
	// them.
	return buildSchemaBasedDescriptor(identityTypes,null,TUAAttributes,"wfApproval");
    }
    // Builds a descriptor for the web app based on the attributes that 
    // it received from the ADK.  This assumes that the descriptor has already
    // been set of the account schema.
    public ArrayList buildWfReqAttrsDescriptor(ArrayList identityTypes, 
 	                                       HashMap TUAAttributes) {
	return buildAttrsBasedDescriptor(identityTypes,TUAAttributes,"wfApproval");
    }
    // Returns an empty descriptor.
    public ArrayList buildDescriptor(ArrayList identityTypes, 
 	                                       HashMap TUAAttributes) {
	// Both arguments are ignored.
	return new ArrayList();
    }
 
    private ArrayList buildSchemaBasedDescriptor(ArrayList identityTypes, 
            		                            ArrayList attributes,
            		                            HashMap TUAAttributes,
                                                        String characteristic) {
	String methodName = "buildSchemaBasedDescriptor";
	if (trcLogger.isLoggable(4L)) {
	    trcLogger.entry(4L,className,methodName);
	}

	ArrayList acctTypes = new ArrayList();
	// Search through the acctTypes looking for account types that 
	// have attributes that are in our attributes list.
	Iterator i = identityTypes.iterator();
	while(i.hasNext()) {
	    AccountType acctType = new AccountType();
	    AccountType type = (AccountType)i.next();
	    traceIt(methodName, "Checking for attributes in " + type.getLabelText());
	    // Search through the attributes looking for attributes that are in our
	    // list.  Each matching attribute is copied, its value is set from the
	    // TUA attributes or the control's initial value, and the copy is added
	    // to our response.
	    Iterator j = type.iterator();
	    while(j.hasNext()) {
		HashMap attrMap = (HashMap)j.next();
		String name = (String)attrMap.get("name");
		traceIt(methodName, "Looking for " + name);
		String defined = new String("true");
        // With a characteristic given, an attribute lacking it still counts as "true"; only an
        // explicit other value excludes it.
        if (characteristic != null) {
            // Every attribute needs a characteristics map when a characteristic is given, or this
            // throws NullPointerException.
            HashMap characteristics = (HashMap) attrMap.get("characteristics");
            String value = (String) characteristics.get(characteristic);
            if (value != null) {
                defined = value;
            }
        }
		if((attributes == null) || attributes.contains(name)) {
		    if(defined.equals("true")) {
			traceIt(methodName,"Adding " + name + " to the descriptor");
			// Make a copy of the attribute values.
			HashMap atts = new HashMap(attrMap);
			// Set the initial values
			atts.put("error", new Boolean("false"));
			if(TUAAttributes.containsKey(name)) {
			    String value = DescriptorUtils.getTuaAttrValue( name,TUAAttributes);
			    atts.put("value",tuarsFormatToGuiFormat(value, atts));
			} else {
			    atts.put("value",getInitialValue((HashMap)attrMap.get("htmlControl")));
			}
			traceIt(methodName,"Attribute: "+name+"   has value: "+atts.get("value"));
			// Add the attribute to our response.
			acctType.addAttribute(atts);
		    }
		}
            }
	    // Account types with no matching attributes are left out, so the result may be shorter
	    // than identityTypes or empty.
	    if(acctType.hasAttrs()) {
		traceIt(methodName, "Found attrs in the account type " +
		type.getLabelText() + ", so adding it to the descriptor");
		// Only the label is copied; the TUA name and password flag stay at their defaults in the
		// result.
		acctType.setLabel(type.getLabelKey(), type.getLabelBundle(), type.getLabelText());
		acctTypes.add(acctType);
	    }
	}
	if (trcLogger.isLoggable(4L)) {
	    trcLogger.exit(4L,className,methodName);
	}

        return acctTypes;
    }
    ////////////////////////////////////////////////////////////////

    private ArrayList buildAttrsBasedDescriptor(ArrayList identityTypes, 
                                                HashMap TUAAttributes,
                                                String characteristic) {
	String methodName = "buildAttrsBasedDescriptor";
        if(trcLogger.isLoggable(4L)) {
	    trcLogger.entry(4L,className,methodName);
	}

	ArrayList acctTypes = new ArrayList();
	// Search through the acctTypes looking for account types that 
	// have attributes that are in the TUA attributes.
	Iterator i = identityTypes.iterator();
	while(i.hasNext()) {
	    AccountType acctType = new AccountType();
	    AccountType type = (AccountType)i.next();
	    traceIt(methodName, "Checking for attributes in " + type.getLabelText());
	    // Search through the attributes looking for attributes that are in the
	    // TUA attributes.  Each matching attribute is copied, its value is set
	    // from the TUA attributes, and the copy is added to our response.
	    Iterator j = type.iterator();
	    while(j.hasNext()) {
		HashMap attrMap = (HashMap)j.next();
		String name = (String)attrMap.get("name");
		traceIt(methodName, "Looking for " + name);
		String defined = new String("true");
        if (characteristic != null) {
            HashMap characteristics = (HashMap) attrMap.get("characteristics");
            String value = (String) characteristics.get(characteristic);
            if (value != null) {
                defined = value;
            }
        }
		// Unlike the schema-based build, membership in the TUA map alone selects the attribute.
		if(TUAAttributes.containsKey(name)) {
		    if(defined.equals("true")) {
			traceIt(methodName,"Adding " + name + " to the descriptor");
			// Make a copy of the attribute values.
			HashMap atts = new HashMap(attrMap);
			// Set the initial values
			atts.put("error", new Boolean("false"));
			String value = DescriptorUtils.getTuaAttrValue(name,TUAAttributes);
			atts.put("value",tuarsFormatToGuiFormat(value, atts));
			traceIt(methodName,"Attribute: "+name+"   has value: "+atts.get("value"));
			// Add the attribute to our response.
			acctType.addAttribute(atts);
		    }
		}
            }
	    if(acctType.hasAttrs()) {
		traceIt(methodName, "Found attrs in the account type " +
		type.getLabelText() + ", so adding it to the descriptor");
		acctType.setLabel(type.getLabelKey(), type.getLabelBundle(), type.getLabelText());
		acctTypes.add(acctType);
	    }
	}
	if(trcLogger.isLoggable(4L)) {
	    trcLogger.exit(4L,className,methodName);
	}
        return acctTypes;
    } 
    private Object tuarsFormatToGuiFormat(String value, HashMap atts) {
	if(DescriptorUtils.isMultiChkBox(atts)) {
            // StringTokenizer drops empty tokens, so "a\n\nb\n" becomes {"a","b"}; a null value
            // throws here.
            StringTokenizer st = new StringTokenizer(value, descUtils.getMultiChkBoxSeparator());
	    ArrayList values = new ArrayList();
            while(st.hasMoreTokens()) {
	        values.add(st.nextToken());
	    } 
	    String[] retVal = new String[values.size()];
	    values.toArray(retVal);
	    return retVal;
	} else {
	    return value;
	}
    }
    private  Object getInitialValue(HashMap control) {
	Object value = new String("");
	if(control != null) {
	    String type = (String) control.get("type");
	    // Simple controls
	    if(type.equals("textBox") || type.equals("textArea")) {
		// Without a defaultValue the initial value stays "".
		if(control.containsKey("defaultValue")) {
		    value = (String)control.get("defaultValue");
		}
	    } else 
	    if(type.equals("checkbox")) {
	        // A checkbox gets its value only when checked is exactly "true"; otherwise "".
	        if(control.containsKey("checked") && ((String)control.get("checked")).equals("true")) {
		    value = (String)control.get("value");
		}
	    } else 
	    if((type.equals("radio")) || (type.equals("choiceList"))   ||
	       (type.equals("dropDownChoiceList")) || (type.equals("dropDownChoiceList"))   ) {
		value = getListValue(control);
	    } else
	    if(type.equals("multiSelectionCheckBox")) {
		value = getListValues(control);
	    }
	}	   
	return value;
    }
    private String getListValue(HashMap control) {
	String value = new String("");
	ArrayList choices = (ArrayList)control.get("choices");
	Iterator i = choices.iterator();
	while(i.hasNext()) {
	    HashMap choice = (HashMap)i.next();
	    // Every choice needs a selected attribute or this throws; the first selected choice wins.
	    if(((String)choice.get("selected")).equals("true")) {
		value = (String)choice.get("value");
		break;
	    } 
        }
	return value;
    }
    private String[] getListValues(HashMap control) {
	ArrayList values = new ArrayList();
	ArrayList choices = (ArrayList)control.get("choices");
	Iterator i = choices.iterator();
	while(i.hasNext()) {
	    HashMap choice = (HashMap)i.next();
	    // All selected choices are returned in document order; none selected gives an empty array.
	    if(((String)choice.get("selected")).equals("true")) {
		values.add((String)choice.get("value"));
	    } 
        }
	String[] retVal = new String[values.size()];
	values.toArray(retVal);
	return retVal;
    }
  private void traceIt(String methodName, String msg) {
	if(trcLogger.isLoggable(16L)) {
	    trcLogger.trace( 16L,className,methodName,msg);
	}
  }
  /**
   * Construct the confirmation descriptor 
   * @param accountTypes Standard descriptor
   * @param TUAAttrs The Map that contains all of the attributes that were updated
   * by the web app and are in the standard confirmation descriptor.
   * @return AccountType The AccountType that contains the confirmation attributes  
   */ 
    public AccountType buildConfirmDescriptor(ArrayList accountTypes,HashMap TUAAttrs) {
	String methodName = "buildConfirmDescriptor";
        if(trcLogger.isLoggable(4L)) {
	    trcLogger.entry(4L,className,methodName);
	}

	AccountType confirm = new AccountType();
	// Collect the confirmation attributes of all account types into one AccountType.

	Iterator i = accountTypes.iterator();
	while(i.hasNext()) {
	    AccountType type = (AccountType)i.next();
	    traceIt(methodName, "Checking for attributes in " + type.getLabelText());
	    // Search through the attributes looking for attributes that are in
	    // confirmation data.  
	    Iterator j = type.iterator();
	    while(j.hasNext()) {
		HashMap attrMap = (HashMap)j.next();
		HashMap characteristics = (HashMap)attrMap.get("characteristics");
		String confirmationData = (String)characteristics.get("confirmationData");
	        if((confirmationData != null) && (confirmationData.equals("true"))) {
		    String name = (String)attrMap.get("name");
		    if(TUAAttrs.containsKey(name)) {
		        traceIt(methodName,"Adding attribute - "+name+" - "+"to the confirmation descriptor");
		        HashMap atts = new HashMap(attrMap);
			// Values are stored as plain strings here, so multi-select values stay newline-joined
			// instead of arrays.
			String value = DescriptorUtils.getTuaAttrValue((HashMap)TUAAttrs.get(name));
			atts.put("value", value);
		        confirm.addAttribute(atts);
		    } 
		} 
            }
	}
	if(trcLogger.isLoggable(4L)) {
	    trcLogger.exit(4L,className,methodName);
	}
	return confirm;
    }
    /**
     * Construct the confirmation descriptor for delete actions only. 
     */ 
    public ArrayList buildDeleteConfirmDescriptor(String realName, String commonLogin, String userProfile) {
	String methodName = "buildDeleteConfirmDescriptor";
        if(trcLogger.isLoggable(4L)) {
	    trcLogger.entry(4L,className,methodName);
	}
	ArrayList list = new ArrayList();
	HashMap confirm = new HashMap();
	if(commonLogin != null) {
	    confirm.put("sso_login",commonLogin);
	} else {
	    // Nulls become empty strings so every key is always present in the map.
	    confirm.put("sso_login",new String(""));
	    traceIt(methodName,"received null for commonLogin");
	}
	if(userProfile != null) {
	    confirm.put("user_profile",userProfile);
	} else {
	    confirm.put("user_profile",new String(""));
	    traceIt(methodName,"received null for userProfile");
	}
	if(realName != null) {
	    confirm.put("real_name",realName);
	} else {
	    confirm.put("real_name",new String(""));
	    traceIt(methodName,"received null for realName");
	}
	list.add(confirm);

	if(trcLogger.isLoggable(4L)) {
	    trcLogger.exit(4L,className,methodName);
	}
	return list;
    }
    /**
     * Used as a convenience to make a copy of a descriptor.
     */ 
    public static ArrayList copyDescriptor(ArrayList accountTypes) {
	ArrayList copy = new ArrayList(); 
	Iterator i = accountTypes.iterator();
	while(i.hasNext()) {
            AccountType src = (AccountType)i.next();
	    AccountType dest = new AccountType(src.getLabelKey(), src.getLabelBundle(), src.getLabelText(), src.getTuaName(), src.isPwdType());
	    Iterator j = src.iterator();
	    while(j.hasNext()) {
	        HashMap srcValues = (HashMap)j.next();
	        HashMap destValues = new HashMap(srcValues);
		// Multi-select values are String[] and copied element by element; other values become new
		// strings, with null turned into "".
		if(! DescriptorUtils.isMultiChkBox(destValues)) {
		    String val = (String)destValues.get("value");
		    if(val != null) { 
		        destValues.put("value",new String(val));
		    } else {
			destValues.put("value", new String(""));
		    }
		} else { // treat it as an array.
		    String[] values = (String[])destValues.get("value");
		    String[] destValue = new String[values.length];
		    // A null multi-select value throws NullPointerException at values.length.
		    System.arraycopy(values,0,destValue,0,values.length);
		    destValues.put("value",destValue);
		}
	        dest.addAttribute(destValues);
	    }
	    copy.add(dest);
	}
	return copy;
    }	
    /////////////////////////////////////////////////////////////
    // Instance data 
    private String className = "IdentityDescriptorBuilder";
    private TidLogger logger = new TidLogger("servlet");
    private RASITraceLogger trcLogger = logger.getTrcLogger();
    private RASIMessageLogger msgLogger = logger.getMsgLogger();

}
