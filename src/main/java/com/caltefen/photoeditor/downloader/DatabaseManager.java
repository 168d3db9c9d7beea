package com.caltefen.photoeditor.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Process-wide holder of the one database connection; initializeInstance must be called before
 * getInstance.
 */
public class DatabaseManager
{
    public static synchronized void initializeInstance(SQLiteOpenHelper helper)
    {
        // Only the first call creates the instance; later helpers are ignored.
        if (m_Instance == null)
        {
            m_Instance = new DatabaseManager(helper);
        }
    }

    public static synchronized DatabaseManager getInstance()
    {
        if (m_Instance == null)
        {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
            " is not initialized, call initializeInstance(..) method first.");
        }
        return m_Instance;
    }

    private DatabaseManager(SQLiteOpenHelper helper)
    {
        m_dbHelper = helper;
    }

    /**
     * Opens the database on the first call; every call returns the same connection.
     */
    public synchronized SQLiteDatabase openDatabase()
    {
        if (m_database == null)
        {
            m_database = m_dbHelper.getWritableDatabase();
        }
        return m_database;
    }

    private static DatabaseManager m_Instance;
    private SQLiteOpenHelper m_dbHelper;
    private SQLiteDatabase m_database;
}
