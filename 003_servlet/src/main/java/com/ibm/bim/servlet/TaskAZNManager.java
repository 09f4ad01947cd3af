/*
 * Decides whether the signed-in user may perform a task given either as one task name or as an
 * infix expression of names joined by & and | with parentheses. An expression is first rewritten
 * into space-separated prefix form by the inner InfixParser. evaluate then walks that prefix
 * string with a stack, checking each name through _isAuthorized with failure logging off, and the
 * caller logs a single USER_UNAUTHORIZED message for the whole expression. Each single check reads
 * the TaskResolution stored in the session under "taskRes" and maps the task name to one of its
 * flags, or to a per-profile check when a profile name is given. Any exception during a check
 * yields false.
 */
package com.ibm.bim.servlet;

import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.ras.RASIMessageLogger;
import com.ibm.ras.RASITraceLogger;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/*
 * Authorization Manager for Task-based Requests.
 */
class TaskAZNManager {

	/**
	 * One shared logger for all calls; the trace and message loggers below are taken from it once,
	 * when the class loads.
	 */
	private static TidLogger logger = new TidLogger("TaskAZN");
    private static RASITraceLogger trcLogger = logger.getTrcLogger();
    private static RASIMessageLogger msgLogger = logger.getMsgLogger();
    
    private static String className = "TaskAZNManager";

	// Tokens for prefix logical expression processing
	private static final Object ANDobj = new Object();
	/**
	 * These markers are compared by identity only. Because they are plain Objects rather than
	 * Booleans, evaluate can tell operator markers apart from partial results kept on the same
	 * stack.
	 */
	private static final Object ORobj  = new Object();

    // ensure message file is set  
    static {
        // Runs once at class load, so the message file is set before any USER_UNAUTHORIZED message
        // is written.
        msgLogger.setMessageFile("com.ibm.bim.msg.TimMessages");
        if(trcLogger.isLoggable(16L))
			trcLogger.trace(16L,
							className,
							"static", // no ctor
                			"Initialized the Task Authorization Manager");
    }

	/**
	 * The two-argument form treats taskToPerform as a single task name, never as an expression,
	 * and logs a denial.
	 */
	protected static boolean isAuthorized(HttpServletRequest request, String taskToPerform) {
		return _isAuthorized(request, taskToPerform, true);
	}
	
	/**
	 * With multiTask false this behaves like the two-argument form. With true, a malformed
	 * expression makes toPrefix throw IllegalArgumentException, which is not caught here and
	 * reaches the caller.
	 */
	protected static boolean isAuthorized(HttpServletRequest request, String taskToPerform, boolean multiTask) {
		// multiTask means we are supporting an INFIX string, such as 'CREATE_USER & (MANAGE_USERS | DELETE_USERS)'
		if(multiTask) {
			// InfixParser is an inner class, so it needs an enclosing instance. A fresh parser per
			// call keeps its mutable parse state separate for each expression.
			InfixParser parser = (new TaskAZNManager()).new InfixParser();
			// For example, 'CREATE_USER & (MANAGE_USERS | DELETE_USERS)' becomes '& CREATE_USER |
			// MANAGE_USERS DELETE_USERS'.
			String prefixStr = parser.toPrefix(taskToPerform);
			if(trcLogger.isLoggable(16L))
				trcLogger.trace(16L,
								className,
                    			"isAuthorized",
                    			"prefix String="+prefixStr);	
			// evaluate() will call the standard _isAuthorized() method, without logging	
			boolean auth = evaluate(request, prefixStr);
			
			// log failure, as this is our only chance to log each task that was not approved 
			if(!auth)
				msgLogger.message(4L,
                        		  className,
                        		  "isAuthorized",
                        		  "USER_UNAUTHORIZED",
                        		  getUserName(request),
                        		  taskToPerform);
            return auth;
		}
		else
			return _isAuthorized(request, taskToPerform, true);
	}
	
