package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountInputAnalyzer;
import com.ibm.bim.servlet.accountSchema.AccountSchemaException;
import com.ibm.bim.servlet.accountSchema.AccountType;
import com.ibm.bim.servlet.accountSchema.DescriptorUtils;
import com.ibm.bim.servlet.accountSchema.IdentityDescriptorBuilder;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseDescriptorBuilder;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.bim.wf.startup.WorkFlowException;
import com.ibm.bim.wf.startup.WorkFlowFactory;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds per-user state in fields between requests: GetProfiles sets commonLogin, GetProfiles or
 * GetAttributes sets myProfile, and setDescriptor loads theTuaAttrs. SetAttributes reads all
 * three, so it only works on the same instance after GetProfiles and setDescriptor have run.
 */
public class SelfCareManager {

  private static final String copyRight =
    "(C) Copyright Example Corp. 2001." ;
  private static final String sccsId        =
    "@(#)64       1.23  src/tim/com/ibm/bim/servlet/SelfCareManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/15/01 14:52:29";


  /**
  *  Main class for self care logic servlet processing
  */
  public SelfCareManager() {
    // Message codes such as BIMS0064E passed to msgLogger are looked up in this message file.
    msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    // Workflow is on by default, so SetAttributes sends updates through a workflow request rather
    // than straight to Tuars.
    doWorkflow = true;
  }

  /**
  * Method to obtain User MCPs
  *
  * @param request  HttpServletRequest
  * @param context  ServletContext
  * @return         Return code
  * @throws NullValueException while fetching attribute os type String
  * @throws NullSessionException
  */
  public String GetProfiles(HttpServletRequest request, ServletContext context)
    throws NullValueException, NullSessionException {

    ArrayList userProfiles;   // from Tuars
    UserCredentials userCreds;
    String returnCode;
    String localReturn;
    final String methodName="GetProfiles";

    // Level 4 is used for method entry and exit tracing; level 16 is used for detail traces.
    if (trcLogger.isLoggable(4L)) {
      trcLogger.entry(4L, className, methodName);
    }

    // first check authorization
    if(!TaskAZNManager.isAuthorized(request, "UPDATE_MY_ACCOUNT"))
    {
      localReturn = "BIMS0025E";
      if (trcLogger.isLoggable(4L)) {
        trcLogger.exit(4L, className, methodName, localReturn);
      }
      return localReturn;
    }

    // obtain Tuars connection from session
    Tuars tuars = (Tuars)TidUtilities.getSessionAttribute(request, "TuarsInSession");

    // obtain user credentials from session
    userCreds = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");

    // Kept in a field as well as the session, because setDescriptor and SetAttributes use the
    // field to address the user in Tuars.
    commonLogin = userCreds.getUserName();
    if ( commonLogin != null) {
      TidUtilities.setSessionAttribute(request, "CommonName",
        commonLogin);
    }
    else {
      if (trcLogger.isLoggable(16L)) {
        trcLogger.trace(16L, className, methodName,
          "commonLogin was not found in credentials, so not put into session");
      }
    }

    try {

       userProfiles = tuars.getUserProfiles(commonLogin, userCreds.getPassword());

       // If we have one profile, no need for user's selection, put it into session and
       // get Tuars info for descriptor to build
       if ( userProfiles.size() == 1 ) {
         myProfile = (String)userProfiles.get(0);
         TidUtilities.setSessionAttribute(request, "UserProfile", myProfile);

         returnCode = setDescriptor(request, context);

       }
       // otherwise, we need to display list of profiles for user selection
       else {
         TidUtilities.setSessionAttribute(request, "umaProfiles", userProfiles);
         // Tells the caller to show the profile list. GetAttributes later checks the chosen
         // profile against this stored list.
         returnCode = "BIMS0011I";  /* user MCPs have been found */
       }

    }
    catch (TuarsConnectionException tce) {
        msgLogger
          .message(
            4L,
            className,
            methodName,
            "BIMS0064E",
            tce.getMessage());
      // A connection failure gives BIMS0103E and no session message. Other Tuars errors below put
      // their text into "currentMessage" and give BIMS9999E.
      returnCode = "BIMS0103E";
    }
    catch (TuarsException te) {
        // set "currentMessage" in session to proxied exception msg
        // as out parameter for HTML JSP substitution
      TidUtilities.setSessionAttribute(
        request,
        "currentMessage",
        te.getMessage());

      msgLogger
        .message(
          4L,
          className,
          methodName,
          "BIMS0064E",
          te.getMessage());

      returnCode = "BIMS9999E";
    }

    if (trcLogger.isLoggable(4L)) {
      trcLogger.exit(4L, className, methodName,
        "Returning: "+returnCode);
    }
    return returnCode;
  }  // GetProfiles


