package lotus.notes.addins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import lotus.notes.internal.MessageQueue;

/**
 * Stand-in for the Domino server's Java add-in host. Its main does what the
 * server's runjava command does: it loads the add-in class named on the
 * command line and starts it, then reads the server console from standard
 * input; a "quit" line makes the message queue answer ERR_MQ_QUITTING.
 * Status lines and log messages are printed to standard output.
 *
 * java lotus.notes.addins.JavaServerAddin &lt;add-in class&gt;
 */
public abstract class JavaServerAddin extends Thread {

	private HashMap mStatusLines = new HashMap();
	private int mNextStatusLine = 1;

	/**
	 * The add-in's body, run on its own thread.
	 */
	public abstract void runNotes();

	public final void run() {
		runNotes();
	}

	public synchronized int AddInCreateStatusLine(String name) {
		int handle = mNextStatusLine++;
		mStatusLines.put(new Integer(handle), name);
		return handle;
	}

	public synchronized void AddInSetStatusLine(int handle, String text) {
		// Prints a new line on each call, whereas the Domino server updates the add-in's line in
		// its task list.
		System.out.println(mStatusLines.get(new Integer(handle)) + ": " + text);
	}

	public synchronized void AddInDeleteStatusLine(int handle) {
		mStatusLines.remove(new Integer(handle));
	}

	public void AddInLogMessageText(String text, int errorCode) {
		System.out.println(text);
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.out.println("Usage: java lotus.notes.addins.JavaServerAddin <add-in class>");
			System.exit(1);
		}
		JavaServerAddin addin = (JavaServerAddin) Class.forName(args[0]).newInstance();
		Thread console = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().equalsIgnoreCase("quit")) {
							MessageQueue.quit();
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		};
		console.setDaemon(true);
		addin.start();
		console.start();
		addin.join();
	}
}
