/*
 * Tests shooting and the settings menu through Pool's own handlers on a running one-player game.
 * Most tests set up balls with the base class's table helper, fire by drag or by calling shoot
 * with a fixed velocity, then run frames with settle and check positions, flags and counts. The
 * settings tests flip a toggle by picking its current menu title; because start builds a new
 * activity, they also check that a choice outlives the activity. The last two tests check the
 * rule-specific outcomes of the one-player games, using shot outcomes set by hand.
 */
package com.lansalia.pool;

import static com.lansalia.pool.GameView.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

// Shooting by touch, the settings, rules and Back, and the one-player rules
public class PlayTest extends PoolTestBase {

	/**
	 * Starts with the terms already accepted, taps the game's splash button and requires mode 3
	 * before the test goes on.
	 */
	private void play(int game) {
		start(true);
		tapButton(game);
		assertEquals(3, t.getGameMode());
	}

	// ball 1 on the line from the head spot to the top left pocket, the cue ball on the head spot
	private void lineUp() {
		// Only balls 1 and 2 stay on the table, and ball 2 keeps wherever the rack put it.
		table(160, HEAD, 1, 2);
		t.mX[1] = 56;
		t.mY[1] = 104;
	}

	@Test
	public void aTouchShotMovesAndPocketsABall() {
		play(MAKE15);
		lineUp();
		// The drag pulls down and right from the cue ball, and the cue ball ends above the head
		// line, so the shot goes away from the pull.
		drag(160, HEAD, 199, 456);
		assertTrue(t.mMoving);
		settle();
		assertFalse(t.mOn[1]);
		assertEquals(1, t.mShots);
		assertTrue(t.mY[0] < HEAD);
		assertFalse(t.getBreak());
	}

	@Test
	public void settingsHoldInANewActivity() {
		play(MAKE15);
		// Each title is the label the menu shows at that moment; picking it flips the setting, and
		// pick fails if no label matches exactly.
		String[] items = { "Aim Help: On", "Animations: On", "Flick: Off", "Sounds: On", "Drop Shadows: On", "Reface: On",
				"Friction: Normal", "Restitution: Normal" };
		for (String item : items)
			pick(item);
		play(MAKE15);
		assertFalse(t.getAimHelp() || t.getAnimations() || t.getSounds() || t.getDropshadows() || t.getReFace());
		assertTrue(t.getFlick());
		assertEquals(2, t.getFriction());
		assertEquals(2, t.getRestitution());
		// These exact titles exist only if the first picks changed the labels; each pick moves
		// friction and restitution from 2 to 0.
		pick("Friction: High");
		pick("Restitution: High");
		assertEquals(0, t.getFriction());
		assertEquals(0, t.getRestitution());
	}

	// distance rolled from a fixed start speed, and the speed off a cushion
	private double[] rollAndBounce() {
		// The first shot starts at (160, 300) going straight up at speed 3; the distance rolled is
		// the start y minus the final y.
		table(160, 300);
		t.shoot(0, -3);
		settle();
		double rolled = 300 - t.mY[0];
		table(100, 300);
		t.shoot(-4, 0);
		// Steps frame by frame until the leftward ball has come off the left cushion; the first
		// non-negative x speed is the rebound speed.
		while (t.mVX[0] < 0)
			t.step();
		return new double[] { rolled, t.mVX[0] };
	}

	@Test
	public void settingsGovernPlay() {
		play(MAKE15);
		double[] normal = rollAndBounce();
		pick("Friction: Normal");
		pick("Restitution: Normal");
		double[] high = rollAndBounce();
		assertTrue(high[0] < normal[0]);
		assertTrue(high[1] > normal[1]);

		ShadowSoundPool sounds = shadowOf(t.mSoundPool);
		lineUp();
		// The same velocity, (-2.6, -6.4), is used in every shot from the lineUp position.
		t.shoot(-130 / 50.0, -320 / 50.0);
		settle();
		assertTrue(sounds.wasResourcePlayed(R.raw.hit) && sounds.wasResourcePlayed(R.raw.inpocket));
		assertTrue(t.mSink[1] > 0);
		// reface: the aim turns to the nearest ball
		assertEquals(Math.atan2(t.mY[2] - t.mY[0], t.mX[2] - t.mX[0]), t.mAim, 1e-9);

		pick("Sounds: On");
		pick("Animations: On");
		pick("Reface: On");
		sounds.clearPlayed();
		lineUp();
		// The aim is set by hand so the test can check that, with reface off, nothing turns it.
		t.mAim = 1;
		t.shoot(-130 / 50.0, -320 / 50.0);
		settle();
		assertFalse(sounds.wasResourcePlayed(R.raw.hit));
		assertEquals(0, t.mSink[1]);
		assertEquals(1, t.mAim, 0);

		// flick: a swipe across the cue ball shoots the way it goes
		pick("Flick: Off");
		play(MAKE15);
		table(160, 300);
		drag(160, 300, 160, 250);
		assertTrue(t.mVY[0] < 0);
	}

