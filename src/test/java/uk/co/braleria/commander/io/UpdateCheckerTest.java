/*
 * Runs UpdateChecker.getUpdatesAction against a local UpdateServer, reached through the
 * commanderbond.updateurl system property. It checks the result for a server whose latest is not
 * newer, for one whose latest is newer, and for a port where nothing listens. The property is
 * cleared after each test so other code reads its usual URL again.
 */
package uk.co.braleria.commander.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;

import javax.swing.Action;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;

import updateserver.UpdateServer;

public class UpdateCheckerTest {

	@AfterEach
	public void clearUrl() {
		System.clearProperty("commanderbond.updateurl");
	}

	/** what Main does at start: no action when the server's latest is not newer, the green "newer" action when it is */
	@Test
	public void checkAgainstStandInServer() throws Exception {
		// Port 0 lets the server choose a free port, which is read back from its address for the
		// URL.
		HttpServer notNewer = UpdateServer.start(0, "19700101");
		try {
			pointAt(notNewer.getAddress().getPort());
			assertNull(new UpdateChecker().getUpdatesAction(null));
		} finally {
			notNewer.stop(0);
		}
		HttpServer newer = UpdateServer.start(0, "99991231");
		try {
			pointAt(newer.getAddress().getPort());
			Action a = new UpdateChecker().getUpdatesAction(null);
			assertEquals("A Newer version is available! click here for details", a.getValue(Action.SHORT_DESCRIPTION));
		} finally {
			newer.stop(0);
		}
	}

	@Test
	@Timeout(10)
	public void noServerGivesTheErrorAction() throws Exception {
		// Binding and then closing a ServerSocket gives a port that is very likely free, so the
		// connection should be refused. The timeout caps the test at ten seconds if the check
		// hangs instead.
		ServerSocket ss = new ServerSocket(0);
		int closedPort = ss.getLocalPort();
		ss.close();
		pointAt(closedPort);
		Action a = new UpdateChecker().getUpdatesAction(null);
		assertEquals("Error connecting to server for update info, click here for details", a.getValue(Action.SHORT_DESCRIPTION));
	}

	private static void pointAt(int port) {
		// The URL joins the loopback address, the port and the server's PATH.
		System.setProperty("commanderbond.updateurl", "http://127.0.0.1:" + port + UpdateServer.PATH);
	}
}
