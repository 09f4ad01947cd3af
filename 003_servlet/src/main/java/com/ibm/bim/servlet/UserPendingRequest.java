package com.ibm.bim.servlet;

import com.ibm.bim.TidLogger;
import com.ibm.bim.servlet.accountSchema.AccountInputAnalyzer;
import com.ibm.bim.servlet.accountSchema.IdentityDescriptorBuilder;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;

///////////////////////////////////////////////////////////////////////////////
// UserPendingRequest
///////////////////////////////////////////////////////////////////////////////

public class UserPendingRequest {

   /**
    * Holds one workflow request for a user while it is pending. The state starts as PENDING and
    * can only move among PENDING, APPROVE and REJECT.
    */
   private static final String copyRight = "(C) Copyright Example Corp. 2001.";
   private static final String sccsId = "@(#)47       1.9  src/tim/com/ibm/bim/servlet/UserPendingRequest.java, timr1_servlet, tim_1.1, ECS_20011024B 9/19/01 15:40:29";

   private boolean error = false;
   private String errorMsg = "";
   private String state = "";
   private String requestType = "";
   private String userName = "";
   private String revocationReason = "";
   private HashMap workflowRequest = null;
   private HashMap tuaAttrs = null;
   private ArrayList userAttributes = null;
   private ArrayList schemaInfo = null;

   /**
   * Constructor for UserPendingRequest.
   */
   
   public UserPendingRequest(String reqType, String uName, HashMap workflowReq, 
                             ServletContext context) {
      // Setting methodName here goes through the shared instance field that every method reuses,
      // so it only holds the most recent method name.
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
      methodName = "UserPendingRequest constructor";
      if (trcLogger.isLoggable(4L))
         trcLogger.entry(4L, className, methodName);
      state = "PENDING";
      requestType = reqType;
      userName = uName;
      workflowRequest = workflowReq;
      schemaInfo = (ArrayList)context.getAttribute("SchemaInfo");
      // The workflow request map must not be null and is expected to contain a TUATTRS map;
      // without it, getModifiedTuaAttrs fails.
      tuaAttrs = (HashMap)workflowRequest.get("TUATTRS");
      if (trcLogger.isLoggable(4L))
         trcLogger.exit(4L, className, methodName);
   }

   /**
    * Set an error in the request.
    */
   public void setError() {
      error = true;
   }

   /**
    * Set error message in the userPendingRequest object
    * @param msg message to set in the object
    */
   public void setErrorMessage(String msg) {
      // required message format: BIMS9999E <string>
      if (msg.startsWith("BIM")) {
         // Anything starting with "BIM" is treated as already keyed; any other text is prefixed,
         // so "disk full" becomes "BIMS9999E disk full". A null msg throws NullPointerException.
         errorMsg = msg;
      } else {
         errorMsg = new StringBuffer().append("BIMS9999E ").append(msg).toString();
      }
   }

   /**
    * Set state attribute.
    * @param stateValue new state; ignored unless PENDING, APPROVE or REJECT
    */
   public void setState(String stateValue) {
      // Unknown values are ignored silently and the current state is kept; a null value throws
      // NullPointerException.
      if (stateValue.equals("PENDING") || 
          stateValue.equals("APPROVE") ||
          stateValue.equals("REJECT")) {
         state = stateValue;
      }
   }
   /**
    * Check whether a full attribute descriptor should be built for the
    * request type.
    * @param reqType request type
    * @return true unless the request type is self care
    */
   private boolean buildFullSchemaDescriptor(String reqType) {
      // Every request type other than selfCare, including unknown ones, gets the full descriptor.
      boolean fullDescriptor = true;
      if (reqType.equals("userRegistration")) {
         fullDescriptor = true;
      } else if (reqType.equals("selfCare")) {
         fullDescriptor = false;
      }
      return fullDescriptor;
   }

   /**
    * Get the TUA attributes built from the user attribute descriptor, plus
    * the original attributes it does not cover.
    * @return HashMap of TUA attributes
    */
   public HashMap getModifiedTuaAttrs() {
      // Descriptor values take priority; original TUA attributes are added only for keys the
      // descriptor did not produce. Until a descriptor exists, the original map itself is returned
      // rather than a copy.
      methodName = "getModifiedTuaAttrs";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      HashMap modifiedTuaAttrs = null;
      if (userAttributes != null) {
         AccountInputAnalyzer inputAnalyzer = new AccountInputAnalyzer();
         modifiedTuaAttrs = inputAnalyzer.buildAllAttrs(userAttributes);
         for (Iterator iter = tuaAttrs.keySet().iterator();iter.hasNext();) {
             String attrStr = (String)iter.next();
             if ( !modifiedTuaAttrs.containsKey(attrStr) )
                 modifiedTuaAttrs.put( attrStr, tuaAttrs.get(attrStr) );
         }
      } else {
         modifiedTuaAttrs = tuaAttrs;
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName);
      }
      return modifiedTuaAttrs;
   }

   /**
    * Check if the user pending request has an error.
    * @return boolean true if there is an error.
    */
   public boolean hasError() {
      return error;
   }

   /**
    * Get the error message of the user pending request.
    * @return String error message
    */
   public String getErrorMessage() {
      return errorMsg;
   }

   /**
    * Get the state of the user pending request.
    * @return String request state
    */
   public String getState() {
      return state;
   }

   /**
    * Get the request type.
    * @return String request type
    */
   public String getRequestType() {
      return requestType;
   }

   /**
    * Get the user name of the request.
    * @return String request user name
    */
   public String getUserName() {
      return userName;
   }

   public String getRevocationReason() {
      return revocationReason;
   }
   
   public void setRevocationReason(String reason) {
      this.revocationReason = reason;
   }

   /**
    * Get the WorkFlowRequest
    * @return HashMap WorkFlowRequest
    */
   public HashMap getWFRequest() {
      return workflowRequest;
   }

   /**
    * Get the Descriptor for the user attributes
    * @return ArrayList of HashMaps
    */
   public ArrayList getUserAttributeDescriptor() {
      methodName = "getUserAttributeDescriptor";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      IdentityDescriptorBuilder schemaBuilder = 
          new IdentityDescriptorBuilder();
      if (buildFullSchemaDescriptor(requestType)) {
          // Stores the built descriptor as well as returning it, which changes what
          // getModifiedTuaAttrs returns afterwards.
          userAttributes = schemaBuilder.buildWfAllAttrsDescriptor(schemaInfo, tuaAttrs);
      } else {
          userAttributes = schemaBuilder.buildWfReqAttrsDescriptor(schemaInfo, tuaAttrs);
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName);
      }
      return userAttributes;
   }

   public void setUserAttributeDescriptor(ArrayList attrInfo) {
      userAttributes = attrInfo;
   }
   
   ///////////////////////////////////////////////////////////////////////////////
   // Trace and Logging 
   ///////////////////////////////////////////////////////////////////////////////
   private String methodName = "";
   private String className = "UserPendingRequest";
   private TidLogger logger = new TidLogger("servlet");
   private RASITraceLogger trcLogger = logger.getTrcLogger();
   private RASIMessageLogger msgLogger = logger.getMsgLogger();
   ///////////////////////////////////////////////////////////////////////////////
}
