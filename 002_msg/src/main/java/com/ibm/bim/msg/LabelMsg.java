/*
 * Supplies the default titles, instructions, headers and button labels for the user interface as a
 * Java resource bundle, keyed by fixed string identifiers. ResourceBundle.getBundle finds the
 * class by base name and locale, and on the first lookup the library calls getContents to build
 * its key map. Later getString or getObject calls read from that map, not from the array.
 * LabelMsg_en adds nothing, so an English lookup serves exactly these rows. A key missing from the
 * table makes getString throw MissingResourceException rather than return null.
 */
package com.ibm.bim.msg;

import java.util.ListResourceBundle;

/**
 * Because this class subclasses ListResourceBundle, its only job is to hand back the key/value
 * table. Parent chaining, caching and key enumeration all come from the library. Locale variants
 * extend this class and inherit the table unless they override getContents.
 */
public class LabelMsg extends ListResourceBundle
{
  /**
   * Returns the static table itself rather than building one per call, so every instance of this
   * class, and of any subclass that keeps this method, sees the same rows. When the library loads
   * the rows into its map, a null key or value in any row fails with NullPointerException, and a
   * key that is not a String fails with ClassCastException.
   */
  public Object[][] getContents() {
    // Row order has no effect on results, since the library indexes the rows by key once and then
    // works only from that index.
    return contents;
  }
  
