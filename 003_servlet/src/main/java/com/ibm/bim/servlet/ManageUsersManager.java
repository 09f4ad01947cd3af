/*
 * Runs the manage-users steps for one session: it finds a user, loads that user's profile and
 * attribute data from the Tuars object kept in the session, and stores an attribute descriptor in
 * the session for display and editing. Search and GetAttributes fill the userProfile, commonLogin
 * and realName fields and then call setDescriptor, which also keeps theTuaAttrs. Modify and
 * ConfirmDelete read those fields, so one of the first two must run on the same instance before
 * them. Modify compares the edited descriptor with theTuaAttrs, sends the changes to Tuars, and
 * reruns the search kept in prevSrch by Search. Results come back as message ID strings, and
 * methods that check authorization return BIMS0025E when the check fails.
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

/**
 * The class instance is the working space for the logic needed to process the
 * user search.
 *  
 */

public class ManageUsersManager
{

    /**
     * 1) Create a UserLocator object and call its Search() method. 2) Receive a
     * list of matches, each a HashMap of user name, login and user profile.
     * 3) If exactly one user matched, fill in the userProfile, commonLogin,
     * and realName fields with that user. 4) Fetch the profile and user
     * attributes from Tuars. 5) Build the descriptor with the
     * IdentityDescriptorBuilder. 6) Sets the
     * SessionAttribute("UserAttributeDescriptor", theDescriptor) 7) Returns
     * "BIMS0000I" if there are no errors, "BIMS0011I" if more than one user
     * matched.
     * 
     * @param  request  The servlet request object.
     * @param  context  The servlet context holding the schema information.
     * 
     * @return  BIM message ID.
     */

    public String Search (HttpServletRequest request, ServletContext context)
            throws NullValueException, NullSessionException
    {
        String  METHODNAME = "Search";
        // Entry and exit tracing at level 4 is guarded by isLoggable, so the trace strings are
        // built only when that level is enabled.
        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.entry(4L, className,
                            METHODNAME);
        }

        // Starts as success, and each failing branch below overwrites it.
        String  returnMessageID = "BIMS0000I";
        
