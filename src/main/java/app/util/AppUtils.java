/*
 * Stateless static helpers. The preference methods all share one private preferences file through
 * getPrefs. The distance helpers share one earth radius, so haversineDistance metres and the
 * squareRatio thresholds agree. The rest are text checks, a network check, a dialog and a date
 * formatter, each independent of the others.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AlertDialog;

import com.lanrino.roadbouncesocial.ui.MyApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the screens and services: preferences, distances and bearings, text checks.
 */
public class AppUtils {
    /**
     * The preferences file, which MyApp also reads "tempCalibration" from.
     */
    private static final String PREFS_NAME = "graphListSharedPreferences";
    /**
     * Mean earth radius in metres. One degree of latitude along a meridian comes out as 6371000 ×
     * π/180 ≈ 111195 m in haversineDistance.
     */
    private static final double EARTH_RADIUS_METERS = 6371000;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value of key read as kind, or defaultValue (of the matching type) when
     * none is stored.
     */
    public static Object loadFromPrefs(Context context, String key, CountryUnits.ValueKind kind, Object defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        switch (kind) {
            case INT:
                // defaultValue must match kind. An INT kind with a Float default throws
                // ClassCastException, and a null default for INT, FLOAT or BOOLEAN throws
                // NullPointerException when unboxed.
                return prefs.getInt(key, (Integer) defaultValue);
            case FLOAT:
                return prefs.getFloat(key, (Float) defaultValue);
            case BOOLEAN:
                return prefs.getBoolean(key, (Boolean) defaultValue);
            // STRING and any other kind fall through to getString.
            default:
                return prefs.getString(key, (String) defaultValue);
        }
    }

    /**
     * Stores value under key with the type it has: Boolean, Float, Integer or String.
     */
    public static void saveToPrefs(Context context, Object value, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Types are checked in this order. Anything else falls to the String cast, so a Long or
        // Double throws ClassCastException.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        editor.apply();
    }

    public static void removeFromPrefs(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    /**
     * Stores MyApp's calibration value as text under "tempCalibration", where MyApp.onCreate
     * restores it from.
     */
    public static void saveTempCalibration(Context context) {
        // Stored as a string, not a float, so it must be read back with the STRING kind and
        // parsed.
        getPrefs(context).edit().putString("tempCalibration", Float.toString(MyApp.getCalibrationValue())).apply();
    }

    /**
     * Converts a distance or speed in km (km/h) to miles (mph), rounded to two decimals: "10"
     * gives "6.21".
     */
    public static String kmToMiles(String km) {
        // For "10": 10 × 0.621371 = 6.21371, ×100 = 621.371, rounded to 621, ÷100.0 = 6.21. Text
        // that is not a number throws NumberFormatException.
        return String.valueOf(Math.round(Double.parseDouble(km) * 0.621371 * 100) / 100.0);
    }

    /**
     * Initial bearing from the first point to the second, in degrees from 0 up to 360 clockwise
     * from north.
     */
    public static String bearingDegrees(double lat1, double long1, double lat2, double long2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double deltaLong = Math.toRadians(long2 - long1);
        double y = Math.sin(deltaLong) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLong);
        // atan2 gives −180 to 180 degrees; adding 360 and taking the remainder moves negatives
        // into 0 to 360, so −90 becomes 270.
        return Double.toString((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /**
     * Great-circle distance between two points, in metres.
     */
    public static double haversineDistance(double lat1, double long1, double lat2, double long2) {
        double deltaLat = Math.toRadians(lat2 - lat1);
        double deltaLong = Math.toRadians(long2 - long1);
        // a is the haversine of the central angle between the points. atan2(√a, √(1−a)) is half
        // that angle, so doubling it and multiplying by the radius gives metres.
        double a = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(deltaLong / 2) * Math.sin(deltaLong / 2);
        return EARTH_RADIUS_METERS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Turns a distance in metres into the squared angle, in radians², that the nearby queries in
     * TripDatabase compare their sum of squared radian differences against. For example, "1000"
     * gives (1000 / 6371000)², about 2.46E-8; the square root of such a value times 6371000 is
     * metres again.
     */
    public static String squareRatio(String meters) {
        // Text that is not a number throws NumberFormatException.
        double radians = Double.parseDouble(meters) / EARTH_RADIUS_METERS;
        return Double.toString(radians * radians);
    }

    /**
     * Writes a number the way Double.toString does, so "0" gives "0.0" and "1000" gives "1000.0".
     */
    public static String parseNumber(String number) {
        // Non-numeric text throws NumberFormatException instead of coming back unchanged.
        return Double.toString(Double.parseDouble(number));
    }

    /**
     * True for null, empty or only whitespace.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNullOrEmpty(String text) {
        // Unlike isBlank, whitespace counts as text here: " " gives false.
        return text == null || text.isEmpty();
    }

    /**
     * A trip name must have some text other than spaces.
     */
    public static boolean isValidName(String name) {
        return !isBlank(name);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows message in a dialog titled "Alert" that OK closes.
     */
    public static void showAlert(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Alert");
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into day, short month and two-digit year, e.g. "05 Mar 24".
     * Text that does not parse gives "".
     */
    public static String formatDateShort(String date) {
        // Stays "" when parsing fails; only ParseException is caught.
        String formatted = "";
        // Both formats use the device's default locale and time zone, so the month abbreviation
        // follows the device language.
        DateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date parsed = input.parse(date);
            formatted = new SimpleDateFormat("dd MMM yy").format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted;
    }
}
