/*
 * Keeps a local SQLite copy of Wi-Fi network records, opened through SQLiteAssetHelper, and serves
 * lookups, inserts, updates, deletes and per-country counts on the networks table. Methods without
 * a SQLiteDatabase parameter borrow a connection with DatabaseManager.openDatabase and give it
 * back with closeDatabase in a finally block. Methods that take a SQLiteDatabase parameter work on
 * the caller's connection and leave closing it to the caller. getCloseToWifiList runs a distance
 * search, sorts the results and caches both the list and the search point; getCloseWifiList and
 * getLastUpdateGeo return null until such a search has run. Each cursor helper returns either a
 * cursor already moved to its first row or null, and the caller must close a non-null cursor.
 */
package com.obnobex.wific;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.PointF;

import com.obnobex.wific.tools.Tools;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WificSQLiteOpenHelper extends SQLiteAssetHelper {

    // Database Version
    private static final int DATABASE_VERSION = 2;

    // Database Name
    private static final String DATABASE_NAME = "wifiNetworksManager";

    /**
     * Asset file name read by copyDB. It differs from DATABASE_NAME, which has no ".db" suffix and
     * is the name given to the superclass and checked by checkdatabase.
     */
    private static final String DEFAULT_DATABASE_NAME = "wifiNetworksManager.db";

    public static final String TABLE_NETWORKS = "networks";

    /**
     * Only updateTables creates this table; onUpgrade drops it together with the networks table.
     */
    public static final String TABLE_UPDATED_NETWORKS = "updated_networks";

    // Table Columns names
    public static final String KEY_ID = "_id";
    public static final String KEY_OBJECT_ID = "object_id";

    public static final String KEY_BSSID = "bssid";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_NO_PASSWORD = "bez_hesla"; // bez_hesla
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_PASSWORDS = "hesla"; // hesla
    public static final String KEY_EXTRA = "je_extra_sit"; // je_extra_sit
    public static final String KEY_LAST_UPDATE = "last_update";
    public static final String KEY_NAME = "name";
    public static final String KEY_TO_DELETE = "delete_reqs";
    public static final String KEY_OWNER_ID = "owner_id";
    public static final String KEY_WIFI_ADDED_BY_USER = "uzivatelska"; // uzivatelska
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_UPDATED_AT = "updated_at";

    /**
     * Result of the last getCloseToWifiList call, sorted nearest first. It stays null until that
     * method first succeeds, and getCloseWifiList hands out copies of it, never the list itself.
     */
    private ArrayList<WifiItem> mClosestList = null;
    /**
     * Point used by the last distance search. getCloseToWifiList sets it even when the search
     * found nothing, and resetLastGeo clears it.
     */
    private ParseGeoPoint       mLastUpdatedGeo = null;
    public  boolean             mbInvalidateGeo = false;

    private Context mContext = null;

    /**
     * updateAndSort keeps an item only while its toRemove count is less than or equal to this
     * limit. For example, with a limit of 3 an item with 3 requests is kept and one with 4 is
     * dropped.
     */
    private int     mMaxAllowedRemoveRequestCount = Constants.DEFAULT_ALLOWED_DELETE_REQUEST_COUNT; // How many max remove requests are allowed and still being shown to user

    public WificSQLiteOpenHelper(Context context){
        // Version 2 is handed to the asset helper. setForcedUpgrade with the same number tells
        // SQLiteAssetHelper to replace an older on-device copy with the asset database rather than
        // run an in-place upgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        setForcedUpgrade(DATABASE_VERSION);
    }

    /**
     * Only tests whether the database file exists. It runs no SQL on db in either case, so no
     * tables are created here.
     */
    public void createDB(SQLiteDatabase db)
    {
        if (checkdatabase(mContext)) {
            // do nothing - database already exist
        }
    }

    /**
     * Asks DatabaseManager for a writable connection (true) because CREATE TABLE needs write
     * access. The finally block gives the connection back even if the SQL throws.
     */
    public void updateTables() {
        SQLiteDatabase db;
        try {
            db = DatabaseManager.getInstance().openDatabase(true);
            updateTables(db);

        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Because the SQL uses IF NOT EXISTS, calling this again leaves an existing table and its rows
     * untouched. The columns are the same KEY_ constants that the networks queries in this class
     * read.
     */
    public void updateTables(SQLiteDatabase db ) {
        final String CREATE_UPDATED_NETWORKS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_UPDATED_NETWORKS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_OBJECT_ID + " TEXT,"
                + KEY_BSSID + " TEXT," +
                KEY_LAT  + " REAL,"
                + KEY_LON + " REAL," +
                KEY_SSID + " TEXT," +
                KEY_NO_PASSWORD + " INTEGER," +
                KEY_COUNTRY + " TEXT," +
                KEY_PASSWORDS + " TEXT," +
                KEY_EXTRA + " INTEGER," +
                KEY_LAST_UPDATE + " DATETIME," +
                KEY_NAME + " TEXT," +
                KEY_TO_DELETE + " INTEGER," +
                KEY_OWNER_ID  + " TEXT," +
                KEY_WIFI_ADDED_BY_USER + " INTEGER," +
                KEY_CREATED_AT + " DATETIME," +
                KEY_UPDATED_AT + " DATETIME" +
                " )";

        db.execSQL(CREATE_UPDATED_NETWORKS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Runs only when the version grows. Both tables are dropped, so the rows they held are
        // gone once the upgrade finishes.
        if (newVersion > oldVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NETWORKS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPDATED_NETWORKS);

            // Create tables again
            createDB(db);
        }
    }

    /**
     * Check whether or not database exist in application path
     */
    private boolean checkdatabase(Context context) {

        boolean checkdb = false;
        // With no context there is no path to check, so the database counts as missing.
        if (context == null )
            return false;

        try {
            // Looks the file up under DATABASE_NAME, which has no ".db" suffix, not under the
            // asset name.
            File dbfile=context.getDatabasePath(DATABASE_NAME);
            checkdb=dbfile.exists();
        }
        catch(SQLiteException e) {
            checkdb = false;
        }

        return checkdb;
    }

    /**
     * Copy the database from assets
     */
    private boolean copyDB() {

        try {
            String DB_PATH = "/data/data/com.obnobex.com/databases/";

            InputStream dbInput = mContext.getAssets().open(DEFAULT_DATABASE_NAME);
            String outFile = DB_PATH + DEFAULT_DATABASE_NAME;
            OutputStream dbOutput = new FileOutputStream(outFile);

            // Copies the asset in 1024-byte chunks. The loop ends when read returns -1 at the end
            // of the stream; any IOException makes the method return false.
            byte[] buffer = new byte[1024];
            int length;

            while((length = dbInput.read(buffer)) > 0) {
                dbOutput.write(buffer, 0, length);
            }

            dbOutput.flush();
            dbOutput.close();
            dbInput.close();
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasData() {
        return getDataSize() > 0;
    }

    public int getDataSize()
    {
        // Gets the count by fetching every row and reading the cursor's getCount, not with SELECT
        // COUNT.
        String countQuery = "SELECT  * FROM " + TABLE_NETWORKS;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        int cnt = 0;

        try {
            db = DatabaseManager.getInstance().openDatabase(false);
            cursor = db.rawQuery(countQuery, null);
            cnt = cursor.getCount();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
        return cnt;
    }

    /**
     * Delete WiFi item from local DB
     * @param item - item to delete
     * @param db - sqlite database .. this uses the same db pointer as called originally
     */
    public boolean deleteLocalEntry(WifiItem item, SQLiteDatabase db)
    {
        if (item == null)
            return false;

        Cursor cursor = null;
        boolean hasItem = false;
        boolean res = false;
        try {
            // Check if we have the network already in database
            if (item.objectID != null && item.objectID.length() > 2) {
                cursor = getFirstWifiWithObjectIDCursor(item.objectID, db, false);
            } else if (item.bssid != null && item.bssid.length() > 3) {
                cursor = getFirstWifiWithBSSIDCursor(item.bssid, db);
            }

            if (cursor != null && cursor.moveToFirst()) {
                hasItem = true;
            }

            if (hasItem) {
                // The row found, by object id or by BSSID, is deleted by its own _id.
                if (db.delete(TABLE_NETWORKS, KEY_ID + "=?", new String[]{cursor.getString(cursor.getColumnIndexOrThrow(KEY_ID))}) > 0) {
                    res = true;
                }
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return res;
    }

    /**
     * Delete WiFi item from local DB
     * @param objectID - objectID of network to delete
     * @param db - sqlite database .. this uses the same db pointer as called originally
     */
    public boolean deleteLocalEntry(String objectID, SQLiteDatabase db)
    {
        Cursor cursor = null;
        boolean hasItem = false;
        boolean res = false;
        try {
            // Check if we have the network already in database
            if (objectID != null && objectID.length() > 2) {
                cursor = getFirstWifiWithObjectIDCursor(objectID, db, false);
            }

            if (cursor != null && cursor.moveToFirst()) {
                hasItem = true;
            }

            if (hasItem) {
                // Unlike the WifiItem overload, this deletes every row carrying the object id, not
                // just the first match. It returns true when at least one row was removed.
                if (db.delete(TABLE_NETWORKS, KEY_OBJECT_ID + "=?", new String[]{objectID}) > 0) {
                    res = true;
                }
            }
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return res;
    }

    // No Action = 0,  Added = 1, Updated = 2
    public int insertWithOnConflict(WifiItem item, SQLiteDatabase db, boolean bIsNew, boolean bIgnoreLastUpdateRestriction)
    {
        if (item == null)
            return 0;

        Cursor cursor = null;
        int rowsUpdated = -1;
        boolean hasItem = false;
        try {
            if (!bIsNew) {
                // Check if we have the network already in database
                cursor = getFirstWifiCursor(item.objectID, item.bssid, db);
            }

            if (cursor != null && cursor.moveToFirst()) {
                hasItem = true;
            }

            if (hasItem == false) {
                // The early return below leaves the try block; the finally block would also close
                // this cursor.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                ContentValues values = item.createContentValues();
                long newId = db.insert(TABLE_NETWORKS, null, values);
                // db.insert returns -1 on failure, which maps to 0 here.
                return (newId >= 0 ? 1 : 0);  // ONLY returns 1 if network has been added
            }

            // Network already exist, update information in our database
            String id = item.getObjectID();
            // An object id of "0" counts as missing, so such an item takes the BSSID update branch
            // below.
            if (id != null && !id.equals("0")) {

                // bIgnoreLastUpdateRestriction forces the update even if the last update time is unchanged
                long net_update = cursor.getLong(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAST_UPDATE));
                // Equal lastUpdate values with no forcing skip the write. rowsUpdated then stays
                // -1 and the method returns 0. For example, a stored value of 500 and an item
                // value of 500 give 0.
                if (bIgnoreLastUpdateRestriction || item.lastUpdate != net_update) { // update network
                    ContentValues values = item.createContentValues();
                    rowsUpdated = db.update(TABLE_NETWORKS, values, KEY_OBJECT_ID + "=?", new String[]{String.valueOf(item.objectID)});
                }
            } else if (item.bssid != null && !item.bssid.isEmpty()) { // Update network by using BSSID
                ContentValues values = item.createContentValues();
                // Writes every row with this BSSID, not only the one the lookup found.
                rowsUpdated = db.update(TABLE_NETWORKS, values, KEY_BSSID + "=?", new String[]{item.bssid});
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return (rowsUpdated > 0 ? 2 : 0);  // ONLY returns 2 if network has been updated
    }

    /**
     * Prefers an object id longer than 2 characters, otherwise a BSSID longer than 2. The BSSID
     * lookup also needs at least Constants.MIN_BSSID_LENGTH characters, or it returns null.
     */
    public static Cursor getFirstWifiCursor(String objectID, String bssid, SQLiteDatabase db) {
        Cursor cursor = null;

        // Check if we have the network already in database
        if (objectID != null && objectID.length() > 2) {
            cursor = getFirstWifiWithObjectIDCursor(objectID, db, false);
        } else if (bssid != null && bssid.length() > 2) {
            cursor = getFirstWifiWithBSSIDCursor(bssid, db);
        }

        return cursor;
    }

    /**
     * A null user returns an empty list without opening the database. Otherwise it returns the
     * distinct rows whose owner_id equals the user's object id, ordered by name.
     */
    public ArrayList<WifiItem> getUserWifiList(ParseUser currentUser)
    {
        ArrayList<WifiItem> res = new ArrayList<>();
        if (currentUser == null)
            return res;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
        Cursor cursor = null;

        try {

            cursor = db.query(true, TABLE_NETWORKS,
                    new String[]{KEY_ID, KEY_OBJECT_ID, KEY_BSSID, KEY_LAT, KEY_LON, KEY_SSID, KEY_NO_PASSWORD,
                            KEY_COUNTRY, KEY_PASSWORDS, KEY_EXTRA, KEY_LAST_UPDATE, KEY_NAME, KEY_TO_DELETE,
                            KEY_OWNER_ID, KEY_WIFI_ADDED_BY_USER, KEY_CREATED_AT, KEY_UPDATED_AT}, KEY_OWNER_ID + "=?",
                    new String[]{currentUser.getObjectId()}, null, null, KEY_NAME, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    ParseGeoPoint geo = new ParseGeoPoint(cursor.getDouble(cursor
                            .getColumnIndexOrThrow(KEY_LAT)), cursor.getDouble(cursor
                            .getColumnIndexOrThrow(KEY_LON)));
                    res.add(WifiItem.createFromCursor(cursor, geo));

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        return res;
    }

    /**
     * Returns false only for a null geo; every other call returns true and replaces the cached
     * list and point. PointF carries latitude in x and longitude in y, and Tools works in those
     * terms.
     */
    public boolean getCloseToWifiList(ParseGeoPoint geo, double radius, boolean bUserHasFreeNetworks, boolean bUserHasExtendedNetworks)
    {
        ArrayList<WifiItem> res = new ArrayList<>();

        if (geo == null)
            return false;

        PointF center = new PointF((float)geo.getLatitude(), (float)geo.getLongitude());
        // Points are taken 1100×radius away at bearings 0, 90, 180 and 270. p1 gives the upper
        // latitude bound, p3 the lower, p2 the upper longitude bound and p4 the lower. The box is
        // 10% wider than the 1000×radius cut below; for example, radius 2 gives a box of 2200 and
        // a cut at 2000.
        PointF p1 = Tools.calculateDerivedPosition(center, 1100* radius, 0);
        PointF p2 = Tools.calculateDerivedPosition(center, 1100* radius, 90);
        PointF p3 = Tools.calculateDerivedPosition(center, 1100* radius, 180);
        PointF p4 = Tools.calculateDerivedPosition(center, 1100* radius, 270);

        String geoQuery = "SELECT  * FROM " + TABLE_NETWORKS
                            + " WHERE " + KEY_LAT  + " > " + String.valueOf(p3.x) + " AND " + KEY_LAT  + " < " + String.valueOf(p1.x)
                                + " AND "  + KEY_LON+ " < " +  String.valueOf(p2.y) + " AND " + KEY_LON    + " > " + String.valueOf(p4.y);

        ParseUser user = ParseUser.getCurrentUser();
        String userID = null;
        if (user != null) {
            userID = user.getObjectId();
        }

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
        Cursor cursor = null;


        try {

            cursor = db.rawQuery(geoQuery, null);

            if (cursor != null && cursor.moveToFirst()) {

                do {

                    boolean bFreeNets = (cursor.getInt(cursor.getColumnIndexOrThrow(KEY_NO_PASSWORD)) == 1) ? true : false;
                    boolean bExtendedNets = (cursor.getInt(cursor.getColumnIndexOrThrow(KEY_EXTRA)) == 1) ? true : false;

                    String ownerID = cursor.getString(cursor.getColumnIndexOrThrow(KEY_OWNER_ID));
                    boolean bNetOwner = ((ownerID != null && userID != null && ownerID.equals(userID))) ? true : false;
                    // A network without a password (flag 1) is shown only if the user has
                    // free-network access or owns it. An extended network (flag 1) needs extended
                    // access, and ownership does not lift that rule.
                    if ((bUserHasFreeNetworks || bFreeNets == false || bNetOwner) && (bUserHasExtendedNetworks || bExtendedNets == false))
                    {
                        ParseGeoPoint cgeo = new ParseGeoPoint(cursor.getDouble(cursor
                                .getColumnIndexOrThrow(KEY_LAT)), cursor.getDouble(cursor
                                .getColumnIndexOrThrow(KEY_LON)));

                        double dist = Tools.getDistanceBetweenTwoPoints(new PointF((float)cgeo.getLatitude(), (float)cgeo.getLongitude()),
                                                                        new PointF((float)geo.getLatitude(), (float)geo.getLongitude()));
                        // The exact distance check drops rows that lie inside the box but outside
                        // the circle, such as those near its corners.
                        if (dist < 1000*radius) {
                            res.add(WifiItem.createFromCursor(cursor, cgeo));
                        }
                    }

                }
                while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        // This second pass can remove items and recomputes each distance in kilometres with
        // ParseGeoPoint.
        res = updateAndSort(res, geo);

        mLastUpdatedGeo = geo;
        mClosestList = res;

        return true;

    }

    /**
     * Drops items with too many remove requests, sets each kept item's distance from geo, and
     * sorts the kept items nearest first. A null geo gives an empty list.
     */
    private ArrayList<WifiItem> updateAndSort(ArrayList<WifiItem> nets, final ParseGeoPoint geo)
    {
        ArrayList<WifiItem> result = new ArrayList<>();

        if (geo == null)
            return result;

        for (int i = 0; i < nets.size(); i++) {
            WifiItem item = nets.get(i);
            if (item.toRemove <= mMaxAllowedRemoveRequestCount) {
                item.distance = geo.distanceInKilometersTo(item.geopoint);
                result.add(item);
            }
        }

        Collections.sort(result, new Comparator<WifiItem>() {
            @Override
            public int compare(WifiItem  w1, WifiItem w2) {
                // Comparing the two values directly keeps the ordering exact for fractional
                // kilometres, where casting a difference to int would not.
                return w1.distance == w2.distance ? 0 : w1.distance < w2.distance ? -1 : 1;
            }
        });

        return result;
    }

    /**
     * Returns null before the first search. A positive maxItems gives the nearest min(size,
     * maxItems) items, so 10 cached items with maxItems 3 yield the 3 closest. Zero or a negative
     * value copies the whole list. The WifiItem objects themselves are shared with the cache.
     */
    public ArrayList<WifiItem> getCloseWifiList(int maxItems)
    {
        if (mClosestList == null)
            return null;

        if (maxItems > 0)
            return partialList(mClosestList, Math.min(mClosestList.size(), maxItems));

        return cloneList(mClosestList);
    }

    private synchronized ArrayList<WifiItem> partialList(ArrayList<WifiItem> closestList, int maxItems)
    {
        // Wrapping subList in a new ArrayList keeps later changes by the caller away from the
        // cached list.
        return new ArrayList<> (closestList.subList(0, Math.min(closestList.size(), maxItems)));
    }

    public synchronized ArrayList<WifiItem> cloneList(List<WifiItem> list) {
        ArrayList<WifiItem> clonedList = new ArrayList<WifiItem>(list.size());
        for (WifiItem wifi : list)
            clonedList.add(wifi);
        return clonedList;
    }

    public ParseGeoPoint getLastUpdateGeo() {
        return mLastUpdatedGeo;
    }

    public void resetLastGeo() {
        mLastUpdatedGeo = null;
    }

    /**
     * Accepts object ids of length 2 or more and returns at most one row ordered by name. With
     * bIncludeData set, it returns every column through a DISTINCT query. Otherwise it returns
     * only _id, object_id and last_update, which is enough for deleting and for the lastUpdate
     * check in insertWithOnConflict.
     */
    public static Cursor getFirstWifiWithObjectIDCursor(String objectID, SQLiteDatabase db, boolean bIncludeData) {

        Cursor retval = null;

        if (objectID != null && objectID.length() >= 2) {

            Cursor cursor = null;

            if (bIncludeData) {
                cursor = db.query(true, WificSQLiteOpenHelper.TABLE_NETWORKS,
                        new String[]{WificSQLiteOpenHelper.KEY_ID, WificSQLiteOpenHelper.KEY_OBJECT_ID,
                                WificSQLiteOpenHelper.KEY_BSSID, WificSQLiteOpenHelper.KEY_LAT, WificSQLiteOpenHelper.KEY_LON,
                                WificSQLiteOpenHelper.KEY_SSID, WificSQLiteOpenHelper.KEY_NO_PASSWORD, WificSQLiteOpenHelper.KEY_COUNTRY,
                                WificSQLiteOpenHelper.KEY_PASSWORDS, WificSQLiteOpenHelper.KEY_EXTRA, WificSQLiteOpenHelper.KEY_LAST_UPDATE,
                                WificSQLiteOpenHelper.KEY_NAME, WificSQLiteOpenHelper.KEY_TO_DELETE,
                                WificSQLiteOpenHelper.KEY_OWNER_ID, WificSQLiteOpenHelper.KEY_WIFI_ADDED_BY_USER, WificSQLiteOpenHelper.KEY_CREATED_AT, WificSQLiteOpenHelper.KEY_UPDATED_AT},
                        WificSQLiteOpenHelper.KEY_OBJECT_ID + "=?",
                        new String[]{objectID}, null, null, WificSQLiteOpenHelper.KEY_NAME, "1");
            } else {
                cursor = db.query(false, WificSQLiteOpenHelper.TABLE_NETWORKS,
                        new String[]{WificSQLiteOpenHelper.KEY_ID, WificSQLiteOpenHelper.KEY_OBJECT_ID,
                                WificSQLiteOpenHelper.KEY_LAST_UPDATE},
                        WificSQLiteOpenHelper.KEY_OBJECT_ID + "=?",
                        new String[]{objectID}, null, null, WificSQLiteOpenHelper.KEY_NAME, "1");
            }

            // A cursor with no rows is closed here, so callers only ever see null or a cursor with
            // data.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retval = cursor;
                } else {
                    cursor.close();
                }
            }
        }

        return retval;
    }

    public static Cursor getFirstWifiWithBSSIDCursor(String bssid, SQLiteDatabase db) {
        return getWifiWithBSSIDCursor(bssid, db, "1");
    }

    /**
     * The limit string goes straight to SQLiteDatabase.query; null means no LIMIT clause. Any
     * exception from the query is swallowed and turned into a null result.
     */
    public static Cursor getWifiWithBSSIDCursor(String bssid, SQLiteDatabase db, String limit) {

        Cursor retval = null;

        if (bssid != null && bssid.length() >= Constants.MIN_BSSID_LENGTH) {

            Cursor cursor = null;

            try {

                cursor = db.query(true, WificSQLiteOpenHelper.TABLE_NETWORKS,
                        new String[]{WificSQLiteOpenHelper.KEY_ID, WificSQLiteOpenHelper.KEY_OBJECT_ID,
                                WificSQLiteOpenHelper.KEY_BSSID, WificSQLiteOpenHelper.KEY_LAT, WificSQLiteOpenHelper.KEY_LON,
                                WificSQLiteOpenHelper.KEY_SSID, WificSQLiteOpenHelper.KEY_NO_PASSWORD, WificSQLiteOpenHelper.KEY_COUNTRY,
                                WificSQLiteOpenHelper.KEY_PASSWORDS, WificSQLiteOpenHelper.KEY_EXTRA, WificSQLiteOpenHelper.KEY_LAST_UPDATE,
                                WificSQLiteOpenHelper.KEY_NAME, WificSQLiteOpenHelper.KEY_TO_DELETE,
                                WificSQLiteOpenHelper.KEY_OWNER_ID, WificSQLiteOpenHelper.KEY_WIFI_ADDED_BY_USER, WificSQLiteOpenHelper.KEY_CREATED_AT, WificSQLiteOpenHelper.KEY_UPDATED_AT},
                        WificSQLiteOpenHelper.KEY_BSSID + "=?",
                        new String[]{bssid}, null, null, WificSQLiteOpenHelper.KEY_NAME, limit);
            } catch (Exception ex) {
                cursor = null;
            }

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retval = cursor;
                } else {
                    cursor.close();
                }
            }
        }

        return retval;
    }

    /**
     * Matches the SSID exactly and needs at least Constants.MIN_SSID_LENGTH characters. Unlike the
     * BSSID lookup, an exception from the query passes on to the caller.
     */
    public Cursor getWifiWithSSIDCursor(String ssid, SQLiteDatabase db, String limit) {
        Cursor retval = null;

        if (ssid != null && ssid.length() >= Constants.MIN_SSID_LENGTH) {

            Cursor cursor = null;
            try {

                cursor = db.query(true, WificSQLiteOpenHelper.TABLE_NETWORKS,
                        new String[]{WificSQLiteOpenHelper.KEY_ID, WificSQLiteOpenHelper.KEY_OBJECT_ID,
                                WificSQLiteOpenHelper.KEY_BSSID, WificSQLiteOpenHelper.KEY_LAT, WificSQLiteOpenHelper.KEY_LON,
                                WificSQLiteOpenHelper.KEY_SSID, WificSQLiteOpenHelper.KEY_NO_PASSWORD, WificSQLiteOpenHelper.KEY_COUNTRY,
                                WificSQLiteOpenHelper.KEY_PASSWORDS, WificSQLiteOpenHelper.KEY_EXTRA, WificSQLiteOpenHelper.KEY_LAST_UPDATE,
                                WificSQLiteOpenHelper.KEY_NAME, WificSQLiteOpenHelper.KEY_TO_DELETE,
                                WificSQLiteOpenHelper.KEY_OWNER_ID, WificSQLiteOpenHelper.KEY_WIFI_ADDED_BY_USER, WificSQLiteOpenHelper.KEY_CREATED_AT, WificSQLiteOpenHelper.KEY_UPDATED_AT},
                        WificSQLiteOpenHelper.KEY_SSID + "=?",
                        new String[]{ssid}, null, null, WificSQLiteOpenHelper.KEY_NAME, limit);
            } finally {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        retval = cursor;
                    } else {
                        cursor.close();
                    }
                }
            }

        }

        return retval;
    }

    public Cursor getWifiWithSSIDCursorWildCard(String ssid, SQLiteDatabase db, String limit) {
        Cursor retval = null;

        if (ssid == null || ssid.isEmpty())
            return retval;

        // Finds the text anywhere in the SSID, ignoring case. Each single quote is doubled so the
        // value stays inside the SQL literal; for example, O'Neil becomes '%O''Neil%'.
        String query = "SELECT * FROM " + TABLE_NETWORKS +
            " WHERE " + KEY_SSID + " LIKE " + "'%" + (ssid.contains("'") ? ssid.replaceAll("'", "''") : ssid) + "%'" +
            " COLLATE NOCASE";

        Cursor cursor = null;
        try {

            cursor = db.rawQuery(query, null);

        } finally {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retval = cursor;
                } else {
                    cursor.close();
                }
            }
        }

        return retval;
    }

    public void updateNetworksCount(SharedPreferences prefs)
    {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
        try {
            for (int i = 0; i < Constants.SUPPORTED_COUNTRIES.length; i++) {
                String country = Constants.SUPPORTED_COUNTRIES[i];
                // The country is upper-cased for the WHERE clause, but the preference key below
                // keeps the code's original case. For example, "de" is counted as 'DE' and stored
                // under NETS_COUNT_PREFIX + "de".
                String countQuery = "SELECT * FROM " + WificSQLiteOpenHelper.TABLE_NETWORKS + " WHERE " + WificSQLiteOpenHelper.KEY_COUNTRY + "='" + country.toUpperCase() + "'";
                int count = 0;

                Cursor cursor = db.rawQuery(countQuery, null);
                if (cursor != null) {
                    try {
                        count = cursor.getCount();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                // commit writes each country's count synchronously before the next query runs.
                prefs.edit().putInt(Constants.NETS_COUNT_PREFIX + country, count).commit();
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    public void setMaxAllowedRemoveRequestCount(int maxVal) {
        mMaxAllowedRemoveRequestCount = maxVal;
    }

    /**
     * Returns up to count rows, oldest last_update first, from whichever table is named. When
     * there are no rows it closes the cursor and returns null.
     */
    public static Cursor getNetworkCursor(SQLiteDatabase db, String table, int count)
    {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY " + KEY_LAST_UPDATE + " ASC LIMIT " + count, null);
        } finally {

            if (cursor != null) {
                if (cursor.moveToFirst() == false) {
                    cursor.close();
                    cursor = null;
                }
            }
        }

        return cursor;
    }

}
