/*
 * Hosts the game's view and its drawing/physics thread as a full-screen Android activity, and
 * relays the options menu, touches, the back key and lifecycle events to that thread. The game
 * mode reported by the thread drives what the menu shows. Each on/off item names the current
 * state, so selecting it flips the setting, while friction and restitution step through three
 * levels. Touches go to the thread as down, move and up calls, and an up in mode 18 opens an
 * achievements dialog. On pause, stop and destroy, the thread's database helper is closed, the
 * thread is interrupted and the process exits.
 */
package com.lansalia.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The main class

public class Pool extends Activity {

    /**
     * Item IDs are the keys switched on in onOptionsItemSelected, so each must be distinct. Each
     * on/off pair shares one menu slot, and only one of the two is added per menu build.
     */
    private static final int MENU_EXIT = Menu.FIRST;
    private static final int MENU_SOUNDSON = 3;
    private static final int MENU_SOUNDSOFF = 5;
    private static final int MENU_SPLASHSCREEN = 19;
    private static final int MENU_CLEAR_SCORES = 20;
    private static final int MENU_CLEAR_2PFIRST4 = 21;
    private static final int MENU_CLEAR_2PFIRST8 = 22;
    private static final int MENU_CLEAR_2P8BALL = 23;
    private static final int MENU_CLEAR_2P9BALL = 24;
    private static final int MENU_REFACEON = 70;
    private static final int MENU_REFACEOFF = 71;
    private static final int MENU_ANIMATIONSON = 72;
    private static final int MENU_ANIMATIONSOFF = 73;
    private static final int MENU_DROPSHADOWSON = 74;
    private static final int MENU_DROPSHADOWSOFF = 75;
    private static final int MENU_RULES = 85;
    private static final int MENU_HELP = 86;
    private static final int MENU_AIMHELPON = 170;
    private static final int MENU_AIMHELPOFF = 171;
    private static final int MENU_FLICKON = 210;
    private static final int MENU_FLICKOFF = 211;
    private static final int MENU_FRICTIONLOW = 500;
    private static final int MENU_FRICTIONNORMAL = 501;
    private static final int MENU_FRICTIONHIGH = 502;
    private static final int MENU_RESTITUTIONLOW = 600;
    private static final int MENU_RESTITUTIONNORMAL = 601;
    private static final int MENU_RESTITUTIONHIGH = 602;
    private static final int MENU_VIEWTOS = 801;
    private static final int MENU_VIEWUPDATES = 802;
    /**
     * Public name for the main settings file; the achievement flags are read from a different file
     * named "Achievements".
     */
    public static final String PREFS_NAME = "SelticePool";           // SharedPreferences file name
    private GameView mGameView;
    private GameView.GameThread mGameThread;
    /**
     * Set while the achievements dialog is up, so later touch releases in mode 18 do not open it
     * again; cleared by the dialog's Close button.
     */
    private boolean mListOpen = false;
    /**
     * Starts true and is cleared by ACTION_DOWN, so a new move begins only after the previous
     * touch has ended with ACTION_UP.
     */
    private boolean mReleased = true;
    /**
     * Result of UserAgreement.show in onCreate, handed to the game thread.
     */
    private boolean mFirstRun = true;
    /**
     * Stops showAchievements from stacking a second dialog over the first; only the Close button
     * resets it.
     */
    private boolean mShowingMessage = false;
    /**
     * Each entry is "id___game___text". Splitting on "___" gives three parts, and the id forms the
     * preference key "ach_" + id, so "5___Make 8___Win in 8 Shots or Less" reads ach_5. Array
     * order is display order; the ids are not in sequence.
     */
    private static final String[] Achievements = { "1___Any Game___Play the Full Version",
                                                   "16___Any Game___Finish 3 Games",
                                                   "17___Any Game___Finish 10 Games",
                                                   "2___Any Game___Finish 20 Games",
                                                   "3___Any Game___Finish 50 Games",
                                                   "4___Any Game___Finish 100 Games",
                                                   "5___Make 8___Win in 8 Shots or Less",
                                                   "19___Make 8___Pocket Balls 1 to 8",
                                                   "22___Make 8___Pocket Balls 8 to 15",
                                                   "20___Make 8___Win Without Scratching",
                                                   "24___Make 8___Win Without Missing",
                                                   "25___Make 8___Pocket 9 Balls",
                                                   "26___Make 8___Pocket 10 or More Balls",
                                                   "6___Make 15___Win in 15 Shots or Less",
                                                   "21___Make 15___Win Without Scratching",
                                                   "27___Make 15___Win Without Missing",
                                                   "7___In Order___Win in 25 Shots or  Less",
                                                   "8___Solids 1st___Win in 25 Shots or Less",
                                                   "9___8 Last___Win in 25 Shots or Less",
                                                   "10___Run Table___Win in 14 Shots or Less",
                                                   "11___Flick 15s___Pocket All Balls",
                                                   "12___Gold Balls___Win in 10 Shots or Less",
                                                   "23___Gold Balls___No Reds",
                                                   "18___VS CPU___Win 3 Times",
                                                   "13___VS CPU___Win 20 Times",
                                                   "14___VS CPU___Win 50 Times",
                                                   "15___VS CPU___Win 100 Times" };
    /**
     * Replaced in onCreate by the display width in pixels.
     */
    private float canvasWidth = 320;           // width of the canvas
    private float canvasHeight = 480;          // height of the canvas
    private float touchScaleX = 1;             // horizontal touch scale factor
    private float touchScaleY = 1;             // vertical touch scale factor

