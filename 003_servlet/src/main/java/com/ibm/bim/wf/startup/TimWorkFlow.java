package com.ibm.bim.wf.startup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What an approver does with the workflow's pending requests.
 */
public interface TimWorkFlow {

	/**
	 * Returns the requests that wait for the approver at their current stage,
	 * each a HashMap (REQUESTID, REQUESTYPE, STAGE, USERNAME, TUATTRS,
	 * Request_Error_State, Request_Error_State_Msg).
	 */
	public ArrayList getWorkFlowRequests(String approverId) throws WorkFlowException;

	/**
	 * Replaces the attributes of a pending request.
	 */
	public void updateRequestAttrs(String requestId, HashMap tuaAttrs) throws WorkFlowException;

	/**
	 * Approves or rejects a request at the given stage.
	 */
	public void setWorkFlowRequest(String requestId, int stage, boolean approved, HashMap tuaAttrs,
		Object reserved1, Object reserved2, String reason) throws WorkFlowException;
}
