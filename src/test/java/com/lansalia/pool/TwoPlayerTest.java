/*
 * Checks the two-player games and VS CPU: whose turn follows a shot, how fouls and the 8 and 9 are
 * judged, and how wins are recorded. Each test starts a game from its splash button, then gives
 * shots outcomes by hand with the base class's shot helper and checks mTurn, mScore, mGroup and
 * the result dialog. The last test lets the game thread's own frames run the computer's turn and
 * then checks which ball it hit first.
 */
package com.lansalia.pool;

import static com.lansalia.pool.GameView.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Two players and VS CPU: turns, fouls, the 8 Ball and 9 Ball rules, the computer's shot
public class TwoPlayerTest extends PoolTestBase {

	private void play(int game) {
		start(true);
		tapButton(game);
		// Checks mGame rather than the mode, since the game constant is the button index.
		assertEquals(game, t.mGame);
	}

	@Test
	public void firstToFourAndEightTurnsAndEnd() {
		play(FIRST4);
		shot(1, false, 1);
		assertEquals(1, t.mTurn);
		shot(2, false);
		assertEquals(2, t.mTurn);
		// Player 2 scratches while pocketing ball 2: the ball still scores, but the turn passes
		// back to player 1.
		shot(2, true, 2);
		assertEquals(1, t.mTurn);
		assertEquals(1, t.mScore[2]);
		// Three more balls bring player 1 to four, ending the game after 4 shots.
		shot(3, false, 3, 4, 5);
		assertEquals("Player 1 Wins!\nShots: 4", message());
		press("Main Menu");
		tapButton(16);
		assertEquals("First to 4:  Player 1 1,  Player 2 0", t.mLines[2]);
		pick("Clear First to 4");
		assertEquals("First to 4:  Player 1 0,  Player 2 0", t.mLines[2]);

		play(FIRST8);
		shot(1, false, 1, 2, 3, 4, 5, 6, 7);
		assertFalse(t.mOver);
		shot(8, false, 8);
		assertEquals("Player 1 Wins!\nShots: 2", message());
	}

	@Test
	public void eightBallGroupsFoulsAndTheEight() {
		play(EIGHTBALL);
		shot(1, false, 1);
		assertEquals(1, t.mTurn);
		assertEquals(0, t.mGroup[1]);
		// Player 1 pocketing ball 9 sets the groups: group 2 (stripes, per the status line) for
		// player 1 and group 1 for player 2.
		shot(9, false, 9);
		assertEquals(2, t.mGroup[1]);
		assertEquals(1, t.mGroup[2]);
		shot(2, false, 2);
		assertEquals(2, t.mTurn);
		assertTrue(t.status().contains("Player 2 to shoot   P1: Stripes   P2: Solids"));
		shot(3, false, 3);
		assertEquals(2, t.mTurn);
		// Player 2 pocketing the 8 before clearing its group hands player 1 the win.
		shot(4, false, 8);
		assertEquals("Player 1 Wins!\nShots: 5", message());
		assertEquals(1, t.myDbHelper.count(7, EIGHTBALL, 1));

		play(EIGHTBALL);
		// The 8 pocketed on the break with a scratch still counts as a win for player 1.
		shot(1, true, 8);
		assertEquals("Player 1 Wins!\nShots: 1", message());

		for (boolean scratch : new boolean[] { true, false }) {
			play(EIGHTBALL);
			t.mBreak = false;
			t.mGroup[1] = 1;
			t.mGroup[2] = 2;
			shot(1, false, 1, 2, 3, 4, 5, 6, 7);
			assertEquals(1, t.mTurn);
			// After player 1 clears group 1, the 8 wins, unless the cue ball is also pocketed,
			// which gives the win to player 2.
			shot(8, scratch, 8);
			assertEquals(scratch ? "Player 2 Wins!\nShots: 2" : "Player 1 Wins!\nShots: 2", message());
		}
	}

	@Test
	public void nineBallLowestFirstAndTheNine() {
		play(NINEBALL);
		assertTrue(t.mOn[9] && !t.mOn[10]);
		// Ball 1 is the lowest on the table, so pocketing ball 2 off it keeps the turn; hitting
		// ball 3 first pocketed nothing and passes the turn.
		shot(1, false, 2);
		assertEquals(1, t.mTurn);
		shot(3, false);
		assertEquals(2, t.mTurn);
		shot(1, false, 9);
		assertEquals("Player 2 Wins!\nShots: 3", message());
		play(NINEBALL);
		// The 9 pocketed after hitting ball 3 first, not the lowest ball, gives player 2 the win.
		shot(3, false, 9);
		assertEquals("Player 2 Wins!\nShots: 1", message());
	}

	@Test
	public void computerShootsAtABallItMayHit() {
		play(VSCPU);
		t.mBreak = false;
		t.mGroup[1] = 2;
		t.mGroup[2] = 1;
		// Player 2, the computer, holds group 1, and ball 1 is its only ball on the table.
		table(160, HEAD, 1, 9, 10);
		shot(1, false);
		assertEquals(2, t.mTurn);
		// A drag on the computer's turn starts nothing; within FPS + 1 frames the thread shoots
		// for it.
		drag(160, HEAD, 160, 440);
		assertFalse(t.mMoving);
		for (int i = 0; i <= FPS && !t.mMoving; i++)
			t.update();
		assertTrue(t.mMoving);
		settle();
		assertEquals(1, t.group(t.mFirstHit));

		t.mTurn = 1;
		table(160, HEAD, 8);
		shot(8, false, 8);
		assertEquals("You Win!\nShots: 3", message());
		assertEquals(1, t.myDbHelper.count(0, VSCPU, 1));
	}
}
