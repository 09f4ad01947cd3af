/*
 * Handles a self-registration form submission and returns a message key as its status, with any
 * extra detail appended to the caller's errDetails buffer. registerUser picks a user profile and
 * checks the caller may create users in it. It then checks that registration is enabled in
 * ConfigInfo and parses the request parameters into an attribute map with parseTuaAttrs.
 * validateTuaAttrs checks that map against the schema list in the servlet context, and the result
 * goes to WorkFlowFactory as a "userRegistration" workflow request. Parsing must fill the map
 * before validation reads it.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.servlet.accountSchema.UserRegInputAnalyzer;
import com.ibm.bim.wf.startup.WorkFlowFactory;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

///////////////////////////////////////////////////////////////////////////////////////////
//
// User Registration Manager
//
////////////////////////////////////////////////////////////////////////////////////////////

public class UserRegistrationManager {
   
   private static final String copyRight = "(C) Copyright Example Corp. 2001.";
   private static final String sccsId = "@(#)41       1.12  src/tim/com/ibm/bim/servlet/UserRegistrationManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/12/01 15:37:06";

   private String className = "UserRegistrationManager";
   private RASITraceLogger trcLogger = TimServlet.trcLogger;
   private RASIMessageLogger msgLogger = TimServlet.msgLogger;

   ///////////////////////////////////////////////////////////////
   //  USER REGISTRATION
   ///////////////////////////////////////////////////////////////

   /**
   * registerUser
   * @param request Parameters of the user with corresponding values.
   * @param context Servlet context.
   * @param errDetails receives details for an error status.
   * @return String status from the registration process; BIMS0000I if 
   * the registration process was successful.
   */
   public String registerUser(HttpServletRequest request, ServletContext context,
                              StringBuffer errDetails) {
      String methodName = "registerUser";
      // Only the workflow-creation branch and the exception handler overwrite this default before
      // the shared exit.
      String ret = "BIMS0001E";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName, 
                        "registering user.");
      }

      // Get user profile
      String tuaProfile = request.getParameter("__TUA_PROFILE__");
      // A profile named in the request wins over the configured default; if both are null, the
      // method returns BIMS0095E before any authorization check.
      if (tuaProfile == null) tuaProfile = ConfigInfo.getDefaultUserProfile();
      if (tuaProfile == null) {
         if (trcLogger.isLoggable(4L)) 
            trcLogger.exit(4L, className, methodName, "BIMS0095E");
         return "BIMS0095E";
      } else {
         // When the profile is refused, its name goes into errDetails so the caller can report
         // which profile was denied.
         if (!TaskAZNManager.isAuthorized(request, "CREATE_USER", tuaProfile)) {
            errDetails.append(tuaProfile);
            if (trcLogger.isLoggable(4L)) 
               trcLogger.exit(4L, className, methodName, "BIMS0094E");
            return "BIMS0094E";
         }
      }
      // Verify that self registration is allowed
      String userRegistration = ConfigInfo.getUserRegistration();
      // This reduces to a non-null value equal to "enabled" in any case: "ENABLED" passes, while
      // null or "disabled" go to the BIMS0093E branch.
      if (userRegistration != null && 
          (userRegistration == null || 
           (userRegistration.equalsIgnoreCase("enabled")))) {
         ArrayList schemaInfo = (ArrayList)context.getAttribute("SchemaInfo");
         HashMap tuaAttrs = new HashMap();
         // The result is BIMS0000I on success, otherwise the name of the offending parameter,
         // which is copied into errDetails.
         String attrName = parseTuaAttrs(request, schemaInfo, tuaAttrs);
         if (!attrName.equals("BIMS0000I")) {
            errDetails.append(attrName);
            if (trcLogger.isLoggable(4L)) 
               trcLogger.exit(4L, className, methodName, "BIMS0099E");
            return "BIMS0099E";
         }
         try {
            ArrayList missingAttrs = new ArrayList();
            ArrayList wrongFormatAttrs = new ArrayList();
            HashMap modifiedTuaAttrs = 
               validateTuaAttrs(tuaAttrs, schemaInfo, missingAttrs, wrongFormatAttrs);
            // Null means validation failed and the analyzer has filled the lists; missing
            // attributes are reported ahead of wrong-format ones.
            if (modifiedTuaAttrs == null) {      
               if (missingAttrs.size() != 0) {
                  errDetails.append(missingAttrs.toString());
                  if (trcLogger.isLoggable(4L)) 
                     trcLogger.exit(4L, className, methodName, "BIMS0084E");
                  return "BIMS0084E";
               } else if (wrongFormatAttrs.size() != 0) {
                  errDetails.append(wrongFormatAttrs.toString());
                  if (trcLogger.isLoggable(4L)) 
                     trcLogger.exit(4L, className, methodName, "BIMS0085E");
                  return "BIMS0085E";
               } else {
                  // Should get an error from the code above, just in case not!!!
                  if (trcLogger.isLoggable(4L)) 
                     trcLogger.exit(4L, className, methodName, "BIMS0001E");
                  return "BIMS0001E";
               }
            } else {
               WorkFlowFactory wfFactory = WorkFlowFactory.getInstance();
               // The __USERNAME__ parameter is passed in two argument positions; the email and
               // locale come straight from the request.
               wfFactory.createWorkFlowRequest("userRegistration",
                                               modifiedTuaAttrs, 
                                               request.getParameter("__USER_EMAIL__"),
                                               request.getParameter("__USERNAME__"), 
                                               request.getLocale(),
                                               request.getParameter("__USERNAME__"),
                                               tuaProfile);
               ret = "BIMS0000I";
            }
         }
         catch(Exception e) {
            // Any exception from validation or workflow creation is logged and mapped to
            // BIMS0086E; unlike the other failures, this path reaches the common exit trace.
            msgLogger.message(4L,className, methodName,"BIMW0038E",e);
            ret = "BIMS0086E";
         }
      } else {
         if (trcLogger.isLoggable(4L)) 
            trcLogger.exit(4L, className, methodName, 
                 new StringBuffer().append("ConfigInfo userRegistration=").append(userRegistration).toString());
         return "BIMS0093E";
      }
      if (trcLogger.isLoggable(4L)) 
         trcLogger.exit(4L, className, methodName, ret);
      return ret;
   }

   /**
    * Skips the fixed control fields and stores each remaining parameter under its own name. A
    * parameter the schema types as a string is stored as a single String, and any other as an
    * ArrayList of all its values. The method stops at the first string-typed parameter with more
    * than one value and returns its name, so tuaAttrs may already hold entries added earlier.
    */
   private String parseTuaAttrs(HttpServletRequest request, ArrayList schemaInfo, HashMap tuaAttrs) {

      // parse through each parameter of userRegistration html form;
      // and get values for Strings and ArrayLists for multi value attrs
      UserRegInputAnalyzer inputAnalyzer = new UserRegInputAnalyzer();
      Enumeration param = request.getParameterNames();
      while ( param.hasMoreElements() ) {
         String paramStr = (String) param.nextElement();
         if (paramStr.equals("__USERNAME__") ||
             paramStr.equals("__PASSWORD__") ||
             paramStr.equals("__USER_EMAIL__") ||
             paramStr.equals("__TUA_PROFILE__") ||
             paramStr.equals("userRegistration") ||
             paramStr.equals("sessionId") ||
             paramStr.equals("locale") ) {
            continue;
         }
         
         String values[] = request.getParameterValues(paramStr);
         // continue loop when the entire array is empty
         if(values.length == 0) {
            // Parameters with no values add nothing to the map.
            continue;
         } else if (inputAnalyzer.isTuaString(schemaInfo, paramStr)) {
            // a string type may only have a single value; include it in hashmap
            if ( values.length > 1) {
               // For example, two values submitted for a string-typed parameter named "cn" make
               // the method return "cn".
               return paramStr;
            } else {
               tuaAttrs.put(paramStr, values[0]);
            }
         } else {
            // handle string array type 
            ArrayList stringArray = new ArrayList();
            // Values are copied in the order the request returns them.
            for(int i = 0; i < values.length; i++) {
               stringArray.add(values[i]);
            }
            tuaAttrs.put(paramStr, stringArray); 
         }
      }
      return "BIMS0000I";
   }

   private HashMap validateTuaAttrs(HashMap tuaAttrs, ArrayList schemaInfo, ArrayList missingAttrs, 
                                    ArrayList wrongFormatAttrs) {
       // handle required and exists together
       UserRegInputAnalyzer inputAnalyzer = new UserRegInputAnalyzer();
       // Because && short-circuits, a failed required-attribute check skips the existence check,
       // leaving wrongFormatAttrs empty. Attributes are built only when both checks pass.
       if ( inputAnalyzer.requiredTuaAttrs(schemaInfo, tuaAttrs, missingAttrs) && 
            inputAnalyzer.tuaAttrsExist(schemaInfo,tuaAttrs, wrongFormatAttrs)) {
           // build the TUA attributes for this user
           return inputAnalyzer.buildTuarsAttrs(schemaInfo, tuaAttrs);
       }
       return null;
   }
}
