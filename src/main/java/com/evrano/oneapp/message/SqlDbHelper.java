/*
 * Opens the app's SQLite database and defines its three tables: the user, phone contacts, and talk
 * messages. SQLiteOpenHelper calls onCreate when the database is first made, which runs the three
 * create scripts. onUpgrade drops all three tables and rebuilds them, so an upgrade discards every
 * stored row.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqlDbHelper extends SQLiteOpenHelper
{
    /**
     * Other classes build their queries from these names; for example, PerfilConversation reads
     * and writes CONT_TABLE.
     */
    public static final String USU_TABLE = "USU";
    public static final String CONT_TABLE = "PHONE_CONTACTS";
    public static final String TALK_TABLE = "TALK";

    /**
     * SCRIPTs
     */

    private static final String SCRIPT_CREATE_TABLE_USU =
            "create table " + USU_TABLE + " (user_id bigint primary key," +
                    "name \t\ttext default ''," +
                    "loja_id \t\ttext default ''," +
                    "image\t\ttext default '');";

    /**
     * One row per contact, keyed by user_id. The hearnow column defaults to 0 and holds the flag
     * PerfilConversation toggles.
     */
    private static final String SCRIPT_CREATE_TABLE_CONTACTS =
            "create table " + CONT_TABLE + " (user_id \t\tbigint primary key , " +
                    "name \t\ttext not null default '', " +
                    "notread \t\tint not null default 0," +
                    "lasttalk \tdatetime not null default ''," +
                    "image \t\ttext not null default ''," +
                    "msgstatus \ttext not null default ''," +
                    "grupo \t\ttext not null default ''," +
                    "version \t\tint not null default 0," +
                    "hearnow      int not null default 0" +
                    ");";

    /**
     * Rows are keyed by id. Here user_id is varchar(20), whereas the other two tables store it as
     * bigint.
     */
    private static final String SCRIPT_CREATE_TABLE_TALK =
            "create table " + TALK_TABLE + " (id \t\t\tbigint PRIMARY KEY, " +
                                                "user_id \t\tvarchar(20) not null default '', " +
                                                "id_srv\t\tvarchar(20) not null default '', " +
                                                "dir \t\t\tchar(1) not null default '', " +
                                                "status \t\tchar(1) not null default '0', " +
                                                "type\t\t\tchar(1) not null default '', " +
                                                "name\t\t\tvarchar(20) not null default '', " +
                                                "time_event \tdatetime not null default '', " +
                                                "content \t\ttext not null default '' );";

    /**
     * The name, factory and version are passed straight to SQLiteOpenHelper; a higher version than
     * the stored one triggers onUpgrade.
     */
    public SqlDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.e("DEBUG", "criandobanco1");

        db.execSQL(SCRIPT_CREATE_TABLE_USU);
        Log.e("DEBUG", "criandobanco2");
        db.execSQL(SCRIPT_CREATE_TABLE_CONTACTS);
        Log.e("DEBUG", "criandobanco3");
        db.execSQL(SCRIPT_CREATE_TABLE_TALK);
        Log.e("DEBUG", "criandobanco4");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.e("DEBUG", "criandobanco1");

        // All three tables are dropped before onCreate runs, because their create scripts would
        // fail on tables that still exist.
        db.execSQL("DROP TABLE IF EXISTS " + CONT_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TALK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + USU_TABLE);

        Log.e("DEBUG", "criandobanco2");

        onCreate(db);
    }
}
