/*
 * Thin wrapper that opens the writable database once in the constructor and keeps it for its
 * lifetime. Statements without results go through executeQuery and reads go through selectQuery,
 * whose Cursor the caller must close.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Runs the app's SQL on the database of SqlDbHelper (USU, PHONE_CONTACTS and TALK).
 */
public class SqlHandler {

	public static final String DATABASE_NAME = "mensageiro.db";
	public static final int DATABASE_VERSION = 1;

	SqlDbHelper dbHelper;
	SQLiteDatabase sqlDatabase;

	public SqlHandler(Context context) {
		dbHelper = new SqlDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Creates or opens the database file on the calling thread.
		sqlDatabase = dbHelper.getWritableDatabase();
	}

	// A failed statement (e.g. an INSERT of a contact already stored) is only logged.
	public void executeQuery(String query) {
		try {
			sqlDatabase.execSQL(query);
		} catch (SQLException e) {
			Log.e("banco", "Falha: " + e.getMessage());
		}
	}

	/**
	 * No parameters, so any value must already be in the SQL text.
	 */
	public Cursor selectQuery(String query) {
		return sqlDatabase.rawQuery(query, null);
	}

	// The values replace the "?" of the query in order.
	public Cursor selectQuery(String query, String[] valores) {
		return sqlDatabase.rawQuery(query, valores);
	}
}