	/**
	 * Resolves the task against profileName through TaskResolution's per-profile methods. Unlike
	 * _isAuthorized, this method writes no USER_UNAUTHORIZED message when access is denied.
	 */
	protected static boolean isAuthorized(HttpServletRequest request, String taskToPerform, String profileName) {
		String methodName = "isAuthorized(profile)";
		
		boolean result = false;
        String username = null;	// for messages
        // Read only for the entry trace.
        String currentTask = request.getParameter("currentTask");
        if (trcLogger.isLoggable(4L))
            trcLogger.entry(4L,
                            className,
                            methodName,
                            "currentTask=" + currentTask + ", taskToPerform=" + taskToPerform + ", profileName=" + profileName);

        try {
            // retrieve the Task Resolution object from the user's session
            TaskResolution tr = (TaskResolution) TidUtilities.getSessionAttribute(request, "taskRes");
            if(trcLogger.isLoggable(16L)) {
            	// username is filled only when this trace level is enabled, so the exit trace may
            	// show null.
            	username = getUserName(request);
				trcLogger.trace(16L,
								className,
                    			methodName,
                    			"User=" + username + ", taskToPerform=" + taskToPerform + ", roles=" + getRoles(tr));	
			}	
			result =  userHasRole(tr, taskToPerform, profileName);
        }
        catch (Exception e) {
        	// Any exception from the session lookup or the checks leaves result false, so an error
        	// denies access.
        	e.printStackTrace();
        }
        if (trcLogger.isLoggable(4L))
            trcLogger.exit(4L,
                           className,
                           methodName,
                           "User=" + username + ", taskToPerform=" + taskToPerform + ", profileName=" + profileName + ", result=" + result);
        return result;
	}
	
