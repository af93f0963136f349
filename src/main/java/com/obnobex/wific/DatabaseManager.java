package com.obnobex.wific;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one shared opener of the local database. Opens are counted, so nested open and close pairs,
 * and pairs on different threads, share one connection; it is closed when the last one closes.
 */
public class DatabaseManager
{
	private static DatabaseManager sInstance;

	private final SQLiteOpenHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter = 0;

	private DatabaseManager(SQLiteOpenHelper helper)
	{
		mDatabaseHelper = helper;
	}

	public static synchronized void initializeInstance(SQLiteOpenHelper helper)
	{
		sInstance = new DatabaseManager(helper);
	}

	public static synchronized DatabaseManager getInstance()
	{
		if (sInstance == null)
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized, call initializeInstance first");

		return sInstance;
	}

	/**
	 * The first open of a round opens the connection, writable or readable as asked; later opens
	 * get the same connection until the matching closes bring the count back to 0.
	 */
	public synchronized SQLiteDatabase openDatabase(boolean writable)
	{
		mOpenCounter++;

		if (mOpenCounter == 1)
			mDatabase = writable ? mDatabaseHelper.getWritableDatabase() : mDatabaseHelper.getReadableDatabase();

		return mDatabase;
	}

	public synchronized void closeDatabase()
	{
		mOpenCounter--;

		if (mOpenCounter == 0)
			mDatabase.close();
	}
}