    // Called when the menu button is pressed.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // clear any previously created menu items
        menu.clear();
        // build the menus according to game state and
        // previously selected preferences
        if (mGameThread.getGameMode() == 3)
        {
            mGameThread.getBreak();
            // Adds the item for the current state; selecting it sets the opposite value, so the
            // next menu shows the other item of the pair.
            if (mGameThread.getAimHelp() == true)
                menu.add(0, MENU_AIMHELPON, 0, R.string.menu_aimhelpon);
            else
                menu.add(0, MENU_AIMHELPOFF, 0, R.string.menu_aimhelpoff);
            if (mGameThread.getAnimations() == true)
                menu.add(0, MENU_ANIMATIONSON, 0, R.string.menu_animationson);
            else
                menu.add(0, MENU_ANIMATIONSOFF, 0, R.string.menu_animationsoff);
            if (mGameThread.getFlick() == true)
                menu.add(0, MENU_FLICKON, 0, R.string.menu_flickon);
            else
                menu.add(0, MENU_FLICKOFF, 0, R.string.menu_flickoff);
            if (mGameThread.getSounds() == true)
                menu.add(0, MENU_SOUNDSON, 0, R.string.menu_soundson);
            else
                menu.add(0, MENU_SOUNDSOFF, 0, R.string.menu_soundsoff);
            menu.add(0, MENU_RULES, 0, R.string.menu_rules);
            menu.add(0, MENU_HELP, 0, R.string.menu_help);
            if (mGameThread.getDropshadows() == true)
                menu.add(0, MENU_DROPSHADOWSON, 0, R.string.menu_dropshadowson);
            else
                menu.add(0, MENU_DROPSHADOWSOFF, 0, R.string.menu_dropshadowsoff);
            if (mGameThread.getReFace() == true)
                menu.add(0, MENU_REFACEON, 0, R.string.menu_refaceon);
            else
                menu.add(0, MENU_REFACEOFF, 0, R.string.menu_refaceoff);
            // Levels are 0 and 1, and anything else is treated as high. The item names the current
            // level, and selecting it moves to the next one.
            if (mGameThread.getFriction() == 0) // LOW
                menu.add(0, MENU_FRICTIONLOW, 0, R.string.menu_frictionlow);
            else if (mGameThread.getFriction() == 1) // NORMAL
                menu.add(0, MENU_FRICTIONNORMAL, 0, R.string.menu_frictionnormal);
            else // HIGH
                menu.add(0, MENU_FRICTIONHIGH, 0, R.string.menu_frictionhigh);
            if (mGameThread.getRestitution() == 0) // LOW
                menu.add(0, MENU_RESTITUTIONLOW, 0, R.string.menu_restitutionlow);
            else if (mGameThread.getRestitution() == 1) // NORMAL
                menu.add(0, MENU_RESTITUTIONNORMAL, 0, R.string.menu_restitutionnormal);
            else // HIGH
                menu.add(0, MENU_RESTITUTIONHIGH, 0, R.string.menu_restitutionhigh);
            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);
        }
        else if ((mGameThread.getGameMode() == 4) || (mGameThread.getGameMode() == 12) || (mGameThread.getGameMode() == 14))
        {
            // Modes 4, 12 and 14 share a single clear item, which maps to clearScores(0).
            menu.add(0, MENU_CLEAR_SCORES, 0, R.string.menu_clearchallenge);
            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);
        }
        else if (mGameThread.getGameMode() == 10) {
            // The four clear items map in order to clearScores(5) through clearScores(8) in
            // onOptionsItemSelected.
            menu.add(0, MENU_CLEAR_2PFIRST4, 0, R.string.menu_clear6);
            menu.add(0, MENU_CLEAR_2PFIRST8, 0, R.string.menu_clear7);
            menu.add(0, MENU_CLEAR_2P8BALL, 0, R.string.menu_clear8);
            menu.add(0, MENU_CLEAR_2P9BALL, 0, R.string.menu_clear9);
            menu.add(0, MENU_SPLASHSCREEN, 0, R.string.menu_splashscreen);
        }
        // splash screen
        if (mGameThread.getGameMode() == 1) {
            // Kept as a separate if so these items are added in addition to any branch above. Mode
            // 1 matches none of those branches, so it gets only these plus Exit.
            menu.add(0, MENU_VIEWTOS, 0, R.string.viewtos);
            menu.add(0, MENU_VIEWUPDATES, 0, R.string.viewupdates);
        }
        
        // Exit is appended in every mode, always as the last item.
        menu.add(0, MENU_EXIT, 0, R.string.menu_exit);
        return true;
    }

    // Called when the user selects a menu item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle each of the menu items
        switch (item.getItemId()) {
            // Each case returns true to mark the item handled; unknown IDs fall through to return
            // false.
            case MENU_EXIT:
                finish();
                return true;
            case MENU_SPLASHSCREEN:
            	// Mode 1 is the mode that gets the terms and updates items in
            	// onPrepareOptionsMenu.
            	mGameThread.setGameMode(1);
            	return true;
            case MENU_CLEAR_SCORES:
            	mGameThread.clearScores(0);
            	return true;
            case MENU_CLEAR_2PFIRST4:
            	mGameThread.clearScores(5);
            	return true;
            case MENU_CLEAR_2PFIRST8:
            	mGameThread.clearScores(6);
            	return true;
            case MENU_CLEAR_2P8BALL:
            	mGameThread.clearScores(7);
            	return true;
            case MENU_CLEAR_2P9BALL:
            	mGameThread.clearScores(8);
            	return true;
            // An ON item is only shown while the feature is on, so choosing it switches the
            // feature off.
            case MENU_REFACEON:
                mGameThread.setReFace(false);
                return true;
            case MENU_REFACEOFF:
                mGameThread.setReFace(true);
                return true;
            case MENU_SOUNDSOFF:
                mGameThread.setSounds(true);
                return true;
            case MENU_SOUNDSON:
                mGameThread.setSounds(false);
                return true;
            case MENU_ANIMATIONSON:
                mGameThread.setAnimations(false);
                return true;
            case MENU_ANIMATIONSOFF:
                mGameThread.setAnimations(true);
                return true;
            case MENU_DROPSHADOWSON:
                mGameThread.setDropshadows(false);
                return true;
            case MENU_DROPSHADOWSOFF:
                mGameThread.setDropshadows(true);
                return true;
            case MENU_RULES:
            	mGameThread.showRules();
            	return true;
            case MENU_HELP:
                mGameThread.setInstScreens();
            	return true;
            case MENU_AIMHELPON:
                mGameThread.setAimHelp(false);
            	return true;
            case MENU_AIMHELPOFF:
                mGameThread.setAimHelp(true);
            	return true;
            case MENU_FLICKON:
                mGameThread.setFlick(false);
                return true;
            case MENU_FLICKOFF:
                mGameThread.setFlick(true);
                return true;
            // Steps friction 0 to 1, 1 to 2, and 2 back to 0, matching the levels tested in
            // onPrepareOptionsMenu.
            case MENU_FRICTIONLOW:
            	mGameThread.setFriction(1);
            	return true;
            case MENU_FRICTIONNORMAL:
            	mGameThread.setFriction(2);
            	return true;
            case MENU_FRICTIONHIGH:
            	mGameThread.setFriction(0);
            	return true;
            // Same three-level cycle as friction: low becomes normal, normal becomes high, high
            // becomes low.
            case MENU_RESTITUTIONLOW:
            	mGameThread.setRestitution(1);
            	return true;
            case MENU_RESTITUTIONNORMAL:
            	mGameThread.setRestitution(2);
            	return true;
            case MENU_RESTITUTIONHIGH:
            	mGameThread.setRestitution(0);
            	return true;
            case MENU_VIEWTOS:
            	// Passes true here, whereas onCreate passes false and keeps the return value as
            	// the first-run flag.
            	UserAgreement.show(this, true);
            	return true;
            case MENU_VIEWUPDATES:
            	Updates.show(this, true);
            	return true;
        }
        return false;
    }
  	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // See if we are running for the first time
        mFirstRun = UserAgreement.show(this, false);
        // A touch must be accepted as soon as the view exists.
        mReleased = true;

        // Filled from the default display further down, once the window is set up.
        DisplayMetrics dm = new DisplayMetrics();

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // inflate our UI from its XML layout description
        setContentView(R.layout.main);

        // get handles to the GameView from XML, and its GameThread
        mGameView = findViewById(R.id.gameview);
        // Every later call in this activity goes through this thread, so the layout must be
        // inflated first to find the view. The no-title request above must come before
        // setContentView, as Android requires.
        mGameThread = mGameView.getThread();
        mGameThread.setFirstRun(mFirstRun);
        
        // Run fullscreen unless the toolbar is wanted
        if(mGameThread.getToolbar() == false) { 
        	// Full screen is applied only when the thread reports the toolbar as not wanted.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } 
        
        // set the volume control channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Gives the thread the raw pixel size and density so it can fit the table to the screen.
        mGameThread.setSurfaceSizeNew(dm.widthPixels, dm.heightPixels, dm.density);
        
        canvasWidth = dm.widthPixels;
        // Keeps a 320:480 aspect ratio from the width; for example, a 480-pixel width gives a
        // height of 720.
        canvasHeight = (canvasWidth * 480) / 320;
        mGameView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// A down is acted on only while mReleased is true, so a further down before the
            	// matching up is ignored.
            	if ((event.getAction() == MotionEvent.ACTION_DOWN) && (mReleased) )
            	{
            		mReleased = false;
            		mGameThread.doMakeMove(event.getX(), event.getY());
            	} else
            	if (event.getAction() == MotionEvent.ACTION_MOVE) {
            		mGameThread.moveFXY(event.getX(), event.getY(), false);
            	} else
            	if (event.getAction() == MotionEvent.ACTION_UP) {
            		// Every up drops the cue first; only then is the mode checked for the
            		// achievements screen.
            		mGameThread.doDropCue(event.getX(), event.getY());
            		// achievements screen
               		if ((mGameThread.getGameMode() == 18) && (mListOpen == false)) {
            			mListOpen = true;
            			
                        showAchievements();
            		}
            		// Reset after every up, including one that opened the dialog, so the next down
            		// starts a move.
            		mReleased = true;
            	}
                // Returning true consumes every event, so later moves and the up reach this
                // listener.
                return true;
            }
        });
    }

    /**
     * Builds one row per achievement with a done mark, game name and description, then shows them
     * in a non-cancelable dialog.
     */
    public void showAchievements() {
    	if (mShowingMessage == false) {
    		mShowingMessage = true;
            AlertDialog alertDialog;

            LayoutInflater inflater = LayoutInflater.from(this);
            inflater.inflate(R.layout.achievements, null);

        	// Matched to the view IDs in "to" by position: completed goes to TextView03, game to
        	// TextView01, achievement to TextView02.
        	String[] from = new String[] {"completed" , "game", "achievement"};
        	int[] to = new int[] { R.id.TextView03, R.id.TextView01, R.id.TextView02 };
    	    final ListView listView = findViewById(R.id.ListView01);
    	    // These are a separate preferences file from PREFS_NAME.
    	    SharedPreferences settings = getSharedPreferences("Achievements", MODE_PRIVATE);
      		
        	List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
        	
        	// Reads each entry's flag with default false, so an achievement with no stored key
        	// shows as not done.
        	for (int i = 0; i < Achievements.length; i++) {
            	HashMap<String, String> map = new HashMap<String, String>();
            	String[] allParts = Achievements[i].split("___");
            	// the first entry is always shown as completed
            	if ((settings.getBoolean("ach_" + allParts[0], false) == true)
                        || (i == 0)) {
            		// "+" marks a done row. Index 0 gets it whether or not its flag is stored,
            		// while the others need ach_<id> to be true.
            		map.put("completed", "+");
            	} else{
                    map.put("completed", " ");
                }

                map.put("game", allParts[1]);
            	map.put("achievement", allParts[2]);

            	fillMaps.add(map);
        	}

            // The adapter reads each map's keys in "from" and writes them into the row layout's
            // views in "to".
            SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.listview, from, to);         
            // Not cancelable, so Close is the only way out and the flags are always reset. The
            // adapter has a null listener, so tapping a row does nothing.
            alertDialog = new AlertDialog.Builder(this)
            .setTitle("Achievements")
                    .setCancelable(false)
                    .setAdapter(adapter, null)
            .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                // Clearing both flags and going back to mode 1 lets a later visit to mode 18 open
                // the dialog again.
                public void onClick(DialogInterface dialog, int which) {
                              mShowingMessage = false;
              				  mGameThread.setGameMode(1);
              				  mListOpen = false;
                }
            })
            .show();
    	}        
    }

	/**
	 * Closes the thread's database helper and interrupts the thread, then ends the whole process
	 * with System.exit.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mGameThread.myDbHelper.close();
		mGameThread.interrupt();
		
	     System.exit(0);	     
	}
	
	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }   

    /**
     * Runs the same close and interrupt as the other lifecycle hooks but, unlike them, does not
     * exit the process.
     */
    @Override    
    public void onSaveInstanceState(Bundle outState) {

    	super.onSaveInstanceState(outState);
    	mGameThread.myDbHelper.close();
    	mGameThread.interrupt();    	
    }
   
	/**
	 * Same cleanup and process exit as onDestroy, run whenever the activity stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mGameThread.myDbHelper.close();
		mGameThread.interrupt();
	     System.exit(0);	     
	}
	 /**
	  * Same cleanup and exit again, here on every pause.
	  */
	 @Override
	    protected void onPause() {
	        super.onPause();
	        mGameThread.myDbHelper.close();
	        mGameThread.interrupt();
	     System.exit(0);	     
	    }

	/**
	 * Only the back key is handled here, and only on its first press. In mode 1 it gets the
	 * default handling; in mode 3 the thread's backButton runs; in any other mode the countdown
	 * stops and the game returns to mode 1.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

	    boolean handled = false;
		int iGameMode;

	    // A repeat count of zero means holding the key down does not trigger the action more than
	    // once.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        iGameMode = mGameThread.getGameMode();
	        if (iGameMode == 1) 
        		handled = super.onKeyDown(keyCode, event);
	        else if (iGameMode == 3) {
	        	mGameThread.backButton();
	        	handled = true;
	        } else {
	        	mGameThread.stopCountdown();
	            mGameThread.setGameMode(1);				  
	            handled = true;
	        }
	    } else {
	    	// Every other key, and repeated back presses, go to the default Activity handling.
	    	handled =  super.onKeyDown(keyCode, event);
	    }

	    return handled;
	}	
}
