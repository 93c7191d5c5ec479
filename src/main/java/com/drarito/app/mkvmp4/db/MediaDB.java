/*
 * Keeps one SQLite table of media file paths in media.db at schema version 1, and inserts rows
 * into it.
 */
package com.drarito.app.mkvmp4.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarito.app.mkvmp4.model.Media;

public class MediaDB extends SQLiteOpenHelper {
	public MediaDB(Context context) {
		super(context, "media.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created; AUTOINCREMENT keeps IDs from being
		// reused.
		db.execSQL("CREATE TABLE media (ID INTEGER PRIMARY KEY AUTOINCREMENT, MEDIA_FILE_PATH TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insertMedia(Media m) {
		ContentValues values = new ContentValues();
		values.put("MEDIA_FILE_PATH", m.MEDIA_FILE_PATH);
		// Returns the new row ID, or -1 when the insert fails.
		return getWritableDatabase().insert("media", null, values);
	}
}
