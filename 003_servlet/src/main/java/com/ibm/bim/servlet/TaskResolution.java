/*
 * Works out which tasks a user may perform from the roles in UserCredentials and the profile lists
 * kept in the session. The constructor turns roles into boolean flags, which TaskAZNManager reads
 * through the no-argument has methods. The methods that take a resource instead rescan the stored
 * role set for a role name paired with that profile. A role sets a flag only if one of its
 * profiles is in the matching session list or is the ##TIDALL## wildcard; Approver and AdminTID
 * need no profile match.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.NullSessionException;
import com.ibm.bim.NullValueException;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.directoryAccess.RoleProfile;
import com.ibm.bim.servlet.directoryAccess.UserRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public class TaskResolution {

	private static final String copyRight = "(C) Copyright Example Corp. 2001.";
	private static final String sccsId = "@(#)65       1.15  src/tim/com/ibm/bim/servlet/TaskResolution.java, timr1_servlet, tim_1.1, ECS_20011024B 9/10/01 18:23:02";

	private boolean _addUser = false;
	private boolean _manageUser = false;
	private boolean _resetUserPwd = false;
	private boolean _manageRoles = false;
	private boolean _manageSecurityGroups = false;
	private boolean _changePassword = false;
	private boolean _selfCare = false;
	private boolean _deleteUser = false;
	private boolean _approve = false;	
	private boolean _adminTID = false;

	/**
	 * This is the same set object the credentials return. It is kept because the per-resource
	 * checks read it after construction.
	 */
	private HashSet userRoles = null;

	public TaskResolution(HttpServletRequest req, UserCredentials userCreds)
		throws NullValueException, NullSessionException {

		// If a list is null, roleHasProfileInTmr finds no match, so the flags that depend on that
		// list stay false.
		ArrayList profiles = (ArrayList) TidUtilities.getSessionAttribute(req, "allUserProfiles");
		ArrayList secProfiles = (ArrayList) TidUtilities.getSessionAttribute(req, "allSecurityProfiles");

		// Compute the task flags from the user's roles.
		userRoles = userCreds.getAllowedRoles();

		if (userRoles != null) {
			// A delegable profile on any role, whichever role holds it, grants role management.
			if (anyDelegableRoles(userRoles)) {
				_manageRoles = true;
			}
			String roleName;  // main for loop var
			
			for (Iterator i = userRoles.iterator(); i.hasNext();) {
				UserRole role = (UserRole) i.next();
				roleName = role.getRoleName();
				
				// Role names are compared ignoring case. ModifyUser and ViewUser both set
				// _manageUser.
				if (roleName.equalsIgnoreCase("AddUser")) {
					if (roleHasProfileInTmr(role, profiles))
						_addUser = true;
				} else if (roleName.equalsIgnoreCase("DeleteUser")) {
					if (roleHasProfileInTmr(role, profiles))
						_deleteUser = true;
				} else if (roleName.equalsIgnoreCase("ModifyUser")) {
					if (roleHasProfileInTmr(role, profiles))
						_manageUser = true;
				} else if (roleName.equalsIgnoreCase("ViewUser")) {
					if (roleHasProfileInTmr(role, profiles))
						_manageUser = true;
				} else if (roleName.equalsIgnoreCase("AdminChangePassword")) {
					if (roleHasProfileInTmr(role, profiles))
						_resetUserPwd = true;
				} else if (roleName.equalsIgnoreCase("SecurityGroupMembership")) {
					// Security-group membership is matched against the security profile list, not
					// the user profile list.
					if (roleHasProfileInTmr(role, secProfiles))
						_manageSecurityGroups = true;
				} else if (roleName.equalsIgnoreCase("Approver")) {
					_approve = true;
				} else if (roleName.equalsIgnoreCase("AdminTID")) {
					_adminTID = true;
				}
				
			}
		}
		
		// tid_admin may always change the password; self care is never granted to tid_admin
		if (ConfigInfo.getChangePassword().equalsIgnoreCase("enabled") || userCreds.getUserName().equalsIgnoreCase("tid_admin"))
			_changePassword = true;
		// The self-care setting is compared case-sensitively, unlike the password setting. Unless
		// it is exactly "enabled", _selfCare keeps its false default.
		if (ConfigInfo.getSelfCare().equals("enabled"))
			if(userCreds.getUserName().equalsIgnoreCase("tid_admin"))
				_selfCare = false;
			else
				_selfCare = true;	

	}

	public boolean hasAddUser() {
		return _addUser;
	}
	
	public boolean hasApprove() {
		return _approve;
	}

	public boolean hasManageUser() {
		return _manageUser;
	}

	public boolean hasResetUserPwd() {
		return _resetUserPwd;
	}

	public boolean hasManageRoles() {
		return _manageRoles;
	}

	public boolean hasManageSecurityGroups() {
		return _manageSecurityGroups;
	}

	public boolean hasChangePassword() {
		return _changePassword;
	}

	public boolean hasSelfCare() {
		return _selfCare;
	}

	public boolean hasDeleteUser() {
		return _deleteUser;
	}

	public boolean hasAdminTID() {
		return _adminTID;
	}

	/**
	 * The per-resource checks read the role set at call time rather than the flags, so they need
	 * no match in the session profile lists.
	 */
	public boolean hasAdd(String resource) {
		return hasRoleForProfile("AddUser", resource);
	}

	public boolean hasDelete(String resource) {
		return hasRoleForProfile("DeleteUser", resource);
	}

	public boolean hasModify(String resource) {
		return hasRoleForProfile("ModifyUser", resource);
	}

	public boolean hasView(String resource) {
		return hasRoleForProfile("ViewUser", resource);
	}

	public boolean hasSecGroup(String resource) {
		return hasRoleForProfile("SecurityGroupMembership", resource);
	}

	public boolean hasApprove(String resource) {
		return hasRoleForProfile("Approver", resource);
	}

	public boolean hasChangePassword(String resource) {
		return hasRoleForProfile("AdminChangePassword", resource);
	}

	public boolean hasAdminTID(String resource) {
		return hasRoleForProfile("AdminTID", resource);
	}

	/**
	 * Returns true once any profile of any role reports delegable, and false for a null set. It
	 * works on the set passed in, not the field of the same name.
	 */
	public boolean anyDelegableRoles(HashSet userRoles) {
		boolean _anyDelegableRoles = false;
		
		if (userRoles != null) {
			for (Iterator i = userRoles.iterator();
				i.hasNext() && (!_anyDelegableRoles);
				) {
				Iterator j = ((UserRole) i.next()).getProfiles();
				
				while (j.hasNext()) {
					if (((RoleProfile) j.next()).getDelegable()) {
						_anyDelegableRoles = true;
						break; // we've got at least one delegable role
					}	
				}
			}
		}
		return _anyDelegableRoles;
	}

	/**
	 * Here ##TIDALL## is matched ignoring case. A null list gives false, even when the role has
	 * the wildcard.
	 */
	private boolean roleHasProfileInTmr(UserRole role, ArrayList profiles) {
		// returns true if at least one profile associated with the role 
		// passed as a parameter is in TMR.
		boolean hasProfile = false;
		String profileName = null;
		if(profiles != null) {
         
			for (Iterator i = role.getProfiles(); i.hasNext() && !hasProfile;) {
				profileName = ((RoleProfile) i.next()).getProfileName();
				if (profileName.equalsIgnoreCase("##TIDALL##") ||
					profiles.contains(profileName))
					hasProfile = true; 
			}
		}
		return hasProfile;     
	}

	/**
	 * Checks every role whose name matches ignoring case, without stopping early. The result is
	 * true if any of its profiles is ##TIDALL## or equals queryProfile exactly, case included. For
	 * example, a ModifyUser role with profile 'HR' gives true for 'HR' and false for 'hr'.
	 */
	private boolean hasRoleForProfile(String roleName, String queryProfile) {
		String profileName = "";
		boolean hasProfile = false;
		if (userRoles != null) {
			for (Iterator i = userRoles.iterator(); i.hasNext();) {
				UserRole role = (UserRole) i.next();
				if (role.getRoleName().equalsIgnoreCase(roleName)) {
					for (Iterator j = role.getProfiles(); j.hasNext();) {
						profileName = ((RoleProfile) j.next()).getProfileName();
						if (profileName.equals("##TIDALL##") ||
							profileName.equals(queryProfile))
							hasProfile = true;
					}
				}
			}
		}

		return hasProfile;
	}
}
