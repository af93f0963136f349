/*
 * Keeps a local SQLite copy of Wi-Fi network records in step with Parse classes, one class per
 * country, and wraps the Parse calls that edit those records, log users in and handle redeem
 * codes. A sync has two stages. First, doUpdate or createLocalDB start a WificUpdateThread that
 * pages each country class through doQuery into the updated_networks staging table. Then
 * onFinishUpdate starts a second thread whose continueLocalupdate moves the staged rows into
 * networks in batches. The fields mUpdateThread and mLastUpdateThread are shared between the UI
 * and the worker: only the thread equal to mLastUpdateThread keeps working, and finishUpdate
 * clears both. Edits to a single network fetch its Parse object in the background, change it,
 * queue a save, and then write the result into the local database before refreshing the activity's
 * lists.
 */
package com.obnobex.wific;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.view.View;

import com.obnobex.wific.ui.EQFragmentManager;
import com.obnobex.wific.ui.dialogs.RedeemDialog;
import com.obnobex.wific.ui.main.SettingsFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseDBHelper {
    public enum StorageStatus {
        OK,
        UPDATING,
        NONE
    }

    /**
     * Open helper built in the constructor and registered with DatabaseManager. Every method here
     * that opens a database gets it through DatabaseManager and closes it in a finally block, so
     * each open is paired with a close.
     */
    private WificSQLiteOpenHelper mLocalDB;

    public interface LoginListener {
        public abstract void done( ParseUser puser, ParseException pex);
    }

    /**
     * Receives the user after a Facebook or Twitter login through onlogInDone. The user is null
     * when the login produced none; any error has already been passed to handleParseException.
     */
    public interface PostLoginListener {
        public abstract void done( ParseUser puser);
    }

    /**
     * Callback of getNetwork. It receives null at once when the objectID is too short; otherwise
     * it gets whatever the background fetch returned.
     */
    public interface GetParseObjectListener {
        public abstract void done(ParseObject parseobj);
    }

    /**
     * Callback of getLocalNetwork. It is called synchronously on the caller's thread with the
     * matching row, or null.
     */
    public interface GetLocalObjectListener {
        public abstract void done(WifiItem wifiItem);
    }
    public interface GetLocalDBObjectListener {
        public abstract void done(String item);
    }
    /**
     * Current user's networks. updateMyWifiList replaces the whole reference rather than changing
     * the list, so a caller of getMyWifiList keeps the list it was handed.
     */
    private ArrayList<WifiItem> mMyWifiItems = null;
    private WificActivity mActivity;
    /**
     * Worker started by doUpdate or createLocalDB. Non-null means a download is running:
     * IsUpdateStarted reports it, and doUpdate starts no second run while it is set.
     */
    private volatile WificUpdateThread mUpdateThread;
    /**
     * The worker allowed to continue. checkStopUpdate compares the current thread with it, so
     * clearing or replacing it makes an older worker stop at its next check. The field is volatile
     * so that a change made on the UI thread is seen by the worker.
     */
    private volatile WificUpdateThread mLastUpdateThread;
    /**
     * newwifi and updatedwifi are counted by continueLocalupdate, from 0 for each local update
     * (runLocalUpdateThread resets them), and shown in the update-done toast. downloadedwifi
     * counts staged rows and is reset by doUpdate and createLocalDB.
     */
    int updatedwifi = 0;
    int newwifi = 0;
    int downloadedwifi = 0;
    long mStartedUpdateTime = 0;

    /**
     * Per-run counters, reset by doUpdate, createLocalDB and checkQueries. mParsedQueries counts
     * classes finished, and checkQueries compares it with the class count to detect the end.
     * mParsedNets counts rows fetched so far and offsets every progress report.
     */
    private int mParsedQueries;
    private int mParsedNets;
    private boolean mHasLocalData;

    public ParseDBHelper(WificApp app) {
        mMyWifiItems = new ArrayList<WifiItem>();
        mHasLocalData = false;
        mLocalDB = new WificSQLiteOpenHelper(app.getApplicationContext());

        // The delete-request limit comes from preferences, with
        // DEFAULT_ALLOWED_DELETE_REQUEST_COUNT when nothing is stored, and is applied before the
        // helper is registered.
        mLocalDB.setMaxAllowedRemoveRequestCount(app.mPrefs.getInt(Constants.PREFS_ALLOWED_DELETE_REQUEST_COUNT, Constants.DEFAULT_ALLOWED_DELETE_REQUEST_COUNT));

        // DatabaseManager must be initialised here, before any method below calls
        // DatabaseManager.getInstance().openDatabase.
        DatabaseManager.initializeInstance(mLocalDB);
        mLocalDB.updateTables();
    }

    public void setActivity(WificActivity act) {
        mActivity = act;
    }

    /**
     * Called each time a class finishes. When the finished count reaches queries_count (for
     * example the third of three countries), it resets both counters and reports the end through
     * finishUpdate with bDone true. The bOK it passes belongs to the class that finished last; the
     * results of earlier classes are not combined with it.
     */
    private void checkQueries(int queries_count, DownloadListener downloadListener, long lastupdate, boolean bOK) {
        if(mParsedQueries == queries_count) {
            mParsedQueries = 0;
            mParsedNets = 0;
            if(downloadListener != null) {
                finishUpdate(downloadListener, true, bOK, lastupdate);
            }
        }
    }

    public void resetLastGeo() {
        if(mLocalDB != null) {
            mLocalDB.resetLastGeo();
        }
    }

    /**
     * Blocking page fetch of one Parse class, so it must run on the update thread. It asks for
     * rows with lastUpdate after lastUpdateRestriction, oldest first, limit rows starting at
     * skip, and recurses for the next page. last carries the newest lastUpdate seen so far across
     * pages. With limit 500, full pages are followed at skip 0, 500, ... 9500; at skip 9500, 9500
     * + 500 is not below 10000, so at most 20 pages (10000 rows) are read per class per run.
     */
    private void doQuery(final SharedPreferences prefs, final String strquery, final int skip, final int limit, final DownloadListener downloadListener, final int queries_count, final long lastUpdateRestriction, final long last) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(strquery);
        // NETWORK_ONLY bypasses the Parse query cache, so each page reflects the server at the
        // time of the fetch.
        query.setCachePolicy( ParseQuery.CachePolicy.NETWORK_ONLY );
        // A restriction of 0 or less drops the filter, and the whole class is read from the start.
        if(lastUpdateRestriction > 0) {
            query.whereGreaterThan(Constants.NET_LAST_UPDATE, new Date(lastUpdateRestriction));
        }
        // A fixed ascending order keeps skip-based pages consistent from one page to the next, and
        // lets lastNew only grow as pages go by.
        query.orderByAscending(Constants.NET_LAST_UPDATE);
        query.setLimit(limit);
        query.setSkip(skip);
        List<ParseObject> objects = null;
        long lastNew = last;

        // A count of -1 marks that a fetch has started before its size is known.
        if(downloadListener != null) {
            downloadListener.onProgress(-1, mParsedNets);
        }

        // Checked before the blocking find, so a worker that was superseded or cancelled makes no
        // network call. finishUpdate then reports the run as not done.
        if(checkStopUpdate()) {
            finishUpdate(downloadListener, false, false, 0);
            return;
        }
        boolean bDownloadedOK = true;
        try {
            // find blocks this thread. A ParseException leaves objects null, which takes the else
            // branch below.
            objects = query.find();
        } catch (ParseException e) {
            bDownloadedOK = false;
            e.printStackTrace();
        }


        if(objects != null) {
            if(downloadListener != null)
                downloadListener.onProgress(mParsedNets, mParsedNets + objects.size());

            // Rows go only into the updated_networks staging table; they reach networks later
            // through continueLocalupdate. The call returns the newest lastUpdate in the page, 0
            // for an empty page, or -1 when the page was rolled back: then the class ends here,
            // not OK, and its watermark stays before the page.
            long lastp = updateNewNetworksTable(objects, downloadListener);
            bDownloadedOK = lastp >= 0;

            if(lastp > lastNew) {
                lastNew = lastp;
            }
            mParsedNets += objects.size();
            // Second stop check after the page is stored. The staged rows remain in
            // updated_networks, but the watermark for this class is not written, so the next run
            // asks for the same rows again.
            if(checkStopUpdate()) {
                finishUpdate(downloadListener, false, false, last);
                return;
            }


            // a full page means there may be more results, so fetch the next one
            if(bDownloadedOK && objects.size() == Constants.QUERY_SIZE && (skip + limit < Constants.QUERY_MAX_SKIP)) {
                // The recursion carries lastNew forward. mParsedQueries rises only in the else
                // branch, so a class counts once however many pages it had.
                doQuery(prefs, strquery, skip+limit, limit, downloadListener, queries_count, lastUpdateRestriction, lastNew);
            }
            else {
                ++mParsedQueries;
                // commit writes synchronously. The key is the prefix followed by the class name,
                // so each country keeps its own watermark, and doUpdate reads it back as its
                // starting point.
                prefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + strquery, lastNew).commit();
                // checkQueries receives last, the watermark from before this page, not lastNew.
                // That value reaches finishUpdate as lastsuccess only when this class is the last
                // to finish.
                checkQueries(queries_count, downloadListener, last, bDownloadedOK);
            }
        }
        else {
            // A failed fetch still counts the class as finished, and its watermark stays at last,
            // the newest lastUpdate stored before this page. The next doUpdate for this class then
            // asks again for the rows this fetch missed.
            ++mParsedQueries;
            prefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + strquery, last).commit();
            checkQueries(queries_count, downloadListener, 0, bDownloadedOK);
        }
    }

    public WificUpdateThread getUpdateThread() {
        return mUpdateThread;
    }

    public ArrayList<WifiItem> getMyWifiList() {
        return mMyWifiItems;
    }

    /**
     * Reloads the list from the local database for the current Parse user. Callers run it after
     * changing local networks so that getMyWifiList matches the table.
     */
    public void updateMyWifiList() {
        mMyWifiItems = mLocalDB.getUserWifiList(ParseUser.getCurrentUser());
    }

    /**
     * The parameter is used only for shouldUpdate, while the UI calls go to mActivity. With local
     * rows present and a successful run recorded, it only asks the activity to check the location.
     * Otherwise it shows the download screen when the network is available, and the main screen
     * when it is not. mActivity is tested again inside the Runnable because the UI thread runs it
     * later, after setActivity may have changed the field.
     */
    public void checkLocalDB(final WificActivity wificActivity) {
        mHasLocalData = mLocalDB.hasData();
        boolean bShouldUpdate = shouldUpdate(wificActivity);
        if( mHasLocalData && !bShouldUpdate ) {
            if(mActivity != null) {
                mActivity.checkLocation();
            }
        }
        else {
            if(mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mActivity != null) {
                            if(mActivity.isNetworkAvailable()) {
                                mActivity.showFragment(EQFragmentManager.FragmentsID.FRAGMENT_DOWNLOAD_DB);
                            }
                            else {
                                mActivity.showMainFragment();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * True only when an activity is given and PREFS_KEY_LAST_UPDATE still reads 0. onFinishUpdate
     * writes that key after a run that is both done and all OK.
     */
    private boolean shouldUpdate(WificActivity wificActivity) {
        boolean result = false;
        if(wificActivity != null) {
            long lastupdate = wificActivity.mApplication.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE, 0);
            if(lastupdate == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * When asked, it stamps NET_LAST_UPDATE with the device's current time. The row then passes
     * the whereGreaterThan filter in other devices' doQuery runs. saveEventually queues the save
     * and returns without waiting for the server.
     */
    public static void parseSaveNet(ParseObject parseobj, boolean bSavelastUpdate) {
        if(parseobj != null) {
            if(bSavelastUpdate) {
                parseobj.put(Constants.NET_LAST_UPDATE, new Date());
            }
            parseobj.saveEventually();
        }
    }

    /**
     * Needs a non-null objectID. It looks the object up in the class for the item's country and
     * queues a delete; the local row is left for removeFromLocal.
     */
    public void parseDeleteNet(final WifiItem wifiItem) {
        if(wifiItem != null && wifiItem.objectID != null) {
            getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                @Override
                public void done(ParseObject parseobj) {
                    if (parseobj != null) {
                        parseobj.deleteEventually();
                    }
                }
            });
        }
    }

    /**
     * Starts a plain thread only to call saveEventually, so the caller does not wait.
     */
    public static void parseSaveUser(final ParseUser user) {
        if(user != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    user.saveEventually();
                }
            }).start();
        }
    }

    public void removeFromLocal(WifiItem item) {
        if(item != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
            try {
                mLocalDB.deleteLocalEntry(item, db);
            }
            finally {
               DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Asks for two read permissions. As in logInTwitter, both the success and the failure result
     * go through onlogInDone.
     */
    public static void logInFacebook(final WificActivity activity, final PostLoginListener listener) {
        List<String> permissions = new ArrayList<String>();
        permissions.add("public_profile");
        permissions.add("user_status");
        ParseFacebookUtils.logInWithReadPermissionsInBackground(activity, permissions, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                onlogInDone(user, err, activity, listener);
            }
        });
    }

    public static void logInTwitter(final WificActivity activity, final PostLoginListener listener) {
        ParseTwitterUtils.logIn(activity, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                onlogInDone(user, err, activity, listener);
            }
        });
    }

    /**
     * An error is reported only when no user came back. The listener is called in every case, with
     * null when there is no user.
     */
    private static void onlogInDone(ParseUser user, ParseException err, WificActivity activity, PostLoginListener listener) {
        if (user == null && err != null) {
            activity.handleParseException(err);
        }

        if (listener != null) {
            listener.done(user);
        }
    }

    /**
     * Reuses the given user or makes a new one, and sets only the credentials that are non-null.
     * The flags below are then written every time, even on an existing user: may edit, not admin,
     * run count 0, EULA not agreed, activity 0. Nothing is saved here; the caller decides when.
     */
    public static ParseUser createUser(ParseUser puser, String name, String pass, String email, String country) {
        ParseUser user;
        if(puser != null) {
            user = puser;
        }
        else {
            user =  new ParseUser();
        }

        if(name != null) {
            user.setUsername(name);
        }
        if(pass != null) {
            user.setPassword(pass);
        }
        if (email != null) {
            user.setEmail(email);
        }

        user.put(Constants.USER_CAN_EDIT, true);
        user.put(Constants.USER_IS_ADMIN, false);
        user.put(Constants.USER_RUN_APP, 0);
        user.put(Constants.USER_PLATFORM, "Android");
        // A non-empty country becomes the current country and is appended to USER_COUNTRIES only
        // when absent. For example, an existing [X] with country X stays [X], while country Y
        // makes it [X, Y].
        if(country != null &&  !country.isEmpty()) {
            user.put(Constants.USER_COUNTRY, country);
            List<String> countrylist = user.getList(Constants.USER_COUNTRIES);
            if (countrylist == null) {
                countrylist = new ArrayList<>();
            }
            if(!countrylist.contains(country)) {
                countrylist.add(country);
                user.put(Constants.USER_COUNTRIES, countrylist);
            }
        }
        user.put(Constants.USER_AGREE_EULA, false);
        user.put(Constants.PARSE_USER_ACTIVITY, 0);

        return user;
    }

    /**
     * Returns true only when the country was not yet listed and a save was started. A null user or
     * an already listed country returns false and saves nothing.
     */
    public static boolean addCountry(ParseUser user, String country) {
        boolean result = false;
        if(user != null) {
            List<String> countries = user.getList(Constants.USER_COUNTRIES);
            if (countries == null) {
                countries = new ArrayList<>();
            }
            if (!countries.contains(country)) {
                countries.add(country);
                user.put(Constants.USER_COUNTRIES, countries);
                parseSaveUser(user);
                result = true;
            }
        }
        return result;
    }

    /**
     * Notifies the listener first, then clears both thread fields. The cleared mLastUpdateThread
     * makes checkStopUpdate true for any worker still running. It is also called from the worker
     * thread itself; a superseded worker leaves the fields, which belong to the newer one.
     */
    public void finishUpdate(DownloadListener downloadListener, boolean bDone, boolean bAllOK, long lastsuccess) {
        if(downloadListener != null) {
            downloadListener.onFinish(bDone, bAllOK, lastsuccess);
        }
        // getThread is non-null only on a WificUpdateThread. A worker that is no longer
        // mLastUpdateThread returns here after notifying. Calls from any other thread, such as
        // doUpdate's busy case, pass this check and clear the running worker.
        if(getThread() != null && getThread() != mLastUpdateThread) {
            return;
        }
        // updateStopped is called on the worker object before the reference is dropped.
        if(mUpdateThread != null) {
            mUpdateThread.updateStopped();
            mUpdateThread = null;
        }
        mLastUpdateThread = null;
    }
    /**
     * Starts an incremental download for the class names in list, each from its own saved
     * watermark, or from PREPOPULATED_DB_DATE when none is stored. The classes are fetched one
     * after another on a single worker, since each doQuery call blocks until its class is
     * finished.
     */
    public void doUpdate(final DownloadListener downloadListener, final List<String> list, final WificActivity wificActivity, final SettingsFragment fragment) {
        downloadedwifi = 0;
        // A second call while a worker runs starts nothing. finishUpdate reports not done to the
        // new listener and, because it runs on the caller's thread, clears both fields, so the
        // running worker stops at its next checkStopUpdate.
        if(mUpdateThread != null) {
            finishUpdate(downloadListener, false, false, 0);
        }
        else {
            final SharedPreferences prefs = wificActivity.mApplication.mPrefs;
            mUpdateThread = new WificUpdateThread(new Runnable() {
                @Override
                public void run() {
                    // The worker first confirms that it is still the current one, so a run
                    // cancelled between start and scheduling does no work.
                    if (checkStopUpdate() || wificActivity == null || list == null) {
                        finishUpdate(downloadListener, false, false, 0);
                        return;
                    }

                    int queries_count = list.size();
                    mParsedQueries = 0;
                    mParsedNets = 0;
                    for (int i = 0; i < list.size(); i++) {

                        long lastupdate = prefs.getLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + list.get(i), Constants.PREPOPULATED_DB_DATE);
                        // The same value is passed as the filter and as the starting watermark, so
                        // a class with no newer rows stores its old value again unchanged.
                        doQuery(prefs, list.get(i), 0, 500, downloadListener, queries_count, lastupdate, lastupdate);
                    }
                }
            });
            // mLastUpdateThread is set before start, so the worker's first checkStopUpdate already
            // matches.
            mLastUpdateThread = mUpdateThread;
            mUpdateThread.setActivity(wificActivity);
            mUpdateThread.setFragment(fragment);
            mUpdateThread.start();
        }
    }
    /**
     * True on any thread other than the current worker, the UI thread included, and also after
     * finishUpdate has cleared the field.
     */
    protected boolean checkStopUpdate() {
        if (Thread.currentThread() != mLastUpdateThread) {
            return true;
        }
        return false;
    }
    /**
     * Returns the calling thread when it is a WificUpdateThread, and null otherwise. The static
     * callbacks below use it to reach the activity and fragment that the worker carries.
     */
    public static WificUpdateThread getThread() {
        Thread t = Thread.currentThread();
        if (!(t instanceof WificUpdateThread)) {
            t = null;
        }

        return (WificUpdateThread) t;
    }

    /**
     * Full download of every class in the user's countries from PREPOPULATED_DB_DATE, ignoring the
     * saved per-class watermarks; doQuery still writes them as classes finish. Unlike doUpdate, it
     * takes over from a running worker. No fragment is set, so onFinishUpdate skips the settings
     * controls.
     */
    public void createLocalDB(final DownloadListener downloadListener, final WificActivity wificActivity) {
        downloadedwifi = 0;
        if(mUpdateThread != null) {
            // The old worker is told to stop here. Once mLastUpdateThread points at the new
            // thread, the old worker also fails its next checkStopUpdate.
            mUpdateThread.updateStopped();
        }
        final SharedPreferences prefs = wificActivity.mApplication.mPrefs;
        mUpdateThread = new WificUpdateThread(new Runnable() {
            @Override
            public void run() {

                // The country list is built on the worker thread. A null list ends the run as not
                // done; an empty list ends it as done but not all OK.
                List<String> list = wificActivity.getUserCountriesQuery(true);
                if (wificActivity == null || list == null) {
                    finishUpdate(downloadListener, false, false, 0);
                    return;
                }
                else if(list.size() == 0) {
                    finishUpdate(downloadListener, true, false, 0);
                    return;
                }
                int queries_count = list.size();
                mParsedQueries = 0;
                mParsedNets = 0;
                for (int i = 0; i < list.size(); i++) {

                    doQuery(prefs, list.get(i), 0, 500, downloadListener, queries_count, Constants.PREPOPULATED_DB_DATE, Constants.PREPOPULATED_DB_DATE);
                }
            }
        });
        mLastUpdateThread = mUpdateThread;
        mUpdateThread.setActivity(wificActivity);
        mUpdateThread.start();
    }

    /**
     * Stages one page in a single transaction. Each object becomes a WifiItem and is inserted into
     * updated_networks without looking for an earlier copy, while res keeps the largest
     * lastUpdate; items at 100, 300 and 200 give 300. It is synchronized, so two callers on this
     * helper cannot interleave their transactions.
     */
    protected synchronized long updateNewNetworksTable(List<ParseObject> objects, DownloadListener downloadListener) {
        //найти последнее время

        //записать в новую таблицу
        long res = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);

        String table_name = WificSQLiteOpenHelper.TABLE_UPDATED_NETWORKS;
        String sql_n = null;
        sql_n = "INSERT INTO " + table_name + " (object_id, bssid, lat, lon, ssid, bez_hesla, country, hesla, je_extra_sit, " +
                "last_update, name, delete_reqs, owner_id, uzivatelska, created_at, updated_at  " +
                ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

        db.beginTransaction();
        SQLiteStatement stmt_n = db.compileStatement(sql_n);
        int i = 0;
        try {
            for(; i < objects.size(); ++i) {
                WifiItem  item = createWifiItem(objects.get(i));
                if(item != null) {
                    if(item.lastUpdate > res) {
                        res = item.lastUpdate;
                    }
                    bindData(stmt_n, item, 0);
                    ++downloadedwifi;
                    // Reports progress every UPDATE_EACH_N_ITEM rows (i = 0, 32, 64, ...), offset
                    // by the rows of earlier pages held in mParsedNets.
                    if(downloadListener != null && i % UPDATE_EACH_N_ITEM == 0) {
                        downloadListener.onProgress(mParsedNets + i, mParsedNets + objects.size());
                    }

                }
            }
            // Reached only when every row was bound. endTransaction in the finally block then
            // commits; without this call it rolls back.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // -1 tells doQuery to end this class without moving its watermark. The event records
            // i, the index the loop had reached.
            res = -1;
            if(mActivity != null) {
                ((WificApp) mActivity.getApplication()).sendEvent(Constants.GA_CAT_LOCALDB, Constants.GA_ACT_UPDATE, Constants.GA_LAB_FAILED, i);
            }
        }
        finally {
            stmt_n.close();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
        if(downloadListener != null) {
            downloadListener.onProgress(mParsedNets + objects.size(), mParsedNets + objects.size());
        }
        return res;
    }
    /**
     * Interval for progress reports in the two table writers: a report on every row whose index is
     * a multiple of 32.
     */
    private static final int UPDATE_EACH_N_ITEM = 32;
    /**
     * Writes a page straight into networks in one transaction. A row not found by objectID and
     * bssid, or found with _id 0, is inserted; a row found with a different lastUpdate is updated
     * by _id; an equal lastUpdate is left alone. doQuery stages pages through
     * updateNewNetworksTable instead, and continueLocalupdate makes the same per-row choice.
     */
    protected synchronized void updateTable(List<ParseObject> objects, DownloadListener downloadListener) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);

        String table_name = WificSQLiteOpenHelper.TABLE_NETWORKS;
        String sql_n = null;
        sql_n = "INSERT INTO " + table_name + " (object_id, bssid, lat, lon, ssid, bez_hesla, country, hesla, je_extra_sit, " +
                "last_update, name, delete_reqs, owner_id, uzivatelska, created_at, updated_at  " +
                ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        String sql_u = null;
        // 17 placeholders: the 16 columns in the order of the insert, then _id last. For that
        // reason bindData binds index 17 only when db_id is non-zero.
        sql_u = "UPDATE " + table_name + " SET " +
                "object_id = ?, " + //1
                "bssid = ?, " + //2
                "lat = ?, " + //3
                "lon = ?, " + //4
                "ssid = ?, " + //5
                "bez_hesla = ?, " + //6
                "country = ?, " + //7
                "hesla = ? , "  + //8
                "je_extra_sit = ? , " + //9
                "last_update = ?, " + //10
                "name = ?, " + //11
                "delete_reqs = ?, " + //12
                "owner_id = ?, " + //13
                "uzivatelska = ?, " + //14
                "created_at = ?, " + //15
                "updated_at = ? " + //16
                " WHERE _id = ?;"; //17

        db.beginTransaction();
        SQLiteStatement stmt_n = db.compileStatement(sql_n);
        SQLiteStatement stmt_u = db.compileStatement(sql_u);
        int i = 0;
        try {
            for(; i < objects.size(); ++i) {
                WifiItem  item = createWifiItem(objects.get(i));
                if(item != null) {

                    Cursor cursor = null;
                    boolean hasItem;
                    try {
                        cursor = WificSQLiteOpenHelper.getFirstWifiCursor(item.objectID, item.bssid, db);
                        hasItem = (cursor != null && cursor.moveToFirst());
                        if(!hasItem) {
                            bindData(stmt_n, item, 0);
                            ++downloadedwifi;
                        }
                        else {
                            // _id is read to decide between insert and update. Zero is treated
                            // like no match.
                            int db_id = cursor.getInt(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_ID));
                            if(db_id == 0) {
                                bindData(stmt_n, item, 0);
                                ++downloadedwifi;
                            }
                            else {
                                long net_update = cursor.getLong(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAST_UPDATE));
                                // lastUpdate is the only field compared, so a server change that
                                // kept the same lastUpdate is not written.
                                if(item.lastUpdate != net_update) {
                                    bindData(stmt_u, item, db_id);
                                }
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }

                    if(downloadListener != null && i % UPDATE_EACH_N_ITEM == 0) {
                        downloadListener.onProgress(mParsedNets + i, mParsedNets + objects.size());
                    }

                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // A failure rolls back the whole page. Only the analytics event records it, with i as
            // the index reached.
            if(mActivity != null) {
                ((WificApp) mActivity.getApplication()).sendEvent(Constants.GA_CAT_LOCALDB, Constants.GA_ACT_UPDATE, Constants.GA_LAB_FAILED, i);
            }
        }
        finally {
            stmt_n.close();
            stmt_u.close();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
        }
        if(downloadListener != null) {
            downloadListener.onProgress(mParsedNets + objects.size(), mParsedNets + objects.size());
        }
    }

    /**
     * Updates one networks row by _id through the item's ContentValues. A db_id of 0 does nothing.
     */
    private void updateData( SQLiteDatabase db, final WifiItem item, int db_id, long net_update) {

        if (db_id != 0) {
            String table_name = WificSQLiteOpenHelper.TABLE_NETWORKS;

            ContentValues args = item.createContentValues();
            int num = db.update(table_name, args, " " + WificSQLiteOpenHelper.KEY_ID + "=\'" + db_id + "\'", null);
            if (num > 0) {
            }
        }
    }
    /**
     * Running total of staged rows read across the batches of one local update;
     * runLocalUpdateThread resets it. It is static, so all instances share it.
     */
    private static int totalLocalUpdateItems = 0;
    // Moves up to 200 pending rows from updated_networks into networks, repeating while full batches come back
    public void continueLocalupdate(final WificApp app, final DownloadListener listener) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        // Batch size. A batch that reads exactly this many rows makes the method call itself for
        // the next one. For example, 450 staged rows run as 200, 200 and 50, and only the 50 batch
        // finishes; exactly 400 run as 200, 200 and 0.
        final int LOCAL_UPDATE_LIMIT = 200;
        int ncount = 0;
        try {
            String table_name = WificSQLiteOpenHelper.TABLE_NETWORKS;
            String sql_n = null;
            sql_n = "INSERT INTO " + table_name + " (object_id, bssid, lat, lon, ssid, bez_hesla, country, hesla, je_extra_sit, " +
                    "last_update, name, delete_reqs, owner_id, uzivatelska, created_at, updated_at  " +
                    ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String sql_u = "UPDATE " + table_name + " SET " +
                    "object_id = ?, " + //1
                    "bssid = ?, " + //2
                    "lat = ?, " + //3
                    "lon = ?, " + //4
                    "ssid = ?, " + //5
                    "bez_hesla = ?, " + //6
                    "country = ?, " + //7
                    "hesla = ? , "  + //8
                    "je_extra_sit = ? , " + //9
                    "last_update = ?, " + //10
                    "name = ?, " + //11
                    "delete_reqs = ?, " + //12
                    "owner_id = ?, " + //13
                    "uzivatelska = ?, " + //14
                    "created_at = ?, " + //15
                    "updated_at = ? " + //16
                    " WHERE _id = ?;"; //17

            // All inserts, updates and staging deletes of one batch share this transaction.
            db.beginTransaction();
            SQLiteStatement stmt_n = db.compileStatement(sql_n);
            SQLiteStatement stmt_u = db.compileStatement(sql_u);
            Cursor cursorUL = null;
            try {
                boolean hasItem = false;
                //skontrolovat 200 prvich zaznamov z tabulky pending_updated networks
                cursorUL = WificSQLiteOpenHelper.getNetworkCursor(db, WificSQLiteOpenHelper.TABLE_UPDATED_NETWORKS, LOCAL_UPDATE_LIMIT);
                hasItem = (cursorUL != null && cursorUL.moveToFirst());
                if (hasItem) {
                    do {
                        ParseGeoPoint cgeo = new ParseGeoPoint(cursorUL.getDouble(cursorUL.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAT)),
                                cursorUL.getDouble(cursorUL.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LON)));

                        WifiItem item = WifiItem.createFromCursor(cursorUL, cgeo);
                        // ncount counts every staged row read, even one that createFromCursor
                        // rejects, so the batch-size test sees full batches.
                        ++ncount;
                        if (item != null) {
                            Cursor cursorL = null;
                            try {
                                // Looks in networks for a row matching the staged row's objectID
                                // and bssid.
                                cursorL = WificSQLiteOpenHelper.getFirstWifiCursor(item.objectID, item.bssid, db);
                                hasItem = (cursorL != null && cursorL.moveToFirst());
                                if (!hasItem) {
                                    //insert
                                    if (cursorL != null && !cursorL.isClosed()) {
                                        cursorL.close();
                                    }
                                    bindData(stmt_n, item, 0);
                                    ++newwifi;
                                } else {
                                    int db_id = cursorL.getInt(cursorL.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_ID));
                                    // A match with _id 0 is inserted as a new row, but it is not
                                    // counted in newwifi.
                                    if (db_id == 0) {
                                        //add
                                        bindData(stmt_n, item, 0);

                                    } else {
                                        long net_update = cursorL.getLong(cursorL.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAST_UPDATE));
                                        // An equal lastUpdate means the staged row brings nothing
                                        // new: there is no write and no count.
                                        if (item.lastUpdate != net_update) {
                                            //update
                                            bindData(stmt_u, item, db_id);
                                            ++updatedwifi;
                                        }
                                    }
                                }
                                try {
                                    // The staged row is deleted by object_id whichever branch ran,
                                    // even when no write was needed, and this is what lets the
                                    // next batch reach fresh rows. A failure of the delete alone
                                    // is ignored and leaves the row staged.
                                    db.delete(WificSQLiteOpenHelper.TABLE_UPDATED_NETWORKS, "object_id=?", new String[]{String.valueOf(item.getObjectID())});

                                } catch (Exception e) {

                                }
                            } finally {
                                if (cursorL != null && !cursorL.isClosed()) {
                                    cursorL.close();
                                }
                            }
                        }
                    } while (cursorUL.moveToNext());
                }
                else {
                    //nema iteamy v local update table
                }

            } catch (Exception e) {

            } finally {
                if (cursorUL != null && !cursorUL.isClosed()) {
                    cursorUL.close();
                }
                stmt_n.close();
                stmt_u.close();
                // setTransactionSuccessful sits in this finally block, so a batch stopped by an
                // exception still commits whatever it did before the exception, including its
                // staging deletes.
                db.setTransactionSuccessful();
            }

        } finally {
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            // totalLocalUpdateItems is added to even when the batch failed part-way, since this
            // runs in the outer finally block.
            totalLocalUpdateItems += ncount;
        }
        try {
            // The recursion runs on the same thread, one transaction per batch, so it ends only
            // after a batch that read fewer rows than the limit.
            if (ncount == LOCAL_UPDATE_LIMIT) {
                continueLocalupdate(app, listener);
            } else {
                // On the last batch it clears the app's local-update thread, reloads the user's
                // list and reports done and all OK. Anything these steps throw is printed and not
                // passed on.
                app.setLocalUpdateThread(null);
                app.mParseDBHelper.updateMyWifiList();
                listener.onFinish(true, true, 0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Binds one WifiItem to either the insert or the update statement and runs it. Index 17 exists
     * only in the update statement, so a db_id of 0 must be used with the insert.
     */
    private void bindData( SQLiteStatement stmt, final WifiItem item, int db_id) {
        if (db_id != 0) {
            stmt.bindLong(17, db_id);
        }
        String objectID = item.getObjectID();
        // Index 1 stays unbound for an objectID of two characters or fewer, including the "0" that
        // createWifiItem uses for a missing id. Latitude and longitude stay unbound when there is
        // no LatLng.
        if(!(objectID == null || objectID.length() <= 2)) {
            stmt.bindString(1, objectID);
        }

        stmt.bindString(2, item.bssid == null ? "" : item.bssid);
        LatLng ll = item.getLatLng();
        if (ll != null) {
            stmt.bindDouble(3, ll.latitude);
            stmt.bindDouble(4, ll.longitude);
        }
        stmt.bindString(5, item.ssid == null ? "" : item.ssid);
        stmt.bindLong(6, item.noPassword ? 1 : 0);
        stmt.bindString(7, item.country == null ? "" : item.country);
        stmt.bindString(8, item.createPassDBString());
        stmt.bindLong(9, item.bExtraNetwork ? 1 : 0);
        stmt.bindLong(10, item.lastUpdate);
        stmt.bindString(11, item.name == null ? "" : item.name);
        stmt.bindLong(12, item.toRemove);
        stmt.bindString(13, item.userId == null ? "" : item.userId);
        stmt.bindLong(14, item.bCreatedByUser ? 1 : 0);
        stmt.bindString(15, item.createdAt.toString());
        stmt.bindString(16, item.updatedAt.toString());


        stmt.execute();
        // clearBindings sets every index back to NULL, so an index skipped for the next row is
        // stored as NULL instead of reusing this row's value.
        stmt.clearBindings();
    }

    /**
     * Returns null only for a null object. A missing id becomes "0", a missing NET_LAST_UPDATE
     * becomes 0, and the passwords are built from the NET_PASSWORDS list by
     * PasswordItem.createPasswordList.
     */
    private WifiItem createWifiItem(ParseObject wifi) {
        WifiItem item = null;
        if (wifi != null) {
            boolean bExtra = wifi.getBoolean(Constants.NET_EXTRA);
            boolean bNoPass = wifi.getBoolean(Constants.NET_NO_PASS);
            List<Map<String, Object>> pass = wifi.getList(Constants.NET_PASSWORDS);
            ArrayList<PasswordItem> passl = PasswordItem.createPasswordList(pass);
            String id = wifi.getObjectId();
            Date lastupddate = wifi.getDate(Constants.NET_LAST_UPDATE);
            long lastupd;
            if(lastupddate != null) {
                lastupd = lastupddate.getTime();
            }
            else {
                lastupd = 0;
            }


            item = new WifiItem(
                    id == null ? "0" : id,
                    wifi.getString(Constants.NET_BSSID),
                    (ParseGeoPoint) wifi.get(Constants.NET_GEOPOINT),
                    wifi.getString(Constants.NET_SSID),
                    bNoPass, passl,
                    bExtra,
                    wifi.getString(Constants.NET_NAME),
                    wifi.getString(Constants.NET_USER_NAME),
                    wifi.getString(Constants.NET_USER_ID),
                    wifi.getCreatedAt(),
                    wifi.getUpdatedAt(),
                    wifi.getInt(Constants.NET_TO_DELETE),
                    wifi.getBoolean(Constants.NET_WIFI_ADDED_BY_USER),
                    wifi.getString(Constants.NET_COUNTRY),
                    lastupd
            );
        }
        return item;
    }

    public boolean getCloseToWifiList(ParseGeoPoint geo, double radius, boolean bUserHasFreeNetworks, boolean bUserHasExtendedNetworks) {
        return mLocalDB.getCloseToWifiList(geo, radius, bUserHasFreeNetworks, bUserHasExtendedNetworks);
    }

    public ArrayList<WifiItem> getCloseWifiList(int maxItems) {
        return mLocalDB.getCloseWifiList(maxItems);
    }

    /**
     * True for a null location. Otherwise it is false when no point was stored or when
     * invalidateLastGPS set the flag, and true when the stored point is closer than
     * MAX_VALID_LOCATION_DISTANCE kilometres.
     */
    public boolean isLastLocationUpdateValid(Location location) {
        boolean result = true;
        if(location != null) {
            ParseGeoPoint geo = mLocalDB.getLastUpdateGeo();
            if(geo == null) {
                result = false;
            }
            else if (mLocalDB.mbInvalidateGeo == true) {
                mLocalDB.mbInvalidateGeo = false;
                result = false;
            }
            else {
                double distance = geo.distanceInKilometersTo(new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
                if (distance < Constants.MAX_VALID_LOCATION_DISTANCE) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
        }
        return result;
    }
    /**
     * Returns pass_added as soon as the work is started, before anything is saved, or 0 for a null
     * network or password. The edit itself runs on a further thread started from the fetch
     * callback, so neither the callback nor the caller waits on the save or the local write.
     */
    public int addPassword(final WifiItem wifiItem, final String pass, final WificActivity wificActivity) {
        int resId = 0;

        if(wifiItem != null && pass != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                        @Override
                        public void done(final ParseObject parseobj) {
                            if (parseobj != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        WificApp.userAddedPassword(pass);
                                        List<Map<String,Object>> passwords = parseobj.getList(Constants.NET_PASSWORDS);

                                        if(passwords == null) {
                                            passwords = new ArrayList<Map<String,Object>>();
                                        }
                                        int passindex = -1;
                                        // Passwords are compared by exact string. The first equal
                                        // entry stops the search.
                                        for(int i = 0; i < passwords.size(); ++i) {
                                            String pass1 = (String)passwords.get(i).get(Constants.KEY_PASS);
                                            if (pass1 != null && pass1.equals(pass)) {
                                                passindex = i;
                                                break;
                                            }
                                        }
                                        // Only a password not already listed is added, with zero
                                        // positive and zero negative votes. A duplicate is neither
                                        // saved nor counted as user activity, but the local entry
                                        // below is still refreshed.
                                        if (passindex == -1) {
                                            Map<String,Object> mappass = new HashMap<>();
                                            mappass.put(Constants.KEY_PASS, pass);
                                            mappass.put(Constants.KEY_VOTES_NEG, 0);
                                            mappass.put(Constants.KEY_VOTES_POS, 0);
                                            passwords.add(mappass);
                                            parseobj.put(Constants.NET_PASSWORDS, passwords);
                                            // Saved with a fresh NET_LAST_UPDATE, so the next
                                            // incremental download on other devices fetches the
                                            // change.
                                            parseSaveNet(parseobj, true);
                                            WificApp.incrementUserActivity(ParseUser.getCurrentUser());
                                        }
                                        // The local row is rebuilt from the fetched server object,
                                        // not from the caller's wifiItem, so it carries the
                                        // password list as saved.
                                        if(wificActivity != null && !wificActivity.isFinishing()) {
                                            if (wifiItem != null) {
                                                updateLocalDBEntry(parseobj, wificActivity, false);
                                            }
                                        }
                                    }
                                }).start();
                            }
                        }
                    });
                }
            }).start();
            resId = R.string.pass_added;

        }
        return resId;
    }

    /**
     * Adds one to NET_TO_DELETE, or sets it to 1 when the key is absent; 2 becomes 3. The save
     * keeps the old lastUpdate, so incremental downloads do not pick up the new count, and nothing
     * local changes here.
     */
    public void suggestToDelete(final WifiItem wifiItem) {
        if(wifiItem != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                        @Override
                        public void done(ParseObject parseobj) {
                            int delete = 1;

                            if (parseobj != null) {
                                if (parseobj.containsKey(Constants.NET_TO_DELETE)) {
                                    delete = (int) parseobj.get(Constants.NET_TO_DELETE);
                                    ++delete;
                                }
                                parseobj.put(Constants.NET_TO_DELETE, delete);
                                parseSaveNet(parseobj, false);
                                WificApp.incrementUserActivity(ParseUser.getCurrentUser());
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * SSIDs shorter than MIN_SSID_LENGTH are rejected before any thread starts. After the queued
     * save, the local write uses the caller's wifiItem as passed, with both recompute and refresh
     * turned on.
     */
    public void updateSSID(final WifiItem wifiItem, final String ssid, final WificActivity wificActivity) {
        if(wifiItem != null) {
            if(ssid == null || ssid.length() < Constants.MIN_SSID_LENGTH) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                        @Override
                        public void done(final ParseObject parseobj) {
                            if (parseobj != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseobj.put(Constants.NET_SSID, ssid);
                                        parseSaveNet(parseobj, true);
                                        WificApp.userRenameSSID(ssid);
                                        updateLocalDBEntry(wifiItem, wificActivity, true, true);
                                    }
                                }).start();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Same flow as updateSSID, but for NET_NAME. Descriptions shorter than two characters are
     * ignored.
     */
    public void updateDesc(final WifiItem wifiItem, final String desc, final WificActivity wificActivity) {
        if(wifiItem != null) {
            if(desc == null || desc.length() < 2) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                        @Override
                        public void done(final ParseObject parseobj) {
                            if (parseobj != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        parseobj.put(Constants.NET_NAME, desc);
                                        parseSaveNet(parseobj, true);
                                        WificApp.userRenameDesc(desc);

                                        updateLocalDBEntry(wifiItem, wificActivity, true, true);
                                    }
                                }).start();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Finds the password by exact text, then adds one positive vote for RATE_PLUS and one negative
     * vote for any other action; 4 votes become 5. When the server object no longer holds that
     * password, nothing is saved or refreshed.
     */
    public void ratePassword(final PasswordItem item, final WifiItem wifiItem, final PassAdapter.ButtonType action, final WificActivity wificActivity) {
        if(wifiItem != null && item != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getNetwork(wifiItem.country, wifiItem.objectID, new GetParseObjectListener() {
                        @Override
                        public void done(final ParseObject parseobj) {
                            if (parseobj != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Map<String, Object>> passwords = parseobj.getList(Constants.NET_PASSWORDS);

                                        if (passwords == null) {
                                            passwords = new ArrayList<Map<String, Object>>();
                                        }
                                        int passindex = -1;
                                        for (int i = 0; i < passwords.size(); ++i) {
                                            String pass1 = (String) passwords.get(i).get(Constants.KEY_PASS);
                                            if (pass1 != null && pass1.equals(item.pass)) {
                                                passindex = i;
                                                break;
                                            }
                                        }
                                        if (passindex > -1) {
                                            if (action == PassAdapter.ButtonType.RATE_PLUS) {
                                                // The vote counts are read by casting the stored
                                                // value to int before adding one.
                                                int valp = (int) passwords.get(passindex).get(Constants.KEY_VOTES_POS);
                                                ++valp;
                                                passwords.get(passindex).put(Constants.KEY_VOTES_POS, valp);
                                            } else {
                                                int valn = (int) passwords.get(passindex).get(Constants.KEY_VOTES_NEG);
                                                ++valn;
                                                passwords.get(passindex).put(Constants.KEY_VOTES_NEG, valn);
                                            }
                                            parseobj.put(Constants.NET_PASSWORDS, passwords);
                                            parseSaveNet(parseobj, true);
                                            WificApp.incrementUserActivity(ParseUser.getCurrentUser());
                                            updateLocalDBEntry(parseobj, wificActivity, false);

                                        }

                                    }
                                }).start();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    public String getNetworkByBSSID(WifiInfo wifiInfo) {
        String result = null;

        if(wifiInfo != null) {
            result = getNetworkByBSSID(wifiInfo.getBSSID());
        }
        return result;
    }

    /**
     * Returns the object_id of the first local row with this bssid. It returns null when the bssid
     * is null, shorter than MIN_BSSID_LENGTH, or not found.
     */
    public String getNetworkByBSSID(String bssid) {
        String result = null;
        if(bssid != null && bssid.length() >= Constants.MIN_BSSID_LENGTH) {
            Cursor cursor = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
            try {
                cursor = WificSQLiteOpenHelper.getFirstWifiWithBSSIDCursor(bssid, db);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_OBJECT_ID));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return result;
    }
    /**
     * A bssid that is too short gives null, not an empty list; a valid bssid with no matches gives
     * an empty list.
     */
    public ArrayList<WifiItem> getNetworksWithBSSID(String bssid) {
        ArrayList<WifiItem> list = new ArrayList<>();

        if(bssid != null && bssid.length() >= Constants.MIN_BSSID_LENGTH) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
            Cursor cursor = null;
            try {
                cursor = WificSQLiteOpenHelper.getWifiWithBSSIDCursor(bssid, db, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ParseGeoPoint cgeo = new ParseGeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAT)),
                                cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LON)));
                        WifiItem item = WifiItem.createFromCursor(cursor, cgeo);
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        else {
            list = null;
        }

        return list;
    }

    /**
     * A null or empty pattern gives null. Otherwise the matching is left to
     * getWifiWithSSIDCursorWildCard, and no length minimum applies as it does in
     * getNetworksWithSSID.
     */
    public ArrayList<WifiItem> getNetworksWithSSIDWildCard(String ssid) {
        ArrayList<WifiItem> list = new ArrayList<>();

        if(ssid != null && !ssid.isEmpty()) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
            Cursor cursor = null;
            try {
                cursor = mLocalDB.getWifiWithSSIDCursorWildCard(ssid, db, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ParseGeoPoint cgeo = new ParseGeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAT)),
                                cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LON)));
                        WifiItem item = WifiItem.createFromCursor(cursor, cgeo);
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        else {
            list = null;
        }
        return list;
    }
    public ArrayList<WifiItem> getNetworksWithSSID(String ssid) {
        ArrayList<WifiItem> list = new ArrayList<>();
        // SSIDs shorter than MIN_SSID_LENGTH give null rather than an empty list.
        if(ssid == null || ssid.length() < Constants.MIN_SSID_LENGTH) {
            list = null;
        }
        else {
            Cursor cursor = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
            try {
                cursor = mLocalDB.getWifiWithSSIDCursor(ssid, db, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ParseGeoPoint cgeo = new ParseGeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAT)),
                                cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LON)));
                        WifiItem item = WifiItem.createFromCursor(cursor, cgeo);
                        list.add(item);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
        return list;
    }

    /**
     * Each country has its own class, named QUERY_PREFIX followed by the country. An objectID
     * shorter than two characters calls the listener at once on the caller's thread with null.
     * Otherwise the listener runs from the background fetch's callback, after any error has been
     * printed.
     */
    public void getNetwork(String country, String objectID, final GetParseObjectListener onGetParseObjectListener) {
        if(objectID == null || objectID.length() < 2) {
            onGetParseObjectListener.done(null);
        }
        else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Constants.QUERY_PREFIX + country);
            query.getInBackground(objectID,
                new GetCallback<ParseObject>() {
                    public void done(ParseObject parseobj, ParseException e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        onGetParseObjectListener.done(parseobj);
                    }
                });
        }
    }
    /**
     * Synchronous: the listener is called on the caller's thread after the cursor and the database
     * are closed.
     */
    public void getLocalNetwork(String networkID, final GetLocalObjectListener onGetLocalObjectListener) {
        if(mLocalDB == null) {
            onGetLocalObjectListener.done(null);
        }
        else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
            Cursor cursor = null;
            WifiItem item = null;
            try {
                cursor = WificSQLiteOpenHelper.getFirstWifiWithObjectIDCursor(networkID, db, true);
                if (cursor != null && cursor.moveToFirst()) {
                    ParseGeoPoint cgeo = new ParseGeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LAT)),
                            cursor.getDouble(cursor.getColumnIndexOrThrow(WificSQLiteOpenHelper.KEY_LON)));

                    item = WifiItem.createFromCursor(cursor, cgeo);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                DatabaseManager.getInstance().closeDatabase();
            }
            onGetLocalObjectListener.done(item);
        }
    }

    /**
     * Makes the next isLastLocationUpdateValid call that has a location return false.
     */
    public void invalidateLastGPS() {
        mLocalDB.mbInvalidateGeo = true;
    }

    public boolean IsUpdateStarted() {
        return mUpdateThread == null ? false : true;
    }

    /**
     * Acts only on a worker thread, where getThread finds the activity and fragment set by
     * doUpdate or createLocalDB; on any other thread it does nothing. It then restores the
     * settings controls and, when rows are staged, starts the local update that moves them into
     * networks.
     */
    public static void onFinishUpdate(boolean bDone, boolean bAllOK, long lastSuccess) {
        final WificUpdateThread updateThread = getThread();
        if(updateThread != null) {
            final WificActivity activity = updateThread.getActivity();
            if(activity != null && !activity.isFinishing()) {
                final WificApp app = activity.getWificApplication();
                if(bDone && bAllOK) {
                    // Only a run that is both done and all OK records the time, and this is the
                    // value shouldUpdate tests against 0.
                    app.mPrefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE, System.currentTimeMillis()).commit();
                }

                final SettingsFragment fragment = updateThread.getFragment();
                if(fragment != null && !fragment.isDetached() ) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.progressBarS1 != null) {
                                fragment.progressBarS1.setVisibility(View.GONE);
                            }
                            if (fragment.textViewSDBInfo != null) {
                                fragment.textViewSDBInfo.setText(activity == null ? "" : activity.getLastLocalDBUpdate());

                            }
                            if (fragment.buttonSDownloadNow != null) {
                                fragment.buttonSDownloadNow.setEnabled(true);
                            }
                        }
                    });
                }
                // A run that staged nothing starts no local update. A local update already in
                // progress is left to pick up the new rows in its next batch.
                if (app.getLocalUpdatethread() == null && app.mParseDBHelper.hasPendingNetworks()) {
                    //start local update thread
                    Thread thread  = app.mParseDBHelper.runLocalUpdateThread(app, new DownloadListener() {
                        @Override
                        public void onFinish(boolean bDone, boolean bAllOK, long lLastSuccess) {
                            ParseDBHelper.onFinishLocalUpdate(activity, app, bDone, bAllOK, lLastSuccess);
                        }

                        @Override
                        public void onProgress(int count, int total) {

                        }
                    });
                    // Stored so that a second finish does not start another thread while this one
                    // runs; continueLocalupdate clears it at its last batch.
                    app.setLocalUpdateThread(thread);
                }
            }
        }
    }

    /**
     * After a local update that is done, it recomputes nearby networks for the current position
     * and feature set and reloads the user's list and the network count. It then refreshes the
     * adapters and shows newwifi and updatedwifi in a toast on the UI thread.
     */
    public static void onFinishLocalUpdate(final WificActivity activity, WificApp app, boolean bDone, boolean bAllOK, long lLastSuccess) {
        if(activity != null && bDone) {
            app.mParseDBHelper.getCloseToWifiList(activity.getCurrentGeoPoint(), activity.getWifiMaxDistance(),
                    activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
                    activity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
            app.mParseDBHelper.updateMyWifiList();
            app.updateNetworksCount();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.refreshAdapters( null);
                    if (activity.mEQFragmentManager != null) {
                        activity.mEQFragmentManager.showUpdateDoneToast(activity.mApplication.mParseDBHelper.newwifi, activity.mApplication.mParseDBHelper.updatedwifi);
                    }
                }
            });
        }
    }

    /**
     * Shows only counts and totals above 0, so a count of -1 changes nothing. The fragment and the
     * activity are read again on the UI thread, because the worker's references may change before
     * the Runnable runs.
     */
    public static void onProgressUpdate(final int count, final int total) {
        final WificUpdateThread updateThread = getThread();
        if(updateThread != null) {

            final int fcount = count;
            final int ftotal = total;
            final WificActivity activity = updateThread.getActivity();
            if(activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SettingsFragment fragment = updateThread.getFragment();
                        final WificActivity activity = updateThread.getActivity();
                        if (fragment != null && activity != null && !activity.isFinishing()) {
                            if (fragment.textViewSDBInfo != null && fcount > 0 && ftotal > 0) {
                                fragment.textViewSDBInfo.setText(String.format(activity.getString(R.string.downloading_local_db_update), fcount));
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on its own thread, so callers return before the write. It converts the object and
     * stores it with insertWithOnConflict, then, while the activity is not finishing, recomputes
     * nearby networks, reloads the user's list and refreshes the adapters.
     */
    public void updateLocalDBEntry(final ParseObject net, final WificActivity wificActivity, final boolean bNew) {
        if(net != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WifiItem item = createWifiItem(net);
                    if (item != null) {
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
                        try {
                            mLocalDB.insertWithOnConflict(item, db, bNew, true);
                        } finally {
                            DatabaseManager.getInstance().closeDatabase();
                        }
                        if (wificActivity != null && !wificActivity.isFinishing()) {

                            wificActivity.mApplication.mParseDBHelper.getCloseToWifiList(wificActivity.getCurrentGeoPoint(), wificActivity.getWifiMaxDistance(),
                                    wificActivity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
                                    wificActivity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
                            wificActivity.mApplication.mParseDBHelper.updateMyWifiList();
                            wificActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wificActivity.refreshAdapters(null);
                                }
                            });

                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Writes the given item as it is, with false for the third insertWithOnConflict argument, on a
     * thread of its own. The two flags choose separately whether nearby networks are recomputed
     * and whether the list and the adapters are refreshed.
     */
    public void updateLocalDBEntry(final WifiItem wifiItem, final WificActivity wificActivity, final boolean bRecomputeClosest, final boolean bCallRefresh) {
        if(wifiItem != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
                    try {
                        mLocalDB.insertWithOnConflict(wifiItem, db, false, true);
                    } finally {
                        DatabaseManager.getInstance().closeDatabase();
                    }

                    if (wificActivity != null && !wificActivity.isFinishing() && bRecomputeClosest) {
                        getCloseToWifiList(wificActivity.getCurrentGeoPoint(), wificActivity.getWifiMaxDistance(),
                                wificActivity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_FREE_NETWORKS),
                                wificActivity.mApplication.mProduct.hasFeature(WificProduct.FEATURES_ID.FEATURE_EXTENDED_NETWORKS));
                    }
                    if(wificActivity != null && !wificActivity.isFinishing() && bCallRefresh) {
                        wificActivity.mApplication.mParseDBHelper.updateMyWifiList();
                        wificActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wificActivity.refreshAdapters(null);
                            }
                        });
                    }
                }
            }).start();
        }
    }
    public ParseGeoPoint getLastUpdateGeo() {
        return mLocalDB == null ? null : mLocalDB.getLastUpdateGeo();
    }
    /**
     * Synchronous, unlike updateLocalDBEntry: each object is converted and written through
     * insertWithOnConflict within one open of the database and without a transaction of its own.
     */
    public void appendToUserWifi(List<ParseObject> objects) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        try {
            for (int i = 0; i < objects.size(); ++i) {
                WifiItem item = createWifiItem(objects.get(i));
                if (item != null) {
                    mLocalDB.insertWithOnConflict(item, db, false, true);
                }
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Looks the code up in REDEEM first, and a hit goes to the listener. Otherwise it looks in
     * REDEEM_USED for the same code stored under the current user's email, or the username when
     * there is no email, which is how removeRedeemCode records it. The listener is called on this
     * background thread with the object found or with null.
     */
    public void downloadRedeemCode(final String code, final RedeemDialog.RedeemDialogOnFinishListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParseObject first = null;
                ParseQuery<ParseObject> query = ParseQuery.getQuery("REDEEM");
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

                query.whereEqualTo("code", code);
                try {
                    // getFirst throws when no row matches, and first then stays null.
                    first = query.getFirst();
                } catch (ParseException e) {
                    e.printStackTrace();
                } finally {
                    if (first != null) {
                        listener.onFinish(first);
                        return;
                    } else {
                        // not found as unused; look for this user's already redeemed code
                        query = ParseQuery.getQuery("REDEEM_USED");
                        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
                        query.whereEqualTo("code", code);
                        // A current user is needed for the second lookup, since its email or
                        // username is part of the query.
                        ParseUser user = ParseUser.getCurrentUser();
                        String emailuser = user.getEmail();
                        if (emailuser == null) {
                            emailuser = user.getUsername();
                        }
                        query.whereEqualTo("email", emailuser);
                        try {
                            first = query.getFirst();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        } finally {
                            listener.onFinish(first);
                        }
                    }
                }
            }
        }).start();
    }
    /**
     * Copies the code and its extraSite and freeSite flags into a new REDEEM_USED object tagged
     * with the user's email or username, then deletes the original. Both operations are queued
     * with the eventually calls, so they may reach the server later and separately.
     */
    public void removeRedeemCode(final ParseObject pobject) {
        if(pobject != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                     ParseObject code = new ParseObject("REDEEM_USED");
                     code.put("code", pobject.getString("code"));
                     code.put("extraSite", pobject.getBoolean("extraSite"));
                     code.put("freeSite", pobject.getBoolean("freeSite"));
                     ParseUser user = ParseUser.getCurrentUser();
                     String email = null;
                     if(user != null) {
                         email = user.getEmail();
                     }
                     if(email == null && user != null) {
                         email = user.getUsername();
                     }
                     if(email != null) {
                         code.put("email", email);
                     }
                     code.saveEventually();
                     pobject.deleteEventually();
                }
            }).start();
        }
    }

    /**
     * Counting runs on a new thread, and the helper writes the result to the given preferences.
     */
    public void updateNetworksCount(final SharedPreferences prefs) {
        if(mLocalDB != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mLocalDB.updateNetworksCount(prefs);
                }
            }).start();
        }
    }

    /**
     * Reads the whole deleted-networks class in pages of 100 and then removes the matching local
     * rows. A ParseException stops the paging, but any pages collected before it are still
     * applied.
     */
    public void removeDeletedNetworksFromDatabase(final WificApp app) {
        if(mLocalDB != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(Constants.DELETED_NETWORKS_QUERY);
                    query.setCachePolicy( ParseQuery.CachePolicy.NETWORK_ONLY );
                    // Read page by page, in a fixed order, until a page is not full.
                    query.orderByAscending("createdAt");
                    query.setLimit(100);
                    List<ParseObject> objects = null;
                    try {
                        objects = query.find();
                        List<ParseObject> page = objects;
                        while (page.size() == 100) {
                            // The skip is the number of objects already gathered; after two full
                            // pages it is 200.
                            query.setSkip(objects.size());
                            page = query.find();
                            objects.addAll(page);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if(objects != null) {
                        updateDeletedNetworks(objects, app);
                    }
                }
            }).start();
        }
    }

    /**
     * For each bssid of at least MIN_BSSID_LENGTH, it finds the first local row with that bssid
     * and deletes it by object_id, so each deleted entry removes at most one local row per pass.
     */
    protected void updateDeletedNetworks(List<ParseObject> objects, WificApp app) {
        if(objects != null) {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
            int i = 0;
            try {
                for(; i < objects.size(); ++i) {
                    String bssid = objects.get(i).getString(Constants.NET_BSSID);
                    if(bssid != null && bssid.length() >= Constants.MIN_BSSID_LENGTH) {
                        String objectID = getNetworkByBSSID(bssid);
                        // Object ids of two characters or fewer, such as "0", are not deleted.
                        if(objectID != null && objectID.length() > 2) {
                            mLocalDB.deleteLocalEntry(objectID, db);
                        }
                    }
                }
            }
            finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            if(app != null) {
                // The time is stored whenever app is given, even when no row matched.
                app.mPrefs.edit().putLong(Constants.PREFS_KEY_LAST_DELETED, System.currentTimeMillis()).commit();
            }
        }
    }

    /**
     * Builds SPECIAL_GPSTRING followed by the seed's String.hashCode, which may be negative and
     * then carries a minus sign, cut to MAX_PASSWORD_LENGTH characters. String.hashCode depends
     * only on the characters, so the same seed always gives the same result; "a" hashes to 97. A
     * null or empty seed gives an empty string.
     */
    public static String generate(String seed) {
        if(seed != null && !seed.isEmpty()) {
            String res = Constants.SPECIAL_GPSTRING + seed.hashCode();
            if(res.length() > Constants.MAX_PASSWORD_LENGTH) {
                res = res.substring(0, Constants.MAX_PASSWORD_LENGTH);
            }
            return res;
        }
        else {
            return ("");
        }
    }

    /**
     * Asks the staging table for up to 10 rows and only checks that at least one exists.
     */
    public boolean hasPendingNetworks() {

        final int COUNT_PREFERED = 10;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase(true);
        Cursor cursor = null;
        try {
            cursor = WificSQLiteOpenHelper.getNetworkCursor(database, WificSQLiteOpenHelper.TABLE_UPDATED_NETWORKS, COUNT_PREFERED);
            return  (cursor != null && cursor.moveToFirst());
        }
        finally {
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Resets the batch total and the new and updated counts, then drains updated_networks on a
     * new thread. The caller keeps the returned thread through setLocalUpdateThread, and
     * continueLocalupdate clears it when done.
     */
    public Thread runLocalUpdateThread(final WificApp app, final DownloadListener listener) {

        Thread res = new Thread(new Runnable() {
            @Override
            public void run() {
                totalLocalUpdateItems = 0;
                newwifi = updatedwifi = 0;
                continueLocalupdate(app, listener);
            }
        });
        res.start();
        return res;
    }

}
