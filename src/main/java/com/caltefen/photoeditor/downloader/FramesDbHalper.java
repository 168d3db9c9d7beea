/*
 * Defines the SQLite table that lists downloaded frames, one row per frame id with a scalable flag
 * that defaults to 0. DownloadFrameTask writes rows and ResourcesDownloader reads them through the
 * column constants, which must match the names in the create statement.
 */
package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class FramesDbHalper extends SQLiteOpenHelper
{
    public static final String TABLE_NAME = "frames";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_SCALABLE_FLAG = "isscalable";
    
    private static final String SQL_CREATE_ENTRIES =
        "create table frames ( " +
            "id integer primary key," +
            "isscalable integer default 0);";
            
    private static final String SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS frames";
    
    /**
     * Both constructors always open DATABASE_NAME at DATABASE_VERSION; the second ignores its
     * name, factory and version arguments.
     */
    public FramesDbHalper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
        
    public FramesDbHalper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
        
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
        
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table and its rows before recreating it, so frames recorded
        // earlier are forgotten while their image files stay on disk.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);            
    }
    
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "resources.db"; 
}
