package lotus.notes.internal;

/**
 * Stand-in for the Domino server's message queue, as a server add-in uses it.
 * No messages are ever posted to it: get waits out its timeout, and once the
 * server console has been told to quit (see JavaServerAddin.main) every get
 * answers ERR_MQ_QUITTING.
 */
public class MessageQueue {

	private static final int ERR_MQ_TIMEOUT = 1024 + 95;
	private static final int ERR_MQ_EMPTY = 1024 + 100;
	private static final int ERR_MQ_QUITTING = 1024 + 102;

	private static boolean sQuitting = false;

	/**
	 * Called by the server console when a quit command is entered.
	 */
	public static synchronized void quit() {
		sQuitting = true;
	}

	private static synchronized boolean quitting() {
		return sQuitting;
	}

	public int create(String name, int quota, int options) {
		// Creates no queue and always answers 0, whereas Domino creates the named queue.
		return 0;
	}

	public int open(String name, int options) {
		return 0;
	}

	/**
	 * Waits up to timeout milliseconds when wait is non-zero.
	 * @return ERR_MQ_QUITTING once the server is quitting, else the
	 * timeout or empty-queue code: no message ever arrives.
	 */
	public int get(StringBuffer message, int maxLength, int wait, int timeout) {
		if (quitting())
			return ERR_MQ_QUITTING;
		if (wait == 0)
			return ERR_MQ_EMPTY;
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
		}
		return quitting() ? ERR_MQ_QUITTING : ERR_MQ_TIMEOUT;
	}

	public void close(int options) {
	}
}