  /**
  * Method to obtain User Tuars attribute information from Tuars
  * for the selected profile.
  *
  * @param request  HttpServletRequest
  * @param context  ServletContext
  * @return          Return code
  * @throws NullValueException while fetching attribute os type String
  * @throws NullSessionException
  */
  public String GetAttributes(HttpServletRequest request, ServletContext context)
    throws NullValueException, NullSessionException {

    String returnCode;
    String localReturn;
    final String methodName="GetAttributes";

    if (trcLogger.isLoggable(4L)) {
      trcLogger.entry(4L, className, methodName);
    }

    // first check authorization
    if(!TaskAZNManager.isAuthorized(request, "UPDATE_MY_ACCOUNT"))
    {
      localReturn = "BIMS0025E";
      if (trcLogger.isLoggable(4L)) {
        trcLogger.exit(4L, className, methodName, localReturn);
      }
      return localReturn;
    }

    String selectedProfile = request.getParameter("UserProfile");

    ArrayList userProfiles = null;
    // The stored list is only fetched for a non-blank parameter.
    if (selectedProfile != null && ! selectedProfile.trim().equals("")) {
      userProfiles = (ArrayList)TidUtilities.getSessionAttribute(request, "umaProfiles");
    }

    // The chosen profile must be one that GetProfiles offered. A blank, missing or unlisted value
    // is rejected with BIMS0063E, and the profile chosen before stays in use.
    if (selectedProfile != null && ! selectedProfile.trim().equals("")
        && userProfiles != null && userProfiles.contains(selectedProfile)) {

      myProfile = selectedProfile;
      TidUtilities.setSessionAttribute(request, "UpdateMyAccountSelectedUserProfile",
          myProfile);

      returnCode = setDescriptor(request, context);
    }
    else {  // problem

      msgLogger.message(4L, className, methodName,
        "BIMS0063E", "UserProfile");

      returnCode = "BIMS0063E";
    }

    if (trcLogger.isLoggable(4L)) {
      trcLogger.exit(4L, className, methodName,
            "Returning: "+ returnCode);
    }
    return returnCode  ;
  }

