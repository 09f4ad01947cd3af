package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccess;
import com.ibm.bim.servlet.directoryAccess.DirectoryAccessException;
import com.ibm.bim.servlet.domainRole.ProfileDescriptorEngine;
import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsConnectionException;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* This class is instantiated by the TIM servlet when a
* user logs in.  It saves a few things which will
* be used by other servlet classes, so other
* classes may reuse them.
* <p>
* The SCCS ID format is:
*  @(#) level.release.maintenance  filename, fileType, release, date time
* <p>
*/
public class UserSession {

  private static final String copyRight = "(C) Copyright Example Corp. 2001.";
  private static final String sccsId = "@(#)36       1.20  src/tim/com/ibm/bim/servlet/UserSession.java, timr1_servlet, tim_1.1, ECS_20011024B 9/12/01 15:33:46";

  /**
  * Constructs the information which is valid across multiple
  * HTTP requests and saves it in the user's session.
  * @param request HTTP request passed to the servlet more than once.
  * @param theContext ServletContext containing TIM configuration information.
  */
  public UserSession(HttpServletRequest request, ServletContext theContext ) {
    try
    {
      // The context is kept so init can later fetch the Tuars connection manager from it.
      this.theContext = theContext;
      
      Integer timeout = new Integer(ConfigInfo.getSessionTimeout());

      System.out.println("timeout = "+timeout.intValue() );
      // getSession() creates a session if none exists, so the timeout is applied to whichever
      // session this request ends up with.
      request.getSession().setMaxInactiveInterval( timeout.intValue() );

      // init reads this DirectoryAccess back from the session, so it must be stored before init is
      // called.
      TidUtilities.setSessionAttribute(request, "DirAccess",
				  new DirectoryAccess());

      // If an IllegalStateException is thrown above, the loggers stay null and any later use of
      // msgLogger or trcLogger fails with a NullPointerException.
      this.logger = new TidLogger("servlet");

      this.trcLogger = logger.getTrcLogger();
      this.msgLogger = logger.getMsgLogger();
      // Every msgLogger.message call in this class resolves its message ids against this message
      // file.
      this.msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
    }
    catch ( IllegalStateException ex )
    {
      System.out.println("Session already invalid");
    }
  }

  /**
   * Initializes required object references such as session variables for
   * security credentials and other environment information required by
   * the following processing.
   * @param request
   * @param userName
   * @param domain
   * @param uid
   * @return the message id describing the result
   * @throws NullValueException
   * @throws NullSessionException
   */
  public String init(HttpServletRequest request, String userName,
                     String domain, String uid )
      throws NullValueException, NullSessionException
  {

    // BIMS0000I is returned unless one of the catch blocks below replaces it.
    String errMsgId = "BIMS0000I";
    DirectoryAccess da = null;

    try
    {

      // This is null if the constructor did not store DirAccess, and then the uid branch fails
      // with a NullPointerException.
      da = (DirectoryAccess)TidUtilities.getSessionAttribute(request, "DirAccess");

      // The session objects are only set up when a uid is given.

      if ( uid != null )
      {
        // A DirectoryAccessException thrown by any of these three lookups skips every session
        // attribute that follows, so a failed login leaves no credentials or managers in the
        // session.
        HashSet roles = da.getRoles( uid );
        ArrayList emailAddrs = da.getEmailAddresses( uid );
        ArrayList commonLogin = da.getCommonLogin( uid );

        // Initialiize the CORE security credentials bean object on the session

        UserCredentials userCreds =
                            new UserCredentials(userName, domain,
                                               uid, roles, emailAddrs, commonLogin);
        // userCreds is stored before the managers and the Tuars object, so a later failure can
        // leave credentials in the session without the objects that depend on them.
        TidUtilities.setSessionAttribute(request, "userCreds", userCreds);

        // LoginMgr sits in the service layer & handles logins and logouts
        TidUtilities.setSessionAttribute(request, "LoginMgr",
                                    new LoginManager());

        // ChallengeRespMgr sits in the service tier, too, & handles the challenge
        // response processing
        TidUtilities.setSessionAttribute(request, "ChallengeRespMgr",
                                    new ChallengeResponseManager());

      // PasswordMgr sits in the service tier & handles password change tasks
      TidUtilities.setSessionAttribute(request, "PasswordMgr",
                                    new PasswordManager());

      // CreateUserMgr sits in the service tier & handles account creation tasks
      TidUtilities.setSessionAttribute(request, "CreateUserMgr",
                                    new CreateUserManager());

      // ManageUsersMgr sits in the service tier & handles account management tasks
      TidUtilities.setSessionAttribute(request, "ManageUsersMgr",
                                    new ManageUsersManager());

      // DeleteUserMgr sits in the service tier & handles account deletion tasks
      TidUtilities.setSessionAttribute(request, "DeleteUserMgr",
                                    new DeleteUserManager());

      // ManageRolesMgr sits in the service tier & handles role management tasks
      TidUtilities.setSessionAttribute(request, "ManageRolesMgr",
                                    new ManageRolesManager());

      // SecGroupMgr sits in the service tier & handles secgrp membership tasks
      TidUtilities.setSessionAttribute(request, "SecGroupMgr",
                                    new SecurityGroupMembershipManager());

      // ApprovalMgr sits in the service tier & handles approver tasks
      TidUtilities.setSessionAttribute(request, "ApprovalMgr",
                                    new ApprovalManager());

      // SelfCareMgr sits in the service tier & handles selfcare tasks
      TidUtilities.setSessionAttribute(request, "SelfCareMgr",
                                    new SelfCareManager());

      // Fetch the connection manager from the servlet context and save a
      // Tuars object built on it in the session.

      ConnectionManager cmMobj =
                     (ConnectionManager)theContext.getAttribute("TuarsInSession");
      // The locale attribute is read as it stands when this runs, and it can be null if nothing
      // has set it yet.
      TidUtilities.setSessionAttribute(request, "TuarsInSession",
                  new Tuars( cmMobj,
                            userCreds.getUserName(),
                            (Locale)TidUtilities.getSessionAttribute(request, "locale")
                            )
                           );

      // Profile lists need the Tuars object stored just above, so this call must come after it.
      // Its Tuars exceptions reach the catch blocks below.
      buildProfileLists( request );

      // Instantiate the user task resolution engine once for the session.

      TidUtilities.setSessionAttribute(request, "taskRes",
                     new TaskResolution( request, userCreds) );

      }
    }
    catch ( DirectoryAccessException dae )
    {
      // Only reason code 2 triggers a rebind; all other codes just log the problem and return
      // BIMS0108E.
      int reasonCode = dae.getErrorCode();
      errMsgId = "BIMS0108E"; // A Directory Access Problem has occurred ...

      // msgLogger is null if the constructor ran into an invalid session.
      this.msgLogger.message( 4L,
                        this.className,
                        "DirectoryAccessException",
                        dae.getMessage() );
      // Reason code 2: try to bind to the directory again
      if ( reasonCode == DirectoryAccessException.LDAP_SERVER_DOWN )
      {
        // A failed rebind is ignored, and the caller still gets BIMS0108E.
        try { da.rebind(); } catch( DirectoryAccessException dae2) { }
      }
    }
    catch ( IllegalStateException ex )
    {
      System.out.println("Session already invalid");
      errMsgId = "BIMS0006E";
    }
    catch ( TuarsConnectionException tce )
    {
      this.msgLogger.message( 4L,
                        this.className,
                        "TuarsConnectionException",
                        tce.getMessage() );
      // TuarsConnectionException must be caught before TuarsException in case it is a subclass of
      // it; otherwise this more specific id would never be returned.
      errMsgId = "BIMS0103E";
    }
    catch ( TuarsException te )
    {
      this.msgLogger.message( 4L,
                        this.className,
                        "TuarsException",
                        te.getMessage() );
      errMsgId = "BIMS0110E";
    }

    // No exception is thrown for these failures; callers must check the returned message id.
    return errMsgId;
    }

    /**
    * This method destroys a servlet session.
    */
    public void destroy( HttpServletRequest request ) {
      try
      {
        // An already invalidated session makes the attribute calls throw IllegalStateException,
        // which is caught below.
        destroySessionAttrs( request );
      }
      catch ( IllegalStateException ex )
      {
        System.out.println("Session already invalid");
      }
    }

    /**
    * Removes the session attributes that belong to the current session key,
    * except the popup attribute.  Without a session key, all session
    * attributes are removed.
    * @param request
    */
    private void destroySessionAttrs( HttpServletRequest request ) {

      // With a key, only attributes whose names start with that key are removed. The key's popUp
      // attribute survives.
      String  p = TidUtilities.getSessionKey( request );
      HttpSession ses = request.getSession();

      // The names are collected first and removed afterwards, so the session is not changed while
      // this enumeration is being read.
      Enumeration atrs = ses.getAttributeNames();

      if ( p != null )
      {
        HashSet rmm = new HashSet();

        // This name is compared with equals, so only the exact popUp key is kept; other names
        // beginning with p are removed.
        String p2 = TidUtilities.buildSessionKey( "popUp", p );

        while( atrs.hasMoreElements() )
        {
          String nxt = (String)atrs.nextElement();
          if ( !nxt.equals(p2) )
          {
            // The match is a plain prefix test: a key "ab" also matches attributes of a key "abc".
            if ( nxt.startsWith( p ) ) rmm.add( nxt );
          }
        }
        if (this.trcLogger.isLoggable(16L) )
          this.trcLogger.entry( 16L,
                           this.className,
                           "destroySessionAttrs",
                           "removing these attributes from session",
                           rmm );
        Iterator ite = rmm.iterator();
        while( ite.hasNext() )
        {
          ses.removeAttribute( (String)ite.next() );
        }
      }
      else
      {
        ArrayList l = new ArrayList();

        while( atrs.hasMoreElements() )
        {
          String nxt = (String)atrs.nextElement();
          // The names are collected first and removed below, once the session's own enumeration
          // has been read.
          l.add( nxt );
        }
        if (this.trcLogger.isLoggable(16L) )
          this.trcLogger.entry( 16L,
                           this.className,
                           "destroySessionAttrs",
                           "removing these attributes from session",
                           l.toString() );
        Iterator ite = l.iterator();
        while( ite.hasNext() )
        {
          ses.removeAttribute( (String)ite.next() );
        }
      }

    }

    /**
   * This method constructs the Interactions that are valid within the realm
   * for each of the user profiles (roles).  These lists are used when presenting the
   * operations which may be performed.
   * @param request
   * @throws TuarsConnectionException
   * @throws TuarsException
   * @throws NullValueException
   * @throws NullSessionException
   */
  private void buildProfileLists( HttpServletRequest request )
                                  throws TuarsConnectionException,
                                         TuarsException,
                                         NullValueException,
                                         NullSessionException
  {
    // Every list is built from this one engine for the current request.
    String methodName = "buildProfileLists";
    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.entry( 4L,
                       this.className,
                       methodName );
    try
    {
      ProfileDescriptorEngine pe =
                 new ProfileDescriptorEngine( request );

      //
      // Now get lists of all profiles associated w/ certain operations...
      //

      TidUtilities.setSessionAttribute(request, "ManageUsersUserProfiles",
                              pe.getManageUsersProfiles() );
      // ManageRoles, ManageSecgrp and allUserProfiles all receive pe.getAllProfiles(), so the
      // engine computes that list three times.
      TidUtilities.setSessionAttribute(request, "CreateUsersUserProfiles",
                              pe.getCreateUserProfiles() );
      TidUtilities.setSessionAttribute(request, "DeleteUsersUserProfiles",
                              pe.getDeleteUserProfiles() );
      TidUtilities.setSessionAttribute(request, "ChangePwdUserProfiles",
                              pe.getChgPwdUserProfiles() );
      TidUtilities.setSessionAttribute(request, "ManageRolesUserProfiles",
                              pe.getAllProfiles() );
      TidUtilities.setSessionAttribute(request, "ManageSecgrpUserProfiles",
                              pe.getAllProfiles() );


      TidUtilities.setSessionAttribute(request, "secGrpSecurityProfiles",
                              pe.getSecUserProfiles() );
      TidUtilities.setSessionAttribute(request, "allSecurityProfiles",
                              pe.getAllSecProfiles() );
      TidUtilities.setSessionAttribute(request, "allUserProfiles",
                              pe.getAllProfiles() );
    }
    catch ( TuarsConnectionException tce )
    {
      // These are rethrown unchanged, so the exit trace is written only when the method succeeds.
      throw tce;
    }
    catch ( TuarsException te )
    {
      throw te;
    }

    if (this.trcLogger.isLoggable(4L) )
      this.trcLogger.exit( 4L,
                      this.className,
                      methodName );

  } // end method buildProfileLists...

  private ServletContext theContext;

  //
  // The Logger & other trace-associated variables...
  //

  private String      className = "UserSession";

  private TidLogger logger;
  private RASITraceLogger trcLogger;
  private RASIMessageLogger msgLogger;

}
