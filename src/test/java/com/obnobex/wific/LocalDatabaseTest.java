package com.obnobex.wific;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules of the local database: ParseDBHelper's update of W<country> classes and its staging, DatabaseManager. */
public class LocalDatabaseTest extends AppTestCase {

    /** What an update told its DownloadListener at the end; done stays null until then. */
    private static class Finish implements DownloadListener {
        volatile Boolean done;
        volatile boolean ok;

        public void onFinish(boolean bDone, boolean bAllOK, long lastSuccess) {
            ok = bAllOK;
            done = bDone;
        }

        public void onProgress(int position, int total) {
        }
    }

    /**
     * Paging and per-class watermarks: 501 rows take a second page (skip 500) into the staging
     * table; a class's watermark is its newest lastUpdate and the next update asks only for rows
     * changed after it; a class whose fetch fails (find denied), or whose page can't be stored (a
     * password rated 1.5), still ends the update, done but not OK, and keeps its old watermark.
     */
    @Test
    public void updatePagesThroughClassesAndKeepsTheirWatermarks() throws Exception {
        String cls = "WT" + unique;
        String denied = "WTd" + unique;
        String bad = "WTb" + unique;
        long base = System.currentTimeMillis() - 3600_000L;
        server("POST", "schemas/" + denied, new JSONObject().put("className", denied)
                .put("classLevelPermissions", new JSONObject().put("find", new JSONObject())));
        try {
            List<String> ids = IntStream.range(0, 501).parallel()
                    .mapToObj(i -> post(cls, "r" + i + unique, base + i * 1000L)).collect(Collectors.toList());
            post(bad, "ok" + unique, base);
            JSONObject badRow = networkRow("bad" + unique, LAT, LON, base + 1000L);
            badRow.getJSONArray("hesla").getJSONObject(0).put("plusu", 1.5);
            server("POST", "classes/" + bad, badRow);
            app.mPrefs.edit().putLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + denied, base)
                    .putLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + bad, base - 1000L).commit();
            startApp();
            Finish first = update(cls, denied, bad);
            assertTrue(first.done);
            assertFalse(first.ok);
            assertEquals(501, count("updated_networks"));
            assertEquals(base + 500_000L, watermark(cls));
            assertEquals(base, watermark(denied));
            assertEquals(base - 1000L, watermark(bad));

