package com.ibm.bim.servlet;

import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.accountSchema.AccountType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The filter for the servlet: before a manager reads the descriptors kept in
 * the session, it copies the values posted by the page into them. Each
 * attribute's form field is named by the attribute's name (prefixed by
 * "i." for the i-th pending request of the approval page, whose state and
 * rejection reason come as state<i> and reason<i>).
 */
public class FormFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
		throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String page = request.getParameter("currentJSP");
		// Only posts naming both a page and an action are bound; every other request passes
		// untouched.
		if (page != null && request.getParameter("currentAction") != null) {
			if (page.equals("secure/wwu/create/create.jsp") || page.equals("secure/wwu/manage/index.jsp")
				|| page.equals("secure/update/index.jsp")) {
				bind(request, TidUtilities.querySessionAttribute(request, "UserAttributeDescriptor"), "");
			} else if (page.startsWith("secure/challenge/password.jsp")) {
				bind(request, TidUtilities.querySessionAttribute(request, "PasswordChallengeQandA"), "");
			} else if (page.equals("secure/approval1/index.jsp")) {
				ArrayList requests = (ArrayList) TidUtilities.querySessionAttribute(request, "REQUEST_LIST");
				// A missing list binds nothing.
				for (int i = 0; requests != null && i < requests.size(); i++) {
					UserPendingRequest pending = (UserPendingRequest) requests.get(i);
					// Row i of the page must be element i of the session list, since the index is
					// the only link between them.
					if (request.getParameter("state" + i) != null)
						pending.setState(request.getParameter("state" + i));
					if (request.getParameter("reason" + i) != null)
						pending.setRevocationReason(request.getParameter("reason" + i));
					bind(request, pending.getUserAttributeDescriptor(), i + ".");
				}
			}
		}
		// The chain always continues, whether or not anything was bound.
		chain.doFilter(req, res);
	}

	/**
	 * Sets the value of each attribute of an AccountType, or of a list of
	 * them, from the request: the posted value, an empty one for an unchecked
	 * checkbox, the posted values (maybe none) of a multiSelectionCheckBox,
	 * line breaks as the descriptors hold them.
	 * An attribute that was not posted keeps its value.
	 */
	private void bind(HttpServletRequest request, Object descriptor, String prefix) {
		// Members of a list are bound with the same prefix.
		if (descriptor instanceof ArrayList) {
			for (Iterator it = ((ArrayList) descriptor).iterator(); it.hasNext();)
				bind(request, it.next(), prefix);
		} else if (descriptor instanceof AccountType) {
			for (Iterator it = ((AccountType) descriptor).iterator(); it.hasNext();) {
				HashMap attr = (HashMap) it.next();
				String field = prefix + attr.get("name");
				// Every attribute is expected to carry an htmlControl map holding its type.
				String type = (String) ((HashMap) attr.get("htmlControl")).get("type");
				if ("multiSelectionCheckBox".equals(type)) {
					String[] values = request.getParameterValues(field);
					// Browsers send nothing when no box is ticked, so absence clears the selection
					// here. Other fields that were not posted keep their value.
					attr.put("value", values == null ? new String[0] : values);
				} else if (request.getParameter(field) != null) {
					// a browser sends the line breaks of a text area as CR LF
					attr.put("value", request.getParameter(field).replaceAll("\r\n", "\n"));
				} else if ("checkbox".equals(type)) {
					// An unchecked checkbox is not posted at all, so absence is read as unchecked.
					attr.put("value", "");
				}
			}
		}
	}
}
