/*
 * Runs a pool game on a SurfaceView whose GameThread loops at a fixed frame rate: each frame it
 * first advances the online set-up or shot exchange, then, holding its own lock, steps the physics
 * and draws. Touch callbacks and dialog buttons call synchronized methods on the same thread
 * object, so they run between frames rather than during a frame's update and draw. A shot sets the
 * cue ball's velocity; update steps the balls until all stop, then judge applies the current
 * game's rules and may call endGame, which writes a DbHelper row, awards achievements and posts a
 * result dialog to the main thread. The integer mMode selects which screen doDraw renders and how
 * a touch is handled.
 */
package com.lansalia.pool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

// The game's surface. Its thread runs the menus, the table and the rules.
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// the table, in the logical 320x480 screen
	static final double BALL = 8, LEFT = 30, RIGHT = 290, TOP = 40, BOTTOM = 440, HEAD = 360, POCKET = 15, MAXV = 10;
	/**
	 * The six pocket centres are the four corners plus two side pockets at y 240, set 2 units
	 * outside the side cushions; step pockets a ball whose centre comes within POCKET of any of
	 * them.
	 */
	static final double[][] POCKETS = { { LEFT, TOP }, { RIGHT, TOP }, { LEFT - 2, 240 }, { RIGHT + 2, 240 }, { LEFT, BOTTOM }, { RIGHT, BOTTOM } };
	// friction (slowing per step) and restitution, low, normal and high
	static final double[] FRICTION = { 0.012, 0.02, 0.035 }, RESTITUTION = { 0.7, 0.85, 0.95 };
	/**
	 * Each frame of FRAME_MS runs up to STEPS physics steps, and FPS converts seconds to frames
	 * for the waits, e.g. 3 * FPS = 90 frames, about 3 seconds at 33 ms each.
	 */
	static final int STEPS = 4, FRAME_MS = 33, FPS = 30;

	/**
	 * Game ids index GAMES and RULES, and their order is relied on: ids up to GOLD are one-player,
	 * VS CPU is scored against "you", ids above it are two-player, and ids 0 to 12 are also the
	 * splash button numbers.
	 */
	static final int MAKE8 = 0, MAKE15 = 1, INORDER = 2, SOLIDS = 3, LAST8 = 4, RUNTABLE = 5, FLICK15 = 6, GOLD = 7,
			VSCPU = 8, FIRST4 = 9, FIRST8 = 10, EIGHTBALL = 11, NINEBALL = 12, ONLINE = 13;
	/**
	 * Indexed by game id; setGameMode(10) also reads entries 9 to 12 through slot + 4.
	 */
	static final String[] GAMES = { "Make 8", "Make 15", "In Order", "Solids 1st", "8 Last", "Run Table", "Flick 15s",
			"Gold Balls", "VS CPU", "First to 4", "First to 8", "8 Ball", "9 Ball", "Online 8 Ball" };
	// the splash buttons: the games 0 to 12, then these
	static final String[] BUTTONS = { "Host Game", "Join Game", "Best Scores", "2P Scores", "Achievements" };
	/**
	 * Indexed by game id for showRules, so it must keep the same length and order as GAMES.
	 */
	static final String[] RULES = { "Pocket any 8 balls in as few shots as you can. A scratch costs a penalty shot.",
			"Pocket all 15 balls in as few shots as you can. A scratch costs a penalty shot.",
			"Pocket all 15. Hit the lowest ball on the table first, or take a penalty shot. A scratch costs a penalty shot.",
			"Pocket all 15. While a solid (1-7) is left, hit a solid first, or take a penalty shot.",
			"Pocket all 15, the 8 last: the 8 down before the last other ball loses.",
			"Pocket all 15. After the break, a shot that pockets nothing loses.",
			"Pocket all 15, flicking the cue ball whatever the setting.",
			"Pocket the 5 gold balls. Each red pocketed costs a penalty shot; a scratch loses.",
			"8 Ball against the computer, which plays Player 2.",
			"Two players. Every ball counts for the shooter; first to 4 wins. A ball keeps the turn, a scratch passes it.",
			"Two players. Every ball counts for the shooter; first to 8 wins. A ball keeps the turn, a scratch passes it.",
			"Open table until a player pockets a group (solids or stripes) after the break. Hit your own group first; "
					+ "a scratch or another group first is a foul and passes the turn. Clear your group, then pocket the 8 to win; "
					+ "the 8 early or with a scratch loses. The 8 on the break wins.",
			"Balls 1 to 9. Hit the lowest ball first. The 9 on a legal shot wins, on a foul loses.",
			"8 Ball against a player online." };
	/**
	 * Each row is one help page of lines that doDraw shows through mLines; each tap in mode 2
	 * moves to the next row.
	 */
	static final String[][] HELP = { { "Help 1/5: Aim", "", "Touch the table away from the cue ball:", "the aim turns toward your finger." },
			{ "Help 2/5: Shoot", "", "Put a finger on the cue ball and drag", "back: the farther, the harder.", "Lift the finger to shoot." },
			{ "Help 3/5: Flick", "", "With Flick on (menu), swipe across the", "cue ball: the swipe's speed and", "direction make the shot." },
			{ "Help 4/5: Backspin", "", "Tap Backspin below the table before a", "shot: the cue ball draws back after", "it hits a ball." },
			{ "Help 5/5: Menu", "", "The menu key holds the settings, the", "rules, this help and the main menu.", "", "Tap to go on." } };
	/**
	 * Indexed by ball number for 0 to 8; stripes 9 to 15 reuse the colour of b - 8, and drawBall
	 * adds their white band.
	 */
	static final int[] COLORS = { Color.WHITE, 0xFFFFD600, 0xFF1565C0, 0xFFD32F2F, 0xFF6A1B9A, 0xFFEF6C00, 0xFF2E7D32,
			0xFF6D1B1B, Color.BLACK };

	private GameThread mThread;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// The thread is built before the surface exists and starts only once surfaceCreated fires.
		mThread = new GameThread(getHolder(), context);
		setFocusable(true);
	}

	public GameThread getThread() {
		return mThread;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A Java Thread can be started only once, so a surface recreated later must not call start
		// again, which would throw IllegalThreadStateException.
		if (mThread.getState() == Thread.State.NEW)
			mThread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mThread.setSurfaceSizeNew(width, height, getResources().getDisplayMetrics().density);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	class GameThread extends Thread {
		DbHelper myDbHelper;
		private SurfaceHolder mSurfaceHolder;
		private Context mContext;
		/**
		 * Dialogs and online prompts are posted through this main-looper handler, because the game
		 * thread cannot show views itself.
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper());
		private SharedPreferences mPrefs;
		SoundPool mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		private int mSoundHit, mSoundPocket, mSoundDing;
		private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float mScale = 1;

		// settings
		private boolean mAimHelp, mAnimations, mFlick, mSounds, mDropshadows, mReFace;
		private int mFriction, mRestitution;

		// modes: 1 splash, 2 help, 3 play, 4 best scores, 6 online set-up, 7 online waiting, 10 two-player scores, 18 achievements
		private int mMode = 1, mHelpPage, mHelpReturn = 1;
		/**
		 * Text drawn by doDraw in every mode except 1, 3 and 7; null entries leave a blank row.
		 */
		String[] mLines = {};

		// the balls, by number; 0 is the cue ball
		double[] mX = new double[16], mY = new double[16], mVX = new double[16], mVY = new double[16];
		/**
		 * A ball is on the table while mOn is true; pocket clears it and judge reads a cleared cue
		 * ball as a scratch.
		 */
		boolean[] mOn = new boolean[16];
		/**
		 * mSink counts the remaining frames of a pocketing animation (6, or 0 with animations off)
		 * and mSinkPocket says which pocket to shrink toward.
		 */
		int[] mSink = new int[16], mSinkPocket = new int[16];

		// the game and the shot being judged
		int mGame, mTurn = 1, mShots, mFirstHit, mPotMask, mScratches, mMisses, mReds, mCpuWait;
		/**
		 * Indexed by player 1 or 2, with index 0 unused; mGroup is 0 while the table is open, 1
		 * for solids and 2 for stripes.
		 */
		int[] mScore = new int[3], mGroup = new int[3];
		boolean mBreak, mMoving, mOver, mBackspin;
		/**
		 * These are snapshots taken in shoot before any ball moves, because judge runs only after
		 * balls have been pocketed and the table has changed.
		 */
		private boolean mBreakShot, mSpinPending, mSolidsLeft, mClearedAtShot;
		private int mLowest;
		/**
		 * Balls pocketed during the current shot, in the order they dropped; 8 Ball assigns groups
		 * from its first entry.
		 */
		List<Integer> mShotPots = new ArrayList<Integer>();

		// aiming
		double mAim = -Math.PI / 2, mPower;
		private boolean mAiming;
		private float mDownX, mDownY;
		private long mDownTime;

		// online: 0 off, 1 hosting, 2 waiting for the opponent, 3 joining, 4 playing
		int mOnline, mMyPlayer, mCountdown;
		/**
		 * mDialog turns true only after the posted opponent check returns on the main thread;
		 * mSend and mSent carry the local shot until online() sends it.
		 */
		private boolean mDialog, mSend, mSendSpin;
		private double[] mSent = new double[4];

		/**
		 * Each setting is read with its default, so a first run starts with aim help, animations,
		 * sounds, shadows and re-facing on, flick off, and middle friction and restitution.
		 */
		GameThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
			mContext = context;
			myDbHelper = new DbHelper(context);
			mPrefs = context.getSharedPreferences(Pool.PREFS_NAME, Context.MODE_PRIVATE);
			mAimHelp = mPrefs.getBoolean("aimhelp", true);
			mAnimations = mPrefs.getBoolean("animations", true);
			mFlick = mPrefs.getBoolean("flick", false);
			mSounds = mPrefs.getBoolean("sounds", true);
			mDropshadows = mPrefs.getBoolean("dropshadows", true);
			mReFace = mPrefs.getBoolean("reface", true);
			mFriction = mPrefs.getInt("friction", 1);
			mRestitution = mPrefs.getInt("restitution", 1);
			mSoundHit = mSoundPool.load(context, R.raw.hit, 1);
			mSoundPocket = mSoundPool.load(context, R.raw.inpocket, 1);
			mSoundDing = mSoundPool.load(context, R.raw.ding1, 1);
		}

		@Override
		public void run() {
			// online() runs before the lock is taken, so network calls do not block touches;
			// update runs even when lockCanvas returns null, and finally posts the canvas even if
			// drawing throws.
			while (!isInterrupted()) {
				Canvas c = null;
				try {
					online();
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (this) {
						update();
						if (c != null)
							doDraw(c);
					}
				} finally {
					if (c != null)
						mSurfaceHolder.unlockCanvasAndPost(c);
				}
				try {
					sleep(FRAME_MS);
				} catch (InterruptedException e) {
					// An interrupt during sleep ends the thread; an interrupt at any other time is
					// caught by the loop test.
					return;
				}
			}
		}

		// ---- settings, kept in the preferences ----

		private boolean save(String key, boolean value) {
			// commit writes synchronously, and returning the value lets each setter assign and
			// save in one expression.
			mPrefs.edit().putBoolean(key, value).commit();
			return value;
		}

		private int save(String key, int value) {
			mPrefs.edit().putInt(key, value).commit();
			return value;
		}

		public boolean getAimHelp() { return mAimHelp; }
		public void setAimHelp(boolean b) { mAimHelp = save("aimhelp", b); }
		public boolean getAnimations() { return mAnimations; }
		public void setAnimations(boolean b) { mAnimations = save("animations", b); }
		public boolean getFlick() { return mFlick; }
		public void setFlick(boolean b) { mFlick = save("flick", b); }
		public boolean getSounds() { return mSounds; }
		public void setSounds(boolean b) { mSounds = save("sounds", b); }
		public boolean getDropshadows() { return mDropshadows; }
		public void setDropshadows(boolean b) { mDropshadows = save("dropshadows", b); }
		public boolean getReFace() { return mReFace; }
		public void setReFace(boolean b) { mReFace = save("reface", b); }
		public int getFriction() { return mFriction; }
		public void setFriction(int i) { mFriction = save("friction", i); }
		public int getRestitution() { return mRestitution; }
		public void setRestitution(int i) { mRestitution = save("restitution", i); }
		public boolean getToolbar() { return mPrefs.getBoolean("toolbar", false); }
		public boolean getBreak() { return mBreak; }

		// ---- modes and screens ----

		public int getGameMode() {
			return mMode;
		}

		public synchronized void setGameMode(int mode) {
			mMode = mode;
			if (mode == 4) {
				mLines = new String[11];
				mLines[0] = "Best Scores";
				for (int g = MAKE8; g <= GOLD; g++)
					mLines[g + 2] = GAMES[g] + ": " + myDbHelper.best(g);
				// VS CPU results sit in slot 0 with winner 1 for the player's wins and 2 for the
				// computer's.
				mLines[10] = "VS CPU: " + myDbHelper.count(0, VSCPU, 1) + " wins, " + myDbHelper.count(0, VSCPU, 2) + " losses";
			} else if (mode == 10) {
				mLines = new String[6];
				mLines[0] = "Two-Player Scores (wins)";
				// Slots 5 to 8 hold games 9 to 12, which matches endGame's slot = game - 4.
				for (int slot = 5; slot <= 8; slot++)
					mLines[slot - 3] = GAMES[slot + 4] + ":  Player 1 " + myDbHelper.count(slot, slot + 4, 1) + ",  Player 2 "
							+ myDbHelper.count(slot, slot + 4, 2);
			} else if (mode == 18)
				mLines = new String[] { "Achievements", "", "Tap the screen to see the list." };
			else if (mode == 2)
				mLines = HELP[mHelpPage];
		}

		public void setFirstRun(boolean firstRun) {
			// On a first run the help pages open and then return to the splash screen (mode 1).
			if (firstRun)
				help(1);
		}

		public void setInstScreens() {
			// Help returns to whatever screen was showing when it was asked for.
			help(mMode);
		}

		private void help(int returnMode) {
			mHelpReturn = returnMode;
			mHelpPage = 0;
			setGameMode(2);
		}

		public void setSurfaceSizeNew(int width, int height, float density) {
			// Fits the logical 320x480 screen inside the surface with one uniform scale, e.g.
			// 1080x1920 gives min(3.375, 4) = 3.375; touches divide by it and doDraw multiplies by
			// it.
			mScale = Math.min(width / 320f, height / 480f);
		}

		public synchronized void clearScores(int slot) {
			myDbHelper.clear(slot);
			// Re-entering the current mode rebuilds its text from the table that was just emptied.
			setGameMode(mMode);
		}

		public void stopCountdown() {
			mCountdown = 0;
			mOnline = 0;
		}

		public void showRules() {
			new AlertDialog.Builder(mContext).setTitle(GAMES[mGame]).setMessage(RULES[mGame]).setPositiveButton("OK", null).show();
		}

		public void backButton() {
			// The button callbacks run on the main thread and call the synchronized startGame and
			// setGameMode, so they wait for any frame in progress.
			new AlertDialog.Builder(mContext).setMessage("Leave this game?")
			.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startGame(mGame);
				}
			}).setNeutralButton("Main Menu", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setGameMode(1);
				}
			}).setNegativeButton("Cancel", null).show();
		}

		// ---- touch, in screen pixels ----

		public synchronized void doMakeMove(float x, float y) {
			x /= mScale;
			y /= mScale;
			mDownX = x;
			mDownY = y;
			mDownTime = SystemClock.uptimeMillis();
			mAiming = false;
			if (!canShoot())
				return;
			if (y > 444 && x < 150)
				mBackspin = !mBackspin;
			else if (Math.hypot(x - mX[0], y - mY[0]) < 3 * BALL)
				mAiming = true;
			else
				mAim = Math.atan2(y - mY[0], x - mX[0]);
		}

		// (Pool passes false as the third argument)
		public synchronized void moveFXY(float x, float y, boolean flag) {
			x /= mScale;
			y /= mScale;
			// A drag that began in the bottom strip is ignored, so a tap on the backspin button
			// does not also move the aim.
			if (!canShoot() || mDownY > 444)
				return;
			if (!mAiming)
				mAim = Math.atan2(y - mY[0], x - mX[0]);
			else if (!flicking()) {
				// When dragging back, the aim runs from the finger to the cue ball, so the shot
				// goes opposite the drag; power is distance / 100 capped at 1, so 50 units gives
				// 0.5, a speed of 5; d > 2 avoids an unstable angle near the ball's centre.
				double d = Math.hypot(mX[0] - x, mY[0] - y);
				if (d > 2) {
					mAim = Math.atan2(mY[0] - y, mX[0] - x);
					mPower = Math.min(d / 100, 1);
				}
			}
		}

		public synchronized void doDropCue(float x, float y) {
			x /= mScale;
			y /= mScale;
			if (mMode == 1) {
				// button returns 0 to 17: 0 to 12 start those games, 13 hosts, 14 joins, and 15 to
				// 17 open modes 4, 10 and 18.
				int b = button(x, y);
				if (b >= 0 && b <= NINEBALL)
					startGame(b);
				else if (b == 13 || b == 14)
					startOnlineSetup(b == 13);
				else if (b >= 15)
					setGameMode(new int[] { 4, 10, 18 }[b - 15]);
			} else if (mMode == 2) {
				// Tapping past the last help page returns to mHelpReturn.
				if (++mHelpPage < HELP.length)
					mLines = HELP[mHelpPage];
				else
					setGameMode(mHelpReturn);
			} else if (mAiming && canShoot()) {
				mAiming = false;
				if (flicking()) {
					double dx = x - mDownX, dy = y - mDownY, d = Math.hypot(dx, dy);
					// Speed is swipe length per millisecond times 6, with elapsed time floored at
					// 50 ms and the result capped at MAXV: 100 units in 100 ms gives 6, while 100
					// units in 20 ms uses 50 ms, gives 12, and is capped at 10.
					double speed = Math.min(d / Math.max(SystemClock.uptimeMillis() - mDownTime, 50) * 6, MAXV);
					// Swipes of 10 units or less count as taps and do not shoot.
					if (d > 10)
						shoot(dx / d * speed, dy / d * speed);
				} else if (mPower > 0.05)
					shoot(Math.cos(mAim) * mPower * MAXV, Math.sin(mAim) * mPower * MAXV);
				// Power is reset so the cue is drawn back at rest whether or not a shot was taken.
				mPower = 0;
			}
		}

		private boolean flicking() {
			return mFlick || mGame == FLICK15;
		}

		// the splash button under a point, or -1
		private int button(float x, float y) {
			// Two columns 155 units apart from x 10 and nine rows 44 apart from y 70, each button
			// 145x36; the gaps and x < 10 give -1, since the int cast truncates toward zero. E.g.
			// (200, 120) gives col 1, row 1, so button 10.
			int col = (int) ((x - 10) / 155), row = (int) ((y - 70) / 44);
			if (x < 10 || y < 70 || col > 1 || row > 8 || (x - 10) % 155 > 145 || (y - 70) % 44 > 36)
				return -1;
			return col * 9 + row;
		}

		boolean canShoot() {
			// The local player may shoot only in play mode, with all balls stopped, the game not
			// over, and not on the computer's or the online opponent's turn.
			return mMode == 3 && !mMoving && !mOver && !(mGame == VSCPU && mTurn == 2) && !(mGame == ONLINE && mTurn != mMyPlayer);
		}

		// ---- the games ----

		synchronized void startGame(int game) {
			// Resets every per-game counter and the groups, racks the balls, and switches to play
			// mode last, so no frame draws a half-built table.
			mGame = game;
			mTurn = 1;
			mShots = mPotMask = mScratches = mMisses = mReds = mCpuWait = 0;
			mScore = new int[3];
			mGroup = new int[3];
			mBreak = true;
			mMoving = mOver = mBackspin = false;
			mAim = -Math.PI / 2;
			java.util.Arrays.fill(mOn, false);
			java.util.Arrays.fill(mSink, 0);
			// the rack: its apex on the foot spot, pointing at the cue ball
			int[] order = game == NINEBALL ? new int[] { 1, 2, 3, 4, 9, 5, 6, 7, 8 }
					: new int[] { 1, 9, 2, 10, 8, 3, 11, 7, 14, 4, 5, 13, 15, 6, 12 };
			// Rows are centred on x 160; for a row of width 3 the offsets are -2, 0 and +2 gaps,
			// and each row sits gap * sqrt(3) above the last, so neighbours in adjacent rows are
			// exactly 2 * gap apart.
			int[] widths = game == NINEBALL ? new int[] { 1, 2, 3, 2, 1 } : new int[] { 1, 2, 3, 4, 5 };
			// Centres 16.2 apart, just over the 16-unit touching distance, so the rack does not
			// start out overlapping.
			double gap = BALL + 0.1;
			for (int row = 0, k = 0; row < widths.length; row++)
				for (int j = 0; j < widths[row]; j++, k++)
					place(order[k], 160 + (2 * j - widths[row] + 1) * gap, 140 - row * gap * Math.sqrt(3));
			// The apex ball (order[0]) sits at y 140, facing the cue ball on the head spot at y
			// 360.
			place(0, 160, HEAD);
			setGameMode(3);
		}

		private void place(int b, double x, double y) {
			mX[b] = x;
			mY[b] = y;
			mVX[b] = mVY[b] = 0;
			mOn[b] = true;
		}

		synchronized void shoot(double vx, double vy) {
			// Only the local player's online shots are queued for sending; replayed opponent shots
			// arrive on their turn and are not sent back.
			if (mGame == ONLINE && mTurn == mMyPlayer) {
				// floats, so that the shot crosses the network unchanged
				vx = (float) vx;
				vy = (float) vy;
				mX[0] = (float) mX[0];
				mY[0] = (float) mY[0];
				mSent = new double[] { vx, vy, mX[0], mY[0] };
				mSendSpin = mBackspin;
				mSend = true;
			}
			mVX[0] = vx;
			mVY[0] = vy;
			mMoving = true;
			// The snapshots below are taken before any ball moves, and backspin is moved into
			// mSpinPending, where collide uses it once on the first contact.
			mShots++;
			mFirstHit = 0;
			mShotPots.clear();
			mSpinPending = mBackspin;
			mBackspin = false;
			mBreakShot = mBreak;
			mBreak = false;
			mLowest = lowest();
			mSolidsLeft = false;
			for (int b = 1; b <= 7; b++)
				mSolidsLeft |= mOn[b];
			mClearedAtShot = cleared(mTurn);
		}

		private int lowest() {
			// Returns the lowest-numbered ball still on the table, or 0 when none are left.
			for (int b = 1; b < 16; b++)
				if (mOn[b])
					return b;
			return 0;
		}

		private int left() {
			int n = 0;
			for (int b = 1; b < 16; b++)
				if (mOn[b])
					n++;
			return n;
		}

		// 1 solids, 2 stripes, 0 the 8 (or no ball)
		int group(int b) {
			// The 8, the cue ball (0) and any other number below 1 all give 0.
			return b >= 1 && b <= 7 ? 1 : b >= 9 ? 2 : 0;
		}

		boolean cleared(int player) {
			// Returns false while the player's group is unassigned, so on an open table the 8 is
			// never the target.
			if (mGroup[player] == 0)
				return false;
			for (int b = 1; b < 16; b++)
				if (mOn[b] && group(b) == mGroup[player])
					return false;
			return true;
		}

		// may this player hit this ball first (8 Ball)?
		boolean isTarget(int b, int player, boolean cleared) {
			// On an open table any object ball but the 8 is legal, and after clearing only the 8
			// is; b 0 (nothing hit) never passes, so a miss is a foul.
			if (mGroup[player] == 0)
				return b != 8 && b != 0;
			return cleared ? b == 8 : group(b) == mGroup[player];
		}

		// ---- physics, in fixed steps ----

		synchronized void update() {
			// Steps stop as soon as every ball is still, and judge then runs once for the shot;
			// the sinking animations count down once per frame whatever happens.
			for (int i = 0; i < STEPS && mMoving; i++) {
				step();
				boolean moving = false;
				for (int b = 0; b < 16; b++)
					moving |= mOn[b] && (mVX[b] != 0 || mVY[b] != 0);
				if (!moving) {
					mMoving = false;
					judge();
				}
			}
			for (int b = 0; b < 16; b++)
				if (mSink[b] > 0)
					mSink[b]--;
			// The computer shoots after FPS + 1 idle frames (31, about one second) on its turn.
			if (mMode == 3 && !mMoving && !mOver && mGame == VSCPU && mTurn == 2 && ++mCpuWait > FPS) {
				mCpuWait = 0;
				cpuShot();
			}
		}

		void step() {
			double f = FRICTION[mFriction], e = RESTITUTION[mRestitution];
			for (int b = 0; b < 16; b++) {
				if (!mOn[b])
					continue;
				mX[b] += mVX[b];
				mY[b] += mVY[b];
				double v = Math.hypot(mVX[b], mVY[b]);
				// Friction subtracts f from the speed along the direction of motion and snaps to
				// exactly zero once speed falls to f or below, which update's exact-zero test
				// needs to end a shot.
				double k = v <= f ? 0 : (v - f) / v;
				mVX[b] *= k;
				mVY[b] *= k;
				for (int p = 0; p < POCKETS.length && mOn[b]; p++)
					if (Math.hypot(mX[b] - POCKETS[p][0], mY[b] - POCKETS[p][1]) < POCKET)
						pocket(b, p);
				// A ball past a cushion line and still moving into it is mirrored back across the
				// line and reflected with restitution, e.g. with LEFT + BALL = 38, x 35 becomes
				// 41; the velocity test keeps a ball that is already rebounding from being flipped
				// again.
				if (mX[b] < LEFT + BALL && mVX[b] < 0 || mX[b] > RIGHT - BALL && mVX[b] > 0) {
					mX[b] = mX[b] < LEFT + BALL ? 2 * (LEFT + BALL) - mX[b] : 2 * (RIGHT - BALL) - mX[b];
					mVX[b] = -mVX[b] * e;
				}
				if (mY[b] < TOP + BALL && mVY[b] < 0 || mY[b] > BOTTOM - BALL && mVY[b] > 0) {
					mY[b] = mY[b] < TOP + BALL ? 2 * (TOP + BALL) - mY[b] : 2 * (BOTTOM - BALL) - mY[b];
					mVY[b] = -mVY[b] * e;
				}
			}
			// Collisions are resolved after every ball has moved, once per pair (120 pairs for 16
			// balls), and only between balls on the table.
			for (int i = 0; i < 16; i++)
				for (int j = i + 1; j < 16; j++)
					if (mOn[i] && mOn[j])
						collide(i, j, e);
		}

		private void collide(int i, int j, double e) {
			double dx = mX[j] - mX[i], dy = mY[j] - mY[i], d = Math.hypot(dx, dy);
			// Balls that are not overlapping are skipped, as are coincident centres, which have no
			// normal and would divide by zero.
			if (d >= 2 * BALL || d == 0)
				return;
			// Overlap is split evenly between the two balls along the line of centres, even when
			// they are already moving apart.
			double nx = dx / d, ny = dy / d, push = (2 * BALL - d) / 2;
			mX[i] -= nx * push;
			mY[i] -= ny * push;
			mX[j] += nx * push;
			mY[j] += ny * push;
			double vn = (mVX[i] - mVX[j]) * nx + (mVY[i] - mVY[j]) * ny;
			if (vn <= 0)
				return;
			// Equal-mass impulse along the normal: head-on at speed 4 with e 0.85 gives an impulse
			// of 3.7, leaving the cue ball at 0.3 and the object ball at 3.7. The cue velocity is
			// saved first so that backspin reverses the pre-impact speed, e.g. 4 becomes -2.
			double cueX = mVX[0], cueY = mVY[0], impulse = (1 + e) / 2 * vn;
			mVX[i] -= impulse * nx;
			mVY[i] -= impulse * ny;
			mVX[j] += impulse * nx;
			mVY[j] += impulse * ny;
			play(mSoundHit);
			// The cue ball is always index i, since 0 is the lowest index.
			if (i == 0 && mFirstHit == 0) {
				mFirstHit = j;
				if (mSpinPending) {
					// backspin: the cue ball draws back along its line
					mVX[0] = -cueX * 0.5;
					mVY[0] = -cueY * 0.5;
					mSpinPending = false;
				}
			}
		}

		private void pocket(int b, int p) {
			mOn[b] = false;
			mVX[b] = mVY[b] = 0;
			// The cue ball is also hidden and animated, but only object balls enter the shot's pot
			// list and mask.
			mSink[b] = mAnimations ? 6 : 0;
			mSinkPocket[b] = p;
			if (b > 0) {
				mShotPots.add(b);
				mPotMask |= 1 << b;
			}
			play(mSoundPocket);
		}

		private void play(int sound) {
			if (mSounds)
				mSoundPool.play(sound, 1, 1, 0, 0, 1);
		}

		// ---- the rules, once all balls stop ----

		void judge() {
			boolean scratch = !mOn[0], pot8 = mShotPots.contains(8);
			// other = 3 - me maps player 1 to 2 and 2 to 1.
			int n = mShotPots.size(), me = mTurn, other = 3 - me;
			if (scratch) {
				mScratches++;
				// back on the head spot, or the nearest free point on the head line
				for (int k = 0; !mOn[0]; k++) {
					// Re-spots the cue ball at x 160, 144, 176, 128, 192 and so on, alternating
					// sides in steps of 2 * BALL, and keeps trying until no ball lies within 16
					// units.
					double x = 160 + (k % 2 == 0 ? k : -k - 1) * BALL;
					place(0, x, HEAD);
					for (int b = 1; b < 16; b++)
						if (mOn[b] && Math.hypot(mX[b] - x, mY[b] - HEAD) < 2 * BALL)
							mOn[0] = false;
				}
			}
			if (n == 0)
				mMisses++;
			// One-player games count penalties as extra shots; a call to endGame(2) there means a
			// loss, since only winner 1 is a win.
			if (mGame <= GOLD) {
				boolean penalty = scratch;
				if (mGame == INORDER && mFirstHit != mLowest || mGame == SOLIDS && mSolidsLeft && group(mFirstHit) != 1)
					penalty = true;
				if (mGame == GOLD) {
					// Balls 1 to 5 are the gold balls, and every higher ball pocketed adds a shot
					// and a red.
					for (int b : mShotPots)
						if (b > 5) {
							mShots++;
							mReds++;
						}
					if (scratch) {
						endGame(2);
						return;
					}
				}
				if (penalty)
					mShots++;
				// 8 Last is lost when the 8 drops while any other ball remains after the shot; Run
				// Table is lost by any dry shot after the break.
				if (mGame == LAST8 && pot8 && left() > 0 || mGame == RUNTABLE && !mBreakShot && n == 0)
					endGame(2);
				else if (mGame == MAKE8 ? Integer.bitCount(mPotMask) >= 8 : mGame == GOLD ? (mPotMask & 0x3E) == 0x3E : left() == 0)
					endGame(1);
			} else {
				boolean keep;
				if (mGame == FIRST4 || mGame == FIRST8) {
					// Every ball counts for the shooter; the turn passes on a dry shot or a
					// scratch.
					mScore[me] += n;
					if (mScore[me] >= (mGame == FIRST4 ? 4 : 8)) {
						endGame(me);
						return;
					}
					keep = n > 0 && !scratch;
				} else if (mGame == NINEBALL) {
					boolean foul = scratch || mFirstHit != mLowest;
					if (mShotPots.contains(9)) {
						endGame(foul ? other : me);
						return;
					}
					keep = !foul && n > 0;
				} else {
					// 8 Ball
					boolean foul = scratch || !isTarget(mFirstHit, me, mClearedAtShot);
					if (pot8) {
						// The 8 wins on the break, or when the group was cleared at shot time and
						// there was no foul; any other 8 loses.
						endGame(mBreakShot || mClearedAtShot && !foul ? me : other);
						return;
					}
					if (mGroup[me] == 0) {
						if (!mBreakShot && !foul && n > 0) {
							// An open table is decided by the first ball pocketed on a legal
							// non-break shot, and the opponent gets the other group.
							mGroup[me] = group(mShotPots.get(0));
							mGroup[other] = 3 - mGroup[me];
						}
						keep = !foul && n > 0;
					} else {
						// With groups set, the turn stays only if at least one of the shooter's
						// own balls went down without a foul.
						keep = false;
						for (int b : mShotPots)
							keep |= !foul && group(b) == mGroup[me];
					}
				}
				if (!keep)
					mTurn = other;
				if (mGame == ONLINE && mTurn != mMyPlayer) {
					// When the turn passes to the online opponent, the waiting screen starts a
					// 3-second countdown before the first poll.
					mMode = 7;
					mCountdown = 3 * FPS;
				}
			}
			if (mReFace) {
				// turn the aim to the nearest object ball
				double best = 1e9;
				// Off-table balls are measured but only on-table ones can become the nearest.
				for (int b = 1; b < 16; b++) {
					double d = Math.hypot(mX[b] - mX[0], mY[b] - mY[0]);
					if (mOn[b] && d < best) {
						best = d;
						mAim = Math.atan2(mY[b] - mY[0], mX[b] - mX[0]);
					}
				}
			}
		}

		// the computer, Player 2 of VS CPU: the ball and pocket with the smallest cut, at the ghost-ball point
		void cpuShot() {
			// For each legal ball and pocket, the ghost point lies 2 * BALL behind the ball on its
			// line to the pocket, and the cosine between the cue's path to that point and the
			// ball's path to the pocket measures the cut, with the largest cosine being the
			// straightest shot.
			boolean cleared = cleared(2);
			// best starts below any cosine, so the first legal candidate is always taken; if there
			// is none, the aim stays straight up.
			double best = -2, ax = 0, ay = -1;
			for (int b = 1; b < 16; b++) {
				if (!mOn[b] || !isTarget(b, 2, cleared))
					continue;
				for (double[] p : POCKETS) {
					double ux = p[0] - mX[b], uy = p[1] - mY[b], u = Math.hypot(ux, uy);
					double gx = mX[b] - 2 * BALL * ux / u - mX[0], gy = mY[b] - 2 * BALL * uy / u - mY[0], g = Math.hypot(gx, gy);
					double cos = (gx * ux + gy * uy) / (g * u);
					if (cos > best) {
						best = cos;
						ax = gx / g;
						ay = gy / g;
					}
				}
			}
			mAim = Math.atan2(ay, ax);
			// The computer always shoots at speed 6, 60% of MAXV, straight at the ghost point.
			shoot(ax * 6, ay * 6);
		}

		private void endGame(final int winner) {
			mOver = true;
			int game = mGame == ONLINE ? EIGHTBALL : mGame;
			// Online games are stored as 8 Ball; games up to VS CPU go to slot 0 and two-player
			// games to game - 4, e.g. First to 4 (9) to slot 5 and Online (13, stored as 11) to
			// slot 7.
			myDbHelper.addScore(game <= VSCPU ? 0 : game - 4, game, winner, mShots);
			award(winner);
			// Local two-player games count as won for the ding, since one player always wins.
			boolean won = mGame == ONLINE ? winner == mMyPlayer : mGame <= VSCPU ? winner == 1 : true;
			if (won)
				play(mSoundDing);
			final String text = (mGame == ONLINE || mGame <= VSCPU ? (won ? "You Win!" : "You Lose.") : "Player " + winner + " Wins!")
					+ "\nShots: " + mShots;
			// The dialog must be built on the main thread; its buttons call back into the
			// synchronized game methods.
			mHandler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(mContext).setTitle(GAMES[mGame]).setMessage(text).setCancelable(false)
					.setNegativeButton("Main Menu", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							stopCountdown();
							setGameMode(1);
						}
					});
					if (mGame != ONLINE)
						b.setPositiveButton("Play Again", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startGame(mGame);
							}
						});
					b.show();
				}
			});
		}

		// the achievements, "ach_<id>" in the preferences that Pool.showAchievements reads
		void award(int winner) {
			SharedPreferences a = mContext.getSharedPreferences("Achievements", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = a.edit();
			// The game counter rises for every finished game of any kind, and the play-count
			// achievements are rechecked each time.
			int games = a.getInt("games", 0) + 1;
			ed.putInt("games", games);
			earn(ed, 16, games >= 3);
			earn(ed, 17, games >= 10);
			earn(ed, 2, games >= 20);
			earn(ed, 3, games >= 50);
			earn(ed, 4, games >= 100);
			if (winner == 1 && mGame <= VSCPU) {
				int balls = Integer.bitCount(mPotMask);
				switch (mGame) {
				case MAKE8:
					earn(ed, 5, mShots <= 8);
					// The masks require exactly balls 1 to 8, or exactly balls 8 to 15, pocketed.
					earn(ed, 19, mPotMask == 0x1FE);
					earn(ed, 22, mPotMask == 0xFF00);
					earn(ed, 20, mScratches == 0);
					earn(ed, 24, mMisses == 0);
					earn(ed, 25, balls == 9);
					earn(ed, 26, balls >= 10);
					break;
				case MAKE15:
					earn(ed, 6, mShots <= 15);
					earn(ed, 21, mScratches == 0);
					earn(ed, 27, mMisses == 0);
					break;
				case INORDER:
				case SOLIDS:
				case LAST8:
					// In Order, Solids 1st and 8 Last map to ids 7, 8 and 9.
					earn(ed, mGame + 5, mShots <= 25);
					break;
				case RUNTABLE:
					earn(ed, 10, mShots <= 14);
					break;
				case FLICK15:
					earn(ed, 11, true);
					break;
				case GOLD:
					earn(ed, 12, mShots <= 10);
					earn(ed, 23, mReds == 0);
					break;
				case VSCPU:
					int wins = a.getInt("cpuwins", 0) + 1;
					ed.putInt("cpuwins", wins);
					earn(ed, 18, wins >= 3);
					earn(ed, 13, wins >= 20);
					earn(ed, 14, wins >= 50);
					earn(ed, 15, wins >= 100);
				}
			}
			ed.commit();
		}

		private void earn(SharedPreferences.Editor ed, int id, boolean earned) {
			// Only sets a flag and never clears it, so an achievement once earned stays earned.
			if (earned)
				ed.putBoolean("ach_" + id, true);
		}

		// ---- online play through Internet ----

		private String deviceId() {
			return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		private synchronized void startOnlineSetup(boolean host) {
			// Hosting sets state 1 so that the next online() call fetches the code on the game
			// thread; joining opens the code prompt at once.
			mOnline = host ? 1 : 3;
			mLines = new String[] { host ? "Host Game" : "Join Game", "", host ? "Getting a game code..." : "Enter the game code." };
			mMode = 6;
			if (!host)
				askGameCode();
		}

		private void askGameCode() {
			// The flag is reset before the prompt is posted, so online() in state 3 acts only on a
			// newly entered code.
			Internet.mHasGameCode = false;
			mHandler.post(new Runnable() {
				public void run() {
					Internet.enterGameCode(mContext, deviceId());
				}
			});
		}

		private void checkOpponent() {
			// mDialog stays false until the posted check returns, so state 2 in online() waits for
			// it.
			mDialog = false;
			mHandler.post(new Runnable() {
				public void run() {
					Internet.checkForOpponent(mContext, deviceId());
					mDialog = true;
				}
			});
		}

		// the network side, on the game thread: each frame, one step of the set-up or of the waiting
		void online() {
			if (mOnline == 1) {
				// Moving straight to state 2 makes the code request run only once.
				mOnline = 2;
				if (Internet.generateGameCode(mContext, deviceId(), 1, false)) {
					mLines = new String[] { "Host Game", "", "Game code: " + Internet.getGameCode(), "Waiting for the opponent..." };
					checkOpponent();
				} else {
					mOnline = 0;
					mLines = new String[] { "Host Game", "", "Could not reach the server." };
				}
			} else if (mOnline == 2 && mDialog) {
				if (Internet.isOKToStart())
					startOnline(1);
				else if (Internet.isOKToCheck()) {
					Internet.setOKToCheck(false);
					checkOpponent();
				} else if (Internet.isCanceled())
					cancelOnline();
			} else if (mOnline == 3) {
				if (Internet.hasGameCode()) {
					Internet.mHasGameCode = false;
					int player = Internet.joinGameStep1(mContext, deviceId(), Internet.getGameCode());
					if (player > 0)
						startOnline(player);
					else
						cancelOnline();
				} else if (Internet.bRetryJoin()) {
					Internet.setRetryJoin(false);
					askGameCode();
				} else if (Internet.bCancelJoin()) {
					Internet.setCancelJoin(false);
					cancelOnline();
				}
			} else if (mOnline == 4) {
				if (mSend) {
					mSend = false;
					Internet.sendShot(mContext, deviceId(), Internet.getGameCode(), mSendSpin, mSent[0], mSent[1], mSent[2], mSent[3]);
				}
				// The countdown drops one per frame; at zero a single poll is made, and if no shot
				// has arrived another 3-second wait begins.
				if (mMode == 7 && mCountdown > 0 && --mCountdown == 0) {
					if (Internet.checkForShot(mContext, deviceId(), Internet.getGameCode()))
						synchronized (this) {
							// the opponent's shot, replayed with the same physics
							place(0, Internet.getBallX(), Internet.getBallY());
							mBackspin = Internet.getBackspin();
							mMode = 3;
							shoot(Internet.getBallDX(), Internet.getBallDY());
						}
					else
						mCountdown = 3 * FPS;
				}
			}
		}

		private synchronized void startOnline(int player) {
			mDialog = false;
			startGame(ONLINE);
			mOnline = 4;
			mMyPlayer = player;
			// The host is player 1 and shoots first; the joiner starts on the waiting screen.
			if (player != 1) {
				mMode = 7;
				mCountdown = 3 * FPS;
			}
		}

		private void cancelOnline() {
			mOnline = 0;
			setGameMode(1);
		}

		// ---- drawing, in logical coordinates scaled to the surface ----

		synchronized void doDraw(Canvas c) {
			// The canvas scale maps logical units to pixels; restore undoes it for the next frame.
			c.save();
			c.scale(mScale, mScale);
			c.drawColor(0xFF0B2A12);
			mPaint.setTextSize(16);
			mPaint.setTextAlign(Paint.Align.LEFT);
			if (mMode == 1) {
				mPaint.setColor(Color.WHITE);
				mPaint.setTextSize(28);
				c.drawText("Pool", 130, 50, mPaint);
				mPaint.setTextSize(16);
				for (int b = 0; b < 18; b++) {
					// Uses the same grid as button(), so the touch areas match the drawn boxes; 13
					// to 17 take their labels from BUTTONS[b - 13].
					float x = 10 + (b / 9) * 155, y = 70 + (b % 9) * 44;
					mPaint.setColor(b <= NINEBALL ? 0xFF2E7D32 : 0xFF1565C0);
					c.drawRect(x, y, x + 145, y + 36, mPaint);
					mPaint.setColor(Color.WHITE);
					c.drawText(b <= NINEBALL ? GAMES[b] : BUTTONS[b - 13], x + 10, y + 24, mPaint);
				}
			} else if (mMode == 3 || mMode == 7) {
				drawTable(c);
			} else {
				mPaint.setColor(Color.WHITE);
				for (int i = 0; i < mLines.length; i++)
					if (mLines[i] != null)
						c.drawText(mLines[i], 12, 40 + i * 26, mPaint);
			}
			c.restore();
		}

		private void drawTable(Canvas c) {
			mPaint.setColor(0xFF5D4037);
			c.drawRect((float) LEFT - 16, (float) TOP - 16, (float) RIGHT + 16, (float) BOTTOM + 16, mPaint);
			mPaint.setColor(0xFF1B7A3A);
			c.drawRect((float) LEFT, (float) TOP, (float) RIGHT, (float) BOTTOM, mPaint);
			mPaint.setColor(0x40FFFFFF);
			c.drawLine((float) LEFT, (float) HEAD, (float) RIGHT, (float) HEAD, mPaint);
			mPaint.setColor(Color.BLACK);
			for (double[] p : POCKETS)
				c.drawCircle((float) p[0], (float) p[1], (float) POCKET, mPaint);
			for (int b = 0; b < 16; b++) {
				if (mOn[b]) {
					if (mDropshadows) {
						mPaint.setColor(0x80000000);
						c.drawCircle((float) mX[b] + 3, (float) mY[b] + 3, (float) BALL, mPaint);
					}
					drawBall(c, b, mX[b], mY[b], BALL);
				} else if (mSink[b] > 0) {
					// shrinking into its pocket
					double t = mSink[b] / 6.0, px = POCKETS[mSinkPocket[b]][0], py = POCKETS[mSinkPocket[b]][1];
					drawBall(c, b, px + (mX[b] - px) * t, py + (mY[b] - py) * t, BALL * t);
				}
			}
			// The aim is also drawn while the computer pauses before its shot.
			if (canShoot() || mGame == VSCPU && mTurn == 2 && !mMoving && !mOver) {
				double ux = Math.cos(mAim), uy = Math.sin(mAim);
				if (mAimHelp) {
					double[] end = aimEnd();
					mPaint.setColor(Color.WHITE);
					c.drawLine((float) mX[0], (float) mY[0], (float) end[0], (float) end[1], mPaint);
					mPaint.setStyle(Paint.Style.STROKE);
					c.drawCircle((float) end[0], (float) end[1], (float) BALL, mPaint);
					mPaint.setStyle(Paint.Style.FILL);
				}
				// the cue, drawn back from the ball by the power
				double back = BALL + 4 + mPower * 40;
				mPaint.setColor(0xFFD7B377);
				mPaint.setStrokeWidth(4);
				c.drawLine((float) (mX[0] - ux * back), (float) (mY[0] - uy * back), (float) (mX[0] - ux * (back + 140)),
						(float) (mY[0] - uy * (back + 140)), mPaint);
				mPaint.setStrokeWidth(0);
			}
			mPaint.setColor(Color.WHITE);
			mPaint.setTextSize(13);
			c.drawText(status(), 8, 18, mPaint);
			mPaint.setColor(mBackspin ? 0xFFFFD600 : 0xFF616161);
			c.drawRect(10, 448, 150, 476, mPaint);
			mPaint.setColor(mBackspin ? Color.BLACK : Color.WHITE);
			c.drawText(mBackspin ? "Backspin: On" : "Backspin: Off", 20, 467, mPaint);
			if (mMode == 7) {
				mPaint.setColor(Color.WHITE);
				// Shows whole seconds rounded up, e.g. 90 frames shows 3, 61 shows 3 and 60 shows
				// 2.
				c.drawText("Checking for a shot in " + (mCountdown + FPS - 1) / FPS, 160, 467, mPaint);
			}
		}

		// where the aim line meets the first ball (the ghost-ball point) or a cushion
		double[] aimEnd() {
			// For each ball ahead, along is its projection on the aim and off is (2R)² minus its
			// squared distance from the line; contact comes at along - sqrt(off), e.g. a ball
			// straight ahead at 50 gives 50 - 16 = 34. The cushion limit is where the cue's centre
			// is BALL from the rail.
			double ux = Math.cos(mAim), uy = Math.sin(mAim), t = 1e9;
			for (int b = 1; b < 16; b++) {
				if (!mOn[b])
					continue;
				double dx = mX[b] - mX[0], dy = mY[b] - mY[0], along = dx * ux + dy * uy;
				double off = 4 * BALL * BALL - (dx * dx + dy * dy - along * along);
				if (along > 0 && off >= 0)
					t = Math.min(t, along - Math.sqrt(off));
			}
			t = Math.min(t, Math.min(ux > 0 ? (RIGHT - BALL - mX[0]) / ux : ux < 0 ? (LEFT + BALL - mX[0]) / ux : 1e9,
					uy > 0 ? (BOTTOM - BALL - mY[0]) / uy : uy < 0 ? (TOP + BALL - mY[0]) / uy : 1e9));
			return new double[] { mX[0] + ux * t, mY[0] + uy * t };
		}

		private void drawBall(Canvas c, int b, double x, double y, double r) {
			// In Gold, balls 1 to 5 get one colour and all higher balls another; elsewhere the
			// stripes add a white band.
			int color = mGame == GOLD && b > 0 ? (b <= 5 ? 0xFFFFC107 : 0xFFC62828) : COLORS[b > 8 ? b - 8 : b];
			mPaint.setColor(color);
			c.drawCircle((float) x, (float) y, (float) r, mPaint);
			if (b > 8 && mGame != GOLD) {
				mPaint.setColor(Color.WHITE);
				c.drawRect((float) (x - r * 0.9), (float) (y - r * 0.35), (float) (x + r * 0.9), (float) (y + r * 0.35), mPaint);
			}
			if (b > 0) {
				// The number on the black 8 is drawn in white so that it shows.
				mPaint.setColor(b == 8 ? Color.WHITE : Color.BLACK);
				mPaint.setTextSize((float) r);
				mPaint.setTextAlign(Paint.Align.CENTER);
				c.drawText("" + b, (float) x, (float) (y + r * 0.35), mPaint);
				mPaint.setTextAlign(Paint.Align.LEFT);
			}
		}

		String status() {
			// Two-player games replace the shots and balls text with whose turn it is; groups are
			// shown for VS CPU, 8 Ball and Online once they are assigned.
			String s = GAMES[mGame] + "   Shots: " + mShots + "   Balls left: " + left();
			if (mGame == VSCPU)
				s += mTurn == 1 ? "   Your shot" : "   Computer's shot";
			else if (mGame == ONLINE)
				s += mTurn == mMyPlayer ? "   Your shot" : "   Opponent's shot";
			else if (mGame > VSCPU)
				s = GAMES[mGame] + "   Player " + mTurn + " to shoot";
			if (mGame == FIRST4 || mGame == FIRST8)
				s += "   (" + mScore[1] + " - " + mScore[2] + ")";
			if (mGame == VSCPU || mGame >= EIGHTBALL && mGame != NINEBALL)
				for (int p = 1; p <= 2; p++)
					if (mGroup[p] > 0)
						s += "   P" + p + ": " + (mGroup[p] == 1 ? "Solids" : "Stripes");
			return s;
		}
	}
}
