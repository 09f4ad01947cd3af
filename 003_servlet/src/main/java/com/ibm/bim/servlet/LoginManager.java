/*
 * Handles sign-in and sign-out for the servlet. Login checks the entered id and password against
 * the directory and initializes a UserSession. When challenge-response is enabled, it also stores
 * a PasswordChallengeQandA descriptor, built in configure mode or from the user's stored answers.
 * When no password is given but forgotPassword is present, it instead sets up a challenge-mode
 * descriptor and a UserCredentials for that id. Every outcome, including caught directory errors,
 * is reported as a BIMS message ID. Logout destroys whatever UserSession the session holds.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountType;
import com.ibm.bim.servlet.challengeResponseSchema.ChallengeResponseDescriptorBuilder;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/** LoginManager Java bean
 */
public class LoginManager {

   private static final String copyRight =
     "(C) Copyright Example Corp. 2001.";

   private static final String sccsId =
      "@(#)59       1.24  src/tim/com/ibm/bim/servlet/LoginManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/11/01 14:52:07";

   /**
    * Constructor
    */
   public LoginManager() {
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
   }

   /**
    * Handles a user login or a forgotten password request.
    */
   public String Login(HttpServletRequest request, DirectoryAccess dirAccess,
     ServletContext context) throws NullValueException, NullSessionException {
      // Returns BIMS0002E for a missing user id, BIMS0004E for a missing password without
      // forgotPassword, and BIMS0005E when authenticate returns null. BIMS0007I means a challenge
      // descriptor was stored after login, BIMS0008I means the forgot-password challenge was set
      // up, and BIMS0029E means that challenge is unavailable. Otherwise the code from
      // userSession.init is returned, with BIMS0000I on success.
      String methodName = "Login";
      String rc = "BIMS0000I";
      UserSession userSession = null;
      UserCredentials uc = null;
      String userDn = null;
      String inputUserId = request.getParameter("__USERNAME__");
      String inputPassword = request.getParameter("__PASSWORD__");
      String forgotFlag = request.getParameter("forgotPassword");
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName,
            "User: "+inputUserId+", forgot="+forgotFlag);
      }
      try {
         // Check for userId and password in LDAP
         if ((inputUserId != null) && !inputUserId.equals("")) {
            if ((inputPassword != null) && !inputPassword.equals("")) {
               // The UserSession is built before authentication, but it is stored in the session
               // only when init returns BIMS0000I; otherwise it is destroyed.
               userSession = new UserSession(request, context);
               userDn = dirAccess.authenticate(inputUserId, inputPassword);
               if (userDn != null) {
                  // session init stuff
                  rc = userSession.init(request, inputUserId, inputPassword, userDn);
                  if (rc.equals("BIMS0000I")) {
                     if (ConfigInfo.getChallengeResponse().equals("enabled")) {
                        // The tid_admin account, in any letter case, skips challenge-response
                        // handling entirely.
                        if (!inputUserId.equalsIgnoreCase("tid_admin")) {
                           HashMap crAttribs = dirAccess.getCRAttribs(userDn);
                           ArrayList crSchemaInfo = (ArrayList)context.getAttribute("CRSchemaInfo");
                           ChallengeResponseDescriptorBuilder crdb =
                              new ChallengeResponseDescriptorBuilder();
                           // With no stored attributes, a configure-mode descriptor is stored.
                           // Otherwise the builder works from the stored attributes, and a null
                           // result stores nothing and leaves rc at BIMS0000I.
                           if (crAttribs.isEmpty()) {
                              TidUtilities.setSessionAttribute(request, "PasswordChallengeQandA",
                                 crdb.buildDescriptor(crSchemaInfo, "configure"));
                              rc = "BIMS0007I";
                           } else {
                              AccountType descriptor = crdb.buildDescriptorNotSetOnly(crSchemaInfo, crAttribs);
                              if (descriptor != null) {
                                 TidUtilities.setSessionAttribute(request, "PasswordChallengeQandA", descriptor);
                                 rc = "BIMS0007I";
                              }
                           }
                        }
                     }
                     // Stored after the challenge steps, so a BIMS0007I result still leaves an
                     // initialized session in place.
                     TidUtilities.setSessionAttribute(request, "UserSession", userSession);
                  } else {
                     userSession.destroy(request);
                  }
               } else {
                  rc = "BIMS0005E";
               }
            } else {
               // Reached when the password is absent or empty; only the presence of forgotPassword
               // is tested, not its value.
               if (forgotFlag == null) {
                  rc = "BIMS0004E";
               } else {
                  if (ConfigInfo.getChallengeResponse().equalsIgnoreCase("enabled")) {
                     if (inputUserId.equalsIgnoreCase("tid_admin")) {
                         rc = "BIMS0029E";
                     } else {
                       // Ids without stored challenge attributes are refused the
                       // forgotten-password flow with the same code as a disabled feature.
                       if (!dirAccess.hasCRAttribs(inputUserId)) {
                           rc = "BIMS0029E";
                       } else {
                           uc = new UserCredentials(inputUserId);
                           TidUtilities.setSessionAttribute(request, "userCreds", uc);
                           ArrayList crSchemaInfo = (ArrayList)context.getAttribute("CRSchemaInfo");
                           ChallengeResponseDescriptorBuilder crdb =
                              new ChallengeResponseDescriptorBuilder();
                           TidUtilities.setSessionAttribute(request, "PasswordChallengeQandA",
                              crdb.buildDescriptor(crSchemaInfo, "challenge"));
                           rc = "BIMS0008I";
                       }
                     }
                  } else {
                     rc = "BIMS0029E";
                  }
               }
            }
         } else {
            rc = "BIMS0002E";
         }
      } catch (DirectoryAccessException dae) {
         // Directory errors from authenticate, getCRAttribs, hasCRAttribs or getCRAttribs all end
         // here. An unknown uid gives BIMS0003E and any other error gives BIMS0108E. A server-down
         // error also attempts one rebind whose own failure is ignored, leaving rc at BIMS0108E.
         int errorCode = dae.getErrorCode();
         if (errorCode == DirectoryAccessException.LDAP_UID_NOT_FOUND) {
            rc = "BIMS0003E";
         } else if (errorCode == DirectoryAccessException.LDAP_SERVER_DOWN) {
            msgLogger.message(4L, className, methodName,
               dae.getMessage());
            rc = "BIMS0108E";
            // Try to rebind the directory connection
            try {
               dirAccess.rebind();
            } catch (DirectoryAccessException dae1) {
            }
         } else {
            msgLogger.message(4L, className, methodName,
               dae.getMessage());
            rc = "BIMS0108E";
         }
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, 
            "User: "+inputUserId+", RC="+rc);
      }
      return rc;
   }
   
   /**
    * Returns BIMS0000I whether or not a UserSession was stored; a null lookup just skips destroy.
    */
   public String Logout(HttpServletRequest request) {
      UserSession userSession = (UserSession)TidUtilities.querySessionAttribute(request, "UserSession");
      if (userSession != null) {
         userSession.destroy(request);
      }
      return "BIMS0000I";
   }

  /**
   * Class name
   */
   private String className = "LoginManager";

   /** Logger associated with TIM servlet messages and logs
    */
   private TidLogger logger = new TidLogger("servlet");

   /**trace logger class instance variable */
   private RASITraceLogger trcLogger = logger.getTrcLogger();

   /** message logger class instance variable */
   private RASIMessageLogger msgLogger = logger.getMsgLogger();

   
}