            server("PUT", "classes/" + cls + "/" + ids.get(0), new JSONObject().put("lastUpdate",
                    new JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(base + 600_000L).toString())));
            Finish second = update(cls);
            assertTrue(second.done && second.ok);
            assertEquals(502, count("updated_networks"));
            assertEquals(base + 600_000L, watermark(cls));
        } finally {
            server("DELETE", "purge/" + cls, null);
            server("DELETE", "schemas/" + cls, null);
            server("DELETE", "schemas/" + denied, null);
            server("DELETE", "purge/" + bad, null);
            server("DELETE", "schemas/" + bad, null);
        }
    }

    /**
     * Only one update runs: a second doUpdate is refused at once (not done), and the running one,
     * superseded, ends not done at its next stop check.
     */
    @Test
    public void aSecondUpdateIsRefusedAndStopsTheRunningOne() throws Exception {
        String cls = "WT" + unique;
        try {
            post(cls, "s" + unique, System.currentTimeMillis());
            startApp();
            Finish running = new Finish();
            Finish refused = new Finish();
            // updateNewNetworksTable is synchronized: holding the lock keeps the running update at its first page.
            synchronized (app.mParseDBHelper) {
                app.mParseDBHelper.doUpdate(running, Arrays.asList(cls), activity, null);
                Thread download = app.mParseDBHelper.getUpdateThread();
                waitUntil("page fetched", () -> download.getState() == Thread.State.BLOCKED
                        && download.getStackTrace()[0].getMethodName().equals("updateNewNetworksTable"));
                app.mParseDBHelper.doUpdate(refused, Arrays.asList(cls), activity, null);
                assertFalse(refused.done);
                assertFalse(app.mParseDBHelper.IsUpdateStarted());
            }
            waitUntil("the running update ends", () -> running.done != null);
            assertFalse(running.done);
            assertFalse(app.mPrefs.contains(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + cls));
        } finally {
            server("DELETE", "purge/" + cls, null);
            server("DELETE", "schemas/" + cls, null);
        }
    }

    /**
     * A new download (createLocalDB) replaces a running update: the replaced one ends not done at
     * its next stop check and leaves the new one running to its end.
     */
    @Test
    public void aNewDownloadReplacesTheRunningUpdateAndRunsToItsEnd() throws Exception {
        String cls = "WT" + unique;
        try {
            post(cls, "s" + unique, System.currentTimeMillis());
            startApp();
            app.mPrefs.edit().putString("prefs_last_countries", "T" + unique).commit();
            Finish replaced = new Finish();
            java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
            boolean[] started = new boolean[1];
            Finish download = new Finish() {
                public void onProgress(int position, int total) {
                    started[0] = true;
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            synchronized (app.mParseDBHelper) {
                app.mParseDBHelper.doUpdate(replaced, Arrays.asList(cls), activity, null);
                Thread running = app.mParseDBHelper.getUpdateThread();
                waitUntil("page fetched", () -> running.getState() == Thread.State.BLOCKED
                        && running.getStackTrace()[0].getMethodName().equals("updateNewNetworksTable"));
                activity.createLocalDB(download);
                waitUntil("the new download started", () -> started[0]);
            }
            waitUntil("the replaced update ends", () -> replaced.done != null);
            assertFalse(replaced.done);
            hold.countDown();
            waitUntil("the new download ends", () -> download.done != null);
            assertTrue(download.done && download.ok);
        } finally {
            server("DELETE", "purge/" + cls, null);
            server("DELETE", "schemas/" + cls, null);
        }
    }

    /** removeFromLocal: a network with no object id is found by its BSSID, and that row alone goes. */
    @Test
    public void removeFindsANetworkWithoutObjectIdByItsBssid() {
        putLocalNetwork(null, "a" + unique, "ba" + unique, LAT, LON);
        putLocalNetwork(null, "b" + unique, "bb" + unique, LAT, LON);
        app.mParseDBHelper.removeFromLocal(app.mParseDBHelper.getNetworksWithBSSID("ba" + unique).get(0));
        assertTrue(app.mParseDBHelper.getNetworksWithBSSID("ba" + unique).isEmpty());
        assertEquals(1, app.mParseDBHelper.getNetworksWithBSSID("bb" + unique).size());
    }

    /**
     * continueLocalupdate: staged rows move into networks 200 at a time; a network already there
     * is updated by each of its staged copies (oldest first, so the newest wins), the others are
     * added; the staging table ends empty and the local update thread is cleared. The next local
     * update counts its own added and updated networks from 0.
     */
    @Test
    public void stagedRowsMoveIntoTheNetworks() throws Exception {
        putLocalNetwork("known" + unique, "old", "bknown" + unique, LAT, LON);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        try {
            stage(db, "known" + unique, "newest", 20);
            stage(db, "known" + unique, "newer", 10);
            for (int i = 0; i < 200; i++)
                stage(db, "n" + i + unique, "n" + i, 100 + i);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        Finish moved = new Finish();
        app.setLocalUpdateThread(app.mParseDBHelper.runLocalUpdateThread(app, moved));
        waitUntil("staged rows moved", () -> moved.done != null);
        assertEquals(0, count("updated_networks"));
        assertEquals(201, count("networks"));
        assertEquals("newest", app.mParseDBHelper.getNetworksWithBSSID("bknown" + unique).get(0).ssid);
        assertEquals(200, app.mParseDBHelper.newwifi);
        assertEquals(2, app.mParseDBHelper.updatedwifi);
        assertNull(app.getLocalUpdatethread());

        db = DatabaseManager.getInstance().openDatabase(true);
        try {
            stage(db, "known" + unique, "again", 30);
            stage(db, "next" + unique, "next", 30);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        Finish next = new Finish();
        app.setLocalUpdateThread(app.mParseDBHelper.runLocalUpdateThread(app, next));
        waitUntil("next staged rows moved", () -> next.done != null);
        assertEquals(1, app.mParseDBHelper.newwifi);
        assertEquals(1, app.mParseDBHelper.updatedwifi);
    }

    /** DatabaseManager: nested opens (as updateDeletedNetworks nests them) share one connection until the last close. */
    @Test
    public void nestedOpensShareOneConnection() {
        DatabaseManager manager = DatabaseManager.getInstance();
        SQLiteDatabase outer = manager.openDatabase(true);
        SQLiteDatabase inner = manager.openDatabase(false);
        assertSame(outer, inner);
        manager.closeDatabase();
        assertTrue(outer.isOpen());
        manager.closeDatabase();
        assertFalse(outer.isOpen());
        SQLiteDatabase again = manager.openDatabase(false);
        assertTrue(again.isOpen());
        manager.closeDatabase();
    }

    private Finish update(String... classes) throws Exception {
        Finish finish = new Finish();
        app.mParseDBHelper.doUpdate(finish, Arrays.asList(classes), activity, null);
        waitUntil("update finished", () -> finish.done != null && !app.mParseDBHelper.IsUpdateStarted());
        return finish;
    }

    private long watermark(String cls) {
        return app.mPrefs.getLong(Constants.PREFS_KEY_LAST_UPDATE_COUNTRY + cls, 0);
    }

    private static String post(String cls, String ssid, long lastUpdate) {
        try {
            return server("POST", "classes/" + cls, networkRow(ssid, LAT, LON, lastUpdate)).getString("objectId");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A row as updateNewNetworksTable stages it. */
    private static void stage(SQLiteDatabase db, String objectId, String ssid, long lastUpdate) {
        db.execSQL("INSERT INTO updated_networks (object_id, bssid, lat, lon, ssid, bez_hesla, country, hesla, je_extra_sit, "
                        + "last_update, name, delete_reqs, owner_id, uzivatelska, created_at, updated_at) VALUES (?, ?, ?, ?, ?, 0, 'CZ', '', 0, ?, '', 0, '', 1, ?, ?)",
                new Object[]{objectId, "b" + objectId, LAT, LON, ssid, lastUpdate,
                        new java.util.Date().toString(), new java.util.Date().toString()});
    }

    private static int count(String table) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(false);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
