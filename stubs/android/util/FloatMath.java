/*
 * STAND-IN for android.util.FloatMath, which Android removed (API 23) and android-all 35 lacks.
 * Written for U2APRS from its callers (AfskDec); only the members the app uses: the float versions
 * of Math's functions.
 */
package android.util;

public final class FloatMath {

    private FloatMath() {
    }

    public static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }
}
