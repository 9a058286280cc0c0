/*
 * Stores one SQLite row for each finished game (slot, game id, winner, shot count and the day it
 * ended) and answers the score screens' questions by slot, game and winner. The table is created
 * on first open, and every query filters on the slot and game ids that GameView passes in.
 */
package com.lansalia.pool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

// The scores: one row per finished game
class DbHelper extends SQLiteOpenHelper {

	/**
	 * The database file is scores.db at schema version 1, and onCreate runs only when that file
	 * does not yet exist.
	 */
	DbHelper(Context context) {
		super(context, "scores.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE scores (slot INTEGER, game INTEGER, winner INTEGER, shots INTEGER, date TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	void addScore(int slot, int game, int winner, int shots) {
		ContentValues values = new ContentValues();
		values.put("slot", slot);
		values.put("game", game);
		values.put("winner", winner);
		values.put("shots", shots);
		// The day is stored as yyyy-MM-dd text in the device's default time zone, so best() can
		// show it as it is.
		values.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		getWritableDatabase().insert("scores", null, values);
	}

	void clear(int slot) {
		// Removes every row of one slot, which resets that score screen; slot 0 holds all
		// one-player and VS CPU results.
		getWritableDatabase().delete("scores", "slot=?", new String[] { "" + slot });
	}

	// the fewest-shot win of a one-player game, or "-"
	String best(int game) {
		// Only slot 0 rows with winner 1 count, sorted by ascending shots so the first row is the
		// fewest-shot win; with no such row moveToFirst is false and "-" is returned.
		Cursor c = getReadableDatabase().rawQuery("SELECT shots, date FROM scores WHERE slot=0 AND game=? AND winner=1 ORDER BY shots LIMIT 1",
				new String[] { "" + game });
		String s = c.moveToFirst() ? c.getInt(0) + " shots, " + c.getString(1) : "-";
		c.close();
		return s;
	}

	long count(int slot, int game, int winner) {
		// COUNT(*) always yields exactly one row, so a slot, game and winner with no matches gives
		// 0 rather than an error.
		return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT COUNT(*) FROM scores WHERE slot=? AND game=? AND winner=?",
				new String[] { "" + slot, "" + game, "" + winner });
	}
}
