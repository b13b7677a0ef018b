/*
 * Keeps saved logins (account, password and login type) in the Login table of the single
 * LoginDbHelper database. Each call fetches the database from the helper, and the work is skipped
 * when that database is not open.
 */
package com.fw.abl.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fw.gps.model.LoginInfo;

import java.util.ArrayList;
import java.util.List;

public class LoginDao {
	private LoginDbHelper dbHelper;
	
	public LoginDao(Context context) {
		dbHelper = LoginDbHelper.getInstance(context);
	}

	/**
	 * Removes the row whose LoginName matches. An unknown name deletes nothing.
	 */
	public void deleteLogin(String loginname)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete("Login", "LoginName = ?"
					, new String[] {loginname});
		}
	}

	/**
	 * Returns every row as a LoginInfo. The list is empty when the table is empty or the database
	 * is not open.
	 */
	public List<LoginInfo> queryLogins()
	{
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<LoginInfo> list = new ArrayList<LoginInfo>();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery("select * from Login", null);
			while (cursor.moveToNext()) {
			    String loginname = cursor.getString(cursor.getColumnIndex("LoginName"));
			    String pwd = cursor.getString(cursor.getColumnIndex("Pwd"));
			    String type = cursor.getString(cursor.getColumnIndex("Type"));
			    LoginInfo info = new LoginInfo();
			    info.account = loginname;
			    info.password = pwd;
			    info.loginType = type;
			    list.add(info);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * The replace overwrites any row with the same LoginName key. A null field is left out of the
	 * values, so that column becomes null in the replacing row.
	 */
	public void saveLogin(LoginInfo info)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (info.account != null) {
			values.put("LoginName", info.account);
		}
		if (info.password != null) {
			values.put("Pwd", info.password);
		}
		if (info.loginType != null) {
			values.put("Type", info.loginType);
		}
		
		if (db.isOpen()) {
			db.replace("Login", null, values);
		}
	}
}
