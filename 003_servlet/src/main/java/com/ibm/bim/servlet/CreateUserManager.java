/*
 * Runs user creation in two steps for a servlet. BuildAttributeDescriptor reads the requested
 * profile and builds an attribute descriptor from two sources: the schema list held in the servlet
 * context and that profile's attributes from the session's Tuars client. It stores both the
 * descriptor and the profile in the session. CreateUser then validates the stored descriptor,
 * builds the attribute map and asks Tuars to create the user. Both steps first check the
 * CREATE_USER authorization and report the outcome as a BIMS message ID string instead of
 * throwing. The profile name is carried between the steps in an instance field, so CreateUser must
 * run on the same instance after a BuildAttributeDescriptor that read a non-blank profile.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountInputAnalyzer;
import com.ibm.bim.servlet.accountSchema.AccountSchemaException;
import com.ibm.bim.servlet.accountSchema.IdentityDescriptorBuilder;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/** CreateUserManager Java bean
 */
public class CreateUserManager {

   private static final String copyRight =
     "(C) Copyright Example Corp. 2001.";

   private static final String sccsId = 
     "@(#)57       1.21  src/tim/com/ibm/bim/servlet/CreateUserManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/11/01 18:05:56";

   /**
    * Profile name read by BuildAttributeDescriptor and later passed to Tuars.createUser by
    * CreateUser; it stays null on an instance where no non-blank profile has been read.
    */
   private String createInProfile;
   /**
    * Descriptor from the last successful build on this instance; CreateUser declares a local of
    * the same name and reads the session copy instead.
    */
   private ArrayList descriptor;

   /**
    * Constructor 
    */
   public CreateUserManager() {
      // Points the message logger at the catalog that resolves the BIMS IDs passed to
      // msgLogger.message below.
      msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
   }
   
