/*
 * Places networks at set metre offsets from the test point LAT/LON in the local database. It
 * checks which of them the nearby list returns for a 2 km query, in what order, and how the free
 * and extended flags and the owner change that. Separately it checks Tools' great-circle distance
 * and derived-position step against a sphere of radius 6371000 m. PointF holds latitude in x and
 * longitude in y.
 */
package com.obnobex.wific;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.obnobex.wific.tools.Tools;
import com.parse.ParseGeoPoint;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules of the nearby list (WificSQLiteOpenHelper.getCloseToWifiList) and Tools' geometry. */
public class CloseNetworksTest extends AppTestCase {
    /**
     * Metres per degree along a great circle, about 111195 m.
     */
    private static final double M_PER_DEG = 6371000 * Math.PI / 180;

    /** A network north and east of LAT/LON by the given metres, put into the local database as the app does. */
    private void put(String ssid, double north, double east, boolean noPass, boolean extra, int removeRequests, String owner) {
        // Metres become degrees: north is divided by M_PER_DEG, and east by M_PER_DEG times
        // cos(LAT), since a degree of longitude shrinks with latitude; 1000 m north is about
        // 0.008993 degrees.
        WifiItem item = new WifiItem("id" + ssid, "b" + ssid,
                new ParseGeoPoint(LAT + north / M_PER_DEG, LON + east / (M_PER_DEG * Math.cos(Math.toRadians(LAT)))),
                ssid, noPass, new ArrayList<PasswordItem>(), extra, "", "", owner, null, null, removeRequests, true, "CZ", 1);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase(true);
        try {
            new WificSQLiteOpenHelper(app).insertWithOnConflict(item, db, true, false);
        } finally {
            // In finally so each openDatabase is matched by a close even if the insert throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private List<String> close(boolean free, boolean extended) {
        // The list is read back from the helper through getCloseWifiList(0), not taken from this
        // call.
        app.mParseDBHelper.getCloseToWifiList(new ParseGeoPoint(LAT, LON), 2, free, extended);
        List<String> ssids = new ArrayList<>();
        for (WifiItem item : app.mParseDBHelper.getCloseWifiList(0))
            ssids.add(item.ssid);
        return ssids;
    }

    @Test
    public void boxCutOffOrderAndRemoveRequests() {
        put("north", 1990, 0, false, false, 0, null);
        put("south", -1500, 0, false, false, 0, null);
        put("east", 0, 1000, false, false, 0, null);
        put("west", 0, -1200, false, false, 4, null);
        put("beyondCutOff", 2050, 0, false, false, 0, null);
        put("beyondBox", 0, -3000, false, false, 0, null);
        put("reported", 100, 0, false, false, 5, null);
        // Nearest first: 1000, 1200, 1500, 1990 m. The 2050 m and 3000 m networks lie past the 2
        // km radius. reported, the closest at 100 m, is left out for its 5 remove requests, while
        // west with 4 stays.
        assertEquals(Arrays.asList("east", "west", "south", "north"), close(false, false));
    }

    @Test
    public void productsAndOwnerFilters() throws Exception {
        String me = signUpUser().getObjectId();
        put("locked", 100, 0, false, false, 0, null);
        put("open", 200, 0, true, false, 0, null);
        put("myOpen", 300, 0, true, false, 0, me);
        put("extra", 400, 0, false, true, 0, null);
        // Open networks are listed only with the free flag unless the user owns them, and extra
        // ones only with the extended flag; locked and myOpen appear in all three results.
        assertEquals(Arrays.asList("locked", "myOpen"), close(false, false));
        assertEquals(Arrays.asList("locked", "open", "myOpen"), close(true, false));
        assertEquals(Arrays.asList("locked", "myOpen", "extra"), close(false, true));
    }

    @Test
    public void toolsDistancesAndDerivedPositions() {
        assertEquals(M_PER_DEG, Tools.getDistanceBetweenTwoPoints(new PointF(50, 14), new PointF(51, 14)), 0.5);
        // Half the equator, about 20015087 m, for two points 180 degrees of longitude apart.
        assertEquals(Math.PI * 6371000, Tools.getDistanceBetweenTwoPoints(new PointF(0, 0), new PointF(0, 180)), 1);
        PointF start = new PointF(50, 14);
        for (int bearing = 0; bearing < 360; bearing += 90)
            assertEquals(1000, Tools.getDistanceBetweenTwoPoints(start, Tools.calculateDerivedPosition(start, 1000, bearing)), 1);
        PointF north = Tools.calculateDerivedPosition(start, 1000, 0);
        assertEquals(50 + 1000 / M_PER_DEG, north.x, 1e-5);
        assertEquals(14, north.y, 1e-5);
        PointF east = Tools.calculateDerivedPosition(start, 1000, 90);
        assertEquals(14 + 1000 / (M_PER_DEG * Math.cos(Math.toRadians(50))), east.y, 1e-5);
        PointF south = Tools.calculateDerivedPosition(start, 1000, 180);
        assertEquals(50 - 1000 / M_PER_DEG, south.x, 1e-5);
        PointF acrossDateLine = Tools.calculateDerivedPosition(new PointF(0, 179.995f), 1000, 90);
        // 179.995 plus 0.008993 degrees is 180.003993, which must wrap to -179.996007; the looser
        // tolerance allows for float coordinates near 180 carrying only about 1e-5 of precision.
        assertEquals(-180 + (179.995 + 1000 / M_PER_DEG - 180), acrossDateLine.y, 1e-4);
    }
}