	/**
	 * Single-task check shared by every entry point. evaluate passes logFailure false, so a
	 * compound expression logs one denial instead of one per failing operand.
	 */
	private static boolean _isAuthorized(HttpServletRequest request, String taskToPerform, boolean logFailure) {
		String methodName = "isAuthorized";
		
        boolean result = false;
        String username = null;	// for messages
        String currentTask = request.getParameter("currentTask");
        if (trcLogger.isLoggable(4L))
            trcLogger.entry(4L,
                            className,
                            methodName,
                            "currentTask=" + currentTask + ", taskToPerform=" + taskToPerform);

        try {
            // retrieve the Task Resolution object from the user's session
            TaskResolution tr = (TaskResolution) TidUtilities.getSessionAttribute(request, "taskRes");
            if(trcLogger.isLoggable(16L)) {
            	username = getUserName(request);
				trcLogger.trace(16L,
								className,
                    			methodName,
                    			"User=" + username + ", taskToPerform=" + taskToPerform + ", roles=" + getRoles(tr));	
			}	
			result =  userHasRole(tr, taskToPerform, null); // null for profileName in non-resource tasks
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
	    // log failure when called with logFailure==true parameter 
	    if (!result && logFailure) {
		  	// Reuses the name already fetched for tracing when there is one, avoiding a second
		  	// session lookup.
		  	msgLogger.message(4L,
							  className,
                        	  methodName,
                        	  "USER_UNAUTHORIZED",
                        	  (username == null) ? getUserName(request) : username,	// see if we got it earlier for trcLogger
                        	  taskToPerform);
        }
        if (trcLogger.isLoggable(4L))
            trcLogger.exit(4L,
                           className,
                           methodName,
                           "User=" + username + ", taskToPerform=" + taskToPerform + ", result=" + result);
        return result;
	}

	/**
	 * With no profile, the session-wide flags decide. SIGN_ON is granted without touching tr, so
	 * it passes even when tr is null; for any other known name, a null tr throws and the callers
	 * turn that into false. Unknown names fall through to false.
	 */
	private static boolean userHasRole(TaskResolution tr, String taskToPerform, String profileName) {

        // we are checking tasks that are not resource based
		if(profileName == null) {
			if (taskToPerform.equals("SIGN_ON"))
				return true;	
			else if(taskToPerform.equals("CREATE_USER"))
				return tr.hasAddUser();
			else if(taskToPerform.equals("MANAGE_USERS"))
				return tr.hasManageUser();	
			else if(taskToPerform.equals("DELETE_USERS")) 
				return tr.hasDeleteUser();	
			else if(taskToPerform.equals("RESET_USERS_PASSWORD"))
				return tr.hasResetUserPwd();
			else if(taskToPerform.equals("CHANGE_USER_AUTHORIZATIONS"))
				return tr.hasManageRoles();
			else if(taskToPerform.equals("MANAGE_SECURITY_MEMBERSHIP"))
				return tr.hasManageSecurityGroups();
			else if(taskToPerform.equals("CHANGE_MY_PASSWORD"))
				return tr.hasChangePassword();
			else if(taskToPerform.equals("UPDATE_MY_ACCOUNT"))
				return tr.hasSelfCare();
			else if(taskToPerform.equals("VIEW_PENDING_REQUESTS"))
				return tr.hasApprove();
			else if(taskToPerform.equals("EDIT_CONFIG"))
				return tr.hasAdminTID();
		}
		else {	// we are checking tasks that ARE resource based
			// In this branch, CHANGE_USER_AUTHORIZATIONS uses the same ModifyUser check as
			// MANAGE_USERS. SIGN_ON, UPDATE_MY_ACCOUNT and EDIT_CONFIG are not listed here, so
			// they return false.
			if(taskToPerform.equals("CREATE_USER"))
				return tr.hasAdd(profileName);
			else if(taskToPerform.equals("MANAGE_USERS"))
				return tr.hasModify(profileName);
			else if(taskToPerform.equals("DELETE_USERS"))
				return tr.hasDelete(profileName);
			else if(taskToPerform.equals("RESET_USERS_PASSWORD"))
				return tr.hasChangePassword(profileName);
			else if(taskToPerform.equals("CHANGE_USER_AUTHORIZATIONS"))
				return tr.hasModify(profileName);
			else if(taskToPerform.equals("MANAGE_SECURITY_MEMBERSHIP"))
				return tr.hasSecGroup(profileName);	
			else if(taskToPerform.equals("CHANGE_MY_PASSWORD"))
				return tr.hasChangePassword(profileName);
			else if(taskToPerform.equals("VIEW_PENDING_REQUESTS"))
				return tr.hasApprove(profileName);
		}
		return false;
	}

	/**
	 * Builds a comma-separated list used only in trace output, with marker strings for a null tr
	 * or for no flags set. For example, the add-user and approve flags alone give
	 * 'AddUser,Approver,'.
	 */
	private static String getRoles(TaskResolution tr) {
		String roles = "";
		if(tr == null)
			return "<NULL TASKRESOLUTION>";
		if(tr.hasAddUser())
			roles = roles + "AddUser,";
		if(tr.hasDeleteUser())
			roles = roles + "DeleteUser,";
		if(tr.hasManageUser())
			roles = roles + "ModifyUser,ViewUser,";
		if(tr.hasManageSecurityGroups())
			roles = roles + "SecurityGroupMembership,";
		if(tr.hasApprove())
			roles = roles + "Approver,";
		if(tr.hasChangePassword())
			roles = roles + "AdminChangePassword,";
		if(tr.hasAdminTID())
			roles = roles + "AdminTID";
		if(roles.equals(""))
			roles = "<NO ROLES>";
		return roles;
	}

	/**
	 * Reads the credentials stored under "userCreds". Any exception, including a null value,
	 * yields '<unknown>', so looking up a name for a message does not throw to the caller.
	 */
	private static String getUserName(HttpServletRequest request) {
		try {
			UserCredentials userCreds = (UserCredentials) TidUtilities.getSessionAttribute(request, "userCreds");
			return userCreds.getUserName();
		}
		catch (Exception e) {
			return "<unknown>";
		}
	}

	/**
	 * Evaluates a prefix string whose operators are pushed as markers. When a name arrives with a
	 * Boolean on top, that Boolean is the left operand of the marker beneath it, so the name is
	 * checked only if the left value does not already decide the result (false under &, true under
	 * |). Each new value is then folded into pending left operands before being pushed. Tracing '|
	 * & A B C': A's result waits under &, B combines with it, that result waits under |, and C is
	 * checked only when the & part is false.
	 */
	private static boolean evaluate(HttpServletRequest request, String str) {
	    Boolean B = null;
	    Stack stack = new Stack();
	    StringTokenizer tokenizer;
	    stack.removeAllElements();
	    tokenizer = new StringTokenizer(str);

	    while (tokenizer.hasMoreElements()) {
	        str = (String) tokenizer.nextElement();
	        if (str.equals("&"))
	            stack.push(ANDobj);
	        else if (str.equals("|"))
	            stack.push(ORobj);
	        else {
	            // evaluate and or
	            if (stack.size() == 0 || !((stack.peek()) instanceof Boolean))
	                B = new Boolean(_isAuthorized(request, str, false));
	            else {
	                B = (Boolean) stack.pop();
	                Object o = stack.pop();
	                if ((o == ANDobj) && !B.booleanValue())
	                    B = Boolean.FALSE;
	                else if ((o == ORobj) && B.booleanValue())
	                    B = Boolean.TRUE;
	                else
	                    B = new Boolean(_isAuthorized(request, str, false));
	            }

	            // evaluate stack
	            while ((stack.size() != 0) && ((stack.peek()) instanceof Boolean)) {
	                // A Boolean found here is a pending left operand, and the object under it is
	                // always its marker. A Boolean is pushed only onto an empty stack or onto a
	                // marker, because the fold loop stops at the first non-Boolean.
	                Boolean B1 = (Boolean) stack.pop();
	                Object o = stack.pop();
	                if (o == ANDobj)
	                    B = new Boolean((B1.booleanValue()) && (B.booleanValue()));
	                else
	                    B = new Boolean((B1.booleanValue()) || (B.booleanValue()));
	            }
	            stack.push(B);
	        }
	    }

	    // A prefix string produced by toPrefix leaves exactly one Boolean here: the result of the
	    // whole expression.
	    return ((Boolean) stack.pop()).booleanValue();
	}

	/**
	 * Operator-precedence parser that turns an infix task expression into prefix form. Its state
	 * lives in instance fields (two stacks and a cursor), so one instance parses one string at a
	 * time.
	 */
	private class InfixParser {
		
	/**
	 * Reads tokens through EOL and reduces operators as PRECTABLE dictates. At the end exactly one
	 * operand must remain: none gives missingOperand, and more than one, as in 'A B', gives
	 * missingOperator.
	 */
	private String toPrefix(String infix) {
    	if(infix==null || infix.length()==0)
        	throw new IllegalArgumentException("nullExpression");
	
		// Initialize state 
		this.infix = infix;

		// Establish initial state
		opstack = new Stack(); // operator stack
		// EOL is the bottom sentinel. Its stacked precedence of -1 is below every incoming
		// precedence, so the reduce loop in processToken stops here.
		opstack.push(new Integer(EOL));
		valstack = new Stack(); // expression operand stack 
		currentval = null; 
		index = 0;     // next char to process
	
		do {
			newtoken = getToken();
			processToken();
		} while (newtoken != EOL);

		try {
			String rc = (String) valstack.pop();
			if (!valstack.empty())
				throw new IllegalArgumentException("missingOperator: " + infix);
			else
				return rc;
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("missingOperand: " + infix);
		}
		catch (ClassCastException e) {
			throw new IllegalArgumentException("classCastException: " + e.toString());
		}
	}
		
	/**
	 * Skips only spaces and newlines and returns a one-character token for ( ) & or |. Otherwise
	 * it collects a name up to the next space, newline or operator character and stores it in
	 * currentval. For example, at 'A&B' it returns VALUE 'A' and leaves index on '&'. Running off
	 * the end returns EOL.
	 */
	private int getToken() {
		char c;
		try {
			while (true) {
				c = infix.charAt(index);
				if ((c != ' ') && (c != '\n'))
					break;
				index++;
			}
		}
		catch (IndexOutOfBoundsException e) {
			return EOL;
		}
		index++;
		switch (c) {
		case '(' :
			return OPAREN;
		case ')' :
			return CPAREN;
		case '&' :
			return AND;
		case '|' :
			return OR;
		}
		StringBuffer v = new StringBuffer();
		v.append(c);
		// Reaching the end of the string simply ends the name.
		try {
			while (true) {
				c = infix.charAt(index);
				if ((c == ' ') || (c == '\n') || (c == '(') ||
							(c == ')') || (c == '&') || (c == '|'))
					break;
				v.append(c);
				index++;
			}
		}
		catch (IndexOutOfBoundsException e) {}
		currentval = v.toString(); 
		return VALUE;
	}

	// Operator precedence table, indexed by token
	private int NEWTOKEN  = 0;  // index for newly read token
	private int LASTTOKEN = 1;  // index for last token on the operator stack
	/**
	 * Column 0 is the incoming precedence and column 1 the precedence once stacked; a stacked
	 * operator is reduced while the incoming value is not greater. & and | share 1 and 2, so they
	 * have equal precedence and group left to right: 'A & B | C' becomes '| & A B C'. An open
	 * parenthesis enters at 100, above everything, and then sits at 0, so only EOL or its closing
	 * parenthesis reduces it.
	 */
	private int PRECTABLE[][] = {
	/* EOL      */	{ 0, -1},
	/* VALUE    */	{ 0,  0},
	/* OPAREN   */	{100, 0},
	/* CPAREN   */	{ 0, 99},
	/* AND      */	{ 1,  2},
	/* OR       */	{ 1,  2} };
			
	/**
	 * Pops one operator and two operands and pushes '<op> left right'. The right operand is popped
	 * first, so operand stack [A, B] with & gives '& A B'. Finding an open parenthesis here means
	 * it was never closed.
	 */
	private void binaryOp() {
		int op;
		try {
			op = ((Integer) opstack.pop()).intValue();
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("missingOperator: " + infix);
		}
		if (op == OPAREN)
			throw new IllegalArgumentException("unbalancedParenthesis: " + infix);
		String rightop;  
		String leftop;  
		try {
			rightop = (String) valstack.pop();
			leftop  = (String) valstack.pop();
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("missingOperand: " + infix);
		}
		switch (op) {
		case AND :
			valstack.push("& " + leftop + " " + rightop);
			break;
		case OR  :
			valstack.push("| " + leftop + " " + rightop);
			break;
		}
	}

	/**
	 * A VALUE goes straight onto the operand stack. ')' reduces down to its '(' and discards it,
	 * failing with missingParenthesis if EOL is reached first. Every other token reduces as far as
	 * PRECTABLE allows and is then pushed, except EOL.
	 */
	private void processToken() {
		try {
			switch (newtoken) {
			case VALUE  :
				valstack.push(currentval);
				break;
			case CPAREN :
				int stackTop;
				// reduce just past the matching OPAREN
				while ((stackTop = ((Integer) opstack.peek()).intValue()) 
									!= OPAREN && stackTop != EOL)
					binaryOp();
				if (stackTop == OPAREN) {
					opstack.pop();
					break;
				}
				throw new IllegalArgumentException("missingParenthesis: " + infix);
			default     :
				while (PRECTABLE[newtoken][NEWTOKEN] <= PRECTABLE[((Integer)opstack.peek()).intValue()][LASTTOKEN])
					binaryOp();
				if (newtoken != EOL)
					opstack.push(new Integer(newtoken));
				break;
			}
		}
		catch (EmptyStackException e) {
			throw new IllegalArgumentException("missingOperator: " + infix);
		}
	}
		
	private Stack	opstack;  // operator stack
	private Stack	valstack; // expression value stack, contains String objects
	/**
	 * Text of the last VALUE token; set by getToken and consumed by processToken.
	 */
	private String	currentval;
	/**
	 * toPrefix's loop stops only after EOL is processed, which reduces all remaining operators.
	 */
	private int		newtoken;
	private String	infix;	// expression in normal form
	private int		index;		// current position in expression

    // Token values; they are also the row indexes into PRECTABLE
	final int EOL    = 0;
	final int VALUE  = 1;  
	final int OPAREN = 2;
	final int CPAREN = 3; 
	final int AND    = 4;
	final int OR     = 5;
	}

}
