/*
 * Exercises online play end to end by launching the server in stubs/ as a separate Java process
 * for the class's tests. Two Pool activities act as host and guest in one application, and the
 * test switches the secure device id before acting for each side. The game thread's online method
 * is called by hand to advance network handling one step at a time. A second test calls Internet's
 * request methods directly and checks the values each one parses from the answers.
 */
package com.lansalia.pool;

import static com.lansalia.pool.GameView.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.EditText;

import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// Online play: host, join and a shot that crosses, through Pool and Internet against the stand-in in stubs/
public class OnlineTest extends PoolTestBase {
	private static Process sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		// Starts the server from its source file with the same Java runtime, discarding its output
		// so the pipe cannot fill.
		sServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PoolServer.java")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls the server's port 80 up to 300 times, 100 ms apart (about 30 seconds), and returns
		// on the first connection that succeeds.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("www.poolserver.example", 80)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		sServer.destroy();
	}

	/**
	 * Both activities share one application, so the id must be switched before each side makes
	 * requests.
	 */
	private static void as(String deviceId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
	}

	private void join(String code) {
		((EditText) shadowOf(dialog()).getView()).setText(code);
		press("Join");
	}

	@Test
	public void hostJoinAndAShotThatCrosses() {
		as("host");
		start(true);
		GameView.GameThread host = t;
		// Button 13 is Host; one online step fetches the game code that the dialog then shows.
		tapButton(13);
		host.online();
		String code = Internet.getGameCode();
		assertTrue(message().startsWith("GAME CODE:\n" + code));
		press("Check Again");
		host.online();
		assertTrue(message().contains("has not joined"));
		// Kept because the guest's dialogs will replace it as the latest dialog; its positive
		// button is pressed later from the host side.
		android.app.AlertDialog waiting = dialog();

		// the other device: a wrong code once, then the right one
		as("guest");
		// start replaces mPool, mView and t, so the host activity is saved here to be restored for
		// the host's shot.
		Pool hostPool = mPool;
		start(true);
		GameView.GameThread guest = t;
		tapButton(14);
		join("0000");
		assertEquals("Could not join this game.", message());
		press("Retry");
		guest.online();
		join(code);
		guest.online();
		assertEquals(7, guest.getGameMode());

		as("host");
		// The host checks again through the dialog it was left on, then one online step reports
		// that the guest has joined.
		waiting.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		host.online();
		assertEquals("Your opponent has joined the game you started.", message());
		press("Play Now");
		host.online();
		assertEquals(3, host.getGameMode());

		// the host breaks; the shot is sent, and replays on the guest to the same table
		mPool = hostPool;
		mView = mPool.findViewById(R.id.gameview);
		t = host;
		drag(160, HEAD, 162, 440);
		host.online();
		settle();
		as("guest");
		t = guest;
		// The guest polls for the shot up to 3 * FPS times and stops as soon as it leaves mode 7.
		for (int i = 0; i < 3 * FPS && guest.getGameMode() == 7; i++)
			guest.online();
		assertTrue(guest.mMoving);
		assertFalse(guest.canShoot());
		settle();
		// A delta of 0 requires the replay to land every ball at exactly the host's coordinates.
		assertArrayEquals(host.mX, guest.mX, 0);
		assertArrayEquals(host.mY, guest.mY, 0);
		assertEquals(host.mTurn, guest.mTurn);

		// nothing more to receive; Back from the waiting screen leaves
		as("host");
		t = host;
		assertEquals(7, host.getGameMode());
		// With no shot to receive, 3 * FPS more steps leave the host waiting in mode 7 with
		// mCountdown at 3 * FPS.
		for (int i = 0; i < 3 * FPS; i++)
			host.online();
		assertEquals(7, host.getGameMode());
		assertEquals(3 * FPS, host.mCountdown);
		back();
		assertEquals(1, host.getGameMode());
		assertEquals(0, host.mOnline);
	}

	@Test
	public void internetParsesTheServersAnswers() {
		start(true);
		assertTrue(Internet.generateGameCode(mPool, "a", 1, false));
		String code = Internet.getGameCode();
		// joinGameStep1 returns 0 for an unknown code and 2 for the live game.
		assertEquals(0, Internet.joinGameStep1(mPool, "b", "no such game"));
		assertEquals(2, Internet.joinGameStep1(mPool, "b", code));
		assertFalse(Internet.checkForShot(mPool, "b", code));
		Internet.sendShot(mPool, "a", code, true, 1.5, -2.25, 160, 360);
		// A sent shot is read once: the next check returns false, and the getters return exactly
		// the values passed to sendShot.
		assertTrue(Internet.checkForShot(mPool, "b", code));
		assertTrue(Internet.getBackspin());
		assertEquals(1.5, Internet.getBallDX(), 0);
		assertEquals(-2.25, Internet.getBallDY(), 0);
		assertEquals(160, Internet.getBallX(), 0);
		assertEquals(360, Internet.getBallY(), 0);
		assertFalse(Internet.checkForShot(mPool, "b", code));

		// a game the server no longer knows: an empty page, and the host is asked to check again
		Internet.mGameCode = "4999";
		Internet.checkForOpponent(mPool, "a");
		assertTrue(message().contains("has not joined"));
	}
}