   /**
    * Returns BIMS0000I once the descriptor is built and stored. Returns BIMS0020E for an absent or
    * blank UserProfile parameter and BIMS0025E without CREATE_USER. A Tuars connection failure
    * gives BIMS0103E and any other Tuars failure gives BIMS9999E.
    */
   public String BuildAttributeDescriptor(HttpServletRequest request, ServletContext context)
     throws NullValueException, NullSessionException {
      String methodName = "BuildAttributeDescriptor";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      String rc = "BIMS0000I";
      if (TaskAZNManager.isAuthorized(request, "CREATE_USER")) {
         IdentityDescriptorBuilder idb = new IdentityDescriptorBuilder();
         createInProfile = request.getParameter("UserProfile");
         // A value of only spaces counts as missing because the test trims first, but the
         // untrimmed value is what gets stored and later used.
         if ((createInProfile != null) &&
            (!createInProfile.trim().equals(""))) {
            ArrayList ams = (ArrayList)context.getAttribute("SchemaInfo"); 
            Tuars t = (Tuars)TidUtilities.getSessionAttribute(request, "TuarsInSession");
            try {
               // Merges shared, application-wide schema data with the attributes of the chosen
               // profile fetched through this user's own Tuars session.
               descriptor = idb.buildDescriptor(ams, t.getProfileAttrs(createInProfile));
               if (trcLogger.isLoggable(16L)) {
                  trcLogger.trace(16L,
                     className, methodName, "Returning a descriptor with "+descriptor.size()+" entries");
               }
               // Both session attributes are written only after the build succeeds, so a Tuars
               // failure leaves any earlier descriptor and profile in the session as they were.
               TidUtilities.setSessionAttribute(request, "UserAttributeDescriptor", descriptor);
               TidUtilities.setSessionAttribute(request, "CreateUsersSelectedUserProfile", createInProfile);
            } catch (TuarsConnectionException tce) {
               // A connection failure is logged but, unlike other Tuars errors, puts no text into
               // currentMessage.
               msgLogger.message(4L, className, methodName,
                  "BIMS0074E", tce.getMessage());
               rc = "BIMS0103E";
            } catch (TuarsException te) {
               TidUtilities.setSessionAttribute(request, "currentMessage", te.getMessage());
               msgLogger.message(4L, className, methodName,
                  "BIMS0074E", te.getMessage());
               rc = "BIMS9999E";
            }
         } else {
            msgLogger.message(4L, className, methodName,
               "BIMS0075E", "UserProfile");
            rc = "BIMS0020E";
         }
      } else {
         rc = "BIMS0025E";
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, rc);
      }
      return rc;
   }

   /**
    * Validates the session's UserAttributeDescriptor and creates the user in the profile held by
    * createInProfile. Returns BIMS0000I on success and the AccountSchemaException message as the
    * code when validation fails. Without CREATE_USER it returns BIMS0025E; a Tuars connection
    * failure gives BIMS0103E and any other Tuars failure gives BIMS9999E.
    */
   public String CreateUser(HttpServletRequest request) throws NullValueException, NullSessionException {
      String methodName = "CreateUser";
      if (trcLogger.isLoggable(4L)) {
         trcLogger.entry(4L, className, methodName);
      }
      String rc = "BIMS0000I";
      if (TaskAZNManager.isAuthorized(request, "CREATE_USER")) {
         AccountInputAnalyzer aia = new AccountInputAnalyzer();
         ArrayList descriptor = (ArrayList)TidUtilities.getSessionAttribute(request, "UserAttributeDescriptor");
         try {
            aia.validate(descriptor);
            if (trcLogger.isLoggable(16L)) {
               trcLogger.trace(16L,
                  className, methodName, "Input is valid");
            }
            // Reached only when validate returns without throwing, so an invalid descriptor never
            // reaches Tuars.
            HashMap attrs = aia.buildAllAttrs(descriptor);
            Tuars t = (Tuars)TidUtilities.getSessionAttribute(request, "TuarsInSession");
            try {
               t.createUser(createInProfile, attrs);
               if (trcLogger.isLoggable(16L)) {
                  trcLogger.trace(16L,
                     className, methodName, "Tuars.createUser success");
               }
            } catch (TuarsConnectionException tce) {
               if (trcLogger.isLoggable(16L)) {
                  trcLogger.trace(16L,
                     className, methodName, "Tuars.createUser error: "+tce.getMessage());
               }
               // Here connection errors are only traced, not sent to the message logger as
               // BuildAttributeDescriptor does.
               rc = "BIMS0103E";
            } catch (TuarsException te) {
               TidUtilities.setSessionAttribute(request, "currentMessage", te.getMessage());
               if (trcLogger.isLoggable(16L)) {
                  trcLogger.trace(16L,
                     className, methodName, "Tuars.createUser error: "+te.getMessage());
               }
               rc = "BIMS9999E";
            }
         } catch (AccountSchemaException ase) {
            if (trcLogger.isLoggable(16L)) {
               trcLogger.trace(16L, className, methodName, "Input is NOT valid, msgID="+ase.getMessage());
            }
            TidUtilities.setSessionAttribute(request, "UserAttributeDescriptor", descriptor);
            // The exception message doubles as the return code, so validation failures must carry
            // a message ID as their text.
            rc = ase.getMessage();
         }
      } else {
         rc = "BIMS0025E";
      }
      if (trcLogger.isLoggable(4L)) {
         trcLogger.exit(4L, className, methodName, "Returning: "+rc);
      }
      return rc;
   }
  /**
    * Class name
    */
   private String className = "CreateUserManager";

   /** Logger associated with TIM servlet messages and logs
    */
   private TidLogger logger = new TidLogger("servlet");

   /**trace logger class instance variable */
   private RASITraceLogger trcLogger = logger.getTrcLogger();

   /** message logger class instance variable */
   private RASIMessageLogger msgLogger = logger.getMsgLogger();
   
}
