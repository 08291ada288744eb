/*
 * Stores SDK library records (id, name, version number, file path) in one SQLite table and maps
 * rows to Version objects. open() must be called first, because it builds the helper and the
 * writable handle that every other method uses. close() releases the helper afterwards. Writes go
 * in as ContentValues, usually built by Version.getContentValues. Reads come back through
 * Version.build, either as one Version or as a map keyed by the id as text.
 */
package cn.brivalio.middleware.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.brivalio.middleware.model.Version;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据库操作工具类
 */
public class DatabaseUtil {
	private static final String TAG = "DatabaseUtil";

	private static final String DATABASE_NAME = "brivalio_sdk";
	
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_TABLE_NAME = "sdk_library";
	
	/**
	 * The id is an integer primary key, so replace() in create overwrites any row that has the
	 * same id instead of failing. The helper's onCreate runs this statement when the database is
	 * first created.
	 */
	private static final String CREATE_SDK_RESOURCE = 
			   "create table IF NOT EXISTS " +
			   DATABASE_TABLE_NAME + 
			   " (id integer primary key, name text, versionnum text, filepath text);";

	
	/**
	 * Both query methods use this column list. Version.build looks up these four names with
	 * getColumnIndex, so all four must stay in it.
	 */
	private static final String[] FETCH_COLUMN = new String[]{"id", "name", "versionnum", "filepath"};
	
    private SQLiteDatabase mDb;
    
    private DatabaseHelper mDbHelper;
    
    private final Context mCtx;
    
    
    public DatabaseUtil(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Without this call, mDb and mDbHelper stay null. The first getWritableDatabase call creates
     * the database file and triggers onCreate. It throws if the database cannot be opened.
     */
    public DatabaseUtil open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    
    public void close() {
        mDbHelper.close();
    }
    

    /**
     * replace inserts the row. If the id already exists, the old row is removed and the new one
     * inserted. It returns the new row id, or -1 on error.
     */
    public long create(ContentValues initialValues) {
        return mDb.replace(DATABASE_TABLE_NAME, null, initialValues);
    }

    /**
     * The id is concatenated into the where clause. The method returns true only when at least one
     * row was removed.
     */
    public boolean deleteById(long rowId) {
        return mDb.delete(DATABASE_TABLE_NAME, "id=" + rowId, null) > 0;
    }
    
    public boolean deleteAll() {
        return mDb.delete(DATABASE_TABLE_NAME, null, null) > 0;
    }
    
    /**
     * Each key is the id column as decimal text, so the row with id 3 is stored under "3". An
     * empty table gives an empty map.
     */
    public Map<String, Version> fetchAll() {
        Cursor cursor = mDb.query(DATABASE_TABLE_NAME, FETCH_COLUMN, null, null, null, null, null);
        Map<String, Version> map = new HashMap<String, Version>();
        if (cursor == null || cursor.getCount() == 0) {
        	
        } else {
        	while (cursor.moveToNext()) {
	        	map.put(String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))), Version.build(cursor));
	        }
        }
        cursor.close();
        return map;
    }
    
    /**
     * Returns null when no row has this id. Otherwise moveToFirst places the cursor on the row
     * before Version.build reads it.
     */
    public Version fetchById(long id) throws SQLException {

    	Cursor mCursor =
    		mDb.query(true, DATABASE_TABLE_NAME, FETCH_COLUMN,
    				"id=" + id, null,
                    null, null, null, null);
        Version to;
        if (mCursor != null) {
            mCursor.moveToFirst();
         }
        if(mCursor.getCount() > 0) {
	        to = Version.build(mCursor);
        } else {
        	to = null;
        }
        mCursor.close();
        return to;

    }

    /**
     * Returns true only when at least one row changed. The keys in args must be column names from
     * the schema.
     */
    public boolean updateResourceById(int id, ContentValues args) {
        return mDb.update(DATABASE_TABLE_NAME, args, "id=" + id, null) > 0;
    }
    
    /**
     * Opens the "brivalio_sdk" database at version 1. onUpgrade runs only when DATABASE_VERSION is
     * higher than the version stored in the file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	Log.i(TAG, "Creating DataBase: " + CREATE_SDK_RESOURCE);
            db.execSQL(CREATE_SDK_RESOURCE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_NAME);
        }
    }

}
