/*
 * Opens the app's SQLite database chat.db at schema version 1 and creates its tables on first
 * open. exec runs one parameterised statement on a writable connection.
 */
package com.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public DatabaseHelper(Context context) {
		super(context, "chat.db", null, 1);
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table config(number text,pass text,rememberPassword integer,"
				+ "initReadTalkRecordSize integer,initShortCut integer)");
		// Seeds the single config row with an empty number and password, remember off, 5 history
		// messages and a shortcut flag of 0. Later updates to it carry no where clause.
		db.execSQL("insert into config values('','',0,5,0)");
		db.execSQL("create table logonNumber(number integer)");
		db.execSQL("create table friend(id integer primary key autoincrement,icon text,"
				+ "myNumber integer,name text,pinyin text,number integer)");
		db.execSQL("create table talkrecord(id integer primary key autoincrement,myNumber integer,"
				+ "atTime text,sender integer,receiver integer,content text,number text,state text)");
		db.execSQL("create table serverNotify(id integer primary key autoincrement,"
				+ "myNumber integer,atTime text,title text,content text)");
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	final void exec(String sql, Object[] args) {
		// The connection is closed after each statement, even on failure, so callers need no
		// cleanup.
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL(sql, args);
		} finally {
			db.close();
		}
	}
}
