/*
 * Creates and opens an SQLite database holding a single favorites table, and can report how many
 * rows that table has. SQLiteOpenHelper calls onCreate when the database is first opened and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.melvotro.rwecard.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoritesDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "citypowerapp";
    private static final int DATABASE_VERSION = 2;
    /**
     * Every column except the autoincrement _id is text not null, so an insert must supply all
     * twelve values, with latitude and longitude stored as text.
     */
    private static final String DATABASE_CREATE = "create table favorites (_id integer primary key autoincrement, pid text not null, segmentalias text not null, partner text not null, ort text not null, lat text not null, lng text not null, title text not null, vorteil text not null, langbeschreibung text not null, adresse text not null, hotline text not null, url text not null);";

    public FavoritesDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // An upgrade drops the table and recreates it empty, so saved favorites do not survive a
        // version change.
        db.execSQL("DROP TABLE IF EXISTS favorites");
        onCreate(db);
    }

    public int getCount(){
        // The count is the number of rows the cursor returns over the whole table; an empty table
        // gives 0.
        String countQuery = "SELECT * FROM favorites";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        // Closes the helper's database after counting; the next getReadableDatabase or
        // getWritableDatabase call opens it again.
        db.close();
        return count;
    }
}
