/*
 * Keeps approval requests as serialized HashMap records, one file a request named by its ID, and
 * steps them through the approver stages read at init. init must run before anything else: it sets
 * the folder, the stage lists and the connection manager, and only then publishes the factory that
 * getInstance returns until uninit withdraws it. The instance methods are synchronized on the
 * factory, so for one factory the record files and lastId are read and written one call at a time.
 * A record keeps its stage as a 1-based string that stage() turns into an index into stages.
 */
package com.ibm.bim.wf.startup;

import com.ibm.bim.TidLogger;
import com.ibm.bim.TidUtilities;
import com.ibm.bim.servlet.ConfigInfo;
import com.ibm.bim.tuars.client.ConnectionManager;
import com.ibm.bim.tuars.client.Tuars;
import com.ibm.bim.tuars.common.TuarsException;
import com.ibm.bim.utils.SendMail;
import com.ibm.ras.RASIMessageLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The approval workflow of user registrations and self-care changes.
 *
 * A request is kept in the request database, the folder WkflowRequestDB,
 * as one file holding its serialized record. It starts at stage 1 and the
 * approvers of that stage are mailed; an approval moves it to the next
 * stage, or at the last one sends it to the user-administration server and
 * mails the requester; a rejection mails the requester the reason. Either
 * ends the request; a failure at the server keeps it, with its error, for
 * the approver.
 *
 * The approvers document (BpApprovers) holds BP elements with a NAME, one
 * sub-element per stage, each holding approver elements with an ID and an
 * EMAIL; BpTemplate names the BP used.
 */
public class WorkFlowFactory implements TimWorkFlow {

	private static String className = "WorkFlowFactory";
	private static RASIMessageLogger msgLogger = new TidLogger("servlet").getMsgLogger();

	/**
	 * Set by init and cleared by uninit; getInstance throws while it is null.
	 */
	private static WorkFlowFactory instance = null;

	/**
	 * Every file in this folder is read as a request record by getWorkFlowRequests.
	 */
	private File dbHome;
	/** one ArrayList a stage, of String[] {id, email} */
	private ArrayList stages;
	/**
	 * Taken from the TUA property as given; used only when a last-stage approval is applied.
	 */
	private ConnectionManager tua;
	/**
	 * The last ID handed out; each new ID is the clock or one more than this, whichever is larger,
	 * so IDs keep growing within a run even for two requests in one millisecond (clock 5000 and
	 * lastId 5000 gives 5001).
	 */
	private long lastId = 0;

	/**
	 * Looks the key up in the message bundle, falling back to the key itself, and fills its first
	 * placeholder with arg.
	 */
	private static String text(String key, Object arg) {
		String text = TidUtilities.getResourceBundleText(key, "com.ibm.bim.msg.TimMessages", key, null);
		return MessageFormat.format(text, new Object[] { arg });
	}