  /**
   * Each inner array is one pair with the key first and the display text second. The in-line
   * comments only group the rows into screen titles, instructions, headers and messages, and the
   * ATTNKEYS rows used as task and button labels. For example, getString("CANCEL") yields
   * "Cancel", while getString("SIGN_ON_HEADER") and getString("SIGN_ON") both yield "Sign On" from
   * separate rows. Keys match exactly and are case-sensitive; if a key appeared twice, the later
   * row would replace the earlier one in the loaded map. Escaped quotes print as plain quote
   * characters, and the trailing comma after the last row is legal Java.
   */
  static final Object[][] contents = {
	{ "TITLE", "Tivoli Identity Director" }, 
	{ "TITLE_FRAME", "Title" },
	{ "BANNER", "Banner" },
	{ "WORKSPACE", "Workspace" },
	{ "TASKBAR", "Taskbar" },
	{ "HEADER", "Header" },
	{ "MARGIN", "Margin" },
	{ "BUTTONS", "Buttons" },
	{ "TABS", "Tabs" },
	{ "PASSWORD_CHALLENGE_ATTRIBUTES", "Password Challenge Attributes" },
	{ "SIGN_ON_HEADER", "Sign On" },
	{ "WELCOME", "Welcome" },
	{ "PROFILE_SELECTION", "Profile Selection" },
	{ "ACCOUNT_SELECTION", "Account Selection" },
	{ "USER_SELECTION", "User Selection" },
	{ "SECURITY_GROUP_SELECTION", "Security Group Selection" },
	{ "REQUEST_SELECTION", "Request Selection" },
	{ "REQUEST_ATTRIBUTES", "Request Details" },
	{ "ACCOUNT_CONFIGURATION", "Account Configuration" },
	{ "USER_ATTRIBUTES", "User Attributes" },
	{ "SEARCH_USER_PROFILE_SELECTION", "User Profile Search" },
	{ "CONFIRM_DELETION", "Confirm Deletion" },
	{ "CHANGE_USER_AUTHORIZATIONS_INVALID_USER", "Invalid User" },
	{ "CHANGE_USER_AUTHORIZATIONS_USER_CONFIRMATION", "Search Confirmation" },
	{ "CHANGE_USER_AUTHORIZATIONS_GENERAL", "Authorizations" },
	{ "CHANGE_USER_AUTHORIZATIONS_USER_PROFILE", "User Profile Authorizations" },
	{ "CHANGE_USER_AUTHORIZATIONS_SECURITY_PROFILE", "Security Profile Authorizations" },
	{ "SIGNED_ON_USER", "Signed On User" },
	{ "PASSWORD_CONFIG", "Password Configuration" },
	{ "PASSWORD_CHALLENGE", "Password Challenge" },
	{ "CHANGE_PASSWORD", "Change Password" },

	// INSTRUCTIONS
	{ "CHANGE_MY_PASSWORD_ACCOUNTS_INSTRUCTION", "Enter and confirm your new password." },
	{ "CREATE_USER_PROFILE_SELECTION_INSTRUCTION", "Select a profile for the new user." },
	{ "CREATE_USER_ATTRIBUTES_INSTRUCTION", "Complete the following fields with the new user's data." },
	{ "MANAGE_USERS_USER_SELECTION_INSTRUCTION", "Select a user to manage." },
	{ "MANAGE_USERS_ATTRIBUTES_INSTRUCTION", "Update the following fields with the user's data." },
	{ "MANAGE_USERS_ATTRIBUTES_VIEW_ONLY_INSTRUCTION", "The following fields show the user's data." },
	{ "CHANGE_USER_AUTHORIZATIONS_USER_SELECTION_INSTRUCTION", "The following users match your search criteria.  Select the user whose authorizations you want to manage." },
	{ "MANAGE_SECURITY_MEMBERSHIP_USER_SELECTION_INSTRUCTION", "The following users match your search criteria.  Select the user whose security membership you want to manage." },
	{ "MANAGE_SECURITY_MEMBERSHIP_PROFILE_SELECTION_INSTRUCTION", "To add the user to a security group, check the appropriate checkbox.  To remove the user from a security group, uncheck the appropriate checkbox." },
	{ "UPDATE_MY_ACCOUNT_PROFILE_SELECTION_INSTRUCTION", "Select a profile to update." },
	{ "UPDATE_MY_ACCOUNT_ATTRIBUTES_INSTRUCTION", "Update the following fields with the new data." },
	{ "VIEW_PENDING_REQUESTS_SELECTION_INSTRUCTION", "The following requests are awaiting your approval or rejection.  Click on a link to see more details.  No approvals or rejections will take effect until you click OK." },
	{ "VIEW_PENDING_REQUESTS_ATTRIBUTES_INSTRUCTION", "Update the following fields, or specify a reason for rejection." },
	{ "RESET_USERS_PASSWORD_USER_SELECTION_INSTRUCTION", "The following users match your search criteria.  Select the user whose password you want to reset." },
	{ "DELETE_USERS_USER_SELECTION_INSTRUCTION", "Select one or more users to delete." },
	{ "DELETE_USERS_CONFIRMATION_INSTRUCTION", "You have selected to delete the following user(s):" },
	{ "SEARCH_USER_PROFILE_SELECTION_INSTRUCTION", "Enter the search criteria for the user." },
	{ "CHANGE_USER_AUTHORIZATIONS_INVALID_USER_INSTRUCTION", "Authorizations for the selected user name, profile, and common login name cannot be changed because the user does not exist in LDAP.  Please select another user." },
	{ "CHANGE_USER_AUTHORIZATIONS_USER_CONFIRMATION_INSTRUCTION", "The following information identifies the user and profile you have selected. Confirm that you want to continue with this selection." },
	{ "CHANGE_USER_AUTHORIZATIONS_GENERAL_INSTRUCTION", "Change the user's global authorizations, or select a user profile or security profile for which to change the user's authorizations." },
	{ "CHANGE_USER_AUTHORIZATIONS_PROFILE_INSTRUCTION", "Change the user's authorizations (if applicable) by selecting the authorization level." },
	{ "SEARCH_USER_COMMON_NAME_INSTRUCTION", "Enter the user's common login name, or specify search criteria for the user name and user profiles." },
	{ "RESET_USERS_PASSWORD_ACCOUNTS_INSTRUCTION", "Reset the user's password." },
	{ "EDIT_CONFIG_INSTRUCTION", "Change the configuration data for Tivoli Identity Director. Servlet needs to be restarted after any change is made." },
	{ "SIGN_ON_CONFIGURE_PASSWORD_CHALLENGE_NOW_OR_LATER_INSTRUCTION", "You have not yet configured information that will allow you to change your password in the event that you forget it." },
	{ "SIGN_ON_CONFIGURE_PASSWORD_CHALLENGE_INSTRUCTION", 	"Complete the following field(s) so that, in the future, if you forget your password, you can change it." },
	{ "PASSWORD_CHALLENGE_INSTRUCTION", "To change your LDAP password enter the requested information." },
	{ "SIGN_ON_CHANGE_PASSWORD_INSTRUCTION", "Change your password to complete the sign on process. This will only change your LDAP password. To change your password for other accounts use \"Change My Password\" task." },
        { "SIGN_OFF_MSG", "Thank you. You are now signed off Tivoli Identity Director." },
        { "COOKIE_DISABLED_MSG", "Your browser is not setup to accept cookies. Please set up your browser to accept cookies and try again."},
	{ "PLEASE_WAIT_MSG", "Please wait for your request to be completed." },
	// HEADERS/MESSAGES
	{ "MESSAGE", "Message" },
	{ "ERROR", "Error" },
	{ "SUCCESS", "Success" },
	{ "ACCOUNTS", "Accounts" },
	{ "GLOBAL", "Global"  },
	{ "USER_PROFILE", "User profile" },
	{ "USER_PROFILES", "User profiles" },
	{ "SECURITY_PROFILE", "Security profile" },
	{ "SECURITY_PROFILES", "Security profiles" },
	{ "SECURITY_GROUP", "Security group" },
	{ "SECURITY_GROUPS", "Security groups" },
	{ "SEARCH_CRITERIA_USER_NAME", "Search criteria user name" },
	{ "AZN_USER_PROFILE", "Authorization for user profile" },
	{ "AZN_SECURITY_PROFILE", "Authorization for security profile" },
	{ "AUTHORIZATION", "Authorization" },
	{ "AUTHORIZATION_LEVEL", "Authorization Level" },

	// ATTNKEYS
	{ "HEADING_ADMINISTER_USERS", "Administer Users" },
	{ "HEADING_MANAGE_MY_DATA", "Manage My Data" },
	{ "HEADING_ADMINISTER_TID", "Administer Tivoli Identity Director" },
	{ "HEADING_ADMINISTER_APPROVALS", "Administer Approvals" },
	{ "TASK_LIST", "Task List" },
	{ "CREATE_USER", "Create User" },
	{ "MANAGE_USERS", "Manage Users" },
	{ "DELETE_USERS", "Delete Users" },
	{ "RESET_USERS_PASSWORD", "Reset User's Password" },
	{ "CHANGE_USER_AUTHORIZATIONS", "Change User Authorizations" },
	{ "MANAGE_SECURITY_MEMBERSHIP", "Manage Security Membership" },
	{ "CHANGE_MY_PASSWORD", "Change My Password" },
	{ "UPDATE_MY_ACCOUNT", "Update My Account" },
	{ "VIEW_PENDING_REQUESTS", "View Pending Requests" },
	{ "EDIT_CONFIG", "Edit Configuration" },
	{ "SIGN_ON", "Sign On" },
	{ "SIGN_OFF", "Sign Off" },
	{ "OK", "OK" },
	{ "CANCEL", "Cancel" },
	{ "CLOSE", "Close" },
	{ "CONTINUE", "Continue" },
	{ "BACK", "Back" },
	{ "CREATE", "Create" },
	{ "SEARCH", "Search" },
	{ "MANAGE", "Manage" },
	{ "CHANGE", "Change" },
	{ "DELETE", "Delete" },
	{ "SELECT", "Select" },
	{ "SELECT_ALL", "Select All" },
	{ "DESELECT_ALL", "Deselect All" },
	{ "GO", "Go" },
 	{ "HELP", "Help" },
	{ "CONFIGURE_NOW", "Configure Now"},
	{ "CONFIGURE_LATER", "Configure Later"},
	{ "APPROVE", "Approve" },
	{ "REJECT", "Reject" },
	{ "PENDING", "Pending" },
	{ "RESET_TO_PENDING", "Reset to Pending" },
	{ "USERNAME", "User name" },
	{ "PASSWORD", "Password" },
	{ "FORGOT_PASSWORD", "I forgot my password" },
	{ "TIDCONFIG", "Configuration Data for Tivoli Identity Director" },
	{ "SAVE", "Save" },
	{ "RELOAD", "Save and Reload" },
	{ "CHANGE_COMMON_PASSWORD", "Change common password" },
	{ "CHANGE_ACCOUNTS_PASSWORD", "Change selected account passwords" },
	{ "RESET_COMMON_PASSWORD", "Reset common password" },
	{ "RESET_ACCOUNTS_PASSWORD", "Reset selected account passwords" },
	{ "EXPIRE_FIRST_TIME", "Expire first time" },
	{ "OLD_PASSWORD", "Old password" },
	{ "NEW_PASSWORD", "New password" },
	{ "CONFIRM_PASSWORD", "Confirm new password" },
	{ "COMMON_NAME", "Common login name" },
	{ "STATE", "State" },
	{ "TYPE", "Type" },
	{ "REASON_FOR_REJECTION", "Reason for rejection" },
	
	
  };
}
