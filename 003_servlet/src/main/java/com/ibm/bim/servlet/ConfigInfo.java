package com.ibm.bim.servlet;

import com.ibm.bim.TidUtilities;
import com.ibm.bim.gui.NLS;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.servlet.http.HttpServletRequest;

//---------------------------------------------------------------------
// Class: ConfigInfo
//
// Description: This class consists of static methods that return the
//             configuration information.
//             This information, loaded from the Configuration file, is 
//             stored in a static Properties object.
//             
//---------------------------------------------------------------------
public class ConfigInfo
{
	// product identification and copyright
	private static final String COPYRIGHT =
		  "(C) Copyright IBM Corp. 2001.";

	// the fields below are part of the sccsId because
	// they get updated by the source-code control system.
	private static final String sccsId	= "@(#)57       1.44  src/tim/com/ibm/bim/servlet/ConfigInfo.java, timr1_servlet, tim_1.1, ECS_20011024B 9/13/01 14:51:36";

	static private Properties configData = null;
	static private String cfgFileName;
	static private String _srvrURL = null;
	static private String className = "ConfigInfo";
	static private RASITraceLogger trcLogger;
	static private RASIMessageLogger msgLogger;
	
	// To add a new key, simply add to the bottom of each of the arrays
	// below, paying attention to order!  (don't worry about the order if
	// the key is not encrypted). Order dependency is noted in comments.
	static private String [] encryptedKeys = {
		"LdapPassword",
		"TuarsSslKeyPwd"
	};
	static private String [] clearTextKeys = {  // *** order dependent on encrypted keys
		"LdapPasswordInClear",
		"TuarsSslKeyPwdInClear"
	};
	// If updating, look at code in saveConfig... has code that handles the
	// lastModifiedBy key separately.
	static private String [] configKeys = {
		"LoginBanner",
		"WelcomeScreen",
		"AccountSchema",
		"LdapServer",
		"LdapPort",
		"LdapSSL",
		"LdapSuffix",
		"LdapUserid",
		"LdapPassword",
		"CommonLogin",
		"SelfCare",
		"UserRegistration",
		"ChangePassword",
		"ChallengeResponse",
		"ChallengeResponseSchema",
		"DefaultUserProfile",
		"BpTemplate",
		"BpApprovers",
		"SMTPServer",
		"WkflowRequestDB",
		"WkflowResourceBundle",
		"WkflowApprovalSubject",
		"WkflowApprovalText",
		"WkflowNotifySubject",
		"WkflowApproveNotifyText",
		"WkflowRejectNotifyText",
		"ChangePasswordSuccessText",
		"ChangePasswordFailureText",
		"DeleteUnixHomeDir",         // determines if should be deleted for both delete and move
		"ChangeUidUnixHomeDir",      // if uid is changed, then this value applies to move
		"ChangeGidUnixHomeDir",      // if gid is changed, then this value applies to move
		"ChangeUnixHomeDir",         // if home-dir is changed, then this value applies to move
		"TuarsHost",
		"TuarsPort",
		"MaxConnections",
		"MaxSearchSize",
		"SessionTimeout",
		"TuarsSSL",
		"TuarsSslKeyFile",
		"TuarsSslKeyPwd",
		// add them here.
	};

	static private HashMap defValues = null;

	//-----------------------------------------------------------
	// Method: ConfigInfo (constructor)
	//
	// Description: Sets up the loggers and loads the configuration
	//              file the first time an instance is created.
	//
	// Input:       None
	//
	// Output:      None
	//
	public ConfigInfo() throws Exception
	{
		System.out.println("ConfigInfo: Entering Constructor");
		// The loggers and cfgFileName must be set before loadConfigFile, which logs through them
		// and opens the file.
		trcLogger = TimServlet.trcLogger;
		msgLogger = TimServlet.msgLogger;
		String appHomeDir = TidUtilities.getAppHomePath();
		cfgFileName = TidUtilities.getConfigFileName();

		// configData is static, so the file is loaded only by the first instance. Later instances
		// only reassign the loggers and the file name.
		if (configData == null)
		{
			System.out.println("ConfigInfo Constructor - Building New configData");
			configData = new Properties();
			loadConfigFile();
			// defValues must be set before toHTMLString runs; getDefaultValues dereferences it.
			setDefaultValues();
		}

		NLS.setApplicationHome(appHomeDir); 
	}

	
	//-----------------------------------------------------------
	// Method: setDefaultValues (static)
	//
	// Description: sets up default/fixed values for config keys
	//
	// Input:       None
	//
	// Output:      None
	//
	private static void setDefaultValues()
	{
		// so we don't have to calc the size of our configKeys ... just cheat.
		defValues = new HashMap(10);  
		// One Vector instance is shared by all the keys below. Changing it would change the
		// choices for each of those keys.
		Vector v = new Vector(2);
		v.add("enabled");
		v.add("disabled");
		defValues.put("LdapSSL", v);
		defValues.put("SelfCare", v);
		defValues.put("ChangePassword", v);
		defValues.put("ChallengeResponse", v);
		defValues.put("TuarsSSL", v);
		defValues.put("UserRegistration", v);

		v = new Vector(2);
		v.add("true");
		v.add("false");
		defValues.put("DeleteUnixHomeDir", v);
		defValues.put("ChangeUidUnixHomeDir", v);
		defValues.put("ChangeGidUnixHomeDir", v);

		v = new Vector(4);
		v.add("noAction");
		v.add("CopyContents");
		v.add("MoveContents");
		v.add("CreateDirectory");
		defValues.put("ChangeUnixHomeDir", v);
	}