  /**
   * Method used to call Tuars to obtain the selected user attributes,
   * build the selfCareDescriptor, and put it into the session.
   * @param request a <code>HttpServletRequest</code> value
   * @param context a <code>ServletContext</code> value
   * @return a <code>String</code> value
   * @exception NullValueException if an error occurs
   * @exception NullSessionException if an error occurs
   */
  private String setDescriptor(HttpServletRequest request, ServletContext context)
    throws NullValueException, NullSessionException {

      DirectoryAccess directoryAccess = null;
      // get link to Tuars from session
    Tuars tuars;
    final String methodName = "setDescriptor";

    if (trcLogger.isLoggable(4L)) {
      trcLogger.entry(4L, className, methodName);
    }

    // default returnCode is 'Success'
    String returnCode     = "BIMS0000I";

    // Without a selected profile nothing is fetched, and BIMS0092E is returned.
    if (myProfile != null) {

      tuars = (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");

      IdentityDescriptorBuilder IDB = new IdentityDescriptorBuilder();

      ChallengeResponseDescriptorBuilder CRDB = new ChallengeResponseDescriptorBuilder();

      ArrayList schemaInfo = (ArrayList) context.getAttribute("SchemaInfo");
      ArrayList CRSchemaInfo = (ArrayList) context.getAttribute("CRSchemaInfo");
      try {

        // The profile attributes give the schema for the page, and the user attributes give the
        // current values. Both feed the descriptor.
        ArrayList profileAttrs = tuars.getProfileAttrs(myProfile);

        theTuaAttrs = tuars.getUserAttrs(myProfile, commonLogin);

        ArrayList tmpTDescriptor = IDB.buildSelfCareDescriptor(schemaInfo, profileAttrs, theTuaAttrs);

        // When challenge/response is enabled, its descriptor is appended to the same list.
        // SetAttributes recognises it by its label "Challenge/Response" and handles it separately.
        if (ConfigInfo.getChallengeResponse().equals("enabled") ) {
          UserCredentials userCreds = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");
          String userDN = userCreds.getUserDN();
		  directoryAccess = (DirectoryAccess)TidUtilities
              .getSessionAttribute(request, "DirAccess");
          HashMap crPairs = directoryAccess.getCRAttribs(userDN);
          AccountType CRAccount = CRDB.buildDescriptor(CRSchemaInfo, crPairs);
          tmpTDescriptor.add(CRAccount);

        }

        TidUtilities.setSessionAttribute(request, "UserAttributeDescriptor", tmpTDescriptor);

        // set "__USERNAME__" to the value of 'real_name' from Tuars
        String userName = DescriptorUtils.getTuaAttrValue("real_name", theTuaAttrs);
        // An empty string is used instead of null so the page always has a value to show for the
        // user name.
        if (userName == null) {
          userName = "";
        }
        TidUtilities.setSessionAttribute(request, "__USERNAME__", userName);

      }
      catch (TuarsConnectionException tce) {
        msgLogger.message(4L, className, methodName,
        "BIMS0065E", tce.getMessage());

        returnCode = "BIMS0103E";
      }
      catch (TuarsException te) {
        // set "currentMessage" in session to proxied exception msg
        // as out parameter for HTML JSP substitution
        TidUtilities.setSessionAttribute(request, "currentMessage", te.getMessage());

        msgLogger.message(4L, className, methodName,
        "BIMS0065E", te.getMessage());

        returnCode = "BIMS9999E";
      } catch (DirectoryAccessException dae) {
        // The error code decides whether a rebind is tried. The return code is BIMS0108E either
        // way.
        int errorCode = dae.getErrorCode();
        returnCode = "BIMS0108E";     //directory communication failed during self care end-op
        msgLogger.message(4L, className, methodName,
          "BIMS0108E", dae.getMessage());
        // error code 2: try to re-establish the directory connection
        if (errorCode == DirectoryAccessException.LDAP_SERVER_DOWN) {
          try {
            // A failed rebind is ignored, and the caller still gets BIMS0108E.
            directoryAccess.rebind();
          }
          catch (DirectoryAccessException innerDae) {
            ;   //do nothing
          }
        }
      }
      // Runs on success and on every caught failure alike.
      TidUtilities.setSessionAttribute(request, "UserProfile", myProfile);

    } else {

      msgLogger.message(
          4L,
          className,
          methodName, "BIMS0092E");

      returnCode = "BIMS0092E";
    }

    if (trcLogger.isLoggable(4L)) {
      trcLogger.exit(4L, className, methodName,
        "Returning: "+ returnCode);
    }
    return returnCode;
  }  // setDescriptor


  /**
  * When the user clicks the "Update" button on the self care page,
  * this method should be called to process the updated self care
  * attributes, either by spawning a workflow request or, when
  * workflow is disabled, by modifying the user through Tuars directly.
  *
  * @param request  HttpServletRequest
  * @return          Return code
  * @throws NullValueException while fetching attribute os type String
  * @throws NullSessionException
  */
  public String SetAttributes( HttpServletRequest request)
    throws NullValueException, NullSessionException {

    // result of the challenge/response save, if any
    String crReturnCode = "BIMS0032E" ;
    final String methodName="SetAttributes";

    if (trcLogger.isLoggable(4L)) {
      trcLogger.entry(4L, className, methodName);
    }

    String returnCode = "BIMS0069I";


    // first check authorization
    if(!TaskAZNManager.isAuthorized(request, "UPDATE_MY_ACCOUNT | VIEW_PENDING_REQUESTS", true))
    {
      String localReturn = "BIMS0025E";
      if (trcLogger.isLoggable(4L)) {
        trcLogger.exit(4L, className, methodName, localReturn);
      }
      return localReturn;
    }
    AccountInputAnalyzer vald = new AccountInputAnalyzer();

    ArrayList descriptor = (ArrayList)TidUtilities.getSessionAttribute(request,
                                              "UserAttributeDescriptor");
    try {
      // Validation failure throws AccountSchemaException, which skips all saving below.
      vald.validate(descriptor);

      if (trcLogger.isLoggable(16L)) {
        trcLogger.trace(16L, className, methodName, "Input is valid");
      }
      for (int i = 0; i < descriptor.size(); i++) {
        AccountType currentAcct =    //It would be better to use class hierarchies...
          (AccountType)descriptor.get(i);
        System.out.println("currentAcct = " + currentAcct);

        String at = currentAcct.getLabelText();
        if (at.equals("Challenge/Response")) {   //this is the challenge response part we must handle it here
          // The challenge/response entry is taken out of the list so it is not included in the
          // attributes sent to Tuars or the workflow. It is saved through ChallengeResponseManager
          // instead.
          currentAcct = (AccountType)descriptor.remove(i);
          ChallengeResponseManager crm = new ChallengeResponseManager();
          crReturnCode = crm.SelfCareChallengeResponseSave(request, currentAcct);
          if (trcLogger.isLoggable(16L)) {
            trcLogger.trace(16L, className, methodName,
            "RC from SelfCareChallengeResponseSave="+crReturnCode);
          }
        }
      }
      // Compares the submitted values with the attributes loaded in setDescriptor, so only changed
      // attributes are included.
      HashMap modifyAttrs = vald.buildModifiedAttrs(descriptor, theTuaAttrs);

      // If no Tuars attributes changed, the outcome depends only on the challenge/response save.
      // BIMS0104I means nothing was saved at all. Otherwise the save's own return code is passed
      // back.
      if (modifyAttrs.isEmpty()) {  // called, but no updates were made
        if (crReturnCode.equals("BIMS0032E")) {
          if (trcLogger.isLoggable(16L)) {
            trcLogger.trace(16L, className, methodName,
                "No attribute modifications found for TUA");
          }
          returnCode = "BIMS0104I";
        }
        else {
          returnCode = crReturnCode;
        }
      }
      else {
        // With workflow off, the change is applied to Tuars directly under the selected profile
        // and login.
        if (doWorkflow == false) {
          // obtain Tuars connection from session
          Tuars tuars = (Tuars)TidUtilities.getSessionAttribute(request,
                                                                "TuarsInSession");
          try {
            tuars.modifyUser(myProfile, commonLogin, modifyAttrs);
            if (trcLogger.isLoggable(16L)) {
              trcLogger.trace(16L, className, methodName, "Tuars.modifyUser success");
            }

          }
          catch (TuarsConnectionException tce) {
            msgLogger
              .message(
                4L,
                className,
                methodName,
                "BIMS0066E",
                tce.getMessage());
            // Same error mapping as in GetProfiles: a connection failure gives BIMS0103E, and any
            // other Tuars error gives BIMS9999E with its text in "currentMessage".
            returnCode = "BIMS0103E";
          }
          catch (TuarsException te) {
            // set "currentMessage" in session to proxied exception msg
            // as out parameter for HTML JSP substitution
            TidUtilities.setSessionAttribute(
              request,
              "currentMessage",
              te.getMessage());

            msgLogger
              .message(
                4L,
                className,
                methodName,
                "BIMS0066E",
                te.getMessage());
            returnCode = "BIMS9999E";
          }
        } //workflow is enabled
        else {

          DescriptorUtils du = new DescriptorUtils();

          try {

            // The "selfCare" request carries only the changed attributes. The user's mail address
            // is taken from the loaded Tuars attributes, and commonLogin is passed both as the
            // subject and as the requester. The boolean result is only traced and does not change
            // returnCode.
            boolean retCode = WorkFlowFactory.getInstance().createWorkFlowRequest("selfCare", modifyAttrs,
                 DescriptorUtils.getTuaAttrValue((HashMap)theTuaAttrs.get("mail_address")),
                 commonLogin, request.getLocale(), commonLogin, this.myProfile);
             if (trcLogger.isLoggable(16L)) {
                trcLogger.trace(16L, className, methodName,
                "createWorkflowRequest()="+retCode);
              }

          } catch (WorkFlowException wfe) {

            // set "currentMessage" in session to proxied exception msg
            // as out parameter for HTML JSP substitution
            TidUtilities.setSessionAttribute(
              request,
              "currentMessage",
              wfe.getMessage());

            msgLogger
              .message(
                4L,
                className,
                methodName,
                "BIMS0089E",
                wfe.getMessage());
            returnCode = "BIMS9999E";
          }

        }
      }

    }
     catch (AccountSchemaException aes) {
      if (trcLogger.isLoggable(16L)) {
        trcLogger.trace(16L, className, "SetAttributes",
          "Input was NOT valid");
      }
      // The descriptor is put back into the session so the page can be shown again with what was
      // entered. The exception message itself is used as the return code.
      TidUtilities.setSessionAttribute(request, "UserAttributeDescriptor", descriptor);
      returnCode = aes.getMessage();

    }

    if (trcLogger.isLoggable(4L)) {
      trcLogger.exit(4L, className, "SetAttributes",
            "Returning: "+ returnCode);
    }

    return returnCode;

  }   //SetAttributes


  /**
   * Filled in by setDescriptor. SetAttributes depends on it both for change detection and for the
   * mail address.
   */
  HashMap theTuaAttrs;

  String myProfile;
  String commonLogin;
  boolean  doWorkflow;

  private String className = "SelfCareManager.java";
  private TidLogger logger = new TidLogger("servlet");
  private RASITraceLogger trcLogger= logger.getTrcLogger();
  private RASIMessageLogger msgLogger = logger.getMsgLogger();

}
