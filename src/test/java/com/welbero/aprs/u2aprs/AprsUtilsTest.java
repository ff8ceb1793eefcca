/*
 * Checks AprsUtils against fixed values: plain and compressed APRS positions, distance and bearing
 * between two points, SSID stripping, and the APRS-IS passcode hash. JUnit builds a new test
 * object for each test method, so each test gets its own AprsUtils.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

/** AprsUtils conversions; expected values worked out from APRS 1.01 and the APRS-IS passcode rule. */
public class AprsUtilsTest {
    private final AprsUtils u = new AprsUtils();

    @Test
    public void latLonToAprsWithEveryAmbiguityAndDecimalComma() {
        Locale saved = Locale.getDefault();
        // Switches the default locale to one with a decimal comma, so any conversion that formats
        // through the default locale fails the comparison; the finally block restores it so later
        // tests are unaffected.
        Locale.setDefault(Locale.GERMANY); // String.format would write "30,00"
        try {
            // Ambiguity a blanks the last a digits with spaces and skips the point. 35.5 degrees
            // is 35 deg 30.00 min, so level 2 gives "3530.  N" and level 4 leaves only "35".
            String[] lat = {"3530.00N", "3530.0 N", "3530.  N", "353 .  N", "35  .  N"};
            String[] lon = {"13945.00W", "13945.0 W", "13945.  W", "1394 .  W", "139  .  W"};
            for (int a = 0; a <= 4; a++) {
                assertEquals(lat[a], u.DoubleLatToAprs(35.5, a));
                // -139.75 is 139 deg 45.00 min west; the longitude keeps three degree digits
                // before the minutes.
                assertEquals(lon[a], u.DoubleLonToAprs(-139.75, a));
            }
            // -9.125 is 9 deg 7.50 min south; latitude degrees are zero-padded to two digits and
            // longitude degrees to three.
            assertEquals("0907.50S", u.DoubleLatToAprs(-9.125, 0));
            assertEquals("00907.50E", u.DoubleLonToAprs(9.125, 0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void compressedLatLon() {
        // APRS 1.01 example: "5L!!" = 49.5, "<*e7" = -72.75
        assertEquals(49.5, u.CompLat2D("5L!!"), 1e-6);
        assertEquals(-72.75, u.CompLon2D("<*e7"), 1e-4);
        // A three-character compressed longitude yields 0.0 instead of throwing.
        assertEquals(0.0, u.CompLon2D("<*e"), 0);
    }

    @Test
    public void aprsToLocation() {
        // Degrees are followed by decimal minutes: "4903.50" is 49 + 3.5/60.
        LatLon l = u.AprsToLocation("4903.50N", "07201.75W");
        assertEquals(49 + 3.5 / 60, l.latitude, 1e-9);
        assertEquals(-(72 + 1.75 / 60), l.longitude, 1e-9);
        // Blanks read as zeros, so a fully ambiguous field gives whole degrees.
        l = u.AprsToLocation("35  .  S", "139  .  E"); // ambiguity 4
        assertEquals(-35.0, l.latitude, 1e-9);
        assertEquals(139.0, l.longitude, 1e-9);
        // One character too many in either field, or a non-digit in the degrees, gives 0,0 for
        // both values rather than an exception.
        String[][] rejected = {{"4903.500N", "07201.75W"}, {"4903.50N", "07201.750W"}, // length
            {"49x3.50N", "07201.75W"}};
        for (String[] r : rejected) {
            l = u.AprsToLocation(r[0], r[1]);
            assertEquals(0.0, l.latitude, 0);
            assertEquals(0.0, l.longitude, 0);
        }
    }

    /**
     * Fills in both positions and lets CalcDistanceBearing write distance and bearing back into
     * the same object.
     */
    private DistanceBearing db(double myLat, double myLon, double hisLat, double hisLon) {
        DistanceBearing d = new DistanceBearing();
        d.myLat = myLat;
        d.myLon = myLon;
        d.hisLat = hisLat;
        d.hisLon = hisLon;
        u.CalcDistanceBearing(d);
        return d;
    }

    @Test
    public void distanceAndBearing() {
        DistanceBearing d = db(35, 139, 35, 139);
        assertEquals(0.0, d.distance, 0);
        assertEquals(0.0, d.bearing, 0);
        // Bessel ellipsoid: 1 deg of meridian at the equator is about 110564 m
        d = db(0, 0, 1, 0);
        assertEquals(110564, d.distance, 5);
        assertEquals(0.0, d.bearing, 1e-9);
        // across 180: 2 deg of equator (a = 6377397 m) is about 222613 m, heading east
        d = db(0, 179, 0, -179);
        assertEquals(222613, d.distance, 5);
        assertEquals(90.0, d.bearing, 1e-9);
        d = db(0, 0, 0, -1);
        assertEquals(270.0, d.bearing, 1e-9);
    }

    @Test
    public void extractCallsign() {
        assertEquals("JA1ABC", u.ExtractCallsign("JA1ABC-9"));
        assertEquals("JA1ABC", u.ExtractCallsign("JA1ABC"));
    }

    @Test
    public void doHashIsTheAprsIsPasscode() {
        // Case, surrounding blanks and the SSID do not change the hash, so both inputs give the
        // same passcode.
        assertEquals(13023, u.doHash("N0CALL"));
        assertEquals(13023, u.doHash(" n0call-9 "));
    }
}
