/*
 * Keeps trips, per-segment ride results, shared campaigns and a country-to-unit table in an
 * encrypted SQLCipher database, opened with a per-install key held in preferences. onCreate builds
 * the schema from fixed create statements, seeds the unit rows, then runs numbered SQL asset
 * scripts one step at a time up to version 4, and onUpgrade runs the same chain from the stored
 * version. Each public method opens the database itself with databaseKey and runs one query or
 * write, keyed by a trip or result id. Methods that return a Cursor leave closing it to the
 * caller, and two of them rank stored segments by squared radian offset from a position.
 */
package app.valrobex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import app.model.SegmentRecord;
import app.model.Trip;
import app.util.AppUtils;
import app.util.CountryUnits;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class TripDatabase extends SQLiteOpenHelper {
    private static final String TAG = "TripDatabase";
    private final Context context;
    /**
     * The key passed to every getReadableDatabase and getWritableDatabase call; it has to stay the
     * same for the life of the file, or the existing database cannot be opened.
     */
    String databaseKey;
    /**
     * Trip ids are random UUID strings made in insertTrip, and the id column has no uniqueness
     * constraint. distance, startpoint, endpoint, country and iscompleted stay empty until the
     * matching setter or completeTrip fills them.
     */
    private String createTripTableSql = "create table trip (id text, name text," +
            "distance text,recordingdate text, isuploaded integer, iscompleted integer," +
            "engineername text, chainagekm int, chainagemt int, ischainageacc int," +
            "goodrange int,avgrange int, execllentrange int, badrange int," +
            "isautocreated int,startpoint text,endpoint text,time text,country text)";

    private String createCountryUnitTableSql = "create table countryunit (name text, unit text)";
    /**
     * One row per recorded road segment, linked to its trip through tripId and ordered within the
     * trip by orderId.
     */
    private String createBiResultTableSql = "create table biResult (id text, tripId text, bi text, " +
            " name text, accuracy text, startLat text, endLat text, " +
            "startLong text, endLong text,avgSpeed int ,dam_bi text," +
            "orderId int, chainage text,potholecount int,recordedDate text )";

    public TripDatabase(Context context) {
        // Version 4 is the target that onCreate's script loop and onUpgrade's newVersion both
        // reach.
        super(context, "roadbouncesocial" + ".db", null, 4);
        // Loads SQLCipher's native libraries here so they are present before any database is
        // opened through this helper.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
        this.context = context;
        // Each install makes its own key and keeps it in the app's private preferences. A database
        // made before the key was kept there stays readable with the key it was made with.
        databaseKey = (String) AppUtils.loadFromPrefs(context, "databaseKey", CountryUnits.ValueKind.STRING, null);
        if (databaseKey == null) {
            // The file check happens before anything opens the database, because opening would
            // create the file and make every new install look like an old one.
            databaseKey = context.getDatabasePath("roadbouncesocial.db").exists()
                    ? "YOUR_DATABASE_PASSWORD" : UUID.randomUUID().toString();
            // Saved so later instances read the same key back instead of making a new one.
            AppUtils.saveToPrefs(context, databaseKey, "databaseKey");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTripTableSql);
        db.execSQL(createBiResultTableSql);
        db.execSQL(createCountryUnitTableSql);
        // CountryUnits.names and CountryUnits.units are parallel arrays: entry i of one pairs with
        // entry i of the other, and the loop runs over the length of names.
        for (int i = 0; i < CountryUnits.names.length; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", CountryUnits.names[i]);
            contentValues.put("unit", CountryUnits.units[i]);
            db.insert("countryunit", null, contentValues);
        }

        // Bring the fresh schema up to the current version with the bundled migration scripts
        try {
            int currentVersion = 1;
            // A fresh database runs every step, so it ends with the same schema as an upgraded
            // one: from_1_to_2.sql, from_2_to_3.sql, then from_3_to_4.sql.
            while (currentVersion < 4) {
                StringBuilder sb = new StringBuilder();
                sb.append("from_");
                int nextVersion = currentVersion + 1;
                sb.append(currentVersion);
                sb.append("_to_");
                sb.append(nextVersion);
                sb.append(".sql");
                String fileName = sb.toString();
                Log.d(TAG, "Looking for migration file: " + fileName);
                executeAssetScript(db, context, fileName);
                currentVersion = nextVersion;
            }
        } catch (Exception exception) {
            Log.e(TAG, "Exception running upgrade script:", exception);
        }
        Log.d(TAG, "onCreate: database create call");
    }

    public void setTripDistance(String tripID, String distance) {
        // The update runs only when a trip row with this id exists; an unknown id leaves the table
        // unchanged.
        Cursor tripCursor = getTrip(tripID);
        if (tripCursor != null && tripCursor.getCount() > 0) {
            SQLiteDatabase db = getWritableDatabase(databaseKey);
            ContentValues cv = new ContentValues();
            cv.put("distance", distance);
            db.update("trip", cv, "id = ?", new String[]{tripID});
            db.close();
        }
        if (!tripCursor.isClosed()) {
            tripCursor.close();
        }
    }

    /**
     * Writes the four range thresholds of an existing trip, matched by its id, and leaves its
     * other columns unchanged.
     */
    public void updateTripRanges(Trip trip) {

        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("goodrange", trip.getGoodRange());
        cv.put("avgrange", trip.getAvgRange());
        cv.put("badrange", trip.getBadRange());
        cv.put("execllentrange", trip.getExcellentRange());
        db.update("trip", cv, "id = ?", new String[]{trip.getId()});


    }

    public Cursor getAllTrips() {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        Cursor cursor = db.rawQuery("select * from trip", null);
        Log.d(TAG, "getTripData: Trip Count  : " + cursor.getCount());
        db.close();
        return cursor;
    }

    /**
     * Returns every shared-campaign row; the cursor stays open for the caller.
     */
    public Cursor getSharedCampaigns() {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        Cursor cursor = db.rawQuery("select * from sharedCampaigns", null);

        return cursor;
    }

    public Cursor getSharedCampaign(String campId) {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        Cursor cursor = db.rawQuery("select * from sharedCampaigns where campId = ?", new String[]{campId});

        return cursor;
    }

    /**
     * A script that cannot be opened or read is logged and skipped, not thrown, so a missing step
     * file does not stop the migration loops. SQL errors from executeStatements are not caught
     * here and reach the caller.
     */
    private void executeAssetScript(SQLiteDatabase db, Context ctx, String scriptName) {
        if (TextUtils.isEmpty(scriptName)) {
            Log.d(TAG, "SQL script file name is empty");
            return;
        }
        Log.d(TAG, "Script found. Executing...");
        AssetManager assetManager = ctx.getAssets();
        BufferedReader reader = null;

        try {
            InputStream is = assetManager.open(scriptName);
            InputStreamReader isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
            executeStatements(db, reader);
        } catch (IOException e) {
            Log.e(TAG, "IOException:", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException:", e);
                }
            }
        }
    }

    // Executes the script statement by statement; a statement ends with a line ending in ';'
    private void executeStatements(SQLiteDatabase db, BufferedReader reader)
            throws IOException {
        String line;
        StringBuilder statement = new StringBuilder();
        // Lines are collected until one ends with ';', so one statement may span several lines.
        // For example, "create table x (" followed by "a text);" runs as a single execSQL call.
        // Text after the last ';' is never run.
        while ((line = reader.readLine()) != null) {
            statement.append(line).append("\n");
            if (line.endsWith(";")) {
                db.execSQL(statement.toString());
                statement = new StringBuilder();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // cipher_migrate converts a database made by an older SQLCipher format to the current one,
        // and it runs before the schema scripts touch the file.
        db.rawExecSQL("PRAGMA cipher_migrate");
        Log.d(TAG, "Updating table from " + oldVersion + " to " + newVersion);
        int currentVersion = oldVersion;

        try {
            // Each pass runs one step script; going from version 2 to 4 runs from_2_to_3.sql and
            // then from_3_to_4.sql.
            while (currentVersion < newVersion) {
                StringBuilder sb = new StringBuilder();
                sb.append("from_");
                int i = currentVersion + 1;
                sb.append(currentVersion);
                sb.append("_to_");
                sb.append(i);
                sb.append(".sql");
                String fileName = sb.toString();

                Log.d(TAG, "Looking for migration file: " + fileName);
                executeAssetScript(db, context, fileName);
                currentVersion = i;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception running upgrade script:", ex);
            // Rethrown so that the upgrade is rolled back and the version is not bumped; the next
            // open retries it.
            throw new RuntimeException(ex);
        }

    }

    /**
     * Looks up the distance unit stored for a country name and falls back to "km" when no row
     * matches.
     */
    public String getCountryUnit(String countryName) {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        String unit;
        Cursor cursor = db.rawQuery("select unit from countryunit where name = ?", new String[]{countryName});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            unit = cursor.getString(cursor.getColumnIndex("unit"));
        } else {
            unit = "km";
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        db.close();
        return unit;
    }

    public void setTripCountry(String tripID, String country) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("country", country);

        db.update("trip", cv, "id = ?", new String[]{tripID});
        db.close();
    }

    /**
     * Marks a trip finished or not and records its final distance and time in a single update.
     */
    public void completeTrip(boolean iscomplete, String tripid, String distance,String time) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("iscompleted", iscomplete);
        cv.put("distance", distance);
        cv.put("time", time);
        db.update("trip", cv, "id = ?", new String[]{tripid});
    }
    public  void setEndPoint(String tripid,String point)
    {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("endpoint", point);

        db.update("trip", cv, "id = ?", new String[]{tripid});
        db.close();
    }

    public void setStartPoint(String tripid, String point) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("startpoint", point);

        db.update("trip", cv, "id = ?", new String[]{tripid});
        db.close();
    }

    /**
     * Sets both endpoints in one update, so they never hold values from different calls.
     */
    public void setStartAndEndPoints(String tripID, String start_point, String end_point) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("startpoint", start_point);
        cv.put("endpoint", end_point);

        db.update("trip", cv, "id = ?", new String[]{tripID});
        db.close();
    }

    /**
     * A new random UUID becomes the trip id and is returned so that callers can pass it to the
     * setters keyed by id. The trip's own id field is not read.
     */
    public String insertTrip(Trip t) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);
        ContentValues cv = new ContentValues();
        String uuid =  UUID.randomUUID().toString();
        cv.put("id", uuid);
        cv.put("name", t.getName());
        cv.put("isuploaded", t.getUploaded());
        cv.put("recordingdate", t.getRecordingDate());
        cv.put("chainagekm", t.getStartChainageKm());
        cv.put("chainagemt", t.getStartChainageMt());
        cv.put("ischainageacc", t.isChainageAscending() ? 1 : 0);
        cv.put("engineername", t.getEngineerName());
        cv.put("goodrange", t.getGoodRange());
        cv.put("avgrange", t.getAvgRange());
        cv.put("badrange", t.getBadRange());
        cv.put("execllentrange", t.getExcellentRange());
        cv.put("isautocreated", t.isAutoCreated() ? 1 : 0);
        cv.put("time", t.getTime());
        db.insert("trip", null, cv);
        return uuid;
    }

    /**
     * The returned text is not the id alone but all inserted values joined by single spaces, for
     * example "uuid t1 Morning c9 Roads logo.png"; a value that itself contains a space makes the
     * fields ambiguous.
     */
    public String insertSharedCampaign(String tripId, String tripName, String campId, String campName, String campLogo) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);
        ContentValues cv = new ContentValues();
        String uuid =  UUID.randomUUID().toString();
        cv.put("id", uuid);
        cv.put("tripId", tripId);
        cv.put("tripName", tripName);
        cv.put("campId", campId);
        cv.put("campName", campName);
        cv.put("campaign_logo", campLogo);

        db.insert("sharedCampaigns", null, cv);
        return uuid + " " + tripId + " " + tripName + " " + campId + " " + campName + " " + campLogo;
    }

    public void setTripName(String tripID, String tripName) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("name", tripName);

        db.update("trip", cv, "id = ?", new String[]{tripID});
        db.close();
    }

    /**
     * Sets isuploaded to 1 for the trip, and closes the database only if the update left it open.
     */
    public void markTripUploaded(String tripID) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("isuploaded", 1);

        db.update("trip", cv, "id = ?", new String[]{tripID});
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Stores the segment in two forms: the coordinate strings as given, and derived radian columns
     * plus a start-to-end bearing used by the nearby searches.
     */
    public String insertBiResult(SegmentRecord m) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);
        ContentValues cv = new ContentValues();
        String uuid =  UUID.randomUUID().toString();
        cv.put("id", uuid);
        cv.put("tripId", m.getTripId());
        cv.put("name", m.getSensorName());
        cv.put("bi", m.getBi());
        cv.put("accuracy", m.getAccuracy());
        cv.put("startLat", m.getStartLat());
        cv.put("endLat", m.getEndLat());
        cv.put("startLong", m.getStartLong());
        cv.put("endLong", m.getEndLong());
        cv.put("avgSpeed", m.getAvgSpeed());
        cv.put("dam_bi", m.getDamBi());
        cv.put("orderId", m.getOrderId());
        cv.put("chainage", m.getChainage());
        cv.put("potholecount", m.getPotholeCount());
        cv.put("recordedDate", m.getRecordedDate());
        // Double.parseDouble throws on a null or non-numeric coordinate, and since this happens
        // before the insert, no row is written in that case.
        cv.put("startLatRad",  Math.toRadians(Double.parseDouble(m.getStartLat())));
        cv.put("endLatRad",  Math.toRadians(Double.parseDouble(m.getEndLat())));
        cv.put("startLongRad", Math.toRadians(Double.parseDouble(m.getStartLong())));
        cv.put("endLongRad",  Math.toRadians(Double.parseDouble(m.getEndLong())));
        // The bearing comes from AppUtils.bearingDegrees, taken from the start point to the end
        // point; getBadPatchBiResults compares it against its bearing window.
        cv.put("bearing", AppUtils.bearingDegrees(Double.parseDouble(m.getStartLat()),Double.parseDouble(m.getStartLong()),Double.parseDouble(m.getEndLat()),Double.parseDouble(m.getEndLong())));

        db.insert("biResult", null, cv);
        return uuid;
    }

    /**
     * Returns "SUCCESS" when at least one biResult row has this id and "FAIL" when none does, so
     * an unknown id leaves the table as it was.
     */
    public String setNotificationRefId(String notificationRefId, String biResultId) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);

        ContentValues cv = new ContentValues();
        cv.put("notificationRefId", notificationRefId);

        int rowUpdate = db.update("biResult", cv, "id = ?", new String[]{biResultId});
        db.close();
        if (rowUpdate > 0)
            return "SUCCESS";
        else
            return "FAIL";
    }




    /**
     * Returns the trip's segments sorted by orderId; the cursor stays open for the caller.
     */
    public Cursor getBiResults(String id) {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        Log.e(TAG, "Current version - " + db.getVersion());

        Cursor cursor = db.rawQuery("select * from biResult where tripId = ? " +
                "order by orderId ", new String[]{id});
        return cursor;
    }

    public Cursor getTrip(String tripId) {
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        Cursor cursor = db.rawQuery("select * from trip where id = ?", new String[]{tripId});
        return cursor;
    }

    /**
     * Child segment rows are deleted before the trip row. The return value is the number of trip
     * rows deleted: 0 for an unknown id, and more than 1 only if the id was stored twice.
     */
    public Integer deleteTripAndResults(String id) {
        SQLiteDatabase db = getWritableDatabase(databaseKey);
        db.delete("biResult",
                "tripId = ? ",
                new String[]{id});
        return db.delete("trip",
                "id = ? ",
                new String[]{id});

    }

    /**
     * Ranks segments by squared distance in radians, so currentLat and currentLong must already be
     * in radians. Example: startLatRad 0.5 against 0.4 and startLongRad 1.2 against 1.1 gives 0.01
     * + 0.01 = 0.02. maxDistance is compared with this squared value.
     */
    public Cursor getNearbyBiResults(String currentLat, String currentLong, String maxDistance) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        try {
            String sqlTemplate = "SELECT  id,bearing,notificationRefId,startLat,startLong,endLat,endLong," +
                    "(((startLatRad-" + currentLat + ")*(startLatRad-" + currentLat + "))" +
                    " + ((startLongRad - " + currentLong + ")*(startLongRad - " + currentLong + ")))" +
                    " as distance\n" +
                    "FROM biResult \n" +
                    "where ";

            // Only the exact text "0.0" turns the distance limit off; "0" or "0.00" still adds it.
            if (!"0.0".equalsIgnoreCase(maxDistance)) {
                sqlTemplate += " distance <" + maxDistance + " and ";
            }

            // Only segments that already have a notification reference are returned, nearest
            // first.
            sqlTemplate += "notificationRefId IS NOT NULL ORDER BY distance asc";

            cursor = db.rawQuery(sqlTemplate, null);
            Log.d(TAG, "getLocationPull: result Count :- " + cursor.getCount());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return cursor;
    }


    /**
     * Picks at most one segment from the given ids that lies within maxDistance (the same
     * squared-radian measure as getNearbyBiResults) and whose bearing falls between centreBearing
     * and farBearing.
     */
    public Cursor getBadPatchBiResults(String currentLat, String currentLong, String maxDistance,double nearBearing,double farBearing,double centreBearing,ArrayList<String> biResIds) {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase(databaseKey);
        try {
            StringBuilder idPlaceholders=new StringBuilder();

            // Builds one placeholder per id, so three ids give "?,?,?"; the ids are bound as
            // parameters, and an empty list leaves the IN list empty.
            for (int index=0;index<biResIds.size();index++){
                if(index==0)
                idPlaceholders.append("?");
                else
                idPlaceholders.append(",?");
            }

            String sqlTemplate = "SELECT  id,chainage,bearing,notificationRefId,startLat,startLong,endLat,endLong," +
                    "(((startLatRad-" + currentLat + ")*(startLatRad-" + currentLat + "))" +
                    " + ((startLongRad - " + currentLong + ")*(startLongRad - " + currentLong + ")))" +
                    " as distance\n" +
                    "FROM biResult \n" +
                    "where distance <" + maxDistance;


            // A bearing range that wraps past 360 is split into two parts
            if (farBearing < centreBearing) {
                // Example: with centreBearing 350 and farBearing 10, the test becomes 0 to 10 or
                // 350 to 360, which covers the window across north.
                sqlTemplate += " and (bearing BETWEEN 0 AND " + farBearing + " OR bearing BETWEEN " + centreBearing + " AND 360) ";
            } else
                sqlTemplate += " and bearing BETWEEN " + centreBearing + " AND " + farBearing;

            sqlTemplate += " and notificationRefId IS NOT NULL " +
                    " AND id in ("+idPlaceholders+")"+
                    "" +
                    " ORDER BY distance asc Limit 1";
            Log.d(TAG, "getBadPatch: Query :" + sqlTemplate);
            // The list is turned into an array whose order matches the placeholders, so each ?
            // takes the id at the same index.
            cursor = db.rawQuery(sqlTemplate, biResIds.toArray(new String[0]));
            Log.d(TAG, "getBadPatch: result Count :- " + cursor.getCount());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return cursor;
    }

}
