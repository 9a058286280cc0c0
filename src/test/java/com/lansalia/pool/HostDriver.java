/*
 * Runs Pool under Robolectric as an interactive host: it builds and resumes the activity, invokes
 * the game view's surface callbacks with the display size, then reads commands from stdin and
 * prints what each one changed. Every command goes through the same handlers the system would
 * call: touch dispatch, the options menu, the Back key and the buttons of the latest AlertDialog.
 * After each command the main looper is drained so that posted work, such as dialogs, has run
 * before the next line is read. The loop ends on end of input, on quit, or when the activity
 * finishes, and then the game thread is interrupted.
 */
package com.lansalia.pool;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

// Hosts Pool as the system would: builds it, creates its surface, then runs one command a line from stdin
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostDriver {
	/**
	 * Set once in host and used by every command; mMenu is rebuilt for each menu or pick command.
	 */
	private Pool mPool;
	private GameView mView;
	private RoboMenu mMenu;

	@Test
	public void host() throws Exception {
		// The device id comes from the pool.aid system property, defaulting to device1, so
		// separate runs can present different ids.
		Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, System.getProperty("pool.aid", "device1"));
		mPool = Robolectric.buildActivity(Pool.class).setup().get();
		mView = mPool.findViewById(R.id.gameview);
		DisplayMetrics dm = mPool.getResources().getDisplayMetrics();
		// The surface callbacks are called by hand, created before changed, so the view gets the
		// full display size in pixels.
		mView.surfaceCreated(mView.getHolder());
		mView.surfaceChanged(mView.getHolder(), PixelFormat.RGBA_8888, dm.widthPixels, dm.heightPixels);
		idle();
		System.out.println("screen " + dm.widthPixels + "x" + dm.heightPixels + ", mode " + mView.getThread().getGameMode());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			// Splits off the command word; for "pick View Terms", w[0] is "pick" and rest is "View
			// Terms". A blank line gives w[0] empty, which falls to the help text.
			String[] w = line.trim().split("\\s+");
			String rest = line.trim().substring(w[0].length()).trim();
			// Runtime errors, such as a missing argument or a bad number, are printed and the loop
			// goes on; checked exceptions, such as a file that cannot be opened by screen, end the
			// run.
			try {
				command(w, rest);
			} catch (RuntimeException e) {
				System.out.println("error: " + e);
			}
			// Draining the looper after every command lets dialogs and other posted work appear
			// before the next command or the finish check.
			idle();
			if (mPool.isFinishing()) {
				System.out.println("the activity finished");
				break;
			}
		}
		// Interrupts the game thread once no more commands will be read.
		mView.getThread().interrupt();
	}

	private void command(String[] w, String rest) throws Exception {
		switch (w[0]) {
		case "tap":
			// Unlike PoolTestBase, these coordinates are raw screen pixels and are not scaled from
			// a 320x480 layout.
			touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
			touch(MotionEvent.ACTION_UP, w[1], w[2]);
			System.out.println("mode " + mView.getThread().getGameMode());
			break;
		case "drag":
			float x1 = Float.parseFloat(w[1]), y1 = Float.parseFloat(w[2]), x2 = Float.parseFloat(w[3]), y2 = Float.parseFloat(w[4]);
			touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
			// Ten evenly spaced moves; with i = 10 the last move lands exactly on (x2, y2) before
			// the up event.
			for (int i = 1; i <= 10; i++)
				touch(MotionEvent.ACTION_MOVE, "" + (x1 + (x2 - x1) * i / 10), "" + (y1 + (y2 - y1) * i / 10));
			touch(MotionEvent.ACTION_UP, w[3], w[4]);
			System.out.println("mode " + mView.getThread().getGameMode());
			break;
		case "menu":
			// A fresh menu is filled by onPrepareOptionsMenu each time, so its items reflect the
			// current mode.
			mMenu = new RoboMenu(mPool);
			mPool.onPrepareOptionsMenu(mMenu);
			for (int i = 0; i < mMenu.size(); i++)
				System.out.println("  " + mMenu.getItem(i).getTitle());
			break;
		case "pick":
			mMenu = new RoboMenu(mPool);
			mPool.onPrepareOptionsMenu(mMenu);
			for (int i = 0; i < mMenu.size(); i++) {
				MenuItem item = mMenu.getItem(i);
				// Titles are matched ignoring case, so "pick view terms" works.
				if (item.getTitle().toString().equalsIgnoreCase(rest)) {
					mPool.onOptionsItemSelected(item);
					System.out.println("picked " + item.getTitle());
					return;
				}
			}
			System.out.println("no item " + rest);
			break;
		case "back":
			mPool.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			System.out.println("mode " + mView.getThread().getGameMode());
			break;
		case "dialog":
			AlertDialog d = dialog();
			if (d == null) {
				System.out.println("no dialog");
				break;
			}
			System.out.println("title: " + shadowOf(d).getTitle());
			System.out.println("message: " + shadowOf(d).getMessage());
			ListAdapter a = d.getListView() == null ? null : d.getListView().getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++)
				System.out.println("  item: " + a.getItem(i));
			// Button ids -1, -2 and -3 are AlertDialog's positive, negative and neutral buttons;
			// only visible ones are listed.
			for (int b = -1; b >= -3; b--)
				if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE)
					System.out.println("  button: " + d.getButton(b).getText());
			break;
		case "press":
			d = dialog();
			for (int b = -1; d != null && b >= -3; b--) {
				Button button = d.getButton(b);
				if (button != null && button.getVisibility() == View.VISIBLE && button.getText().toString().equalsIgnoreCase(rest)) {
					button.performClick();
					System.out.println("pressed " + rest);
					return;
				}
			}
			System.out.println("no button " + rest);
			break;
		case "type":
			d = dialog();
			// Typing works only when the dialog's custom view is an EditText, as on the join-code
			// prompt.
			if (d != null && shadowOf(d).getView() instanceof EditText) {
				((EditText) shadowOf(d).getView()).setText(rest);
				System.out.println("typed " + rest);
			} else
				System.out.println("no text field");
			break;
		case "wait":
			// Waits in real time, draining the main looper every 10 ms so callbacks posted
			// meanwhile still run.
			long end = System.currentTimeMillis() + Long.parseLong(w[1]);
			while (System.currentTimeMillis() < end) {
				idle();
				Thread.sleep(10);
			}
			mode();
			break;
		case "screen":
			DisplayMetrics dm = mPool.getResources().getDisplayMetrics();
			// Renders one frame off screen through the thread's doDraw into a bitmap of display
			// size; the quality value is ignored for PNG.
			Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			mView.getThread().doDraw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("wrote " + w[1]);
			break;
		case "mode":
			mode();
			break;
		default:
			System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, menu, pick TITLE, back, dialog, press TEXT, type TEXT, wait MS, screen FILE.png, mode, quit");
		}
	}

	// the mode, and in play the status line
	private void mode() {
		GameView.GameThread t = mView.getThread();
		// A status line is appended only in modes 3 and 7.
		System.out.println("mode " + t.getGameMode() + (t.getGameMode() == 3 || t.getGameMode() == 7 ? ": " + t.status() : ""));
	}

	private void touch(int action, String x, String y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		mView.dispatchTouchEvent(e);
		e.recycle();
	}

	private AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown or the latest one has been dismissed, so an
		// older dialog is never returned.
		return d != null && d.isShowing() ? d : null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
