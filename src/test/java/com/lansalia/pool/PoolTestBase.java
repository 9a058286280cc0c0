/*
 * Supplies the helpers every Pool test uses: it builds the activity through its full lifecycle and
 * drives it only through its touch, menu, key and dialog entry points, draining the main looper
 * after each action. Touch coordinates are given in a 320 by 480 layout and scaled to the display.
 * The fields mPool, mView and t point at the most recent activity and are replaced by each start,
 * so a test that switches between two activities must reset them itself. shot, table and settle
 * reach into the game thread's fields to set a position or an outcome and then let the thread
 * judge it.
 */
package com.lansalia.pool;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

// Builds Pool as the system does and drives it through its own touch, menu and key handlers
@RunWith(RobolectricTestRunner.class)
public abstract class PoolTestBase {
	Pool mPool;
	GameView mView;
	GameView.GameThread t;

	/**
	 * Writes the same acceptance key, in the same preferences, that the terms dialog checks, so
	 * the dialog is skipped when accepted is true.
	 */
	void start(boolean accepted) {
		if (accepted)
			RuntimeEnvironment.getApplication().getSharedPreferences(Pool.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("eula.accepted", true).commit();
		mPool = Robolectric.buildActivity(Pool.class).setup().get();
		mView = mPool.findViewById(R.id.gameview);
		t = mView.getThread();
	}

	void touch(int action, double x, double y) {
		DisplayMetrics dm = mPool.getResources().getDisplayMetrics();
		// The 320x480 layout is scaled by the smaller ratio; on a 480x800 display s is 1.5, so
		// (160, 240) becomes (240, 360).
		float s = Math.min(dm.widthPixels / 320f, dm.heightPixels / 480f);
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, (float) x * s, (float) y * s, 0);
		mView.dispatchTouchEvent(e);
		idle();
	}

	void tap(double x, double y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	// a splash button: the games 0 to 12, then Host, Join, Best Scores, 2P Scores, Achievements
	void tapButton(int b) {
		// Nine buttons to a column, 155 apart: button 13 is column 1, row 4, tapped at (235, 264).
		tap(80 + (b / 9) * 155, 88 + (b % 9) * 44);
	}

	void drag(double x1, double y1, double x2, double y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		// Five moves, the fifth landing on (x2, y2), then the up event there.
		for (int i = 1; i <= 5; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	void pick(String title) {
		RoboMenu menu = new RoboMenu(mPool);
		mPool.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				mPool.onOptionsItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	void back() {
		mPool.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	AlertDialog dialog() {
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test when the latest dialog is missing or dismissed rather than returning
		// null.
		assertTrue("a dialog shows", d != null && d.isShowing());
		return d;
	}

	String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	void press(String text) {
		AlertDialog d = dialog();
		// Buttons -1 to -3 are the positive, negative and neutral buttons, matched by exact text.
		for (int b = -1; b >= -3; b--) {
			Button button = d.getButton(b);
			if (button != null && button.getText().toString().equals(text)) {
				button.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	// runs the thread's frames until the balls stop
	void settle() {
		// Caps the run at 5000 frames so a shot that never settles cannot hang the test.
		for (int i = 0; i < 5000 && t.mMoving; i++)
			t.update();
		idle();
	}

	// a shot whose outcome is set by hand, judged as the thread judges a real one
	void shot(int firstHit, boolean scratch, int... pots) {
		// A zero-speed shot starts a turn; first hit, pots and the cue ball's state are then
		// overwritten before any frame runs.
		t.shoot(0, 0);
		t.mFirstHit = firstHit;
		for (int b : pots) {
			t.mOn[b] = false;
			t.mShotPots.add(b);
			// Each pocketed ball is recorded three ways, off the table, in the shot's pot list and
			// as bit b of the mask, so ball 8 sets 256.
			t.mPotMask |= 1 << b;
		}
		t.mOn[0] = !scratch;
		settle();
	}

	// only these balls on the table, the cue ball at (x, y)
	void table(double x, double y, int... balls) {
		// Every ball is cleared first; only the listed balls and the cue ball are put back, and
		// the listed balls keep their old positions.
		java.util.Arrays.fill(t.mOn, false);
		for (int b : balls)
			t.mOn[b] = true;
		t.mOn[0] = true;
		t.mX[0] = x;
		t.mY[0] = y;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