        // Every step of the search is skipped unless the request is authorized for the
        // MANAGE_USERS task.
        if (TaskAZNManager.
                isAuthorized(request, "MANAGE_USERS"))
        {
            UserLocator         theLocator = new UserLocator();
            // Fetch the schema information from servlet memory
            ArrayList           schemaInfo = 
            		(ArrayList) context.getAttribute("SchemaInfo");
            /*
             * Put into the session object the previous search values. This
             * will be needed by the Modify() method.
             */
            prevSrch = (PreviousSearchValues) TidUtilities.
                    querySessionAttribute(request, "manageUsersPreviousSrch");
            // The first search in a session finds nothing stored, so it starts from a fresh holder
            // with an empty filter, an empty common login and null profiles.
            if (prevSrch == null)
            {
                prevSrch = new PreviousSearchValues();
            }
            try
            {
                // The same prevSrch object is passed to the locator and then written back to the
                // session, so whatever the locator records in it is kept for later searches and
                // for reSearch after Modify.
                ArrayList   matchList = theLocator.Search(request, prevSrch);
                TidUtilities.setSessionAttribute(request, 
                                "manageUsersPreviousSrch", prevSrch);
                // Only a single match loads a user at once; any other count, including zero,
                // returns BIMS0011I.
                if ( matchList.size() == 1 )
                {
                    HashMap aMatch = (HashMap) matchList.get(0);
                    // Each match map is read by the keys user_profile, sso_login and real_name.
                    userProfile = (String) aMatch.get("user_profile");
                    commonLogin = (String) aMatch.get("sso_login");
                    realName = (String) aMatch.get("real_name");
                    // These session values are stored before setDescriptor runs, so they stay set
                    // even when the Tuars lookup fails.
                    TidUtilities.setSessionAttribute(request, "UserProfile", 
                            userProfile);
                    TidUtilities.setSessionAttribute(request, "CommonName", 
                            commonLogin);
                    TidUtilities.setSessionAttribute(request, 
                                                     CONST_USERNAME_SESS_ATTR_NAME, 
                                                     realName);
                    // The result is BIMS0000I, BIMS0103E on a Tuars connection failure, or
                    // BIMS9999E on another Tuars failure.
                    returnMessageID = this.setDescriptor(schemaInfo, request);
                }
                else
                {
                    returnMessageID = "BIMS0011I";
                    searchFoundMany  = true;
                }
            }
            catch (UserLocatorException e)
            {
                // The locator's exception message is itself the message ID that is returned.
                returnMessageID = e.getMessage();
            }
            catch (TuarsException te)
            {
                // The Tuars text is stored as currentMessage for display, while the caller gets
                // the generic BIMS9999E and the log gets BIMS0073E.
                TidUtilities.setSessionAttribute(request, "currentMessage", te
                                .getMessage());
                returnMessageID = "BIMS9999E";
                msgLogger.message(4L, className,
                                METHODNAME, "BIMS0073E", te.getMessage());
            }
        }
        else
        {
            returnMessageID = "BIMS0025E";
        }

        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.exit(4L, className, METHODNAME,
                           "Returning: " + returnMessageID);
        }
        return returnMessageID;
    }

    /**
     * 1) Fill in the userProfile, commonLogin, and realName fields with
     * the selected user. 2) Fetch the profile and user attributes from Tuars.
     * 3) Build the descriptor with the IdentityDescriptorBuilder. 4) Sets the
     * SessionAttribute("UserAttributeDescriptor", theDescriptor) 5) Returns
     * "BIMS0000I" if there are no errors.
     *  
     */

    public String GetAttributes (HttpServletRequest request, ServletContext context) 
    		throws NullValueException, NullSessionException
    {
        String  METHODNAME = "getAttributes";
        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.entry(4L, className,
                            METHODNAME);
        }

        String  returnMessageID = "BIMS0000I";
        
        if (TaskAZNManager.
                isAuthorized(request, "MANAGE_USERS"))
        {
            // The parameter is a position in the list of matches stored in the session under
            // SearchMatches.
            String newIndex = request.getParameter("SelectedUserNameAndProfileIndex");
            // A missing or blank selection returns BIMS0027E without touching the user fields.
            if (newIndex == null ||
                newIndex.trim().equals(""))
            {
                returnMessageID = "BIMS0027E";
            }
            else
            {
                // For example "2" selects the third match; non-numeric text makes parseInt throw
                // NumberFormatException, and a position outside the list makes get throw
                // IndexOutOfBoundsException, neither of which is caught here.
                int                 selectedIdx = Integer.parseInt(newIndex);
                ArrayList           searchMatches = 
                        (ArrayList) TidUtilities.getSessionAttribute(request, 
                        "SearchMatches");
                HashMap             selectedMatch = 
                        (HashMap) searchMatches.get(selectedIdx);
                // All three fields are overwritten from the selected map, even when some values
                // are null, so the earlier user's values are gone either way.
                realName = (String) selectedMatch.get("real_name");
                userProfile = (String) selectedMatch.get("user_profile");
                commonLogin = (String) selectedMatch.get("sso_login");
                // Fetch the schema information from servlet memory
                ArrayList           schemaInfo = 
                		(ArrayList) context.getAttribute("SchemaInfo");
                // When a field is missing, only the first one missing is logged, and the method
                // returns BIMS0075E without building a descriptor.
                if ((commonLogin == null)
                    || (userProfile == null)
                    || (realName == null))
                {
                    returnMessageID = "BIMS0075E";
                    if (commonLogin == null)
                        msgLogger.message(4L, className,
                                        METHODNAME, "BIMS0075E",
                                        "CommonName");
                    else if (userProfile == null)
                        msgLogger.message(4L, className,
                                        METHODNAME, "BIMS0075E",
                                        "UserProfile");
                    else if (realName == null)
                        msgLogger.message(4L, className,
                                        METHODNAME, "BIMS0075E",
                                        CONST_USERNAME_SESS_ATTR_NAME);
                }
                else
                {
                    // The session values below are stored whatever message ID setDescriptor
                    // returns.
                    returnMessageID = this.setDescriptor(schemaInfo, request);
                    TidUtilities.setSessionAttribute(request, "UserProfile", 
                            userProfile);
                    TidUtilities.setSessionAttribute(request, "CommonName", 
                                    commonLogin);
                    TidUtilities.setSessionAttribute(request, 
                                                     CONST_USERNAME_SESS_ATTR_NAME, 
                                                     realName);
                    // Marks the select-user page key in the session with the value "true".
                    TidUtilities.setSessionAttribute(request, 
                                    "secure/wwu/selectUser/index.jsp", "true");
                }
            }
        }
        else
        {
            returnMessageID = "BIMS0025E";
        }

        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.exit(4L, className, METHODNAME,
                           "Returning: " + returnMessageID);
        }
        return returnMessageID;
    }

    /**
     * 1. Call the IdentityDescriptorBuilder.buildDescriptor(). 2. Place the new
     * descriptor in the HttpSession 3. If no problems, return BIMS0000I. On a
     * problem, return the message ID that describes the problem.
     * 
     * @return the message ID
     */
    private String setDescriptor (ArrayList schemaInfo, HttpServletRequest request)
            throws NullValueException, NullSessionException
    {
        String  METHODNAME = "setDescriptor";
        if (trcLogger.isLoggable( 4L ))
        {
            // The entry trace also records which login and profile the descriptor is built for.
            trcLogger.entry(4L, className,
                            METHODNAME,
                            " commonLogin=" + commonLogin
                            + ", userProfile="
                            + userProfile);
        }

        String  rc = "BIMS0000I";
        IdentityDescriptorBuilder   schemaBuilder = 
                                            new IdentityDescriptorBuilder();
        // The Tuars client is the one kept in the session under TuarsInSession.
        Tuars                       tras = 
                        (Tuars) TidUtilities.getSessionAttribute(request, 
                                                               "TuarsInSession");
        try
        {
            // The user attributes are kept in theTuaAttrs because Modify later compares the edited
            // descriptor with them to find what changed.
            ArrayList   profileAttrs = tras.getProfileAttrs(userProfile);
            theTuaAttrs = tras.getUserAttrs(userProfile, commonLogin);
            // The descriptor is stored only when both Tuars calls succeed; on failure the session
            // keeps whatever descriptor it held before.
            TidUtilities.setSessionAttribute(request, "UserAttributeDescriptor",
                    schemaBuilder.buildDescriptor(schemaInfo, profileAttrs,
                            theTuaAttrs));
        }
        catch (TuarsConnectionException ce)
        {
            msgLogger.message(4L, className, METHODNAME,
                            "BIMS0073E", ce.getMessage());
            // A connection failure maps to BIMS0103E, with the detail only logged.
            rc = "BIMS0103E";
        }
        catch (TuarsException te)
        {
            TidUtilities.setSessionAttribute(request, "currentMessage", te
                            .getMessage());
            msgLogger.message(4L, className, METHODNAME,
                            "BIMS0073E", te.getMessage());
            // Any other Tuars failure maps to BIMS9999E, and its text is also stored as
            // currentMessage for display.
            rc = "BIMS9999E";
        }

        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.exit(4L, className, METHODNAME,
                           "Returning: " + rc);
        }
        return rc;

    }

    /**
     * 1) Call AccountInputAnalyzer.validate(). 2) If invalid, place the
     * descriptor back in the session attribute. 3) If input is valid, gather
     * new values from the new descriptor 4) If newValues is empty, set message
     * BIMS0095I and return. 5) Call Tuars.modifyUser() and return BIMS0080I.
     *  
     */

    public String Modify (HttpServletRequest request) 
    		throws NullValueException, NullSessionException
    {
        String  METHODNAME = "Modify";
        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.entry(4L, className,
                            METHODNAME);
        }

        String  rc = "BIMS0000I";
        if (TaskAZNManager.
                isAuthorized(request, "MANAGE_USERS"))
        {
            AccountInputAnalyzer    anInputAnalyzer = 
                                            new AccountInputAnalyzer();
            // Reads the descriptor stored under UserAttributeDescriptor, the same key
            // setDescriptor writes.
            ArrayList               descriptor = 
                    (ArrayList) TidUtilities.getSessionAttribute(request, 
                                                                 "UserAttributeDescriptor");
            try
            {
                // An invalid descriptor makes validate throw AccountSchemaException, which skips
                // every Tuars call below.
                anInputAnalyzer.validate(descriptor);
                this.traceIt(METHODNAME, "Input is valid");
                // Only attributes that differ from theTuaAttrs, loaded by the last setDescriptor
                // on this instance, end up in newValues.
                HashMap newValues = 
                        anInputAnalyzer.buildModifiedAttrs(descriptor, 
                                                           theTuaAttrs);

                
                Tuars tras = 
                    (Tuars) TidUtilities.getSessionAttribute(request, "TuarsInSession");
                // With no changes nothing is sent to Tuars, and the method returns BIMS0095I.
                if (!newValues.isEmpty())
                {
                    traceIt(METHODNAME, newValues.size()
                                    + " attribute modifications found");
                    try
                    {
                        // The user is identified by the profile and login fields set by the last
                        // Search or GetAttributes.
                        tras.modifyUser( userProfile, commonLogin, newValues );
                        rc = "BIMS0080I";
                        traceIt( METHODNAME, "Tuars.modifyUser success" );
                        /*
                         * Repeat the previous search. Any exception there is
                         * only printed and does not change rc.
                         */
                        reSearch(request);
                    }
                    catch (TuarsConnectionException ce)
                    {
                        msgLogger.message(4L,
                                          className, METHODNAME,
                                          "BIMS0073E", ce.getMessage());
                        // A connection failure during the update returns BIMS0103E and skips the
                        // repeated search.
                        rc = "BIMS0103E";
                    }
                    catch (TuarsException te)
                    {
                        TidUtilities.setSessionAttribute(request,
                                                        "currentMessage",
                                                        te.getMessage());
                        traceIt(METHODNAME, "Error from Tuars.modifyUser"
                                + te.getMessage());
                        msgLogger.message( 4L, className,
                                          METHODNAME, "BIMS0073E",
                                          te.getMessage() );
                        // Other Tuars failures return BIMS9999E, and the text is kept as
                        // currentMessage for the page.
                        rc = "BIMS9999E";
                    }
                }
                else
                {
                    this.traceIt(METHODNAME, "No attribute modifications found");
                    /*
                     * Repeat the previous search. Any exception there is
                     * only printed and does not change rc.
                     */
                    reSearch(request);
                    // Set after reSearch, so the repeated search cannot change this result.
                    rc = "BIMS0095I";
                }
            }
            catch (AccountSchemaException ase)
            {
                this.traceIt(METHODNAME, "Input is NOT valid, msgID=" + 
                        ase.getMessage());
                // The descriptor is put back so the page can show the entered values again
                // together with the validation message.
                TidUtilities.setSessionAttribute(request,
                                               "UserAttributeDescriptor",
                                               descriptor);
                // The validation exception's message is the message ID returned.
                rc = ase.getMessage();
            }
        }
        else
        {
            rc = "BIMS0025E";
        }

        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.exit(4L, className, METHODNAME,
                           "Returning: " + rc);
        }
        return rc;
    }

    /**
     * Detail tracing uses level 16, separate from the level 4 entry and exit tracing.
     */
    private void traceIt (String methodName, String text)
    {
        if (trcLogger.isLoggable( 16L ))
        {
            trcLogger.trace(16L, className,
                            methodName, text);
        }
    }

    /**
     * Reruns the search saved in prevSrch so the session's results reflect a modification;
     * UserLocatorException and TuarsException are only printed to standard output, while
     * NullValueException and NullSessionException still reach the caller.
     */
    private void reSearch( HttpServletRequest request )
        throws NullValueException, NullSessionException    
    {
        try
        {
            UserLocator theLocator = new UserLocator();
            theLocator.ReSearch(request, prevSrch);
        }
        catch (UserLocatorException e )
        {
            System.out.println("Caught the following from UserLocator():  "
                               + e.getMessage());
        }
        catch (TuarsException te )
        {
            System.out.println("Caught the following from UserLocator():  "
                               + te.getMessage());
        }                
    }
    
    /**
     * Builds a delete confirmation list from the user held in the three fields and stores it in
     * the session under DeleteUsers; when authorized the result is always BIMS0000I.
     */
    public String ConfirmDelete (HttpServletRequest request)
    {
        String  METHODNAME = "ConfirmDelete";
        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.entry(4L, className,
                            METHODNAME);
        }

        String  returnMessageID = "BIMS0000I";
        
        if (TaskAZNManager.
                isAuthorized(request, "MANAGE_USERS"))
        {
            IdentityDescriptorBuilder aBuilder = 
                    new IdentityDescriptorBuilder();
            ArrayList someUsers = aBuilder.buildDeleteConfirmDescriptor(
                            realName, commonLogin, userProfile);
            TidUtilities.setSessionAttribute(request, "DeleteUsers", someUsers);
        }
        else
        {
            returnMessageID = "BIMS0025E";
        }
        if (trcLogger.isLoggable( 4L ))
        {
            trcLogger.exit(4L, className, METHODNAME,
                           "Returning: " + returnMessageID);
        }
        return returnMessageID;
    }

    public String Delete (HttpServletRequest request)
    {
        return "BIMS0000I";
    }

    /**
     * Class name passed to every trace and message log call.
     */
    private String                                  
        className = "ManageUsersManager";
    /**
     * Field initializers run before the constructor body, so msgLogger exists when the constructor
     * sets its message file.
     */
    private TidLogger          
        logger = new TidLogger( "servlet" );
    private RASITraceLogger                             
        trcLogger = logger.getTrcLogger();
    private RASIMessageLogger                               
        msgLogger = logger.getMsgLogger();

	private static final String copyRight     = "(C) Copyright Sample Software Ltd. 2001.";
    private static final String sccsId = 
            "@(#)61       1.21  src/tim/com/ibm/bim/servlet/ManageUsersManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/12/01 12:38:22";
    /**
     * Set by Search and used by reSearch to repeat the same search.
     */
    private PreviousSearchValues    prevSrch;
    /**
     * Filled by setDescriptor from Tuars and used as the baseline for detecting changed
     * attributes.
     */
    private HashMap                 theTuaAttrs;         // For Modify();
    /**
     * The selected user's profile, login and real name, shared by all the public methods; they
     * start as empty strings.
     */
    private String                  userProfile;
    private String                  commonLogin;
    private String                  realName;
    private ArrayList               descriptor;
    private boolean                 searchFoundMany = false;
    /**
     * Session key under which the selected user's real name is stored.
     */
    private static final String     CONST_USERNAME_SESS_ATTR_NAME = "__USERNAME__"; 

    public ManageUsersManager()
    {
        // The message file must be set before msgLogger can log message IDs such as BIMS0073E.
        msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
        
        userProfile = "";
        commonLogin = "";
        realName = "";
        searchFoundMany  = false;
    }
}
