package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.wf.startup.TimWorkFlow;
import com.ibm.bim.wf.startup.WorkFlowException;
import com.ibm.bim.wf.startup.WorkFlowFactory;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * This class approves or rejects a users request
 *
 */
public class ApprovalManager
{
    // Tivoli Information  
    private static final String copyRight = "(C) Copyright IBM Corp. 2001.";
    private static final String sccsId =
			"@(#)55       1.15  src/tim/com/ibm/bim/servlet/ApprovalManager.java, timr1_servlet, tim_1.1, ECS_20011024B 9/15/01 14:52:28";
	
	/**
	 * Set at the start of each public method and read by traceIt, so trace lines carry the name of
	 * whichever method last ran on this instance.
	 */
	private String methodName = "";
	private String className = "ApprovalManager";
	private TidLogger logger = new TidLogger("servlet");

	private RASITraceLogger trcLogger = logger.getTrcLogger();
	private RASIMessageLogger msgLogger = logger.getMsgLogger();

	public ApprovalManager()
	{

		// Set up any message formatting specific stuff
		msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
	}
	

	/**
	 * This finds all the requests for this approver that are pending			
	 *
	 *
	 * @param request HttpServletRequest object
	 * @param context HttpServlet context object
	 * 
	 * @throws NullValueException
	 * @throws NullSessionException
	 *
	 * @return String Message Code
	 *
	 */
	public String Search(HttpServletRequest request,ServletContext context) throws NullValueException,NullSessionException
	{
		methodName = "Search";
		String returnCode = "BIMS0000I";
		ArrayList requestList = null;
		TimWorkFlow wf = null;
		UserPendingRequest pendingRequest = null;
		ArrayList pendingRequests = null;
		String userName = "";
		String requestType = "";
		String stage = "";


        // 4 = entry/exit trace level
        if (trcLogger.isLoggable(4L))
             trcLogger.entry(4L,className,methodName);
		
		try
		{	
		    // standard authorisation call
		
		    if (TaskAZNManager.isAuthorized(request, "VIEW_PENDING_REQUESTS"))
			{
			    // get logged in username	
				UserCredentials creds = (UserCredentials)TidUtilities.getSessionAttribute(request, "userCreds");
				userName = creds.getUserName();			

				// search for requests CASE INSENSITIVE

				stage = "wf1";
				wf = WorkFlowFactory.getInstance();				
				
			 	// Go find requests
				stage = "wf2";
				// The approver name is lowercased before the lookup, so the search matches however
				// the user typed the name at login.
				requestList = wf.getWorkFlowRequests(userName.toLowerCase());

				// if we found some build the necessary objects
				if (!requestList.isEmpty())
				{
					pendingRequests = new ArrayList();
					HashMap r = null;

					for (Iterator iter = requestList.iterator(); iter.hasNext();)
					{
						// setup the objects
						r = (HashMap)iter.next();
						requestType = (String)r.get("REQUESTYPE");
						// From here on userName holds the requester named in each workflow row,
						// not the logged-in approver.
						userName = (String)r.get("USERNAME");
						// any error stuff
						int errorState = ((Integer)r.get("Request_Error_State")).intValue();


						pendingRequest = new UserPendingRequest(requestType, userName,r,context);
						if(errorState != 0)
						{
							pendingRequest.setError();
							pendingRequest.setErrorMessage((String)r.get("Request_Error_State_Msg"));
						}
						pendingRequests.add(pendingRequest);

						// Process later reads this list back from the session and acts on each
						// entry.
						TidUtilities.setSessionAttribute(request, "REQUEST_LIST", pendingRequests);
					}
				}
				else
                {
					// No pending requests gives BIMS0024I, and REQUEST_LIST is not written.
					returnCode = "BIMS0024I";
                }
			} //isAuthorised
			else
			{
				returnCode = "BIMS0025E";
			}
		} //try
		catch (IllegalStateException e)
		{
			 traceIt("Session already invalid");
			 returnCode = "BIMS0006E";
		}
		catch (NullValueException nve)
		{
				// These two exceptions pass through to the caller instead of becoming a message
				// code.
				throw nve;
		}
		catch (NullSessionException nse)
		{
				throw nse;
		}
		catch (WorkFlowException ex)
		{
		    // WF_ERROR

			// just return error
			if (stage.equals("wf1"))
			{
				traceIt("WorkFlowFactory.getInstance exception.");
			}
			else if (stage.equals("wf2"))
			{
				traceIt("TimWorkFlow.getWorkFlowRequests exception.");
			}
			returnCode = "BIMS0006E";
		}
		if (trcLogger.isLoggable(4L))
             trcLogger.exit(4L,className,methodName,"returning: " +returnCode);
		return returnCode;
	} // end search	
	
