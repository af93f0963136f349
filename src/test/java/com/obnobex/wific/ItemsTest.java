/*
 * Round-trips PasswordItem and WifiItem through their string forms, Android Parcels and a row of
 * the local database. Each result is compared to the original through text(), which joins every
 * checked field into one string. Parcel round trips go through parcelled(). Database ones go
 * through throughDatabase(), which inserts the item and rebuilds it from the first row with its
 * BSSID. It also checks how malformed password strings and an object id of "0" are handled.
 */
package com.obnobex.wific;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseGeoPoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** PasswordItem's and WifiItem's string, database row and parcel round trips. */
public class ItemsTest extends AppTestCase {

    private static String text(PasswordItem p) {
        return p.pass + "/" + p.positive + "/" + p.negative;
    }

    private static String text(WifiItem w) {
        // A null list and an empty list give different text, so a round trip that turns one into
        // the other fails.
        String passwords = "null";
        if (w.passwords_list != null) {
            passwords = "";
            for (PasswordItem p : w.passwords_list)
                passwords += text(p) + " ";
        }
        // Dates are compared in whole seconds and distance is left out; networkParcelRoundTrip
        // checks distance on its own.
        return Arrays.asList(w.objectID, w.bssid, w.geopoint.getLatitude(), w.geopoint.getLongitude(), w.ssid, w.noPassword, passwords,
                w.bExtraNetwork, w.name, w.userId, w.toRemove, w.bCreatedByUser, w.country, w.lastUpdate,
                w.createdAt == null ? null : w.createdAt.getTime() / 1000, w.updatedAt.getTime() / 1000).toString();
    }

    private static WifiItem network(String objectId, ArrayList<PasswordItem> passwords, Date created) {
        return new WifiItem(objectId, "aa:bb:cc:dd:ee:ff", new ParseGeoPoint(50.0875, 14.4213789), "Cafe", false, passwords,
                true, "by the river", "jan", "owner1", created, new Date(1700000001000L), 3, true, "CZ", 1700000002000L);
    }

    /**
     * setDataPosition(0) rewinds the parcel after writing; without it the read would start at the
     * end of the written data.
     */
    private static <T extends Parcelable> T parcelled(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void passwordStringAndParcelRoundTrips() {
        PasswordItem item = new PasswordItem("a,b;c", 5, 2);
        // The "__,__" separator lets commas and semicolons inside the password survive, and the
        // two counts come out in the opposite order to the constructor's.
        assertEquals("a,b;c__,__2__,__5", item.convertPassToString());
        assertEquals(text(item), text(new PasswordItem(item.convertPassToString())));
        assertEquals("3", item.getRating());
        assertEquals(text(item), text(parcelled(item, PasswordItem.CREATOR)));

        PasswordItem bad = new PasswordItem("x", 1, 1);
        // A string with two fields is rejected and the item is left as it was; an empty string is
        // also rejected but clears the item to an empty password and zero counts.
        assertFalse(bad.convertStringToItem("only__,__1"));
        assertEquals("x/1/1", text(bad));
        assertFalse(bad.convertStringToItem(""));
        assertEquals("/0/0", text(bad));

        ArrayList<PasswordItem> two = new ArrayList<>(Arrays.asList(item, new PasswordItem("second", 0, 7)));
        WifiItem net = network("obj123", two, null);
        // Two passwords go through createPassDBString and back through createPasswordList; every
        // other field matches because both networks come from network().
        assertEquals(text(net), text(network("obj123", WifiItem.createPasswordList(net.createPassDBString()), null)));
        // An empty string gives an empty list, not null.
        assertTrue(WifiItem.createPasswordList("").isEmpty());
    }

    @Test
    public void networkParcelRoundTrip() {
        WifiItem item = network("obj123", new ArrayList<>(Arrays.asList(new PasswordItem("pw", 4, 1))), new Date(1700000000000L));
        item.distance = 0.25;
        WifiItem back = parcelled(item, WifiItem.CREATOR);
        assertEquals(text(item), text(back));
        assertEquals(0.25, back.distance, 0);
        WifiItem bare = network("obj123", null, null);
        // A null password list must still be null after parcelling.
        assertEquals(text(bare), text(parcelled(bare, WifiItem.CREATOR)));
    }

    /** The item written into the local database and read back as the app's lists read it. */
    private WifiItem throughDatabase(WifiItem item) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        try {
            new WificSQLiteOpenHelper(app).insertWithOnConflict(item, db, true, false);
            Cursor cursor = WificSQLiteOpenHelper.getFirstWifiWithBSSIDCursor(item.bssid, db);
            try {
                // The location is built from the row's lat and lon columns and handed in
                // separately.
                return WifiItem.createFromCursor(cursor, new ParseGeoPoint(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lon"))));
            } finally {
                // The cursor is closed before the database is closed in the outer finally.
                cursor.close();
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void networkDatabaseRowRoundTrip() {
        WifiItem item = network("obj123", new ArrayList<>(Arrays.asList(new PasswordItem("pw", 4, 1), new PasswordItem("pw2", 0, 0))), new Date(1700000000000L));
        assertEquals(text(item), text(throughDatabase(item)));
        WifiItem noId = network("0", new ArrayList<PasswordItem>(), new Date(1700000000000L));
        // A different BSSID, so the lookup finds this row and not the one inserted above.
        noId.bssid = "11:22:33:44:55:66";
        // An object id of "0" reads back as an empty string.
        assertEquals("", throughDatabase(noId).objectID);
    }
}