	//-----------------------------------------------------------
    // Method: finalize
    //
	// Description: frees resources used by this class
	//
	// Input:       no input arguments
	//
	// Output:      none
	//
	protected void finalize()
	{
		System.out.println("ConfigInfo: finalize()");
		return;
	}


	//-----------------------------------------------------------
    // Method: loadConfigFile
    //
	// Description: Loads the properties from the the Configuration file
	//              specified by cfgFileName into configData.
	//
	// Input:       no input arguments
	//
	// Output:      none
	//
	synchronized private void loadConfigFile() throws Exception
	{
		final String method = "loadConfigFile";
		boolean success = false;
		
		if (trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method,
				"Loading the configuration file " + cfgFileName);
		}
		try
		{
			FileInputStream in = new FileInputStream(cfgFileName);
			try
			{
				// load adds to and overwrites the existing entries. A key that has disappeared
				// from the file keeps its old value in memory.
				configData.load(in);
			} finally {
				in.close();
			}
			success = true;
			// Trimming must come before encryptAndSave, so the LdapServer key seed and the
			// rewritten file both use the trimmed values.
			trimConfigData(); // updates config data with trimmed values
			encryptAndSave();
			msgLogger.message( 1L,
				className,method,"CFGLOADED" );
		} catch (FileNotFoundException e) {
			msgLogger.message( 4L,className,method,"MISSINGCFG",e);
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			msgLogger.message( 4L, className,method,"CFGERROR",e);
			e.printStackTrace();
			throw e;
		}
		if (trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method,
				"configuration file loaded="+success);
		}
	}


	//-----------------------------------------------------------
    // Method: getValue
    //
	// Description: Retrieves the value of a property
	//
	// Input:       key  The name of the property
	//
	// Output:      Value of the property
	//
	static public String getValue(String key)
	{
		// If no instance has loaded the file yet, this prints the notice and then getProperty
		// throws NullPointerException.
		if (configData == null)
			System.out.println("\n\n\n ****** ConfigData is NULL. \n\n");

		return configData.getProperty(key);
	}

	//-----------------------------------------------------------
    // Method: getSessionTimeout
    //
	// Description: Retrieves the value of sessionTimeout property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getSessionTimeout()
	{
		return getValue("SessionTimeout");
	}

	//-----------------------------------------------------------
    // Method: getLoginBanner
    //
	// Description: Retrieves the value of loginBanner property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLoginBanner()
	{
		return getValue("LoginBanner");
	}

	
	//-----------------------------------------------------------
    // Method: getAccountSchema
    //
	// Description: Retrieves the value of AccountSchema property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getAccountSchema()
	{
		return getValue("AccountSchema");
	}

	//-----------------------------------------------------------
    // Method: getLdapServer
    //
	// Description: Retrieves the value of LdapServer property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLdapServer()
	{
		return getValue("LdapServer");
	}

	//-----------------------------------------------------------
    // Method: getLdapPort
    //
	// Description: Retrieves the value of LdapPort property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLdapPort()
	{
		return getValue("LdapPort");
	}

	//-----------------------------------------------------------
    // Method: getLdapSSL
    //
	// Description: Retrieves the value of LdapSSL property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLdapSSL()
	{
		return getValue("LdapSSL");
	}

	//-----------------------------------------------------------
    // Method: getLdapSuffix
    //
	// Description: Retrieves the value of LdapSuffix property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLdapSuffix()
	{
		return getValue("LdapSuffix");
	}


	//-----------------------------------------------------------
    // Method: getLdapUserid
    //
	// Description: Retrieves the value of the LdapUserid property
	//
	// Input:       None
	//
	// Output:      value of the property
	//
	static public String getLdapUserid()
	{
		return getValue("LdapUserid");
	}


	//-----------------------------------------------------------
    // Method: getLdapPassword
    //
	// Description: Retrieves the value of LdapPassword property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getLdapPassword()
	{
		return getValue("LdapPassword");
	}

	//-----------------------------------------------------------
    // Method: getCommonLogin
    //
	// Description: Retrieves the value of CommonLogin property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getCommonLogin()
	{
		return getValue("CommonLogin");
	}


	//-----------------------------------------------------------
    // Method: getSelfCare
    //
	// Description: Retrieves the value of SelfCare property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getSelfCare()
	{
		return getValue("SelfCare");
	}


	//-----------------------------------------------------------
    // Method: getUserRegistration
    //
	// Description: Retrieves the value of UserRegistration property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getUserRegistration()
	{
		return getValue("UserRegistration");
	}


	//-----------------------------------------------------------
    // Method: getChangePassword
    //
	// Description: Retrieves the value of ChangePassword property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getChangePassword()
	{
		return getValue("ChangePassword");
	}

	//-----------------------------------------------------------
    // Method: getChallengeResponse
    //
	// Description: Retrieves the value of ChallengeResponse property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getChallengeResponse()
	{
		String value = getValue("ChallengeResponse");
		// Only a missing key defaults to disabled; an empty value is returned as it is.
		if (value == null) value = "disabled";
		return value;
	}

	
	//-----------------------------------------------------------
    // Method: getDefaultUserProfile
    //
	// Description: Retrieves the value of DefaultUserProfile property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getDefaultUserProfile()
	{
		return getValue("DefaultUserProfile");
	}

	//--------------------------------------------------------------
    // Method: getBpTemplate
    //
	// Description: Retrieves the value of BpTemplate property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getBpTemplate()
	{
		return getValue("BpTemplate");
	}

	//--------------------------------------------------------------
    // Method: getBpApprovers
    //
	// Description: Retrieves the value of BpApprovers property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getBpApprovers()
	{
		return getValue("BpApprovers");
	}

	//--------------------------------------------------------------
    // Method: getSMTPServer
    //
	// Description: Retrieves the value of SMTPServer property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getSMTPServer()
	{
		return getValue("SMTPServer");
	}


	//--------------------------------------------------------------
    // Method: getWkflowRequestDB
    //
	// Description: Retrieves the value of WkflowRequestDB property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowRequestDB()
	{
		return getValue("WkflowRequestDB");
	}


	//--------------------------------------------------------------
    // Method: getWkflowResourceBundle
    //
	// Description: Retrieves the value of WkflowResourceBundle property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowResourceBundle()
	{
		return getValue("WkflowResourceBundle");
	}


	//--------------------------------------------------------------
    // Method: getWkflowApprovalSubject
    //
	// Description: Retrieves the value of WkflowApprovalSubject property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowApprovalSubject()
	{
		return getValue("WkflowApprovalSubject");
	}


	//--------------------------------------------------------------
    // Method: getWkflowApprovalText
    //
	// Description: Retrieves the value of WkflowApprovalText property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowApprovalText()
	{
		return getValue("WkflowApprovalText");
	}


	//--------------------------------------------------------------
    // Method: getWkflowNotifySubject
    //
	// Description: Retrieves the value of WkflowNotifySubject property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowNotifySubject()
	{
		return getValue("WkflowNotifySubject");
	}


	//--------------------------------------------------------------
    // Method: getWkflowApproveNotifyText
    //
	// Description: Retrieves the value of WkflowApproveNotifyText property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowApproveNotifyText()
	{
		return getValue("WkflowApproveNotifyText");
	}


	//--------------------------------------------------------------
    // Method: getWkflowRejectNotifyText
    //
	// Description: Retrieves the value of WkflowRejectNotifyText property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWkflowRejectNotifyText()
	{
		return getValue("WkflowRejectNotifyText");
	}


	//--------------------------------------------------------------
    // Method: getChangePasswordSuccessText
    //
	// Description: Retrieves the value of ChangePasswordSuccessText property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getChangePasswordSuccessText()
	{
		return getValue("ChangePasswordSuccessText");
	}


	//--------------------------------------------------------------
    // Method: getChangePasswordFailureText
    //
	// Description: Retrieves the value of ChangePasswordFailureText property
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getChangePasswordFailureText()
	{
		return getValue("ChangePasswordFailureText");
	}

	//------------------------------------------------------------- 
	// Method: getWelcomeScreen
	//
	// Description: Retrieves the value of the WelcomeScreen property 
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getWelcomeScreen() 
	{ 
		return getValue("WelcomeScreen"); 
	}

	//------------------------------------------------------------- 
	// Method: getDeleteUnixHomeDir
	//
	// Description: Retrieves the boolean/flag as to whether or not
	//        to delete the unix home dir when account is deleted.
	//        Also applies to account moves (delete+re-create).
	//
	// Input:       None
	//
	// Output:      Value of the property is true or false
	//
	static public String getDeleteUnixHomeDir()
	{
		return getValue("DeleteUnixHomeDir"); 
	}

	//------------------------------------------------------------- 
	// Method: getTuarsSSL
	//
	// Description: Retrieves the boolean/flag as to whether or not
	//        to use SSL/Secure Sockets when talking to tuars
	//
	// Input:       None
	//
	// Output:      Value of the property is enabled/disabled
	//
	static public String getTuarsSSL()
	{
		return getValue("TuarsSSL"); 
	}


	//------------------------------------------------------------- 
	// Method: setServerURL
	//
	// Description: Saves the specified url in memory for later retrieval.
	//
	// Input:       url - the server url
	//
	// Output:      None
	//
	protected void setServerURL(String url)
	{
		// Writes a static field, so the last call applies to every instance.
		_srvrURL = url;
	}


	//------------------------------------------------------------- 
	// Method: getServerURL
	//
	// Description: Retrieves the value of the ServerURL property.
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getServerURL()
	{
		return _srvrURL; 
	}

	
	//------------------------------------------------------------- 
	// Method: getCustomerFiles
	//
	// Description: Retrieves the value of the CustomerFiles property.
	//
	// Input:       None
	//
	// Output:      Value of the property
	//
	static public String getCustomerFiles()
	{
		return getValue("CustomerFiles"); 
	}
	

	//-----------------------------------------------------------
    // Method: getConfigFile
    //
	// Description: Retrieves the properties structure.
	//
	// Input:       None
	//
	// Output:      Properties
	//
	static public Properties getConfigFile()
	{
		return configData;
	}


	//-----------------------------------------------------------
    // Method: getConfigFileName
    //
	// Description: Retrieves the name of the config file.
	//
	// Input:       None
	//
	// Output:      config file path+name
	//
	static public String getConfigFileName()
	{
		return cfgFileName;
	}


	//--------------------------------------------------------------
    // Method: toHTMLString 
    //
	// Description: Creates a HTML String which displays the configurable
	//      fields of the configuration in a form.
	//
	// Input:       locale - the current locale for which the config info
	//                        is to be returned
	//
	// Output:      the HTML string
	//
	synchronized static public String toHTMLString(Locale locale)
	{
		return toHTMLString(locale,null);
	}

	//--------------------------------------------------------------
    // Method: toHTMLString 
    //
	// Description: Creates a HTML String which displays the configurable
	//      fields of the configuration in a form.
	//
	// Input:       locale - the current locale for which the config info
	//                        is to be returned
	//              attr - Attribute values to be added to the HTML FORM fields
	//
	// Output:      the HTML string
	//
	synchronized static public String toHTMLString(Locale locale,String attr)
	{
		ResourceBundle bundle = ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages", locale);
		String htmlStr = "<p><table border=\"0\" cellpadding=\"2\" cellspacing=\"0\">\n";
		Vector defaultValues = null;
		String key = null;
		String descr = null;
		String value = null;

		for (int i=0;i<configKeys.length;i++)
		{
			key = configKeys[i];
			descr = getKeyDesc(bundle, key);
			value = getValue(key);
			htmlStr += "<tr><td width=\"10\">&nbsp;</td>\n";
			htmlStr += "<td><font class=\"normal\">"+descr+"</font><br>\n";
			if ( (defaultValues = getDefaultValues(key)) != null)
			{
				htmlStr += "<select name=\""+key+"\">\n";
				for (int x=0;x<defaultValues.size();x++)
				{
					String tmpValue = (String)defaultValues.get(x);
					// A null stored value matches nothing, and then no option is marked SELECTED.
					if (tmpValue.equalsIgnoreCase(value))
					{
						htmlStr += "<option value=\""+tmpValue+"\" SELECTED>"+
							getKeyDesc(bundle,tmpValue)+"</option>\n";
					} else {
						htmlStr += "<option value=\""+tmpValue+"\">"+
							getKeyDesc(bundle,tmpValue)+"</option>\n";
					}
				}
				htmlStr +="</select>\n";
			} else {
				htmlStr += "<input ";
				if (attr != null)
					htmlStr += attr;
				// attr is inserted directly before name=, so it must end with whitespace.
				// Encrypted keys get a password field that carries the stored ciphertext, which
				// saveConfig relies on.
				htmlStr += "name=\""+key+"\" size=\"40\" type=\""+
					(encryptedKey(key) ? "password" : "text")+
					"\" value=\""+value+"\"></td></tr>\n";
			}
		}

		// Add last saved by info (if any)
		key = "lastModifiedBy";
		descr = getKeyDesc(bundle, key);
		value = getValue(key);
		if (value != null)
		{
			htmlStr += "<tr><td width=\"10\">&nbsp;</td>\n";
			htmlStr += "<td><font class=\"normal\">"+descr+"</font><br>\n";
			// A disabled field is not submitted by the browser, so saveConfig sets lastModifiedBy
			// itself.
			htmlStr += "<input name=lastModifiedBy disabled readonly ONFOCUS=\"this.blur()\" size=\"40\" value=\""+value+"\"></td></tr>\n";
		}

		htmlStr += "</table><P>\n";
		return htmlStr;
	}

	//--------------------------------------------------------------
    // Method: toHiddenHTMLString
    //
	// Description: Creates a HTML String with keys only as hidden fields.  Used
	//      for requesting config then updating it in one operation to hide the
	//      password contents.
	//
	// Input:       None
	//
	// Output:      the HTML string
	//
	synchronized static public String toHiddenHTMLString()
	{
		String htmlStr = "";
		String key = null;

		// The hidden fields carry names only, no values.
		for (int i=0;i<configKeys.length;i++)
			htmlStr += "<input name=\""+configKeys[i]+"\" type=\"hidden\">\n";

		// Add last saved by info (if any)
		key = "lastModifiedBy";
		if (getValue(key) != null)
			htmlStr += "<input name=lastModifiedBy type=\"hidden\">\n";

		return htmlStr;
	}

	//--------------------------------------------------------------
    // Method: getDefaultValues
    //
	// Description: Retrieves the default values for the specified property
	//
	// Input:       key = specified property name
	//              
	// Output:      Vector of its default values (if any)
	//
	static private Vector getDefaultValues(String key)
	{
		// Throws NullPointerException if no instance has been constructed yet, since defValues is
		// still null.
		return (Vector)defValues.get(key);	
	}
	
	//--------------------------------------------------------------
    // Method: getKeyDesc 
    //
	// Description: Retrieves the description for the specified property
	//
	// Input:       bundle = the resource bundle
	//              configKey = the key ie. LdapServer
	//              
	// Output:      the description, or the key itself if none is found
	//
	static private String getKeyDesc(ResourceBundle bundle,String configKey)
	{
		try
		{
			// A missing description throws MissingResourceException. The stack trace is printed
			// and the key itself is shown.
			String desc = bundle.getString(configKey);
			if (desc != null) 
				return desc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configKey;
	}

	//--------------------------------------------------------------
    // Method: trimConfigData
    //
	// Description: Trims surrounding whitespace from the config values
	//
	// Input:       None
	//              
	// Output:      None
	//
	private void trimConfigData()
	{
		final String method = "trimConfigData";

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method);
		}

		// Only configKeys are trimmed. Properties.load already drops leading whitespace, so this
		// mainly removes trailing whitespace.
		for (int i = 0; i < configKeys.length; i++)
		{
			String value = getValue(configKeys[i]);
			if (value != null) configData.setProperty(configKeys[i], value.trim());
		}

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method);
		}

	}

	//--------------------------------------------------------------
    // Method: encryptAndSave
    //
	// Description: Searches for the clear text properties specified by 
	//              static array clearTextKeys and encrypts those 
	//              properties with the encryption key and saves in the
	//              Configuration file.
	//
	// Input:       None
	//              
	// Output:      None 
	//
	private void encryptAndSave() throws Exception
	{
		final String method = "encryptAndSave";
		
		boolean isDirty = false;
		if (trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method);
		}

		for ( int i=0;i<clearTextKeys.length;i++ )
		{
			String password = getValue( clearTextKeys[i] );
			if ( password != null )
			{
				// clearTextKeys[i] pairs with encryptedKeys[i] by index. For example,
				// LdapPasswordInClear feeds LdapPassword, so the two arrays must stay in the same
				// order.
				String encryptedPwd = getValue( encryptedKeys[i] );
				if ( encryptedPwd == null )
				{
					// just put an encrypted one (dont override
					// encrypted one already exists
					configData.put(encryptedKeys[i],
						encryptStr(password) );
				}
				// The file is rewritten even when an encrypted value already exists. This removes
				// the plain-text entry from disk.
				isDirty = true;       
				// Once removed, otherConfigData does not write this key back either.
				configData.remove( clearTextKeys[i] );
			}   
		}
		// Lets open the original config file & replace it with the
		// newly encrypted values

		if (isDirty)
		{
			// Write out the saved properties file
			saveConfigFile(createConfigFileData());
		} 

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method);
		}
	}


	//--------------------------------------------------------------
    // Method: encryptedKey 
    //
	// Description: Determines if the parameter key is in the encrypted
	//              keys list
	//
	// Input:       key - the key to check
	//              
	// Output:      true if its encrypted, false otherwise
	//
	private static boolean encryptedKey(String key)
	{
		for (int i=0;i<encryptedKeys.length;i++)
		{
			if (key.equals(encryptedKeys[i]))
				return true;
		}
		return false;
	}
	        
	//--------------------------------------------------------------
    // Method: createConfigFileData 
    //
	// Description: Generates a string from the config file properties
	//
	// Input:       None
	//              
	// Output:      Generated string
	//
	private String createConfigFileData() throws Exception
	{
		final String method = "createConfigFileData";

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method);
		}
		String configInfo = "";

		String key = null;
		String value = null;
		for ( int i=0;i<configKeys.length;i++ )
		{
			key = configKeys[i];
			value = getValue(key); 
			configInfo += key + "=";
			// A key absent from memory is written as "Key=". After reloading it reads as an empty
			// string rather than null.
			if (value != null) configInfo += addBackSlash(key, value);
			configInfo += "\n";
		}
		// Passing null skips nothing, so lastModifiedBy and other extra keys are kept.
		configInfo += otherConfigData(null);

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method, configInfo);
		}
		return configInfo;
	}

	//--------------------------------------------------------------
    // Method: otherConfigData 
    //
	// Description: Generates a string from the config file properties
	//              that are not in configKeys, such as CustomerFiles
	//
	// Input:       skip - a key that the caller writes itself, or null
	//              
	// Output:      Generated string
	//
	private String otherConfigData(String skip)
	{
		String configInfo = "";
		List keys = Arrays.asList(configKeys);
		// Properties enumeration order is unspecified, so the extra keys may come out in any
		// order.
		for (Enumeration e = configData.propertyNames(); e.hasMoreElements();)
		{
			String key = (String) e.nextElement();
			// key.equals(null) is false, so a null skip excludes nothing.
			if (!keys.contains(key) && !key.equals(skip))
				configInfo += key + "=" + addBackSlash(key, configData.getProperty(key)) + "\n";
		}
		return configInfo;
	}

	// Doubles the backslashes in non-encrypted values so that they
	// survive being read back as properties.
	private String addBackSlash(String key, String value)
	{
		// Encrypted values are Base64 and contain no backslash, so they are returned as they are.
		// Only backslashes are escaped; other characters are written unchanged.
		if( !encryptedKey(key) && value.indexOf('\\') >= 0 ) { //If there is a backslash
			int len = value.length();
			char[] chars = value.toCharArray();
			StringBuffer buf = new StringBuffer(len+1);
			for( int i=0; i<len; i++ ) {
				char c1 = chars[i];
				buf.append(c1);
				if( c1=='\\' ) { //If backslash then check if there are more following characters after this backslash.
					if( i+1<len ) {
						int j = i + 1;
						// Each backslash ends up doubled, so a run of two becomes four.
						// Properties.load turns each pair back into one.
						if( chars[j]=='\\' ) { //If the next character is also backslash then double each backslash of the series, up to the last of them. 
							buf.append('\\');
							for( ; j<len && chars[j]=='\\' ; j++ ) {
								buf.append(chars[j]).append('\\');
							}
							// The loop's i++ then moves past the run of backslashes.
							i = j - 1; //Put the character pointer on the last backslash in the series of backslashes. 
			
							continue;
						}
					}
					// Reached for a single backslash, including one at the very end. For example,
					// a\b is written as a\\b.
					buf.append('\\'); //If passed till here then we need to add a back slash.
				}
			}
			return buf.toString();
		}
		return value;
	}

	//--------------------------------------------------------------
    // Method: saveConfigFile 
    //
	// Description: Writes to the Config File whatever is in the params
	//
	// Input:       configInfo - the string to write out
	//              
	// Output:      None
	//
	private void saveConfigFile(String configInfo) throws Exception
	{
		final String method = "saveConfigFile";

		if (trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method,
				"config data="+configInfo);
		}

		// FileWriter with append set to false truncates the file before writing.
		PrintWriter confOut = new PrintWriter(new FileWriter(cfgFileName, false));
		confOut.println(configInfo);
		confOut.flush();
		confOut.close();
		if (trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method,"config data saved to "+cfgFileName);
		}
	}

	//--------------------------------------------------------------
	// Method: saveConfig
	//
	// Description: saves new config info then reloads it
	//
	// Input:       request - the servlet request that contains the new info
	//              reload  - flag to reload config data after savings
	//              
	// Output:      String (a messageId)
	//
	synchronized String saveConfig(HttpServletRequest request,boolean reload)
	{
		String configInfo = ""; // Contains the new config info
		final String method = "saveConfig";
		String rc = "BIMS0068I"; // Success
		// Logged before the authorization check, so refused requests are logged too.
		msgLogger.message( 1L, className,method,"CFGCHANGED" );
		
		if(trcLogger.isLoggable(4L))
		{
			trcLogger.entry(4L, className, method,
				"configuration has changed.. reload="+reload);
		}

		// Checked before any parameter is read. A refused request returns BIMS0025E and leaves the
		// file untouched.
		if ( !TaskAZNManager.isAuthorized(request, "EDIT_CONFIG") )
		{
			rc = "BIMS0025E";
			if (trcLogger.isLoggable(4L))
			{
				trcLogger.entry(4L, className, method, rc);
			}
			return rc;
		}

		try
		{
			Locale currentLocale = (Locale)TidUtilities.getSessionAttribute(request, "locale");
			ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages",currentLocale);
			
			boolean isServerChanged = false;
			String newServer = request.getParameter("LdapServer");
			// A request without LdapServer throws NullPointerException here. That ends in
			// BIMS0019E and nothing is written.
			if (!newServer.equals(getLdapServer()))
			{
				isServerChanged = true;
				if (trcLogger.isLoggable(16L))
				{
					trcLogger.trace(16L, className, method,
						"ldap server name changed "+newServer);
				}
			}

			String key = null;
			String value = null;
			for ( int i=0;i<configKeys.length;i++ )
			{
				key = configKeys[i];
				value = request.getParameter(key); 
				// Every configKeys entry is written. A key missing from the request is written as
				// "Key=", which later loads as an empty string.
				configInfo += key + "=";
				if (value != null)
				{
					// The form posts the stored ciphertext back as the password field's value. A
					// value equal to the stored one is therefore still ciphertext, while a
					// different value is new plain text that must be encrypted.
					if (encryptedKey(key))
					{
						// After this save the key seed becomes newServer. Stored ciphertext is
						// decrypted with the old name, which getLdapServer still returns because
						// configData is not yet updated, and then re-encrypted with the new one.
						if (isServerChanged)
						{
							// server changed.. compare to old server settings since current 
							// encrypted data currently uses it
							if (!value.equals(getValue(key)))
							{
								// text modifed.. just encrypt w/ new server, no diff between old server
								// used and underlying
								value = encryptStr(value, newServer);  
							} else {
								// text unchanged, but server was changed.. encrypt with new/cur server 
								// name used
								value = encryptStr(decryptStr(value,getLdapServer()),newServer);
							}
						} else  {
							// server has not been changed (simple case)
							if (!value.equals(getValue(key))) 
								value = encryptStr(value, getLdapServer());
						}

						if ( trcLogger.isLoggable(16L) )
						{
							trcLogger.trace(16L, className, method,
								"encrypted key changed: "+key);
						}
					}
					configInfo += addBackSlash(key, value);
				}
				configInfo += "\n";
			}

			// lastModifiedBy is skipped here because the current user's name is appended right
			// after, so the key appears only once.
			configInfo += otherConfigData("lastModifiedBy");
			// Add the user that last changed/saved this config to the data
			configInfo += "lastModifiedBy=" + 
				((UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds")).getUserName();

			// The file is written only after the whole string is built. Any exception before this
			// point, such as a missing userCreds session attribute, leaves the file unchanged.
			saveConfigFile(configInfo);

			// Without reload, getValue keeps returning the values loaded before this save, while
			// the file already holds the new ones.
			if (reload) loadConfigFile();
		} catch (Exception e) {
			msgLogger.message( 4L, className,method,"BIMS0019E",e);
			e.printStackTrace(System.err);
			rc = "BIMS0019E";
		}

		if(trcLogger.isLoggable(4L))
		{
			trcLogger.exit(4L, className, method,rc);
		}
		return rc;
	}

	//-----------------------------------------------------------
	// Method: encryptStr(String)
	//
	// Description: Encrypts a String
	//
	// Input:       src = String to be encrypted
	//
	// Output:      Encrypted String
	//
	private String encryptStr(String src) throws Exception
	{
		// Uses the LdapServer value currently in configData. During loading, that is the one read
		// from the same file.
		return encryptStr(src,getLdapServer());
	}
	
	//-----------------------------------------------------------
	// Method: encryptStr(String, String)
	//
	// Description: Encrypts a String 
	//
	// Input:       src = String to be encrypted
	//              ldapServer = String to use as second seed
	//
	// Output:      Encrypted String
	//
	private String encryptStr(String src, String ldapServer) throws Exception
	{
		byte[] keyBytes = _keyBytes;
		
		String keyStr = ldapServer;
		if (keyStr != null)
		{
			// The key seed is the first 7 characters of the shared key part followed by the server
			// name, so the server name is part of the key. This assumes single-byte characters and
			// needs at least 7 bytes in the shared part.
			String temp = new String(keyBytes,0,7);
			temp = temp + keyStr;
			// Only the first 24 bytes reach the key spec. With a 10-character server name, 7+10=17
			// < 24, so the whole shared part is appended and the key is 7 shared + 10 name + the
			// first 7 shared bytes. With a 20-character name, 7+20=27 needs no padding, and only
			// the first 17 name characters count.
			if (temp.length() < 24)
			{
				temp += new String(keyBytes);
			}		
			keyBytes = temp.getBytes();
		}

		// DESedeKeySpec reads the first 24 bytes and throws InvalidKeyException if fewer are
		// given. With a null server name the shared part is used as it is, so it must itself be at
		// least 24 bytes.
		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory keyfactory =
			SecretKeyFactory.getInstance("DESede");
		SecretKey key = keyfactory.generateSecret(keySpec);

		// PKCS5 padding rounds the output up to a multiple of 8 bytes. A 10-byte password gives 16
		// encrypted bytes and 24 Base64 characters.
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// getBytes here and new String in decryptStr both use the platform default charset. The
		// round trip holds only where both sides use the same one.
		byte[] encStr = cipher.doFinal(src.getBytes());

		ByteArrayOutputStream encStrB64St = new ByteArrayOutputStream();
		BASE64Encoder b64Enc = new BASE64Encoder();
		b64Enc.encode(encStr, encStrB64St);
		byte[] b64Str = encStrB64St.toByteArray();
		encStr = null;
		keySpec = null;
		keyfactory = null;
		key = null;
		cipher = null;

		return new String(b64Str);

	}

	//-----------------------------------------------------------
	// Method: decryptStr(String, String)
	//
	// Description: Decrypts a String
	//
	// Input:       src = String to be decrypted
	//              ldapServer = String used as second seed
	//
	// Output:      Decrypted String 
	//
	public static String decryptStr(String src,String ldapServer) throws Exception
	{
		byte[] keyBytes = _keyBytes;

		String keyStr = ldapServer;
		if (keyStr != null)
		{
			// Must derive the key exactly as encryptStr does. A value only decrypts with the same
			// server name it was encrypted under.
			String temp = new String(keyBytes,0,7);
			temp = temp + keyStr;
			if (temp.length() < 24)
			{
				temp += new String(keyBytes);
			}
			keyBytes = temp.getBytes();
		}

		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		SecretKeyFactory keyfactory =
			SecretKeyFactory.getInstance("DESede");
		SecretKey key = keyfactory.generateSecret(keySpec);

		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		BASE64Decoder b64Dec = new BASE64Decoder();
		byte[] unB64d = b64Dec.decodeBuffer(src);
 
		// With a key from a different server name, this normally fails with BadPaddingException.
		byte[] decStr = cipher.doFinal(unB64d);

		unB64d = null;
		cipher = null;
		keyfactory = null;
		keySpec = null;
		key = null;
		return new String(decStr);

	}

	//-----------------------------------------------------------
	// Method: printBytes
	//
	//-----------------------------------------------------------
	private void printBytes(String msg,String str)
	{
			printBytes(msg,str.getBytes());
			return;
	}

	private void printBytes(String msg,byte[] data) 
	{
	  System.out.println(msg);
		for (int i=0;i<data.length;i++)
		{
			System.out.println("Byte "+i+":"+data[i]);
		}
	}	

	//-----------------------------------------------------------
	// Method: clone
	//
	// Description: Override CLONE for Security Purposes. 
	//              Cloning this object is not allowed.
	//
	// Input:       no arguments
	//
	// Output:      throws CloneNotSupportedException in ALL cases
	//
	public final Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	//-----------------------------------------------------------
	// Method: writeObject
	//
	// Description: Override Java native serialization for
	//              security purposes. Serialization of this object
	//              is not allowed.
	//
	// Input:       out - the object stream
	//
	// Output:      throws IOException in ALL cases
	//
	private final void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new IOException("Object cannot be serialized");
	}


	//-----------------------------------------------------------
	// Method: readObject
	//
	// Description: Override Java native serializable object
	//              reading for security purposes. reading of this
	//              object is not allowed.
	//
	// Input:       in - the object stream
	//
	// Output:      throws IOException in ALL cases.
	//
	private final void readObject(ObjectInputStream in) throws IOException
	{
		throw new IOException("Object cannot be deserialized");
	}
	// Shared secret key part
	private static final byte[] _keyBytes = "CHANGE_ME_KEY_PLACEHOLDER".getBytes();
}
