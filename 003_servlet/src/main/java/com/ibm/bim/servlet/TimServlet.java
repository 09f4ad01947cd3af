package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountSchema;
import com.ibm.bim.servlet.accountSchema.AccountSchemaException;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseSchema;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseSchemaException;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.bim.wf.startup.WorkFlowException;
import com.ibm.bim.wf.startup.WorkFlowFactory;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * The main control servlet for this app. This servlet is the HTTP engine servlet. It supports the GET and POST
 * commands and handles both through the same request processing.
 */
public class  TimServlet extends HttpServlet {

	//  Constants for Copyright, Version Info.
	private static final String copyRight 	=	"(C) Copyright Sample Corp. 2001.";
	private static final String sccsId 	  	=	"@(#)50       1.131  src/tim/com/ibm/bim/servlet/TimServlet.java, timr1_servlet, tim_1.1, ECS_20011024B 10/10/01 16:29:18";
	private static final String buildId		=	" src/tim/com/ibm/bim/servlet/TimServlet.java, timr1_servlet, tim_1.1, ECS_20011024B ";
   //build level is extracted from buildId
				
	static TidLogger logger;
	static RASITraceLogger trcLogger;
	static RASIMessageLogger msgLogger;
	
	/** Form Workflow Factory */
	protected static WorkFlowFactory workflowfactory;
	
	// Internal reference to the Directory Access bean
	private DirectoryAccess dirA;
	private ConfigInfo configFile;
	private ConnectionManager tuarsConnectionMgr;
	
    	// Name of the class for logging purposes 
	private static String className = "TimServlet";

