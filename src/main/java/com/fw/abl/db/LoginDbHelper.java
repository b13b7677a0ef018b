/*
 * Creates and opens the abl.db SQLite database at version 1, which holds one Login table.
 * getInstance keeps one helper for the whole process, so every LoginDao shares it.
 */
package com.fw.abl.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoginDbHelper extends SQLiteOpenHelper{

	private static LoginDbHelper instance;
	
	private LoginDbHelper(Context context) {
		super(context, getDbFileName(), null, 1);   
	}
	
	/**
	 * Builds the helper on the application context, so it does not keep a reference to the
	 * caller's activity.
	 */
	public static LoginDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LoginDbHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlLogin  = "CREATE TABLE Login (" +
				 "Pwd TEXT," +
				 " Type TEXT," +
				 " LoginName TEXT PRIMARY KEY);";
		db.execSQL(sqlLogin);
	}

	/**
	 * Runs only when the version passed to super is raised. It does nothing, so the table is kept
	 * as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	private static String getDbFileName() {
		return "abl.db";
	}

}
