/*
 * Checks the first start and the screens and dialogs reached from the splash through Pool's own
 * handlers. start(false) leaves the terms unaccepted, so the terms dialog appears, and its choice
 * decides whether the activity finishes. Buttons 15, 16 and 17 on the splash each open a score or
 * achievement view, and Back returns to mode 1. Scores are added straight through the thread's
 * database helper and read back through the screen lines and the helper's counts. The last test
 * checks that every R constant which the resources resolve by name carries the same id.
 */
package com.lansalia.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ListAdapter;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

// First start, terms, updates, the screens off the splash, scores and achievements
public class PoolTest extends PoolTestBase {

	@Test
	public void firstStartShowsTermsThenHelpThenSplash() {
		start(false);
		assertEquals("Terms of Use", org.robolectric.Shadows.shadowOf(dialog()).getTitle());
		assertEquals(2, t.getGameMode());
		press("Accept");
		// Five taps at the centre page through the help to the splash, mode 1; the second start
		// skips the terms because acceptance was stored.
		for (int page = 0; page < 5; page++)
			tap(160, 240);
		assertEquals(1, t.getGameMode());
		start(false);
		assertEquals(1, t.getGameMode());
	}

	@Test
	public void refusingTheTermsFinishes() {
		start(false);
		press("Refuse");
		assertTrue(mPool.isFinishing());
	}

	@Test
	public void splashMenuShowsTermsAndUpdates() {
		start(true);
		pick("View Terms");
		assertEquals("Terms of Use", org.robolectric.Shadows.shadowOf(dialog()).getTitle());
		press("Accept");
		pick("View Updates");
		assertTrue(message().contains("Gold Balls"));
	}

	@Test
	public void eachScreenOpensFromItsButtonAndBackLeaves() {
		start(true);
		// Each pair is a splash button and the mode it must open; Back from each returns to 1, and
		// Back from the splash finishes the activity.
		int[][] screens = { { 15, 4 }, { 16, 10 }, { 17, 18 } };
		for (int[] s : screens) {
			tapButton(s[0]);
			assertEquals(s[1], t.getGameMode());
			back();
			assertEquals(1, t.getGameMode());
		}
		back();
		assertTrue(mPool.isFinishing());
	}

	@Test
	public void clearingASlotClearsThatSlotAlone() {
		start(true);
		t.myDbHelper.addScore(0, 0, 1, 12);
		t.myDbHelper.addScore(5, 9, 1, 20);
		t.myDbHelper.addScore(6, 10, 2, 30);
		tapButton(15);
		// A best-score line ends with today's date in yyyy-MM-dd form.
		assertTrue(java.util.Arrays.asList(t.mLines).contains("Make 8: 12 shots, " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		back();
		tapButton(16);
		assertTrue(java.util.Arrays.asList(t.mLines).contains("First to 4:  Player 1 1,  Player 2 0"));
		pick("Clear First to 4");
		// Clearing First to 4 removes only the row counted by (5, 9, 1); the (6, 10, 2) row and
		// best(0) stay.
		assertEquals(0, t.myDbHelper.count(5, 9, 1));
		assertEquals(1, t.myDbHelper.count(6, 10, 2));
		assertEquals("12 shots", t.myDbHelper.best(0).substring(0, 8));
		back();
		tapButton(15);
		pick("Clear Best Scores");
		assertEquals("-", t.myDbHelper.best(0));
		assertEquals(1, t.myDbHelper.count(6, 10, 2));
	}

	@Test
	public void achievementsListShowsStoredFlags() {
		start(true);
		RuntimeEnvironment.getApplication().getSharedPreferences("Achievements", Context.MODE_PRIVATE).edit().putBoolean("ach_5", true).commit();
		tapButton(17);
		ListAdapter list = dialog().getListView().getAdapter();
		// With ach_5 stored, list row 6 is marked "+" while row 7 holds a blank.
		assertEquals("+", ((Map<?, ?>) list.getItem(6)).get("completed"));
		assertEquals(" ", ((Map<?, ?>) list.getItem(7)).get("completed"));
		press("Close");
		assertEquals(1, t.getGameMode());
	}

	@Test
	public void everyPinnedResourceHasItsRJavaId() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int pinned = 0;
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				// Styleable fields are skipped: they hold attribute arrays and indices rather than
				// resource ids. Others are looked up by name and type, and a 0 id means the
				// resources do not declare that name.
				int id = type == R.styleable.class ? 0 : res.getIdentifier(f.getName(), type.getSimpleName(), "com.lansalia.pool");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), id);
					pinned++;
				}
			}
		// Exactly 46 R fields must resolve by name and match.
		assertEquals(46, pinned);
		assertFalse(res.getString(R.string.menu_aimhelpon).isEmpty());
	}
}