	/**
	 * Initialise the servlet.
	 * 
	 * <p>
	 * This loads the configuration file, binds to the directory, loads the account schema, loads the password types,
	 * and binds to the TUA.
	 */
	public void init(javax.servlet.ServletConfig config) throws javax.servlet.ServletException {

		super.init(config);
		
		// Starts empty so that an empty buildId leaves nothing to print, instead of null.
		String buildLevel = new String();
		
		// Keeps the last comma-separated field of buildId. With its four fields, buildLevel ends
		// up as the fourth, including its surrounding spaces. Without a comma, it is the whole
		// string.
		StringTokenizer st = new StringTokenizer(buildId, ",");
		int count = st.countTokens();
		for (int i=0; i < count ; i++)
			buildLevel = st.nextToken();

		//Add BuildLevel to console
		System.out.println("TIDSERVLET: Build Level  "+buildLevel);


		// Initialize the logging objects
		String methodName = "init";  

		// Get Logger ready for use
		logger = new TidLogger("servlet");
		trcLogger = logger.getTrcLogger();
		msgLogger = logger.getMsgLogger();
		// The message file must be set before the first msgLogger.message call, which comes
		// further down in this method.
		msgLogger.setMessageFile( "com.ibm.bim.msg.TimMessages" );
		if (trcLogger.isLoggable(4L)) { 
			trcLogger.entry(4L, className, methodName, "Initializing the Servlet");
		}

		// Set the locale to be used in the servlet
		Locale.setDefault(new Locale("en", "US"));
		Locale cLOCALE = Locale.getDefault();
		// Load the configuration file and add it to servlet context scope.
		try {
			configFile = new ConfigInfo();
		} 
		catch (Exception e) {
			throw new ServletException(TidUtilities.getResourceBundleText("Error occured while loading the configuration file.","com.ibm.bim.msg.TimMessages","CFGERROR", cLOCALE) + e.getMessage());
		}
		// The bean is put into context scope before the schema lookups below, which locate their
		// files through this same configFile.
		getServletContext().setAttribute("configInfoBean", configFile);


		// Create the Directory Access bean
		dirA = new DirectoryAccess();

		// Bind to the directory for future use by the beans
		try {
			if (trcLogger.isLoggable(16L))
				trcLogger.trace(16L, className, methodName, "binding to the directory");
			// A failed bind is only logged, and startup continues. dirA is still handed to every
			// Login call afterwards.
			dirA.bind();
		} 
		catch (DirectoryAccessException e) {
			System.out.println(e.getMessage());
			msgLogger.message(4L, className, methodName, "DIRUNAVAILABLE", e);
		
		}
			
		// Read the schema file into application scope
		String tidConfigDir = TidUtilities.getAppHomePath() + File.separator + "config";
		String schemaFile = "(not specified)";	
		try {
			// The same schemaFile variable is reused for the challenge-response schema. A
			// FileNotFoundException from either lookup lands in the account-schema catch below.
			schemaFile = TidUtilities.findTidFile(configFile, "AccountSchema", cLOCALE);
			if (trcLogger.isLoggable(16L))
				trcLogger.trace(16L, className, methodName, "Reading schema file: " + schemaFile);
			AccountSchema SCHEMA = new AccountSchema(schemaFile, tidConfigDir);
			// The constructor just initializes the class.  Then, you need to call a method like the following.
			// This will load the schema from the file.
			SCHEMA.parseAccountSchema();
			// Now, put it in application scope.

			getServletContext().setAttribute("SchemaInfo", SCHEMA.getSchema());
			// SchemaInfo, PwdTypes and CRSchemaInfo are application-scope names read elsewhere.
			// Renaming them here means renaming them wherever they are read.
			getServletContext().setAttribute("PwdTypes", SCHEMA.getPwdTypes());
			
			
			// load challenge response schema
			schemaFile = TidUtilities.findTidFile(configFile, "ChallengeResponseSchema", cLOCALE);
			if (trcLogger.isLoggable(16L))
				trcLogger.trace(16L, className, methodName, "Reading schema file: " + schemaFile);
			ChallengeResponseSchema CRSCHEMA = new ChallengeResponseSchema(schemaFile, tidConfigDir);
			// The constructor just initializes the class.  Then, you need to call a method like the following.
			// This will load the schema from the file.
			CRSCHEMA.parseChallengeResponseSchema();
			// Now, put it in application scope.
			getServletContext().setAttribute("CRSchemaInfo", CRSCHEMA.getSchema());
			
		} 
		catch (FileNotFoundException e) {
			msgLogger.message(4L, className, methodName, "ACCOUNT_SCHEMA_NOT_FOUND", e);
			throw new ServletException(TidUtilities.getResourceBundleText("Could not find account-schema file. ","com.ibm.bim.msg.TimMessages","ACCOUNT_SCHEMA_NOT_FOUND", cLOCALE) + e.getMessage());
		}
		catch (AccountSchemaException e) {
			msgLogger.message(4L, className, methodName, "ERROR_READING_ACCOUNT_SCHEMA", e);
			throw new ServletException(TidUtilities.getResourceBundleText("ERROR reading account-schema file: ","com.ibm.bim.msg.TimMessages","ERROR_READING_ACCOUNT_SCHEMA",cLOCALE) + e.getMessage());
		}
		catch(ChallengeResponseSchemaException e)
		{
			msgLogger.message(4L, className, methodName, "ERROR_READING_CHALLENGERESPONSE_SCHEMA", e);
			throw new ServletException(TidUtilities.getResourceBundleText("ERROR reading challengeresponse-schema file: ","com.ibm.bim.msg.TimMessages","ERROR_READING_CHALLENGERESPONSE_SCHEMA",cLOCALE) + e.getMessage());
		}			

		if (trcLogger.isLoggable(16L)) {
			trcLogger.trace(16L, className, methodName, "schema file and password types have been put into application scope");
		}
		
		// Initialize the connection manager for the tuars accsess
		if (trcLogger.isLoggable(16L)) {
			trcLogger.trace(16L, className, methodName, "initialize the tuars connection manager");
		}
		
		try {
			// The connection manager is built from the static ConfigInfo.getConfigFile(), not from
			// the configFile instance. A failure here stops startup, unlike the directory bind
			// above.
			tuarsConnectionMgr = ConnectionManager.getInstance(ConfigInfo.getConfigFile());
			getServletContext().setAttribute("TuarsInSession", tuarsConnectionMgr);
		} 
		catch (TuarsException e) {
			System.out.println(e.getMessage());
			if (trcLogger.isLoggable(8L)) {
				trcLogger.trace(8L, className, methodName, "Error initializing the tuars connection manager: " + e.getMessage());
			}
			throw new ServletException("ERROR from ConnectionManager.getInstance:  " + e.getMessage());

		}

		if (trcLogger.isLoggable(16L)) {
			trcLogger.trace(16L, className, methodName, "initialize the workflow engine");
		}
		
		
		// Hashtable rejects null values. If any ConfigInfo getter below returns null, put throws
		// NullPointerException, and that escapes init because it is unchecked.
		Hashtable wkflprop = new Hashtable();
		wkflprop.put("DBHOME", ConfigInfo.getWkflowRequestDB());
		wkflprop.put("BPTEMPLATE", ConfigInfo.getBpTemplate());		
		wkflprop.put("BPAPPROVERS", ConfigInfo.getBpApprovers());		
		// The workflow engine receives the same connection manager and config bean that are stored
		// in context scope. All three are shared, not copied per component.
		wkflprop.put("TUA", tuarsConnectionMgr);		
		wkflprop.put("CONFIGINFO", configFile);		
		// This is the en_US default set above, not the locale of any request.
		wkflprop.put("LOCALE", java.util.Locale.getDefault());		
		wkflprop.put("MAILSERVER", ConfigInfo.getSMTPServer());
		try {
			workflowfactory = new WorkFlowFactory();
			workflowfactory.init(wkflprop);
		} 
		catch (WorkFlowException e) {
			System.out.println(e.getMessage());
		}
		
		
		// Log that the servlet initialization is complete and that TID is now started
		if (trcLogger.isLoggable(4L)) { 
			trcLogger.exit(4L, className, methodName, "Tim Servlet initialized");
		}
		// TIDSTARTED is logged even when the directory bind or the workflow startup failed above,
		// because those failures do not stop init.
		msgLogger.message(1L, className, methodName, "TIDSTARTED");

	}
	/** 
	 * Called by the servlet container to indicate that the servlet is being taken out of
	 * service.
	 */
	public void destroy() {

		// super.destroy runs first. dirA and workflowfactory are still used afterwards, so their
		// release must come after this call in the order shown.
		super.destroy();

		// Initialize the logging objects
		String methodName = "destroy"; 

		if (trcLogger.isLoggable(4L)) { 
			trcLogger.entry(4L, className, methodName);
		}
		
		dirA.destroy();
		
		// Exceptions from uninit are caught and logged so that destroy always reaches its trace
		// exit.
		try {
			workflowfactory.uninit();
		}
		catch (Exception e) {
			e.printStackTrace();
			msgLogger.message(4L, className, methodName, "WORKFLOWUNINITERR", e);
		}
		configFile = null;
		if (trcLogger.isLoggable(4L)) { 
			trcLogger.exit(4L, className, methodName);
		}
	}


	/**
	 * Processes GET requests.
	 */
	public void doGet(HttpServletRequest request,  HttpServletResponse response) throws javax.servlet.ServletException, IOException {

		// Forward the GET command into the common method
		processRequest(request, response);

	}

	/**
	 * Processes POST requests.
	 */
	public void doPost(HttpServletRequest request,  HttpServletResponse response)  throws javax.servlet.ServletException, IOException {

		// Forward the POST command into the common method
		processRequest(request, response);

	}

