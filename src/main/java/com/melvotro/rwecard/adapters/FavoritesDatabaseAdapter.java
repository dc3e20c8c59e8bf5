/*
 * Wraps the SQLite table "favorites" with inserts, deletes, queries and a row count. open must be
 * called before any other method, because it creates the helper and the writable database they all
 * use, and close releases the helper. Rows are matched either by the _id row id or by the pid
 * column, which callers pass as an open id. The query methods return cursors that the caller must
 * close.
 */
package com.melvotro.rwecard.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.melvotro.rwecard.helper.FavoritesDatabaseHelper;

public class FavoritesDatabaseAdapter 
{
	private static final String DATABASE_TABLE 		= "favorites";
	
    public static final String KEY_ROWID 			= "_id";
	public static final String KEY_PID 				= "pid";
	public static final String KEY_SEGMENT			= "segmentalias";
	public static final String KEY_PARTNER 			= "partner";
	public static final String KEY_ORT 				= "ort";
	public static final String KEY_LAT 				= "lat";
	public static final String KEY_LNG 				= "lng";
	public static final String KEY_TITLE 			= "title";
	public static final String KEY_VORTEIL			= "vorteil";
	public static final String KEY_LANGTEXT			= "langbeschreibung";
	public static final String KEY_ADRESSE			= "adresse";
	public static final String KEY_HOTLINE			= "hotline";
	public static final String KEY_URL				= "url";
	
	private Context context			= null;
	private FavoritesDatabaseHelper dbHelper;
    /**
     * Null until open runs; every method below uses it.
     */
    private SQLiteDatabase database;
    
	
    public FavoritesDatabaseAdapter(Context context)
    {
        this.context = context;
    }
    
    
    public FavoritesDatabaseAdapter open() throws SQLException 
    {
        dbHelper = new FavoritesDatabaseHelper(context);
        // If the database cannot be opened, the SQLException passes out of open.
        database = dbHelper.getWritableDatabase();
        
        return this;
    }
    
    
    public void close() 
    {
        dbHelper.close();
    }
    
    
    public long createFavorite(String pid, String segmentalias, String partner, String ort, String lat, String lng, String title, String vorteil, String langbeschreibung, String adresse, String hotline, String url) 
    {
        ContentValues initialValues = createContentValues(pid, segmentalias, partner, ort, lat, lng, title, vorteil, langbeschreibung, adresse, hotline, url);
        
        // Returns the new row id, or -1 when the insert fails.
        return database.insert(DATABASE_TABLE, null, initialValues);
    }
    
    
    public boolean deleteFavorite(long rowId) 
    {
        // The row id is a long, so joining it into the where clause adds only digits. Returns true
        // when at least one row was removed.
        return database.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    
    public boolean deleteFavoriteByOpenId(String openId) 
    {
        // Removes every row with that pid, so duplicate entries go together.
        return database.delete(DATABASE_TABLE, KEY_PID + "=?", new String[] { openId }) > 0;
    }
    
    
    public void deleteAll()
    {
    	database.execSQL("DELETE FROM " + DATABASE_TABLE);
    }
    
    
    public Cursor fetchAllFavorites() 
    {
        // Returns seven columns for all rows, in no set order because no orderBy is given.
        return database.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PID, KEY_SEGMENT, KEY_TITLE, KEY_ORT, KEY_URL, KEY_ADRESSE}, null, null, null, null, null);
    }

    
    public Cursor fetchFavorite(long rowId) throws SQLException 
    {
        return database.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, KEY_PID, KEY_SEGMENT, KEY_TITLE, KEY_ORT, KEY_URL, KEY_ADRESSE },
        KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }, null, null, null);
    }
    
    
    public Cursor fetchFavoriteByOpenId(String openId) throws SQLException 
    {
        // Returns fewer columns than fetchFavorite, leaving out url and adresse; an empty cursor
        // means the pid is not stored.
        return database.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID,KEY_PID, KEY_SEGMENT, KEY_TITLE, KEY_ORT }, 
        KEY_PID + "=?", new String[] { openId }, null, null, null);
    }
    
   
    public int getCount()
    {
    	// Counts by reading every row into a cursor, which is closed before the count is returned.
    	String 			countQuery 	= "SELECT * FROM " + DATABASE_TABLE;
	    Cursor 			cursor		= database.rawQuery(countQuery, null);
	    int 			count		= cursor.getCount();
	    
	    cursor.close();
	     
	    return count;
	}


    private ContentValues createContentValues(String openId, String segment, String partner, String ort, String lat, String lng, String title, String vorteil, String langbeschreibung, String adresse, String hotline, String url) 
    {
        ContentValues values = new ContentValues();
        // openId is stored under pid, and latitude and longitude are stored as the strings given.
        values.put(KEY_PID, openId);
        values.put(KEY_SEGMENT, segment);
        values.put(KEY_PARTNER, partner);
        values.put(KEY_ORT, ort);
        values.put(KEY_LAT, lat);
        values.put(KEY_LNG, lng);
        values.put(KEY_TITLE, title);
        values.put(KEY_VORTEIL, vorteil);
        values.put(KEY_LANGTEXT, langbeschreibung);
        values.put(KEY_ADRESSE, adresse);
        values.put(KEY_HOTLINE, hotline);
        values.put(KEY_URL, url);
        
        return values;
    }

}