	/**
	 * Relative configured paths are resolved against the application home; absolute ones are kept.
	 */
	private static File homeFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(TidUtilities.getAppHomePath(), path);
	}

	/**
	 * The instance is published only after every check and read has passed, so a failing init
	 * leaves getInstance as it was, though dbHome of this object may already be changed.
	 */
	public synchronized void init(Hashtable props) throws WorkFlowException {
		String db = (String) props.get("DBHOME");
		if (db == null || db.length() == 0)
			throw new WorkFlowException(text("BIMD0001E", null));
		dbHome = homeFile(db);
		// The result of mkdirs is not checked; the isDirectory test below covers both a folder
		// that already existed and one that could not be made.
		dbHome.mkdirs();
		if (!dbHome.isDirectory())
			throw new WorkFlowException(text("BIMW0001E", null) + ": " + dbHome);
		String approvers = (String) props.get("BPAPPROVERS");
		if (approvers == null || approvers.length() == 0)
			throw new WorkFlowException(text("BIMW0021E", null));
		// A missing BPTEMPLATE gives a null name, which equals no NAME attribute, so readApprovers
		// ends with its no-BP error.
		stages = readApprovers(homeFile(approvers), (String) props.get("BPTEMPLATE"));
		tua = (ConnectionManager) props.get("TUA");
		instance = this;
	}

	/**
	 * Returns the stages of the first BP whose NAME matches, each a list of {lower-cased ID,
	 * email}; BPs after it are not checked, but each BP before it must have a NAME.
	 */
	private static ArrayList readApprovers(File file, String bpName) throws WorkFlowException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			NodeList bps = root.getElementsByTagName("BP");
			for (int i = 0; i < bps.getLength(); i++) {
				Element bp = (Element) bps.item(i);
				if (bp.getAttribute("NAME").length() == 0)
					throw new WorkFlowException(text("BIMW0028E", null));
				if (!bp.getAttribute("NAME").equals(bpName))
					continue;
				ArrayList stages = new ArrayList();
				// Each element child of the BP is one stage, in document order, whatever its tag;
				// text and comment nodes are skipped.
				for (Node n = bp.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() != Node.ELEMENT_NODE)
						continue;
					ArrayList stage = new ArrayList();
					// Approvers are found at any depth below the stage element, and a stage with
					// none is kept as an empty list.
					NodeList approvers = ((Element) n).getElementsByTagName("approver");
					for (int j = 0; j < approvers.getLength(); j++) {
						Element a = (Element) approvers.item(j);
						if (a.getAttribute("ID").length() == 0)
							throw new WorkFlowException(text("BIMW0033E", null));
						if (a.getAttribute("EMAIL").length() == 0)
							throw new WorkFlowException(text("BIMW0035E", null));
						// The ID is lower-cased so getWorkFlowRequests can match approver IDs
						// without regard to case.
						stage.add(new String[] { a.getAttribute("ID").toLowerCase(), a.getAttribute("EMAIL") });
					}
					stages.add(stage);
				}
				if (stages.isEmpty())
					throw new WorkFlowException(text("BIMW0029E", null));
				return stages;
			}
			throw new WorkFlowException(text("BIMW0030E", "no BP named " + bpName));
		} catch (WorkFlowException e) {
			throw e;
		} catch (Exception e) {
			throw new WorkFlowException(text("BIMW0030E", e.toString()));
		}
	}

	public synchronized void uninit() {
		if (instance == this)
			instance = null;
	}

	public static synchronized WorkFlowFactory getInstance() throws WorkFlowException {
		if (instance == null)
			throw new WorkFlowException(text("BIMW0020E", null));
		return instance;
	}

	/**
	 * Queues a new request at stage 1 and mails its approvers.
	 */
	public synchronized boolean createWorkFlowRequest(String type, HashMap tuaAttrs, String notifyEmail,
		String userName, Locale locale, String requester, String tuaProfile) throws WorkFlowException {
		if (!"userRegistration".equals(type) && !"selfCare".equals(type))
			throw new WorkFlowException(text("BIMW0037E", type));
		if (locale == null)
			throw new WorkFlowException(text("BIMW0017E", null));
		// Stored as a decimal string that also names the record's file.
		lastId = Math.max(System.currentTimeMillis(), lastId + 1);
		HashMap record = new HashMap();
		record.put("REQUESTID", String.valueOf(lastId));
		record.put("REQUESTYPE", type);
		record.put("STAGE", "1");
		record.put("USERNAME", userName);
		record.put("TUATTRS", tuaAttrs);
		// A null notify address is kept as empty, which gives send no recipient to add.
		record.put("EMAIL", notifyEmail == null ? "" : notifyEmail);
		record.put("LOCALE", locale);
		record.put("REQUESTER", requester);
		record.put("PROFILE", tuaProfile);
		// Records start with error state 0 and an empty message so the error keys are present from
		// the start.
		setError(record, 0, "");
		// Saved before mailing: send only logs a failed mail, so the request stays queued and true
		// is returned either way.
		save(record);
		mailApprovers(record);
		return true;
	}

	private static void setError(HashMap record, int state, String msg) {
		record.put("Request_Error_State", new Integer(state));
		record.put("Request_Error_State_Msg", msg);
	}

	private File file(String requestId) {
		return new File(dbHome, requestId);
	}

	/**
	 * Overwrites the whole record file; every value in the record, including the attribute map,
	 * must be serializable or the write fails with BIMW0012E.
	 */
	private void save(HashMap record) throws WorkFlowException {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file((String) record.get("REQUESTID"))));
			out.writeObject(record);
			out.close();
		} catch (Exception e) {
			throw new WorkFlowException(text("BIMW0012E", null) + ": " + e);
		}
	}

	/**
	 * A null ID or one with no file gives BIMW0003E naming the ID; a file that can't be read back
	 * gives BIMW0014E.
	 */
	private HashMap load(String requestId) throws WorkFlowException {
		if (requestId == null || !file(requestId).isFile())
			throw new WorkFlowException(text("BIMW0003E", requestId));
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(requestId)));
			HashMap record = (HashMap) in.readObject();
			in.close();
			return record;
		} catch (Exception e) {
			throw new WorkFlowException(text("BIMW0014E", null) + ": " + e);
		}
	}

	private ArrayList stage(HashMap record) {
		// STAGE "1" selects index 0 of stages.
		int stage = Integer.parseInt((String) record.get("STAGE"));
		return (ArrayList) stages.get(stage - 1);
	}

	/**
	 * Mails the approvers of the request's current stage.
	 */
	private void mailApprovers(HashMap record) {
		Locale loc = (Locale) record.get("LOCALE");
		// The (#) marker in the approval text becomes the request ID in brackets, for example
		// (5001); the server URL is joined to signOn.jsp with no separator added.
		String text = SendMail.getText(ConfigInfo.getWkflowApprovalText(), loc).replace("(#)", "(" + record.get("REQUESTID") + ")");
		if (ConfigInfo.getServerURL() != null)
			text += ConfigInfo.getServerURL() + "signOn.jsp\n";
		// Each approver of the stage gets a separate mail.
		for (Iterator it = stage(record).iterator(); it.hasNext();) {
			SendMail.send(((String[]) it.next())[1], SendMail.getText(ConfigInfo.getWkflowApprovalSubject(), loc), text);
		}
	}

	/**
	 * Mails the requester that the request was approved or rejected.
	 */
	private void mailRequester(HashMap record, String textKey, String reason) {
		Locale loc = (Locale) record.get("LOCALE");
		String text = SendMail.getText(textKey, loc).replace("(#)", "(" + record.get("REQUESTID") + ")");
		if (reason != null && reason.length() > 0)
			text += "\n" + reason;
		SendMail.send((String) record.get("EMAIL"), SendMail.getText(ConfigInfo.getWkflowNotifySubject(), loc), text);
	}

	/**
	 * Scans every record file, sorted by name, and returns the stored records whose current stage
	 * lists the approver, each at most once because of the break; one unreadable file makes the
	 * whole call fail.
	 */
	public synchronized ArrayList getWorkFlowRequests(String approverId) throws WorkFlowException {
		if (approverId == null)
			throw new WorkFlowException(text("BIMW0039E", null));
		ArrayList requests = new ArrayList();
		String[] ids = dbHome.list();
		// IDs of equal length sort by value as strings, so requests come in creation order.
		Arrays.sort(ids);
		for (int i = 0; i < ids.length; i++) {
			HashMap record = load(ids[i]);
			for (Iterator it = stage(record).iterator(); it.hasNext();) {
				if (((String[]) it.next())[0].equals(approverId.toLowerCase())) {
					requests.add(record);
					break;
				}
			}
		}
		return requests;
	}

	/**
	 * Replaces the stored attributes at whatever stage the request is in; the stage and error
	 * state are kept.
	 */
	public synchronized void updateRequestAttrs(String requestId, HashMap tuaAttrs) throws WorkFlowException {
		if (tuaAttrs == null)
			throw new WorkFlowException(text("BIMD0021E", null));
		HashMap record = load(requestId);
		record.put("TUATTRS", tuaAttrs);
		save(record);
	}

	public synchronized void setWorkFlowRequest(String requestId, int stage, boolean approved, HashMap tuaAttrs,
		Object reserved1, Object reserved2, String reason) throws WorkFlowException {
		HashMap record = load(requestId);
		// The stage sent by the caller must equal the stored one, so a decision made on a page
		// shown at an earlier stage is refused.
		if (stage != Integer.parseInt((String) record.get("STAGE")))
			throw new WorkFlowException(text("BIMD0019E", null));
		// Null or empty attributes keep the stored ones.
		if (tuaAttrs != null && !tuaAttrs.isEmpty())
			record.put("TUATTRS", tuaAttrs);
		if (!approved) {
			mailRequester(record, ConfigInfo.getWkflowRejectNotifyText(), reason);
			file(requestId).delete();
		} else if (stage < stages.size()) {
			record.put("STAGE", String.valueOf(stage + 1));
			setError(record, 0, "");
			save(record);
			mailApprovers(record);
		} else {
			try {
				// Applied as the original requester, in the request's locale.
				Tuars tuars = new Tuars(tua, (String) record.get("REQUESTER"), (Locale) record.get("LOCALE"));
				HashMap attrs = (HashMap) record.get("TUATTRS");
				if ("userRegistration".equals(record.get("REQUESTYPE")))
					tuars.createUser((String) record.get("PROFILE"), attrs);
				else
					tuars.modifyUser((String) record.get("PROFILE"), (String) record.get("USERNAME"), attrs);
			} catch (TuarsException e) {
				msgLogger.message(4L, className, "setWorkFlowRequest", "BIMW0054E", e.getMessage());
				// Error state 1 with the server's message is saved and the request stays at its
				// stage, so the approver sees the error and can decide again.
				setError(record, 1, e.getMessage());
				save(record);
				return;
			}
			// The requester is mailed and the record deleted only after the server call succeeded.
			mailRequester(record, ConfigInfo.getWkflowApproveNotifyText(), null);
			file(requestId).delete();
		}
	}
}