	/**
	 * Processes doGet and doPost requests Common method to process either a doGet or doPost request.
	 */
	public void processRequest(HttpServletRequest request,  HttpServletResponse response)  throws javax.servlet.ServletException, IOException {

		String methodName = "processRequest";

		// Trace method entry.
		if (trcLogger.isLoggable(4L)) { 
			trcLogger.entry(4L, this, methodName);

		}

		//Get the locale for this request. (Get as ResourceBundle too) so we can use getMessage to get the message  text
		java.util.ResourceBundle rb = java.util.ResourceBundle.getBundle("com.ibm.bim.msg.TimMessages", request.getLocale());
		msgLogger.message(1L, className, methodName, "PROCESSREQ");

		String rd     = new String(""); 
		String nextGUI  = new String("");   //URL - see return statement
		String sNextJSP = new String("");
		String serverURL = null;
		// All of these are per request. Managers that persist between requests live in the
		// session, not in fields, because one servlet instance serves every user.
		PasswordManager sPASSWORD    = null;
		LoginManager sLOGIN          = null;
		ChallengeResponseManager sCHALLENGE = null;

		CreateUserManager sCREATE = null;
		ManageUsersManager sMANAGE = null;
		DeleteUserManager sDELETE = null;
		ManageRolesManager sROLES = null;
		SecurityGroupMembershipManager sSECGROUP = null;
		ApprovalManager sAPPROVAL = null;
		SelfCareManager sSELFCARE = null;
		
		// Get the server URL
		String tempURL = (HttpUtils.getRequestURL(request)).toString();
		// Keeps everything up to and including the last slash. For example, a request URL ending
		// in "/tim/TimServlet" gives a prefix ending in "/tim/", and every JSP path below is
		// appended to it.
		serverURL = tempURL.substring(0, (tempURL.lastIndexOf("/") + 1));
		
		// Set the server url for the config file
		
		if (trcLogger.isLoggable(16L)) {
			trcLogger.entry(16L,  className, methodName, "Setting ServerURL to " + serverURL);
		}			
		// One servlet instance, and so one configFile, serves all requests. The stored server URL
		// is therefore the one from the most recent request.
		configFile.setServerURL(serverURL);

		String currentJSP = request.getParameter("currentJSP");     // Check to see what JSP was submitting the request
		String currentAction = request.getParameter("currentAction"); // Check the user's intended action
		try {     traceParameters(methodName, request);
		    	  // Without a UserSession, only the login, challenge and password managers exist.
		    	  // The other manager variables stay null for the rest of the request.
		    	  if(TidUtilities.querySessionAttribute(request, "UserSession") != null) {
				      sPASSWORD        = (PasswordManager)         TidUtilities.getSessionAttribute(request, "PasswordMgr");
				      sLOGIN           = (LoginManager)            TidUtilities.getSessionAttribute(request, "LoginMgr");
				      sCHALLENGE       = (ChallengeResponseManager) TidUtilities.getSessionAttribute(request, "ChallengeRespMgr");
				      sCREATE          = (CreateUserManager)       TidUtilities.getSessionAttribute(request, "CreateUserMgr");
				      sMANAGE          = (ManageUsersManager)      TidUtilities.getSessionAttribute(request, "ManageUsersMgr");
				      sDELETE          = (DeleteUserManager)       TidUtilities.getSessionAttribute(request, "DeleteUserMgr");
				      sROLES           = (ManageRolesManager)       TidUtilities.getSessionAttribute(request, "ManageRolesMgr");
				      sSECGROUP        = (SecurityGroupMembershipManager)               TidUtilities.getSessionAttribute(request, "SecGroupMgr");
				      sAPPROVAL        = (ApprovalManager)         TidUtilities.getSessionAttribute(request, "ApprovalMgr");
				      sSELFCARE        = (SelfCareManager)         TidUtilities.getSessionAttribute(request, "SelfCareMgr");
				  }
				  else {
				      // If there is no session information then no login manager has been started
				      sLOGIN          = new LoginManager();
				      sCHALLENGE      = new ChallengeResponseManager();
				      sPASSWORD       = new PasswordManager();
				  }
	   
				  // A user registration request: log in, register the user, report the result and log out
				  if( (currentJSP == null) && (request.getParameter("userRegistration") != null) ) {
				  	// Mark the given session id as valid in the session
					request.getSession().setAttribute(request.getParameter("sessionId"), "valid");
				  	
				  	TidUtilities.setSessionAttribute(request, "locale", request.getLocale()); 
				  	msgLogger.message(1L, className, methodName, "USER_REG_REQ");
				  	StringBuffer regMsgDetail = null;
					boolean hasError = true; 
					    		

				  	// Get the print stream for sending HTML responses
					PrintWriter output = response.getWriter();
			        
					//	Login, Register, Display, close the session
					rd = sLOGIN.Login(request, dirA, getServletContext());

					// Registration is only attempted after one of these two login results. Any
					// other login code is reported as the error, and regMsgDetail stays null.
					if ((rd.equals("BIMS0000I")) || (rd.equals("BIMS0007I"))) {
						regMsgDetail = new StringBuffer();
						//Create a user registration request
						rd = new UserRegistrationManager().registerUser(request, getServletContext(), regMsgDetail);
						if(rd.equals("BIMS0000I")) {
							hasError = false;
						}
					}
					
					// hasError stays true unless registerUser returns BIMS0000I. rd then holds
					// either the login code or the registration code, and that code is looked up
					// as the text to print.
					if(hasError) 
					{
						// Dump error text back to connection 
						if ( ( regMsgDetail != null ) && 	
						     ( regMsgDetail.length() != 0 ) ) {			
							// rb.getString throws MissingResourceException for a key not in the
							// bundle, unlike getMessage below. That exception is not one of the
							// ones caught in this method.
							output.println((rb.getString(rd)) + regMsgDetail.toString());
						}			
						else {			
							output.println(rb.getString(rd));
						}			
					} 
					else
					{
						output.println(rb.getString("USER_REG_SUCCESS"));			
					}
					//logout after the results have been written
					sLOGIN.Logout(request);
					// Registration writes its result straight to the response and returns. It must
					// not reach the sendRedirect at the end, because the body has already been
					// written.
					return;
				}
				
				// If a manager is called from the approval form, then reroute to the propper JSP
				else if( (currentJSP == null) && currentAction.equals("APPROVAL_REQUEST") ) {
					rd = sAPPROVAL.Search(request, getServletContext());
					if (rd.equals("BIMS0000I")) {
						sNextJSP = "secure/approval1/index.jsp";
					}
					else if (rd.equals("BIMS0024I")) {
						nextGUI = serverURL + "secure/welcome.jsp";
						sNextJSP   = "message.jsp";
					}
					else {
						nextGUI = serverURL + "secure/welcome.jsp";
						sNextJSP   = "message.jsp";
					}
					
				}
				// If a manager is called from the selfcare form, then reroute to the propper JSP
				else if( (currentJSP == null) && currentAction.equals("UMA_PROFILES") ) {
					rd = sSELFCARE.GetProfiles(request, getServletContext());
					if (rd.equals("BIMS0000I")) {
						sNextJSP = "secure/update/index.jsp";
					}
					else if (rd.equals("BIMS0011I")) {
						sNextJSP = "secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT";
					}
					else {
						nextGUI = serverURL + "secure/welcome.jsp";
						sNextJSP   = "message.jsp";
					}
				}
				// If manager is returning from a select Profile screen for UMA 
				else if( currentJSP.equals("secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT") ) {
					if (currentAction.equals("OK")) {
						rd = sSELFCARE.GetAttributes(request, getServletContext());
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/update/index.jsp";
						}
						else {
							nextGUI = serverURL + "secure/selectProfile/selectProfile.jsp?currentTask=UPDATE_MY_ACCOUNT";
							sNextJSP   = "message.jsp";
						}
					}
				}
				// If manager is returning from a Change Attribute screen
				else if( currentJSP.equals("secure/update/index.jsp") ) {
					if (currentAction.equals("CHANGE")) {
						rd = sSELFCARE.SetAttributes(request);
						if( !( 	rd.equals("BIMS0069I") || 
								rd.equals("BIMS0104I") || 
								rd.equals("BIMS0109I"))) {
							nextGUI = serverURL + "secure/update/index.jsp";
							sNextJSP   = "message.jsp";
						}
						else {
							sNextJSP   = "message.jsp";
							nextGUI = serverURL + "secure/welcome.jsp";
						}
					}
				}
				// If manager is returning from a Home screen
				else if( currentJSP.equals("secure/wrapper.jsp") ) {
					// Forward to the index.jsp file
					sNextJSP    = "secure/index.jsp";
				}
					
				// If manager is returning from a Signon screen
				else if( currentJSP.equals("signOn.jsp") ) {
					if (currentAction.equals("SIGN_ON")) {
						rd = sLOGIN.Login(request, dirA, getServletContext());
						if (rd.equals("BIMS0000I")) {
							// If the Login was successful, go to the Wrapper program
							sNextJSP       = "secure/wrapper.jsp";
						}
						else if (rd.equals("BIMS0007I")) {
							sNextJSP       = "secure/challenge/nowOrLater.jsp";
						}
						else if(rd.equals("BIMS0008I")) {
							sNextJSP       = "secure/challenge/password.jsp?ConfigureOrChallenge=challenge";
						}
						else {
							nextGUI     = serverURL + "signOn.jsp";
							sNextJSP       = "message2.jsp";
						}
					}
					else {
						sNextJSP       = "signOn.jsp";
					}
				}
			
				// If manager is returning from the challenge response configuration screen
				else if( currentJSP.equals("secure/challenge/password.jsp?ConfigureOrChallenge=configure") ) {
					if (currentAction.equals("OK")) {
						rd = sCHALLENGE.LoginChallengeResponseSave(request);
						if (rd.equals("BIMS0000I")) {
							// If the challenge responses were saved, go to the Wrapper program
							sNextJSP  = "secure/wrapper.jsp";
						}
						else {
							nextGUI   = serverURL + "secure/wrapper.jsp";
							sNextJSP  = "message2.jsp";
						}
					}
					else {
						sNextJSP  = "secure/challenge/password.jsp?ConfigureOrChallenge=configure";
					}
				}
				
				// If manager is returning from a password Prompt screen
				else if( currentJSP.equals("secure/challenge/password.jsp?ConfigureOrChallenge=challenge") ) {
					if (currentAction.equals("OK")) {
						rd = sCHALLENGE.LoginChallengeResponseCompare(request, getServletContext());
						if (rd.equals("BIMS0000I")) {
							// If the challenge answers matched, go to the change password screen
							sNextJSP   = "secure/challenge/chgPassword.jsp";
						}
						else if (rd.equals("BIMS0022E")) {
							nextGUI = serverURL + "secure/challenge/password.jsp?ConfigureOrChallenge=challenge";
							sNextJSP   = "message2.jsp";
						}
						else {
							nextGUI = serverURL + "signOn.jsp";
							sNextJSP   = "message2.jsp";
						}
					}
					else {
						sNextJSP   = "secure/challenge/password.jsp?ConfigureOrChallenge=challenge";
					}
				}

				// If manager is returning from a Change Password screen
				else if( currentJSP.equals("secure/challenge/chgPassword.jsp") ) {
					if (currentAction.equals("CHANGE")) {
						rd = sPASSWORD.UserChangeLdapPassword(request, getServletContext());
						if (rd.equals("BIMS0091I")) {
							// If the Change of password was successful, go to the Wrapper program
							nextGUI       = serverURL + "secure/wrapper.jsp";
							sNextJSP        = "message2.jsp";
						}
						else {
							nextGUI    = serverURL + "secure/challenge/chgPassword.jsp";
							sNextJSP      = "message2.jsp";
						}
					}
					else {
						sNextJSP       = "secure/challenge/chgPassword.jsp";
					}
				}
				
				// If the manager is returning from a USER TYPE screen
				else if( currentJSP.equals("secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER") ) {
					if (currentAction.equals("OK")) {
						rd = sCREATE.BuildAttributeDescriptor(request, getServletContext()); 
						if (rd.equals("BIMS0000I")) {
							// If we found a Role descriptor, use it!
							sNextJSP   = "secure/wwu/create/create.jsp";
						}
						else {
							// Only the exact string "true" counts as a single profile. A missing
							// attribute or any other value takes the multiple-profile path.
							nextGUI = serverURL;
							
							//check if multiple profiles or not
							String singleProfile = (String) TidUtilities.querySessionAttribute(request,"createUsersSingleProfile");
							// With a single profile there is no profile page to return to, so the
							// error message leads to welcome.jsp instead.
							if(singleProfile != null && singleProfile.equals("true")) {
								nextGUI = nextGUI + "secure/welcome.jsp";
								sNextJSP   = "message.jsp";
							}
							else {	//multiple profiles - display msg text on this page
								nextGUI = nextGUI + "secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER";
								sNextJSP   = "message.jsp";
							}
						}
					} 
					else if (currentAction.equals("CANCEL"))
					{
						// Cancel reports success and goes straight to welcome.jsp without calling
						// the create manager.
						rd = "BIMS0000I";
						sNextJSP = "secure/welcome.jsp";
						nextGUI = serverURL + sNextJSP; 
					} 
					else {
						rd = "BIMS0001E";
						nextGUI = serverURL;
						//check if multiple profiles or not
						String singleProfile = (String) TidUtilities.querySessionAttribute(request,"createUsersSingleProfile");
						if(singleProfile != null && singleProfile.equals("true")) {
							nextGUI = nextGUI + "secure/welcome.jsp";
							sNextJSP   = "message.jsp";
						}
						else {	//multiple profiles - display msg text on next page
							sNextJSP = "secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER";
						}

					}
				}
				// If the manager is returning from the Home GUI
				else if( currentJSP.equals("secure/wwu/create/create.jsp") ) {
					if (currentAction.equals("CREATE")) {
						rd = sCREATE.CreateUser(request);
						if (rd.equals("BIMS0000I")) {
							// Report the successful creation
							TidUtilities.setSessionAttribute(request, "currentMessage", getMessage(rb, "BIMS0061I"));
							nextGUI = serverURL;
							
							//check if multiple profiles or not
							String singleProfile = (String) TidUtilities.querySessionAttribute(request,"createUsersSingleProfile");
							if(singleProfile != null && singleProfile.equals("true")) {
								nextGUI     = serverURL + "secure/welcome.jsp";
							}
							else {	//multiple profiles - choose next user to process
								nextGUI = nextGUI + "secure/selectProfile/selectProfile.jsp?currentTask=CREATE_USER";
							}

							sNextJSP   = "message.jsp";
							// This code is one of the forced codes tested near the end of the
							// method, so the BIMS0061I text stored just above stays as the current
							// message.
							rd = "BIMS9999I";			// Keeps the creation message set above
						}
						else {
							// Go back to the create screen
							nextGUI = serverURL;
							nextGUI     = nextGUI + "secure/wwu/create/create.jsp";
			 				sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/create/create.jsp";
					}
				}
				// If the manager is returning from the search screen in IDC
				else if( currentJSP.equals("secure/wwu/searchUser/index.jsp") ) {

					// On this page currentTask picks the manager, and currentAction picks the step
					// within it. An unknown task falls back to redisplaying the search page.
					String currentTask = request.getParameter("currentTask");
					if ("MANAGE_USERS".equals(currentTask)) {
						if (currentAction.equals("SEARCH")) {
							rd = sMANAGE.Search(request, getServletContext());
							if (rd.equals("BIMS0000I")) {
								// If the Search was successful, go to the manage user screen
								sNextJSP = "secure/wwu/manage/index.jsp";
							}
							else if (rd.equals("BIMS0011I")) {
								// If there are more than one people
								sNextJSP = "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS";
							}
							else {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							sNextJSP    = "secure/wwu/searchUser/index.jsp";
						}
					}
					else if ("DELETE_USERS".equals(currentTask)) {
						if (currentAction.equals("SEARCH")) {
							rd = sDELETE.Search(request);
							if (rd.equals("BIMS0011I")) {
								// Go to the select user screen
								sNextJSP = "secure/wwu/delete/selectUser/selectUser.jsp";
							}
							else if (rd.equals("BIMS0000I")) {
								sNextJSP = "secure/wwu/delete/confirmation/confirmation.jsp";
							}
							else {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							sNextJSP    = "secure/wwu/searchUser/index.jsp";
						}
					}
					else if ("CHANGE_USER_AUTHORIZATIONS".equals(currentTask)) {
						if (currentAction.equals("SEARCH")) {
							rd = sROLES.Search(request, getServletContext());
							if (rd.equals("BIMS0000I")) {
								// Try to read the role descriptor - If successful go to change page
								sNextJSP = "secure/wwu/authorizations/confirmation/index.jsp";							
							}
							else if (rd.equals("BIMS000IE")) {
								// Could not read the role descriptor - so go the general page.
								sNextJSP = "secure/wwu/authorizations/general/index.jsp";							
							}
							else if (rd.equals("BIMS0009E")) {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
							else if (rd.equals("BIMS0010E")) {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
							else if (rd.equals("BIMS0013I")) {
								// rd is replaced so that the message stored at the end is the
								// BIMS0000I text rather than the search result code.
								rd = "BIMS0000I";
								// Go back to the select user screen
								sNextJSP = "secure/wwu/selectUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS";
							}
							else if (rd.equals("BIMS0014E")){
								// Go ack to simple JSP explaining that the user is not qualified.
								rd = "BIMS0000I";
								sNextJSP = "secure/wwu/authorizations/invalidUser.jsp";
							}
							else {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							if (currentAction.equals("CANCEL")) {
								rd = "BIMS0000I";
								sNextJSP = "secure/welcome.jsp";
							}
							else {
								sNextJSP    = "secure/wwu/searchUser/index.jsp";
							}
						}
					}
					else if ("MANAGE_SECURITY_MEMBERSHIP".equals(currentTask)) {
						if (currentAction.equals("SEARCH")) {
							rd = sSECGROUP.Search(request);
							if (rd.equals("BIMS0000I")) {
								sNextJSP = "secure/wwu/manageSecurity/index.jsp";							
							}
							else if (rd.equals("BIMS0015I")) {
								sNextJSP = "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP";							
							}
							else {
								nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							sNextJSP    = "secure/wwu/searchUser/index.jsp";
						}
					}

					else {
						sNextJSP    = "secure/wwu/searchUser/index.jsp";

					}
				}
				// If the manager is returning from the select user page
				else if( currentJSP.equals("secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS")) {
					if (currentAction.equals("MANAGE")) {
					    rd = sMANAGE.GetAttributes(request, getServletContext());
					    if (rd.equals("BIMS0000I")) {
						// If the Search was successful, go to the manage user screen
						sNextJSP = "secure/wwu/manage/index.jsp";
					    }
					    else {
						nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS";
						sNextJSP   = "message.jsp";
					    }
					}
					else {
						sNextJSP    = "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS";
					}
				}
				// If the manager is called from the UserPage
				else if( currentJSP.equals("secure/wwu/manage/index.jsp") ) {
					if (currentAction.equals("CHANGE")) {
						rd = sMANAGE.Modify(request);
						if (rd.equals("BIMS0080I")) {
							// If the change was successful, go to the select user screen
							sNextJSP   = "message.jsp";
							nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_USERS";
						}
						else if (rd.equals("BIMS0095I")) {
							// If the change was not allowed...
							sNextJSP   = "message.jsp";
							nextGUI = serverURL + "secure/wwu/manage/index.jsp";
						}
						else {
							nextGUI = serverURL + "secure/wwu/manage/index.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else if (currentAction.equals("DELETE")) {
						rd = sMANAGE.ConfirmDelete(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/wwu/delete/confirmation/confirmation.jsp";
						}
						else {
							nextGUI = serverURL + "secure/wwu/manage/index.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/manage/index.jsp";
					}
				}
				// If the manager is called from the select user page for deletion
				else if( currentJSP.equals("secure/wwu/delete/selectUser/selectUser.jsp") ) {
					if (currentAction.equals("DELETE")) {
						rd = sDELETE.Confirmation(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/wwu/delete/confirmation/confirmation.jsp";
						}
						else {
							nextGUI = serverURL + "secure/wwu/delete/selectUser/selectUser.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/delete/selectUser/selectUser.jsp";
					}
				}
				// If the manager is called from the delete confirmation page
				else if( currentJSP.equals("secure/wwu/delete/confirmation/confirmation.jsp") ) {
					if (currentAction.equals("DELETE")) {
						rd = sDELETE.Delete(request);
						if (rd.equals("BIMS0079I")) {
							// Succesful delete - report to user
							sNextJSP = "message.jsp";
							nextGUI  = serverURL + "secure/welcome.jsp";
						}
						else if (rd.equals("BIMS0016E")) {
							nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
							sNextJSP   = "message.jsp";
						}
						else {
							nextGUI = serverURL + "secure/wwu/delete/selectUser/selectUser.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/delete/confirmation/confirmation.jsp";
					}
				}
			
				// If the manager is called from the password search page
				else if( currentJSP.equals("secure/wwu/searchUserCommon/index.jsp") ) {
					if (currentAction.equals("GO")) {
						rd = sPASSWORD.GetPwdInfo(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD";
						}
						else {
							nextGUI = serverURL + "secure/wwu/searchUserCommon/index.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else if (currentAction.equals("SEARCH")) {
						rd = sPASSWORD.Search(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD";
						}
						else if (rd.equals("BIMS0015I")) {
							// If there are more than one people
							sNextJSP = "secure/wwu/selectUser/index.jsp?currentTask=RESET_USERS_PASSWORD";
						}
						else {
							nextGUI = serverURL + "secure/wwu/searchUserCommon/index.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						rd    = "BIMS0000I";
						sNextJSP = "secure/welcome.jsp";
					}
				}
				// If the manager is returning from the select user page
				else if( currentJSP.equals("secure/wwu/selectUser/index.jsp?currentTask=RESET_USERS_PASSWORD")) {
					if (currentAction.equals("SEARCH")) {
						sNextJSP   = "secure/wwu/searchUserCommon/index.jsp";
					}
					else if (currentAction.equals("SELECT")) {
						rd = sPASSWORD.GetPwdInfo(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP = "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD";
						}
						else {
							nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=RESET_USERS_PASSWORD";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						rd    = "BIMS0000I";
						sNextJSP = "secure/welcome.jsp";
					}
				}

				else if( currentJSP.equals("secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD")) {
					if (currentAction.equals("CHANGE")) {
						rd = sPASSWORD.AdminChange(request, getServletContext());
						if (rd.equals("BIMS0000I")) {
							nextGUI = serverURL + "secure/welcome.jsp";
							sNextJSP   = "message.jsp";
						}
						else if ( (rd.equals("BIMS0098I")) ||
							  (rd.equals("BIMS0099I")) ) {
							nextGUI = serverURL + "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD";
							sNextJSP   = "message.jsp";
						}
						else {
							nextGUI = serverURL + "secure/password/changePassword.jsp?currentTask=RESET_USERS_PASSWORD";
							sNextJSP   = "message.jsp";
						}
						
					}
					else {
						rd    = "BIMS0000I";
						sNextJSP = "secure/welcome.jsp";
					}
				}

				// If the manager is called from the select user page for changing roles
				else if( currentJSP.equals("secure/wwu/selectUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS") ) {
						if (currentAction.equals("MANAGE")) {
							rd = sROLES.Confirmation(request, getServletContext());
							if (rd.equals("BIMS0000I")) {
								// Try to read the role descriptor - If successful go to change page
								sNextJSP = "secure/wwu/authorizations/confirmation/index.jsp";							
							}
							else if (rd.equals("BIMS000IE")) {
								// Could not read the role descriptor - so go the general page.
								sNextJSP = "secure/wwu/authorizations/general/index.jsp";							
							}
							else if (rd.equals("BIMS0014E")) {
								// Same reset as in the search branch, so the stored message does
								// not repeat the qualification result.
								rd = "BIMS0000I";
								sNextJSP = "secure/wwu/authorizations/invalidUser.jsp";
							}
							else {
								nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							sNextJSP    = "secure/wwu/selectUser/index.jsp?currentTask=CHANGE_USER_AUTHORIZATIONS";
						}
				}
				// If the manager is returning from the authorizations confirmation screen
				else if( currentJSP.equals("secure/wwu/authorizations/confirmation/index.jsp") ) {
						if (currentAction.equals("CONTINUE")) {
							rd = sROLES.ConfirmationOk(request);
							if (rd.equals("BIMS0000I")) {
								sNextJSP = "secure/wwu/authorizations/general/index.jsp";								
							}
							else {
								nextGUI = serverURL + "secure/wwu/authorizations/confirmation/index.jsp";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							sNextJSP    = "secure/wwu/authorizations/confirmation/index.jsp";
						}
					}
				
				// If the manager is returning from the user Change Roles page
				else if( currentJSP.equals("secure/wwu/authorizations/general/index.jsp") ) {
					if (currentAction.equals("OK")) {
						rd = sROLES.Process(request);
						if (rd.equals("BIMS0028I")) {
							nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
							sNextJSP   = "message.jsp";
						}
						else if (rd.equals("BIMS0132I")) {
							// Go back to the same page
							nextGUI = serverURL + "secure/wwu/authorizations/general/index.jsp";
							sNextJSP   = "message.jsp";
						}
						else {
							nextGUI = serverURL + "secure/wwu/searchUser/index.jsp";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/authorizations/general/index.jsp";
					}
				}
				// If the manager is returning from the user Change Roles page for User Role Descr
				else if( currentJSP.equals("secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=userRoleDescriptor") ) {
					if (currentAction.equals("OK")) {
						rd = sROLES.ChangeRole(request);
						if (rd.equals("BIMS0000I")){
							// If successful go to the propper role Sceen screen
							sNextJSP = "secure/wwu/authorizations/general/index.jsp";							
						}
						else {
							// Go back to the same page
							nextGUI = serverURL + "secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=userRoleDescriptor";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=userRoleDescriptor";
					}
				}
				
				// If the manager is returning from the user Change Roles page for Sec Role Descr
				else if( currentJSP.equals("secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=secRoleDescriptor") ) {
					if (currentAction.equals("OK")) {
						rd = sROLES.ChangeRole(request);
						if (rd.equals("BIMS0000I")){
							// If successful go to the propper role Sceen screen
							sNextJSP = "secure/wwu/authorizations/general/index.jsp";							
						}
						else {
							// Go back to the same page
							nextGUI = serverURL + "secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=secRoleDescriptor";
							sNextJSP   = "message.jsp";
						}
					}
					else {
						sNextJSP    = "secure/wwu/authorizations/general/selectedProfile/index.jsp?SelectedRoleDescriptor=secRoleDescriptor";
					}
				}
				
				// If manager is returning from the Security Group select users page
				else if( currentJSP.equals("secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP") ) {
					if (currentAction.equals("MANAGE")) {
						rd = sSECGROUP.GetGroups(request, false);
						if (rd.equals("BIMS0000I")) {
							// If the get group member was successful, go to the next page
							sNextJSP = "secure/wwu/manageSecurity/index.jsp";
						}
						else {
							// If the group member retrival was not successful, go back...
							nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP";
							sNextJSP = "message.jsp";
						}
					}
					else {
						sNextJSP = "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP";
					}				
				}

				// If manager is returning from the Security Group Manage page
				else if( currentJSP.equals("secure/wwu/manageSecurity/index.jsp") ) {
					if (currentAction.equals("OK")) {
						rd = sSECGROUP.SetGroups(request);
						if (rd.equals("BIMS0136I")) {
							nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP";
							sNextJSP = "message.jsp";
						}
						else if (rd.equals("BIMS0137I")) {
							nextGUI = serverURL + "secure/wwu/selectUser/index.jsp?currentTask=MANAGE_SECURITY_MEMBERSHIP";
							sNextJSP = "message.jsp";
						}
						else {
							// If the group update was not successful, go back...
							nextGUI = serverURL + "secure/wwu/manageSecurity/index.jsp";
							sNextJSP = "message.jsp";
						}
					}
					else {
						sNextJSP = "secure/wwu/manageSecurity/index.jsp";
					}				
				}
				
				
			

				// If the user is returning from the Change My Password page
				else if( currentJSP.equals("secure/password/changePassword.jsp?currentTask=CHANGE_MY_PASSWORD") ) {
						if (currentAction.equals("CHANGE")) {
							rd = sPASSWORD.UserChange(request, getServletContext(), "CHANGE_MY_PASSWORD");
							if ((rd.equals("BIMS0060I")) ||
							    (rd.equals("BIMS0059I")) ||
							    (rd.equals("BIMS0000I"))  ) {
								nextGUI = serverURL + "secure/welcome.jsp";
								sNextJSP   = "message.jsp";
							}
							else {
								nextGUI = serverURL + "secure/password/changePassword.jsp?currentTask=CHANGE_MY_PASSWORD";
								sNextJSP   = "message.jsp";
							}
						}
						else {
							rd    = "BIMS0000I";
							nextGUI       = serverURL + "secure/welcome.jsp";  
							sNextJSP = "secure/welcome.jsp";
						}
				}
					

				// If the approval manager is returning from the approval screen
				else if( currentJSP.equals("secure/approval1/index.jsp") ) {
					if (currentAction.equals("OK")) {
						rd = sAPPROVAL.Process(request);
						if (rd.equals("BIMS0033I")) {
							nextGUI = serverURL + "secure/welcome.jsp";
							sNextJSP   = "message.jsp";
						}
						else {
							nextGUI = serverURL + "secure/approval1/index.jsp";
							sNextJSP = "message.jsp";
						}
					}
					else {
						sNextJSP = "secure/approval1/index.jsp";
					}
				}

				else if( currentJSP.equals("secure/taskbar.jsp") ) {
					if (currentAction.equals("SIGN_OFF")) {  
						rd = sLOGIN.Logout(request);
						if (rd.equals("BIMS0000I")) {
							sNextJSP       = "signOff.jsp";
							
							// Check to see if this is a popup window
							String popUp = request.getParameter("popUp");
							// The popUp value is passed on to signOff.jsp as a query parameter so
							// that the sign-off page can tell it was opened in a popup.
							if (popUp != null) {
								sNextJSP = sNextJSP + "?popUp=" + popUp;
							}
							
						}
						else {
							nextGUI     = serverURL + "secure/welcome.jsp";
							sNextJSP       = "message.jsp";
						}
					}
					else {
						// Invalid response!  What are they trying to do?
						rd = "BIMS0001E";
						nextGUI     = serverURL + "secure/welcome.jsp";
						sNextJSP       = "message.jsp";
					}
				}

				else if( currentJSP.equals("secure/config/index.jsp") ) {
					if (currentAction.equals("SAVE")) {
						rd = configFile.saveConfig(request, false);
						nextGUI       = serverURL + "secure/welcome.jsp";  
						sNextJSP = "message.jsp";
					}
					else {
						sNextJSP = "secure/config/index.jsp";  
					}
				}

				else 	{
					// Any unknown page ends here with BIMS0001E. The appended detail below then
					// shows the page and action that were sent.
					rd = "BIMS0001E";
					sNextJSP = "message.jsp";
				}

				// On BIMS0102E no session attribute is written, so currentMessage and
				// currentMessageRedirect keep whatever an earlier request left there.
				if( rd.equals("BIMS0102E") ) {
					sNextJSP = "errorWrapper.jsp";
				}
				else {
					// Forced messages are already set, so they are not overwritten here
					if( !(rd.equals("BIMS9999E")) &&
						 !(rd.equals("BIMS9999I")) &&
						 !(rd.equals("BIMS9999W")) ) {
						if (rd.equals("BIMS0001E")) {
							// For BIMS0001E the offending page and action are appended, for
							// example "<text>...secure/taskbar.jsp : SIGN_OFF". This is the only
							// place the request's own values reach the message.
							TidUtilities.setSessionAttribute(request, "currentMessage", getMessage(rb, rd) + "..." + currentJSP + " : " + currentAction);
						}
						else {
							TidUtilities.setSessionAttribute(request, "currentMessage", getMessage(rb, rd));
						}
					}

					// Branches that never set nextGUI store its initial value here, replacing any
					// redirect target from an earlier request.
					TidUtilities.setSessionAttribute(request, "currentMessageRedirect", nextGUI);
					TidUtilities.setSessionAttribute(request, "currentJSP", sNextJSP);
				}

		} 
		catch (NullValueException e) { 
			// NullValueException sends the user back to the submitting page with BIMS0135E, and
			// sets all three session attributes itself because the normal step above was skipped.
			msgLogger.message(4L, className, "processRequest-servlet requests", "BIMS0006E");
			e.printStackTrace(System.out);
			rd = "BIMS0135E";
			nextGUI       = serverURL + currentJSP ;  
			sNextJSP = "message.jsp";
			TidUtilities.setSessionAttribute(request, "currentMessage", getMessage(rb, rd));
			TidUtilities.setSessionAttribute(request, "currentMessageRedirect", nextGUI);
			TidUtilities.setSessionAttribute(request, "currentJSP", sNextJSP);
		} 
		catch (NullSessionException e) {
			// Only the target page changes here. No message or redirect attribute is written for
			// this case.
			sNextJSP = "errorWrapper.jsp";
		}
		catch (NullPointerException e) {
			e.printStackTrace(System.out);
			throw e;
		}

		// Redirect to the target screen.
		String nextURL = serverURL + (TidUtilities.appendSessionKey(request, sNextJSP));
		// The value is read back from the session, not from nextGUI. After the BIMS0102E or
		// NullSessionException paths it can belong to an earlier request.
		String nextGUIredirect = (String)TidUtilities.querySessionAttribute(request, "currentMessageRedirect");
		if(nextGUIredirect != null ) {
			if (trcLogger.isLoggable(4L)) { 
				trcLogger.exit(4L, className, methodName, "MgrRC=" + rd + ", redirectURL=" + nextURL + ", nextGUI=" + nextGUI+ ", "+"currentMessageRedirect"+"="+nextGUIredirect);
			}
		} else {
			if (trcLogger.isLoggable(4L)) { 
				trcLogger.exit(4L, className, methodName, "MgrRC=" + rd + ", redirectURL=" + nextURL + ", nextGUI=" + nextGUI);
			}
		}

		
		// Every path that finishes normally, including both caught session exceptions, ends in
		// this redirect. It does not reach here after registration or a NullPointerException.
		response.sendRedirect(nextURL);
		
	}
	
	/** Display the paramaters for this request in the trace log. */
	private void traceParameters(String methodName, HttpServletRequest request) { 
		
		//---------------------------------------------------------------------------
		// display the parameters that we recieved
		//---------------------------------------------------------------------------
		
		String trcMsg  = new String("TimServlet Parameters = ");
		trcMsg = trcMsg + "Content type=" + request.getContentType();
		trcMsg = trcMsg + ", Character encoding=" + request.getCharacterEncoding();
		trcMsg = trcMsg + ", Locale=" + request.getLocale() + ", ";

		Enumeration pe = request.getParameterNames();
		while (pe.hasMoreElements()) {
			String element = (String)pe.nextElement();
			// Any parameter whose name contains PASSWORD in any case is masked. For example,
			// "newPassword" is logged as "newPassword=******". Only the first value of a parameter
			// that has several is shown.
			if( element.toUpperCase().indexOf("PASSWORD") != -1 ) { 
				trcMsg = trcMsg + element + "=******, ";
			}
			else {
				trcMsg = trcMsg + element + "=" + request.getParameter(element) + ", ";
			}
		}
		
		// The message is built whether or not tracing is enabled. Only the write depends on the
		// trace level.
		if (trcLogger.isLoggable(16L)) {
			trcLogger.trace(16L, className, methodName, trcMsg);
		}
	}


	private String getMessageNoID(ResourceBundle rb, String msgNum) {
		String msgText = "";
		try {
			msgText = rb.getString(msgNum);
			msgText = msgText.substring(10, msgText.length());
		} 
		catch (MissingResourceException ex) {
			msgText = "Unknown Message Key: " + msgNum;
		}
		return msgText;
	}

	/**
	 * A missing key gives marker text instead of an exception, so an unknown result code still
	 * produces a message page.
	 */
	private String getMessage(ResourceBundle rb, String msgNum) {
		String msgText;
		try {
			msgText = rb.getString(msgNum);
		} 
		catch (MissingResourceException ex) {
			msgText = "######### Unknown Message Key: " + msgNum;
		}
		return msgText;
	}
}
