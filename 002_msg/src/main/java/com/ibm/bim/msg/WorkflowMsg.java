/*
 * Holds the English text for workflow approval, notification, password-change and error messages
 * as a resource bundle whose table the base class loads on the first lookup.
 */
package com.ibm.bim.msg;

import java.util.ListResourceBundle;

public class WorkflowMsg extends ListResourceBundle
{
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Several texts contain a literal (#) marker rather than a numbered slot such as {0}, and the
   * table leaves it in place. The approval text ends with a newline, so anything appended after it
   * starts on its own line.
   */
  static final Object[][] contents = 
  {
    {"TID_WF_ApprovalSubjectText", "Tivoli Identity Director approval request"},
    {"TID_WF_ApprovalMsgText", "There is a Tivoli Identity Director request(#) awaiting your approval. Click on \nthe following URL to view and either approve or reject this request.\n"},
    {"TID_WF_NotifySubjectText", "Tivoli Identity Director notification"},
    {"TID_WF_ApprovedNotifyMsgText", "Tivoli Identity Director request(#) has been approved."},
    {"TID_WF_RejectedNotifyMsgText", "Tivoli Identity Director request(#) has been rejected."},
	{"TID_ChangePasswordSuccessText", "Tivoli Identity Director change password request has completed successfully."},
	{"TID_ChangePasswordFailureText", "Tivoli Identity Director change password request has failed to complete successfully."},
	{"TID_WF_ErrorMsgText", "An error occurred during the processing of request(#)."}
  };
}