	/**
	 * This approves or rejects a request								
	 *
	 *
	 * @param request HttpServletRequest object
	 * 
	 * @throws NullValueException
	 * @throws NullSessionException
	 *
	 * @return String Message Code
	 *
	 */
	public String Process(HttpServletRequest request) throws NullValueException,NullSessionException
	{
		methodName = "Process";
		String returnCode = "BIMS0033I";
		// Only APPROVE and REJECT set these two values. PENDING entries never use them.
		boolean userApproved = true; //defaults
		String revocationReason = "";
		ArrayList requestList = null;
		TimWorkFlow wf = null;
		UserPendingRequest pendingRequest = null;
		HashMap wfRequest = null;
		String requestID = ""; //WF key
		String requestState = "";
		HashMap newTuaAttrs = null;
		String stage = "";

		if (trcLogger.isLoggable(4L))
             trcLogger.entry(4L,className,methodName);

		try
		{	
		 	// authorise
			if (TaskAZNManager.isAuthorized(request, "VIEW_PENDING_REQUESTS"))
			{
			    // Internationalisation
				Locale locale = (Locale) TidUtilities.getSessionAttribute(request, "locale");
				
				stage = "wf1";
				wf = WorkFlowFactory.getInstance();	

				// Relies on Search having stored REQUEST_LIST in this session.
				requestList = (ArrayList) TidUtilities.getSessionAttribute(request, "REQUEST_LIST");
				traceIt("Have " + requestList.size() + " entries in pendingRequests");


				if (!requestList.isEmpty())
				{
					for (Iterator iter = requestList.iterator(); iter.hasNext();)
					{
						pendingRequest = (UserPendingRequest)iter.next();

						requestState = pendingRequest.getState();

						if(requestState.equals("APPROVE"))
						{
							userApproved = true;
							revocationReason = "";
						}
						else if(requestState.equals("REJECT"))
						{
							userApproved = false;
							revocationReason = pendingRequest.getRevocationReason();
						}
						wfRequest = pendingRequest.getWFRequest();
				  		requestID = (String)wfRequest.get("REQUESTID");
						// STAGE is held as a String and must parse as an integer. Otherwise
						// NumberFormatException escapes this method.
						int stageNum = Integer.parseInt((String)wfRequest.get("STAGE"));

			  			// get attrs for storing TUA attrs - may be empty and that's OK
                        newTuaAttrs = pendingRequest.getModifiedTuaAttrs();

						// PENDING only saves the edited attributes. Any other state closes the
						// request at its stage with the approve or reject decision.
						if (requestState.equals("PENDING")) // jus update the reqid with the attrs
						{
								stage = "wf2";
                                wf.updateRequestAttrs(requestID, newTuaAttrs);
						}
						else
						{
								stage = "wf3";
				                // Set the req status
                                wf.setWorkFlowRequest(requestID, stageNum,
													  userApproved, newTuaAttrs,
													  null, null,
													  revocationReason);
						 }

					} // for loop end
				} //not empty
				else
                {
					// An empty stored list gives BIMS0006E.
					returnCode = "BIMS0006E";
                }
			} //isAuthorised
			else
			{
				returnCode = "BIMS0025E";
			}
		} //try
		catch (IllegalStateException e)
		{
			 traceIt("Session already invalid");
			 traceIt("caught IllegalStateException: " + e.getMessage());
			 returnCode = "BIMS0006E";
		}
		catch (NullValueException nve)
		{
			traceIt("caught NullValueException: " + nve.getMessage());
			throw nve;

		}
		catch (WorkFlowException ex)
		{
				traceIt("caught Exception: " + ex.getMessage() + ex);
				ex.printStackTrace(System.out);

				if (stage.equals("wf1"))
				{
					traceIt("WorkFlowFactory.getInstance exception.");
				}
				else if (stage.equals("wf2"))
				{
					traceIt("TimWorkFlow.updateWorkFlowAttrs exception.");
				}
				else if (stage.equals("wf3"))
				{
					traceIt("TimWorkFlow.setWorkFlowRequest exception.");
				}
				// Every workflow failure gives the same code. Only the trace line says which call
				// failed.
				returnCode = "BIMS0034E";
		 } //WF exception
		if (trcLogger.isLoggable(4L))
             trcLogger.exit(4L,className,methodName,"returning: " +returnCode);
		return(returnCode);	
	
	} // end Process

	/**
	 * Detail messages use level 16, separate from the level 4 used for entry and exit.
	 */
	private void traceIt(String s)
	{
		// only trace it if logger is active (16 = method detail level)
		if (trcLogger.isLoggable(16L))
			trcLogger.trace(16L,className,methodName,s);
    }
} //end class
