/*
 * Keeps the state of an online pool match in static fields and fills it from HTTP POST requests to
 * a game server, whose query strings carry the game code, the device id and the shot values. A
 * host calls generateGameCode and then checkForOpponent. A joining player uses enterGameCode or
 * joinGameStep1. During play, sendShot posts a shot and checkForShot reads the opponent's shot
 * into fields exposed by getters. Dialog buttons only set flags such as mOKToCheck, mOKToStart,
 * mCanceled, mRetryJoin and mCancelJoin, so the caller must poll the accessors after a dialog
 * closes and reset flags with the setters. Each request runs synchronously on the thread that
 * calls the method.
 */
package com.lansalia.pool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class Internet {
	/**
	 * Stored here so the Join button listener in enterGameCode can still send it as the aid
	 * parameter after enterGameCode has returned.
	 */
	static String g_android_id;
	/**
	 * Set by a successful Join, Check Again or Play Now, and cleared by generateGameCode and by
	 * the cancel and retry buttons.
	 */
	static boolean mHasGameCode = false;
	private static boolean mHasOpponent = false;
	/**
	 * Set by Check Again to ask the caller to run checkForOpponent again; cleared by Play Now and
	 * generateGameCode.
	 */
	private static boolean mOKToCheck = false;
	/**
	 * Reset to false each time a checkForOpponent result dialog appears, so it only reflects the
	 * latest Cancel.
	 */
	private static boolean mCanceled = false;
	/**
	 * Becomes true only through Play Now, and each checkForOpponent call clears it first.
	 */
	private static boolean mOKToStart = false;
	private static ProgressDialog pbarDialog;
	/**
	 * Holds the confirmed code, or an empty string after any failed lookup.
	 */
	static String mGameCode;
	private static boolean mRegenerate = false;
	/**
	 * Retry and cancel flags for the join dialogs, cleared when enterGameCode opens a new dialog.
	 */
	static boolean mRetryJoin = false;
	static boolean mCancelJoin = false;
	private static boolean mHasShot = false;
	
	/**
	 * Shot fields filled line by line by checkForShot; sendShot overwrites only the backspin and
	 * the two deltas.
	 */
	private static int mAimType = 0;
	private static boolean mBackspin = false;
	private static double mBallDX = 0;
	private static double mBallDY = 0;
	private static double mBallX = 0;
	private static double mBallY = 0;

	/**
	 * Returns as soon as the dialog is shown; the outcome arrives later through mHasGameCode,
	 * mRetryJoin or mCancelJoin.
	 */
	public static void enterGameCode(final Context context, String android_id)
	{
		// remember the android_id
		g_android_id = android_id;
		
		// Clears flags left from a previous attempt so the caller doesn't act on an old retry or
		// cancel.
		mRetryJoin = false;
		mCancelJoin = false;
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage("Enter the Game Code of the game you wish to join:");

		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setText("");
		alert.setView(input);
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mHasGameCode = false;
				mCancelJoin = true;
			}
		});
		alert.setPositiveButton("Join", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				String gameCode = value.toString();
				// call server.... to check the game code
				HttpClient client = new DefaultHttpClient();
				// The request runs inside the click handler. A first response line of "1" accepts
				// the code; any other line, a non-200 status or an IOException leaves
				// gameCodeFound false.
				HttpPost httpPost = new HttpPost("http://www.poolserver.example/joingame.php?gn=" + Uri.encode(gameCode) + "&aid=" + g_android_id);
				boolean gameCodeFound = false;
				try {
					HttpResponse httpResponse = client.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
						try {
							// An empty body makes readLine return null, so equals throws; the
							// catch then clears the code and the join counts as failed.
							if(rd.readLine().equals("1")) {
								mGameCode = gameCode;
								gameCodeFound = true;
							} else {
								mGameCode = "";
								gameCodeFound = false;
							}
						} catch (Exception e) {
							mGameCode = "";
						}						
					}
				} catch (IOException e) {
					mGameCode = "";
				}
				
				// If user canceled, don't do anything.
				if(!mCancelJoin)
				{
					Log.w("DEBUG","gameCodeFound="+gameCodeFound);
					// If this game code was not found...
					if(!gameCodeFound) {
						// Both buttons clear mHasGameCode, and the chosen flag tells the caller
						// whether to open the entry dialog again.
						new AlertDialog.Builder(context)
						.setMessage("Could not join this game.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mHasGameCode = false;
								// retry...
								mRetryJoin = true;
							}}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mHasGameCode = false;
									// cancel...
									mCancelJoin = true;
								}
							}).show();
					} else {
						// here, we proceed to the game...
						mHasGameCode = true;
					}
				}
			}
		});
		alert.show();
		return;
	}
	
	/**
	 * Returns true and stores the code when the body has a line "gamecode" followed by another
	 * line. For example, "ok\ngamecode\nAB12" gives mGameCode "AB12". re is 1 when regenerate is
	 * set and 0 otherwise.
	 */
	public static boolean generateGameCode(Context context, String android_id, int onPlayer, boolean regenerate)
	{
		
		// Resets the host session first, so a failed request leaves no code and no opponent from
		// an earlier game.
		mGameCode = "";
		mHasGameCode = false;
		mHasOpponent = false;
		mOKToCheck = false;
		
		// remember the android_id
		g_android_id = android_id;
		
		boolean gameCodeFound = false;
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost;
		
		if(regenerate)
			httpPost = new HttpPost("http://www.poolserver.example/newgame.php?re=1&mOnPlayer=" + onPlayer + "&aid="+android_id);
		else
			httpPost = new HttpPost("http://www.poolserver.example/newgame.php?re=0&mOnPlayer=" + onPlayer + "&aid="+android_id);
		Log.w("DEBUG", "http://www.poolserver.example/newgame.php?re=1&aid="+android_id);
		mRegenerate = false;
		try {
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				Log.w("inside", "request sent: " + httpResponse.toString() + " : " + httpResponse.getStatusLine().getStatusCode());
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line;
				
				// skip ahead to the "gamecode" marker line
				do {
					// If the marker never appears, the loop stops on null, the next readLine also
					// returns null, and the method returns false.
					line = rd.readLine();
				} while(line != null && !line.equals("gamecode"));
				try {
					line = rd.readLine();
					if (line != null) {
						mGameCode = line;
						gameCodeFound = true;
					}
				} catch (Exception e) {
					mGameCode = "";
				}
			}
		} catch (IOException e) {
			mGameCode = "";
		}
		if(!gameCodeFound) {
			return false;
		} else {
			mRegenerate = false;
			return true;
		}
    }
	
	/**
	 * Getters for state filled by the request methods and dialog buttons; callers poll these after
	 * each call or dialog.
	 */
	public static String getGameCode() {
		return mGameCode;
	}
	
	public static int getAimType() {
		return mAimType;
	}
	
	public static boolean getBackspin() {
		return mBackspin;
	}
	
	public static double getBallDY() {
		return mBallDY;
	}
	
	public static double getBallDX() {
		return mBallDX;
	}
	
	public static double getBallX() {
		return mBallX;
	}
	
	public static double getBallY() {
		return mBallY;
	}
	
	/**
	 * Both checkForShot and sendShot set this flag to false before they do anything else.
	 */
	public static void setHasShot(boolean which) {
		mHasShot = which;
	}
	
	public static boolean hasGameCode() {
		return mHasGameCode;
	}

	public static boolean hasGameOpponent() {
		return mHasOpponent;
	}
	
	public static boolean isCanceled() {
		return mCanceled;
	}

	public static boolean isOKToCheck() {
		return mOKToCheck;
	}
	
	public static boolean isOKToStart() {
		return mOKToStart;
	}
	
	public static boolean bRegenerate() {
		return mRegenerate;
	}
	
	public static boolean bCancelJoin() {
		return mCancelJoin;
	}
	
	public static boolean bRetryJoin() {
		return mRetryJoin;
	}
	
	/**
	 * Setters that let the caller reset a flag once it has acted on it.
	 */
	public static void setRegenerate(boolean which) {
		mRegenerate = which;
	}
	
	public static void setRetryJoin(boolean which) {
		mRetryJoin = which;
	}
	
	public static void setCancelJoin(boolean which) {
		mCancelJoin = which;
	}
	
	public static void setOKToCheck(boolean which) {
		mOKToCheck = which;
	}

	/**
	 * Returns the player number from the second response line, or 0 when no opponent was
	 * confirmed. For example, "ok\n2\nendfile" returns 2.
	 */
	static int joinGameStep1(Context context, String android_id, String sGameCode)
	{
		mHasOpponent = false;
		
		// check for game code here..
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.poolserver.example/joingame.php?aid=" + android_id + "&gn=" + Uri.encode(sGameCode));
		Log.w("DEBUG", "http://www.poolserver.example/joingame.php?aid=" + android_id + "&gn=" + sGameCode);
		
		int player = 0;
		try {
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line;
				try {
					int i = 0;
					while ((line = rd.readLine()) != null) {
						// The index check runs before the endfile check. If "endfile" is the
						// second line, parseInt throws and the method returns 0.
						if(i == 1) {
							// convert the line to an int.
							player = Integer.parseInt(line);
							mHasOpponent = true;
						}
		
						// Reading stops at the endfile marker even if more lines follow.
						if(line.equals("endfile")) break;
						i++;
						Log.w("DEBUG", "line " + i + " = " + line);
					}
				} catch (Exception e) {
					mHasOpponent = false;
				}
			}
		} catch (IOException e) {
            Log.w("DEBUG", "There was an error here");
		} finally {
        	Log.w("DEBUG", "We go through");
        }
		
		if(!mHasOpponent) {
			return 0;
		} else {
			return player;
		}

	}

	/**
	 * Expects the lines aim type, backspin, dx, dy, x and y, and returns true only once the sixth
	 * line has parsed. For example, "2\ntrue\n0.5\n-1.25\n100\n200\nendfile" sets every field.
	 */
	static boolean checkForShot(Context context, String android_id, String sGameCode)
	{
		mHasShot = false;
		
		// check for a shot here..
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.poolserver.example/checkforshot.php?aid=" + android_id + "&gn=" + Uri.encode(sGameCode));
		Log.w("DEBUG", "http://www.poolserver.example/checkforshot.php?aid=" + android_id + "&gn=" + sGameCode);
		
		try {
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				String line;
				try {
					int i = 0;
					while ((line = rd.readLine()) != null) {
						if(i == 0) {
							// convert the line to an int.
							try {
								// A bad aim type falls back to 0 and reading goes on, while a bad
								// float throws to the outer catch and keeps the fields set so far.
								mAimType = Integer.parseInt(line);
							} catch (Exception e) {
								mAimType = 0;
							}
						} else if(i == 1) {
							// convert the line to a boolean.
							mBackspin = Boolean.parseBoolean(line);
						} else if(i == 2) {
							// convert line to double
							mBallDX = Float.parseFloat(line);
						} else if(i == 3) {
							// convert line to double
							mBallDY = Float.parseFloat(line);
						} else if(i == 4) {
							// convert line to double
							mBallX = Float.parseFloat(line);
						} else if(i == 5) {
							// convert line to double
							mBallY = Float.parseFloat(line);
							// done
							mHasShot = true;
						}
						// When "endfile" comes before the sixth line, it either fails to parse as
						// a float or ends the loop, so mHasShot stays false.
						if(line.equals("endfile")) break;
						i++;
						Log.w("DEBUG", "line " + i + " = " + line);
					}
				} catch (Exception e) {
					mHasShot = false;
				}
			}
		} catch (IOException e) {
            Log.w("DEBUG", "There was an error here");
		} finally {
        	Log.w("DEBUG", "We go through");
        }

		return mHasShot;
	}
	
	/**
	 * The HTTP status is read but not acted on, and an IOException is only logged, so the caller
	 * can't tell whether the shot reached the server.
	 */
	public static void sendShot(Context context, String android_id, String sGameCode, boolean backspin, double ballDX, double ballDY, double ballX, double ballY) {
		mBackspin = backspin;
		mBallDX = ballDX;
		mBallDY = ballDY;
		mHasShot = false;
		HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("http://www.poolserver.example/sendshot.php?gn=" 
        		+ Uri.encode(sGameCode) 
        		+ "&mBackspin=" + backspin 
        		+ "&ballDX=" + ballDX 
        		+ "&ballDY=" + ballDY 
        		+ "&ballX=" + ballX 
        		+ "&ballY=" + ballY 
        		+ "&aid=" + android_id);
        try {
			HttpResponse httpResponse = client.execute(httpPost);
			httpResponse.getStatusLine().getStatusCode();
		} catch (IOException e) {
            Log.w("DEBUG", "There was an error here");
		} finally {
        	Log.w("DEBUG", "We go through");
        }
	}

	/**
	 * Uses the stored mGameCode, so generateGameCode must have succeeded first. The result is
	 * shown as a dialog and not returned.
	 */
	public static void checkForOpponent(Context context, String android_id) {
		mOKToStart = false;
		
		// check for opponent here...
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://www.poolserver.example/checkopponent.php?aid=" + android_id + "&gn=" + Uri.encode(mGameCode));
        Log.w("DEBUG", "http://www.poolserver.example/checkopponent.php?aid=" + android_id + "&gn=" + mGameCode);
        mHasOpponent = false;
        try {
			HttpResponse httpResponse = client.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// Comparing from the literal side makes a null first line count as no opponent.
				if("1".equals(rd.readLine())) {
					Log.w("DEBUG", "Has Opponent");
					mHasOpponent = true;
				}
			}
		} catch (IOException e) {
		}
		if (mHasOpponent)
			checkForOpponentSuccess(context);
		else
			checkForOpponentTryAgain(context);
	}
	
	
	/**
	 * Check Again raises mOKToCheck so the caller can poll again, and Cancel raises mCanceled.
	 */
	private static void checkForOpponentTryAgain(Context context) {
		mCanceled = false;
		new AlertDialog.Builder(context)
		.setMessage("GAME CODE:\n" + mGameCode + "\nYour opponent has not joined this game yet.")
		.setPositiveButton("Check Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mHasGameCode = true;
				mHasOpponent = false;
				mOKToCheck = true;
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mCanceled = true;
			}
		}).show();
	}
	/**
	 * Play Now has the only listener that sets mOKToStart, and the dialog offers no cancel button.
	 */
	private static void checkForOpponentSuccess(Context context) {
		mCanceled = false;
		new AlertDialog.Builder(context)
		.setMessage("Your opponent has joined the game you started.")
		.setPositiveButton("Play Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mHasGameCode = true;
				mHasOpponent = true;
				mOKToCheck = false;
				mOKToStart = true;
			}
		}).show();
	}
	
	interface OnInternetOK {
		void onInternetOK();
	}



}