	@Test
	public void backspinDrawsTheCueBallBack() {
		play(MAKE15);
		lineUp();
		// Tapping (80, 460) switches backspin on; shoot clears the flag, so the second shot from
		// the same spot has no spin.
		tap(80, 460);
		assertTrue(t.mBackspin);
		t.shoot(-130 / 50.0, -320 / 50.0);
		assertFalse(t.mBackspin);
		settle();
		// With backspin, the cue ball ends below y 200; without it, the same shot leaves it above
		// y 150.
		assertTrue(t.mY[0] > 200);
		lineUp();
		t.shoot(-130 / 50.0, -320 / 50.0);
		settle();
		assertTrue(t.mY[0] < 150);
	}

	@Test
	public void rulesAndTheBackDialog() {
		play(GOLD);
		pick("Rules");
		assertEquals(RULES[GOLD], message());
		press("OK");
		// Back with no shot taken keeps the game going; after one shot it offers Restart and Main
		// Menu instead.
		back();
		assertEquals(3, t.getGameMode());
		shot(1, false, 6);
		press("Restart");
		assertEquals(0, t.mShots);
		back();
		press("Main Menu");
		assertEquals(1, t.getGameMode());
	}

	@Test
	public void make8WinIsStoredAndEarnsAchievements() {
		play(MAKE8);
		// Seven balls in one shot and the 8 in the next give a two-shot win.
		shot(1, false, 1, 2, 3, 4, 5, 6, 7);
		assertFalse(t.mOver);
		shot(8, false, 8);
		assertEquals("Make 8", shadowOf(dialog()).getTitle());
		assertEquals("You Win!\nShots: 2", message());
		SharedPreferences a = RuntimeEnvironment.getApplication().getSharedPreferences("Achievements", Context.MODE_PRIVATE);
		for (int id : new int[] { 5, 19, 20, 24 })
			assertTrue("ach_" + id, a.getBoolean("ach_" + id, false));
		for (int id : new int[] { 22, 25, 16 })
			assertFalse("ach_" + id, a.getBoolean("ach_" + id, false));
		press("Play Again");
		shot(1, true, 15, 14, 13, 12, 11, 10, 9, 8, 7);
		assertTrue(a.getBoolean("ach_25", false));
		press("Main Menu");
		tapButton(15);
		assertEquals("Make 8: 2 shots", t.mLines[2].substring(0, 15));
		play(MAKE8);
		shot(1, false, 1, 2, 3, 4, 5, 6, 7, 8);
		assertTrue(a.getBoolean("ach_16", false));
	}

	@Test
	public void oneGameRulesPenaltiesAndLosses() {
		play(INORDER);
		// Hitting ball 2 first adds a penalty shot: one shot counts as 2.
		shot(2, false);
		assertEquals(2, t.mShots);
		shot(1, false, 1);
		assertEquals(3, t.mShots);
		// a scratch: a penalty, the cue ball back on the head line
		t.mOn[1] = true;
		shot(1, true, 1);
		assertEquals(5, t.mShots);
		assertTrue(t.mOn[0] && t.mY[0] == HEAD);

		play(SOLIDS);
		shot(9, false);
		assertEquals(2, t.mShots);
		shot(1, false, 1, 2, 3, 4, 5, 6, 7);
		// Once the seven solids are gone, hitting ball 9 first adds one shot, not two.
		shot(9, false);
		assertEquals(4, t.mShots);

		play(LAST8);
		shot(1, false, 8);
		assertEquals("You Lose.\nShots: 1", message());

		play(RUNTABLE);
		shot(1, false);
		assertFalse(t.mOver);
		shot(1, false);
		assertTrue(t.mOver);

		play(GOLD);
		// This single shot already counts as 3 shots.
		shot(1, false, 1, 6, 7);
		assertEquals(3, t.mShots);
		shot(1, true);
		assertEquals("You Lose.\nShots: 4", message());
		play(GOLD);
		shot(1, false, 1, 2, 3, 4, 5);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Achievements", Context.MODE_PRIVATE).getBoolean("ach_23", false));

		play(FLICK15);
		// The new activity starts with flick off, yet an upward swipe across the cue ball still
		// sends it upward in this game.
		assertFalse(t.getFlick());
		table(160, 300, 1);
		drag(160, 300, 160, 250);
		assertTrue(t.mVY[0] < 0);
	}
}
