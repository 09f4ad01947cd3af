package com.ibm.di.plugin.pwsync.domino;

/**
 * Sample use of the Domino Communication Library: asks a running Domino
 * Proxy whether it is ready to synchronize, then asks it to synchronize
 * the password of the given user, and prints both answers.
 *
 * java com.ibm.di.plugin.pwsync.domino.DominoCommLibSample &lt;user id&gt; &lt;password&gt; [&lt;proxy port&gt;]
 */
public class DominoCommLibSample {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Usage: DominoCommLibSample <user id> <password> [<proxy port>]");
			// Exits with status 1 when the user id or the password is missing.
			System.exit(1);
		}
		// The proxy port is optional; without a third argument, null is passed in its place.
		DominoCommLib lib = new DominoCommLib(false, System.out, args.length > 2 ? args[2] : null);
		System.out.println("readyToSync: " + lib.readyToSync(args[0], args[1]));
		System.out.println("syncPass: " + lib.syncPass(args[0], args[1]));
	}
}
