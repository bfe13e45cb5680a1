/*
 * Shows a recorded road trip on a map, colouring each stored segment by its roughness value
 * against the trip's four thresholds, and lets the user share the result as an image or submit it
 * to a campaign. onCreate reads the trip row and its segment rows from the local database into
 * trip and biRecords, then waits for the map; onMapReady calls fitRouteBounds, which calls
 * drawRoute to draw and count the segments before updatePercentTexts and updateSummaryViews fill
 * the summary panel. Sharing first runs FetchCampaignsTask, after which either ShareTripTask posts
 * the trip to a chosen campaign or captureMapSnapshot stacks header, map and summary into a JPEG
 * and hands it to a share intent. A trip not yet uploaded is posted by syncTrips through
 * SyncTripTask, which marks it uploaded once a reply arrives. The trip, counters and lists are
 * activity fields shared by these steps, so loadTrip must run before anything that reads trip.
 */
package com.lanrino.roadbouncesocial.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.lanrino.roadbouncesocial.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import app.valrobex.db.TripDatabase;
import app.model.SegmentRecord;
import app.model.Trip;
import app.util.AppUtils;
import app.util.CountryUnits;
import app.util.RestClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) in onCreate delivers the map to
 * onMapReady, and CountryUnits so that its ValueKind and syncTripsUrl members are reachable here.
 */
public class TripAnalysisActivity extends AppCompatActivity implements OnMapReadyCallback,
        CountryUnits {

    /**
     * Shown in onCreate while the map loads and dismissed first thing in onMapReady; the
     * background tasks below keep their own dialogs.
     */
    private ProgressDialog progressDialog;
    String logTag = TripAnalysisActivity.class.getSimpleName();

    /**
     * Null until onMapReady assigns it; drawRoute, drawLine, fitRouteBounds and captureMapSnapshot
     * all dereference it, so they depend on that callback having run.
     */
    private GoogleMap map;
    private String tripId;
    private Trip trip;

    /**
     * Built by fitRouteBounds from the endpoint markers and every segment-end circle, then used by
     * the map-loaded callback to frame the whole route.
     */
    LatLngBounds routeBounds;
    /**
     * Each drawRoute call appends the start and end markers here; fitRouteBounds includes the
     * position of every entry in the route bounds.
     */
    ArrayList<Marker> endpointMarkers = new ArrayList<>();
    /**
     * drawLine adds one invisible circle per segment end; fitRouteBounds reads their centres back
     * to include each segment end in the bounds.
     */
    ArrayList<Circle> segmentEndCircles = new ArrayList<>();
    RelativeLayout rideSummaryLayout;
    LinearLayout summaryHeaderLayout;
    TextView summaryText;
    TextView dateText;
    TextView headingText;
    TextView timeText;
    TextView speedText;
    TextView distanceText;
    TextView fromText;
    TextView toText;
    TextView goodPercentText;
    TextView poorPercentText;
    TextView averagePercentText;
    TextView noGpsPercentText;

    /**
     * Copied from the trip by loadThresholds. The bands in drawClassifiedSegment are half-open
     * intervals between neighbouring thresholds, so they only split the values sensibly when
     * excellent, good, average and bad rise in that order.
     */
    int excellentRange;
    int goodRange;
    int averageRange;
    int badRange;
    /**
     * Segment rows of the trip in cursor order, filled by loadTripRecords. Index 0 gives the route
     * start and the last entry its end; drawRoute indexes it without a check, relying on
     * fitRouteBounds to call it only when the list has entries.
     */
    private ArrayList<SegmentRecord> biRecords = new ArrayList<>();
    private TripDatabase database;
    RestClient apiClient;

    /**
     * Line colour per band. excellentColor and goodColor segments both count toward goodCount, and
     * poorColor and badColor segments both toward poorCount.
     */
    int excellentColor = Color.GREEN;
    /**
     * Sum of every segment's potholecount, added up row by row in loadTripRecords.
     */
    private int totalPotholes = 0;
    int goodColor = Color.parseColor("#33FF57");
    int averageColor = Color.parseColor("#FFC300");
    int poorColor = Color.parseColor("#FF5733");
    int badColor = Color.RED;

    private Toolbar toolbar;
    Context context;
    /**
     * Read from the isNewTrip extra; it seeds recordResults so the first drawing of a newly
     * recorded trip writes notification references to the database.
     */
    private boolean isNewTrip;

    /**
     * Both are false as declared, so drawRoute draws the raw values and loadTripRecords adds every
     * row unchanged; when set, they average neighbouring readings or cap sudden rises.
     */
    boolean smoothReadings = false;
    boolean limitBiJump = false;
    /**
     * Reset at the start of drawRoute. drawClassifiedSegment raises exactly one of good, average,
     * poor or noGps per segment, and unusedCount stays zero, so totalCount ends equal to the
     * number of segments.
     */
    int goodCount = 0;
    int poorCount = 0;
    int averageCount = 0;
    int unusedCount = 0;
    int totalCount = 0;
    int noGpsCount = 0;

    /**
     * Integer mean of the segments' avgSpeed values, set by drawRoute and shown as km/h or
     * converted to mph by updateSummaryViews.
     */
    int averageSpeed = 0;


    /**
     * Filled by SyncTripTask from postJson; a non-null value is what marks the sync as done.
     */
    JSONObject syncResponse;
    JSONObject syncPayload;
    // ids of the most recent readings, at most recentWindow of them
    private LinkedList<String> recentIds = new LinkedList<String>();
    /**
     * Holds the value returned by the latest setNotificationRefId call; the class only writes it
     * to the log.
     */
    private String lastBiResult = "";
    /**
     * 300 / 100 gives a window of 3 ids for recentIds.
     */
    private int recentWindow = Integer.parseInt("300")/100;

    /**
     * When true, drawClassifiedSegment writes reference ids to the database while drawing. It
     * starts from isNewTrip and the refresh menu item switches it on only for the length of its
     * redraw.
     */
    private boolean recordResults = false;
    /**
     * Start of the first segment, set by loadTripRecords and sent as the position in
     * FetchCampaignsTask's request; stays null when the trip has no segments.
     */
    String startLatitude;
    String startLongitude;
    /**
     * Holds the summary layout's bitmap, set in the snapshot callback just before the share image
     * is saved.
     */
    Bitmap mapBitmap;

    /**
     * Three parallel lists kept index-aligned by FetchCampaignsTask: entry i of each describes the
     * same campaign, and CampaignAdapter reads all three at the same position.
     */
    private ArrayList<String> campaignNames = new ArrayList<>();
    private ArrayList<String> campaignIds = new ArrayList<>();
    private ArrayList<String> campaignLogos = new ArrayList<>();
    /**
     * Appended to the app's server URL to form the address FetchCampaignsTask posts to.
     */
    private String latLngPath = "/bu/latlng";

    /**
     * Sends the toolbar's up arrow through onBackPressed so both ways out share the stopped-trip
     * check.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Gives the header a white background before taking its drawing-cache bitmap, so the top band
     * of the ARGB share image is opaque; saveShareImage puts this above the map snapshot.
     */
    public Bitmap getHeaderBitmap() {
        View v = summaryHeaderLayout;
        v.setBackgroundColor(Color.WHITE);
        v.setDrawingCacheEnabled(true);
        Bitmap bm = v.getDrawingCache();
        return bm;
    }

    /**
     * Returns the summary layout's drawing-cache bitmap, which saveShareImage stacks below the map
     * snapshot.
     */
    public Bitmap getSummaryBitmap() {
        View v = rideSummaryLayout;
        v.setDrawingCacheEnabled(true);
        Bitmap bm = v.getDrawingCache();
        return bm;
    }

    @Override
    public void onBackPressed() {
        // IsTripStopped acts as a one-shot flag: when set, back removes it and goes to
        // HomeActivity instead of the previous screen; when absent it defaults to false and the
        // activity finishes with the open_main and close_next animations.
        boolean isStopped = (boolean)AppUtils.loadFromPrefs(MyApp.getAppContext(),"IsTripStopped",CountryUnits.ValueKind.BOOLEAN,false);
        if(isStopped){
            AppUtils.removeFromPrefs(MyApp.getAppContext(),"IsTripStopped");
            openHome();
        }else{
            finish();
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database is opened before super.onCreate and, more to the point, before loadTrip,
        // which reads from it.
        database = new TripDatabase( this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_analysis);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Ride Quality Report");
        setSupportActionBar(toolbar);
        context = this;


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiClient = new RestClient(context);
        // tripId may be null, in which case loadTripRecords is skipped; loadThresholds and
        // syncTripIfNeeded read trip, so loadTrip has to find a row for this id.
        tripId = getIntent().getStringExtra("tripId");
        String parentActivity = getIntent().getStringExtra("parentActivity");
        int isCompleted = getIntent().getIntExtra("isCompleted",0);
        isNewTrip = getIntent().getBooleanExtra("isNewTrip",false);
        loadTrip();
        // A new trip writes notification references on its first drawing; reopening the same trip
        // later draws without writing.
        recordResults = isNewTrip;
        if(tripId != null) {
            loadTripRecords("AccelerometerZ");
        }

        MyApp.getInstance().logEvent("RideQualityReport","Ride Quality Report","Ride Quality Report","Ride_Quality_Report_Screen");

        // Runs after loadTrip because it copies the thresholds from trip, and before the map
        // callback, which classifies segments with them.
        loadThresholds();
        SupportMapFragment m = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Drawing starts asynchronously in onMapReady; until then map is null.
        m.getMapAsync(this);

        rideSummaryLayout = findViewById(R.id.rideSummery);
        summaryHeaderLayout = findViewById(R.id.rideSummeryHeader);
        headingText = findViewById(R.id.tvHeading2);

        ImageView thumbsUp = findViewById(R.id.ivThumbsUp);
        ImageView thumbsDown = findViewById(R.id.ivThumbsDown);
        goodPercentText = findViewById(R.id.tvGoodPercent);
        poorPercentText = findViewById(R.id.tvPoorPercent);
        averagePercentText = findViewById(R.id.tvAveragePercent);
        noGpsPercentText = findViewById(R.id.tvNoGPSPercent);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        // Stays up until onMapReady dismisses it.
        progressDialog.show();



        headingText.setVisibility(View.GONE);

        FrameLayout fl = findViewById(R.id.frgShare);
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTrip();
            }
        });

        // Posts the trip at once if it was never uploaded; the share flows call this again, and it
        // posts again only while uploaded is still 0.
        syncTripIfNeeded();

        Toast.makeText(this, "Let your friends and family know about this trip!\njust hit 'Share'.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a network connection and the storage permission before fetching campaigns. Without
     * network it only shows a toast and returns true; otherwise it returns false whether it
     * started the fetch or asked for the permission, and both callers ignore the result.
     */
    private boolean shareTrip() {

        MyApp.getInstance().logEvent("TripAnalysisActivity","item click","share trip image ", "Share_Click");

        boolean isNetworkAvailable = AppUtils.isNetworkAvailable(context);
        if (!isNetworkAvailable) {
            Toast.makeText(context, " No internet Connection ", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                new FetchCampaignsTask().execute();
            } else {
                // Request code 1; a grant arrives in onRequestPermissionsResult, which goes
                // straight to the snapshot and does not show the campaign list.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
            }
        }

        return false;
    }

    private void syncTripIfNeeded() {
        // uploaded stays 0 until SyncTripTask gets a reply; any other value skips the post.
        if(trip.getUploaded() == 0){
            syncTrips();
        }
    }

    /**
     * finish() removes this screen so that back from the home screen does not return to the
     * report.
     */
    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bi_result_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            shareTrip();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.refresh) {
            // Redraws the whole route with recordResults on, so each segment's reference is
            // written again, then turns it back off. The new lines, markers and circles are added
            // on top of the ones already on the map.
            recordResults = true;
            fitRouteBounds();
            recordResults = false;
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v("PWD","Permission: "+permissions[0]+"was "+grantResults[0]);
            // A grant leads straight to building the share image; a denial or an empty result from
            // a cancelled request does nothing.
            captureMapSnapshot();
        }
    }

    private void captureMapSnapshot() {
        // Runs when the map snapshot is ready: it takes the summary bitmap, makes sure the folder
        // exists, then saves and shares the stacked image. Any exception is printed and nothing is
        // shared.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
            Bitmap mapImage = null;
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                mapImage = bitmap;
                try {
                    mapBitmap = getSummaryBitmap();
                    createRideFolder();
                    saveShareImage(mapImage, mapBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Writes header, map and summary stacked top to bottom into a JPEG named after the
            // trip, in the folder that createRideFolder makes.
            void saveShareImage(Bitmap imgMap, Bitmap imgText){
                float density = context.getResources().getDisplayMetrics().density;
                File myDir = new File(Environment.getExternalStorageDirectory().toString() + "/ValroBex/");
                String fileName = trip.getName() + ".jpg";
                File imgFile = new File(myDir, fileName);
                // Deleting first means a trip shared twice overwrites its earlier image; two trips
                // with the same name end up writing the same file.
                if (imgFile.exists()) imgFile.delete();

                try {
                    FileOutputStream out = new FileOutputStream(imgFile);

                    // header above the map, summary below it
                    Bitmap pic_with_text = combineImages(combineImages(getHeaderBitmap(), imgMap) , imgText);

                    // Quality 90 of 100; the stream is flushed and closed before the share intent
                    // goes out.
                    pic_with_text.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    // Only a fully written image is shared.
                    shareFile(imgFile);

                } catch (Exception e) {
                    e.printStackTrace();
            }
            }

            // Returns a new bitmap as wide as the wider input and as tall as both together, with
            // top at the origin and bottom starting at top's height. A 1080x200 header over a
            // 1080x1500 map gives 1080x1700, and the summary then adds its own height; a narrower
            // input leaves transparent space on its right.
            public Bitmap combineImages(Bitmap top, Bitmap bottom) {
                int width = 0;
                int height = 0;
                if(top.getWidth() > bottom.getWidth()) {
                    width = top.getWidth();
                    height = top.getHeight() + bottom.getHeight();
                } else {
                    width = bottom.getWidth();
                    height = top.getHeight() + bottom.getHeight();
                }

                Bitmap cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas comboImage = new Canvas(cs);
                comboImage.drawBitmap(top, 0f, 0f, null);
                comboImage.drawBitmap(bottom, 0f, top.getHeight(), null);
                return cs;
            }
        };
        // The bitmap reaches the callback asynchronously; nothing after this call waits for it.
        map.snapshot(callback);
    }

    /**
     * Creates the folder, and any missing parents, the first time an image is saved.
     */
    private void createRideFolder(){
        File valroBexDir = new File(Environment.getExternalStorageDirectory() + "/ValroBex");
        if(!valroBexDir.exists()){
            valroBexDir.mkdirs();
        }
    }

    /**
     * Reads the first row for tripId and builds trip from it; with no row, trip keeps its old
     * value, which is null on the first call. The integer flags ischainageacc and isautocreated
     * become true only when they equal 1, and the cursor is closed in both cases.
     */
    private void loadTrip() {
        Cursor tripCursor = database.getTrip(tripId);
        if(tripCursor != null && tripCursor.getCount() > 0){
            tripCursor.moveToFirst();
            String id = tripCursor.getString(tripCursor.getColumnIndex("id"));
            String name = tripCursor.getString(tripCursor.getColumnIndex("name"));
            String recordingDate = tripCursor.getString(tripCursor.getColumnIndex("recordingdate"));
            int chainageKm = tripCursor.getInt(tripCursor.getColumnIndex("chainagekm"));
            int chainageMt = tripCursor.getInt(tripCursor.getColumnIndex("chainagemt"));
            int isChainageAsc = tripCursor.getInt(tripCursor.getColumnIndex("ischainageacc"));
            String engineerName = tripCursor.getString(tripCursor.getColumnIndex("engineername"));
            int good = tripCursor.getInt(tripCursor.getColumnIndex("goodrange"));
            int average = tripCursor.getInt(tripCursor.getColumnIndex("avgrange"));
            int bad = tripCursor.getInt(tripCursor.getColumnIndex("badrange"));
            int excellent = tripCursor.getInt(tripCursor.getColumnIndex("execllentrange"));
            int isAutoCreated = tripCursor.getInt(tripCursor.getColumnIndex("isautocreated"));
            String startPoint = tripCursor.getString(tripCursor.getColumnIndex("startpoint"));
            String endPoint = tripCursor.getString(tripCursor.getColumnIndex("endpoint"));
            String distance = tripCursor.getString(tripCursor.getColumnIndex("distance"));
            String time = tripCursor.getString(tripCursor.getColumnIndex("time"));
            String country = tripCursor.getString(tripCursor.getColumnIndex("country"));
            int uploaded = tripCursor.getInt(tripCursor.getColumnIndex("isuploaded"));

            // Empty strings and false fill the constructor arguments the row does not supply;
            // distance, country and upload state are set afterwards.
            trip = new Trip(id,name,"",time,recordingDate,startPoint,endPoint,engineerName,chainageKm,chainageMt,isChainageAsc == 1,good,average,bad,excellent,isAutoCreated == 1,"",false,1);
            trip.setDistance(distance);
            trip.setCountry(country);
            trip.setUploaded(uploaded);
        }
        if(tripCursor != null && !tripCursor.isClosed()){
            tripCursor.close();
        }
    }



    /**
     * Copies the four thresholds out of trip so drawClassifiedSegment and the payload builders can
     * read them as plain fields.
     */
    private void loadThresholds() {
        goodRange = trip.getGoodRange();
        averageRange = trip.getAvgRange();
        excellentRange = trip.getExcellentRange();
        badRange = trip.getBadRange();
    }

    /**
     * Clears biRecords and refills it from every segment row of the trip in cursor order, adding
     * each row's pothole count to totalPotholes. avgSpeed must hold integer text, since
     * Integer.parseInt throws on anything else such as 40.5. When rows exist, the first row's
     * start position is kept for the campaign request.
     */
    private void loadTripRecords(String source) {
        biRecords.clear();
        Cursor cursor = database.getBiResults(tripId);
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            String id;
            String tripId;
            String bi;
            String accuracy;
            String startLat;
            String endLat;
            String startLong;
            String endLong;
            String avgSpeed;
            int potholeCount;
            String recordedDate;
            String startLatRad;
            String endLatRad;
            String startLongRad;
            String endLongRad;
            String bearing;
            String name;
            // -1 means no previous reading yet, so the first row is never capped.
            float recentBI = -1;
            while (!cursor.isAfterLast()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
                tripId = cursor.getString(cursor.getColumnIndex("tripId"));
                bi = cursor.getString(cursor.getColumnIndex("bi"));
                name = cursor.getString(cursor.getColumnIndex("name"));
                accuracy = cursor.getString(cursor.getColumnIndex("accuracy"));
                startLat = cursor.getString(cursor.getColumnIndex("startLat"));
                endLat = cursor.getString(cursor.getColumnIndex("endLat"));
                startLong = cursor.getString(cursor.getColumnIndex("startLong"));
                endLong= cursor.getString(cursor.getColumnIndex("endLong"));
                avgSpeed = cursor.getString(cursor.getColumnIndex("avgSpeed"));
                potholeCount = cursor.getInt(cursor.getColumnIndex("potholecount"));
                recordedDate = cursor.getString(cursor.getColumnIndex("recordedDate"));
                startLatRad = cursor.getString(cursor.getColumnIndex("startLatRad"));
                endLatRad = cursor.getString(cursor.getColumnIndex("endLatRad"));
                startLongRad = cursor.getString(cursor.getColumnIndex("startLongRad"));
                endLongRad= cursor.getString(cursor.getColumnIndex("endLongRad"));
                bearing = cursor.getString(cursor.getColumnIndex("bearing"));
                totalPotholes += potholeCount;

                // With limitBiJump off, each stored value is kept as it is.
                if(!limitBiJump) {
                    biRecords.add(new SegmentRecord(id, tripId, name, bi, accuracy, startLat, endLat, startLong, endLong,
                            Integer.parseInt(avgSpeed), potholeCount, recordedDate, startLatRad, endLatRad, startLongRad, endLongRad));
                }else{
                    // cap the rise of the bump index against the previous reading
                    if (recentBI >= 0) {
                        // A rise of more than 1105 over the previous kept value is cut to exactly
                        // 1105 above it; for example a previous 200 followed by 1500 is stored as
                        // 1305. Falls are not limited.
                        if ((Float.parseFloat(bi) - recentBI) > 1105) {
                            bi = Float.toString(recentBI + 1105);
                        }
                        biRecords.add(new SegmentRecord(id, tripId, name, bi, accuracy, startLat, endLat, startLong, endLong,
                                Integer.parseInt(avgSpeed), potholeCount, recordedDate, startLatRad, endLatRad, startLongRad, endLongRad));
                    }else {
                        biRecords.add(new SegmentRecord(id, tripId, name, bi, accuracy, startLat, endLat, startLong, endLong,
                                Integer.parseInt(avgSpeed), potholeCount, recordedDate, startLatRad, endLatRad, startLongRad, endLongRad));
                    }
                    // The next row is compared with the capped value rather than the raw one, so a
                    // long climb rises by at most 1105 per row.
                    recentBI = Float.parseFloat(bi);
                }


                cursor.moveToNext();
            }

            // Read after the loop so the values come from the first segment.
            startLatitude = biRecords.get(0).getStartLat();
            startLongitude = biRecords.get(0).getStartLong();
            Log.d(logTag, "updateTripList lat long test: " + startLatitude + " " + startLongitude);

        }
        // Reached whether or not rows were found.
        if(!cursor.isClosed()){
            cursor.close();
        }
    }

    /**
     * Clears the counters and the id window, places start and end markers, draws one classified
     * line per segment and then fills the summary. It indexes biRecords without checks, so it
     * needs at least one record, and every coordinate and value string has to parse as a number.
     */
    private void drawRoute() {
        goodCount = averageCount = poorCount = unusedCount = noGpsCount = 0;
        recentIds.clear();
        int len = biRecords.size();

        String startLat = biRecords.get(0).getStartLat();
        String startLong = biRecords.get(0).getStartLong();
        LatLng start = new LatLng(Double.parseDouble(startLat), Double.parseDouble(startLong));

        // Zoom 15 on the start; fitRouteBounds reframes the camera to the whole route once the map
        // has loaded.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 15));

        LatLng end = new LatLng(Double.parseDouble(biRecords.get(len-1).getEndLat()), Double.parseDouble(biRecords.get(len-1).getEndLong()));
        // A blank trip time is replaced by the text test, which updateSummaryViews then shows in
        // the time field.
        if ( trip.getTime()==null || "".equals(trip.getTime()))
            trip.setTime("test");

        MarkerOptions markerOne = new MarkerOptions();
        markerOne.position(start);
        markerOne.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

        MarkerOptions markerTwo = new MarkerOptions();
        markerTwo.position(end);
        markerTwo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

        // Kept so fitRouteBounds can include their positions in the bounds.
        endpointMarkers.add(map.addMarker(markerOne));
        endpointMarkers.add(map.addMarker(markerTwo));

        // previousBi holds the previous raw value, not the previous smoothed one, when smoothing
        // is on.
        double previousBi = 0;
        int totalSpeed = 0;

        //displaying actual path using latitude and longitude
        for (int i = 0; i < biRecords.size(); i++) {


            String lat1 = biRecords.get(i).getStartLat();
            String lng1 = biRecords.get(i).getStartLong();
            LatLng coordinate1 = new LatLng(Double.parseDouble(lat1), Double.parseDouble(lng1));
            String lat2 = biRecords.get(i).getEndLat();
            String lng2 = biRecords.get(i).getEndLong();
            LatLng coordinate2 = new LatLng(Double.parseDouble(lat2), Double.parseDouble(lng2));

            // Summed over all segments and divided by the segment count after the loop.
            totalSpeed += biRecords.get(i).getAvgSpeed();

            double smoothedBi;
            if(smoothReadings){
                // average with the previous reading
                if(i == 0){
                    smoothedBi = Double.parseDouble(biRecords.get(i).getBi().replace(",", "."));
                }else{
                    smoothedBi = (Double.parseDouble(biRecords.get(i).getBi().replace(",", ".")) + previousBi)/2;
                }
                // Each raw value is averaged with the raw value before it: raw 100, 300, 500 gives
                // 100, 200, 400. Commas become dots first, so a value written with a decimal comma
                // still parses.
                previousBi = Double.parseDouble(biRecords.get(i).getBi().replace(",", "."));

            }else{
                smoothedBi = Double.parseDouble(biRecords.get(i).getBi().replace(",", "."));
            }

            // The segment is drawn and classified before its id enters recentIds, so the window
            // drawClassifiedSegment sees holds only earlier segments.
            drawClassifiedSegment(coordinate1,smoothedBi,coordinate2,Float.parseFloat(biRecords.get(i).getAccuracy()), biRecords.get(i).getId());
            // Keeps at most recentWindow ids, oldest first. With ids a, b, c, d the window is [a,
            // b, c] while d is drawn, so a is d's reference; after d it becomes [b, c, d].
            if(recentIds.size() < recentWindow){
                recentIds.add(biRecords.get(i).getId());
            }else{
                recentIds.removeFirst();
                recentIds.add(biRecords.get(i).getId());
            }
        }

        // unusedCount was reset and no branch raises it, so totalCount equals the number of
        // segments.
        totalCount = goodCount + averageCount + poorCount + unusedCount + noGpsCount;

        // Integer division: speeds summing to 125 over 3 segments give 41. totalCount is at least
        // 1 here because drawRoute always has records.
        averageSpeed = totalSpeed/totalCount;

        Log.d("TotalCount",""+totalCount);
        // The summary panel is shown only when some segment was counted.
        if(totalCount > 0) {
            if(rideSummaryLayout!=null) {
                rideSummaryLayout.setVisibility(View.VISIBLE);
            }
            updatePercentTexts();
            updateSummaryViews();

        }else{
            if(rideSummaryLayout!=null) {
                rideSummaryLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Fills the from, to, distance, speed, date and time texts, first repairing missing data: it
     * reverse-geocodes the route ends when either place name is blank and a network is available,
     * and derives a distance from the segment count when none is stored. Both repairs are written
     * to the database and to trip, so later openings reuse them.
     */
    private void updateSummaryViews() {
        String srcDistance;

        toText = (TextView) findViewById(R.id.txtToText);
        fromText = (TextView) findViewById(R.id.txtFromText);
        distanceText = (TextView) findViewById(R.id.txtDistanceText);
        speedText = (TextView) findViewById(R.id.txtSpeedText);
        timeText = (TextView) findViewById(R.id.txtTimeText);
        dateText = (TextView) findViewById(R.id.txtDateText);
        summaryText = findViewById(R.id.tvRideShortSummery);

        if(AppUtils.isNetworkAvailable(context) && (trip.getEndPoint() == null || trip.getStartPoint() == null || trip.getEndPoint().isEmpty() || trip.getStartPoint().isEmpty())) {
            if(biRecords != null && !biRecords.isEmpty())
            {
                SegmentRecord segmentRecord = biRecords.get(0);
                String beginLat = segmentRecord.getStartLat();
                String beginLng = segmentRecord.getStartLong();
                segmentRecord = biRecords.get(biRecords.size() - 1);
                String endLat = segmentRecord.getEndLat();
                String endLng = segmentRecord.getEndLong();
                String startPoint = null;
                String endPoint = null;

                try {
                    // Either lookup may throw IOException; the first failure skips the rest, and
                    // whatever was resolved, null otherwise, is still saved to the database and to
                    // trip.
                    startPoint = reverseGeocode(Double.parseDouble(beginLat), Double.parseDouble(beginLng));
                    endPoint = reverseGeocode(Double.parseDouble(endLat), Double.parseDouble(endLng));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                database.setStartAndEndPoints(tripId, startPoint, endPoint);
                trip.setStartPoint(startPoint);
                trip.setEndPoint(endPoint);
            }
        }

        if(trip.getDistance()==null||trip.getDistance().isEmpty()){

            // Ten segments count as one kilometre, with integer division: 47 segments store 4, and
            // fewer than 10 store 0.
            srcDistance="0";
            if(biRecords.size()>0)
                srcDistance = "" + biRecords.size()/10;
            database.setTripDistance(tripId, srcDistance);
            trip.setDistance(srcDistance);
        }

        // From and to are set only when both names are present; otherwise the layout's texts stay
        // as they were.
        if (!(trip.getEndPoint() == null || trip.getStartPoint() == null ||
                trip.getEndPoint().isEmpty() || trip.getStartPoint().isEmpty())){
                    toText.setText(trip.getEndPoint());
                    fromText.setText(trip.getStartPoint());
                }

        // distance unit of the trip's country
        String unit = "km";
        // The unit comes from the country table and stays km when the trip has no country; any
        // value other than km, ignoring case, is treated as miles.
        if(trip.getCountry() != null && !trip.getCountry().isEmpty()){
            unit = database.getCountryUnit(trip.getCountry());
        }
        if(trip.getDistance() != null && !trip.getDistance().isEmpty()) {
            if(unit.equalsIgnoreCase("km")){
            summaryText.setText( trip.getDistance()  + " Km surveyed");
                distanceText.setText(trip.getDistance()  + " Km");
                speedText.setText(averageSpeed + " Kmph");
            }else{
                srcDistance = "0";
                String distance = trip.getDistance();
                if (!AppUtils.isBlank(distance) && distance.contains(",")) {
                    // a distance with a comma is not used; estimate it from the number of readings
                    Log.d(logTag, "getSummeryData: retrive dist from db");
                    // A stored distance containing a comma is replaced by the segment count over
                    // ten. The division happens on integers before the cast, so 47 rows give 4.0
                    // rather than 4.7.
                    Cursor biCursor = database.getBiResults(trip.getId());
                    if (biCursor != null && biCursor.getCount() > 0) {
                        srcDistance = String.valueOf((double) (biCursor.getCount() / 10));
                    }
                    if (biCursor != null) {
                        biCursor.close();
                    }
                } else {
                    srcDistance = distance;
                }
                // Distance and speed both go through toMiles, so text that does not parse shows as
                // 0.
                String miles = toMiles(srcDistance);
                distanceText.setText(miles + " Miles");
                summaryText.setText( miles + " Miles surveyed");
                miles = toMiles(String.valueOf(averageSpeed));
                speedText.setText(miles +  " Mph");
            }
        }
        dateText.setText(AppUtils.formatDateShort(trip.getRecordingDate()));
        timeText.setText (trip.getTime());
    }

    /**
     * Turns a kilometre figure in text into miles rounded to two decimals, returning 0 when the
     * text is not a number. For example 10 gives 6.21371, which rounds to 621 hundredths and so to
     * 6.21.
     */
    private String toMiles(String val){
        String mil = "0";
        try {
            mil = String.valueOf((Math.round((Double.parseDouble(val) * 0.621371) * 100)) / 100.0);
        }catch (NumberFormatException ne){

        }
        return mil;
    }

    /**
     * The four texts show distances rather than percentages: each count is divided by 10, taking
     * ten segments as one kilometre. In km mode 47 good segments show 4.7 Km Good; in miles mode
     * 4.7 goes through toMiles and shows 2.92 Mi Good. A zero count shows 0.0 directly.
     */
    private void updatePercentTexts() {
        String unit = "km";
        if(trip.getCountry() != null && !trip.getCountry().isEmpty()){
            unit = database.getCountryUnit(trip.getCountry());
        }

        if(unit.equalsIgnoreCase("km")) {
            // drawRoute only calls this when totalCount is above zero, so this check always passes
            // on that path.
            if (totalCount > 0) {
                if (goodCount > 0) {
                    goodPercentText.setText(goodCount / 10f + " Km Good");
                } else {
                    goodPercentText.setText("0.0" + " Km Good");
                }
                if (poorCount > 0) {
                    poorPercentText.setText(poorCount / 10f + " Km Poor");
                } else {
                    poorPercentText.setText("0.0" + " Km Poor");
                }
                if (averageCount > 0) {
                    averagePercentText.setText(averageCount / 10f + " Km Average");
                } else {
                    averagePercentText.setText("0.0" + " Km Average");
                }
                if (noGpsCount > 0) {
                    noGpsPercentText.setText(noGpsCount / 10f + " Km NO GPS");
                } else {
                    noGpsPercentText.setText("0.0" + " Km NO GPS");
                }
            }
        }else{
            if (totalCount > 0) {
                String miles;
                if (goodCount > 0) {
                    miles = toMiles(String.valueOf(goodCount/10f));
                    goodPercentText.setText(miles + " Mi Good");
                } else {
                    goodPercentText.setText("0.0" + " Mi Good");
                }
                if (poorCount > 0) {
                    miles = toMiles(String.valueOf(poorCount/10f));
                    poorPercentText.setText(miles + " Mi Poor");
                } else {
                    poorPercentText.setText("0.0" + " Mi Poor");
                }
                if (averageCount > 0) {
                    miles = toMiles(String.valueOf(averageCount/10f));
                    averagePercentText.setText(miles + " Mi Average");
                } else {
                    averagePercentText.setText("0.0" + " Mi Average");
                }
                if (noGpsCount > 0) {
                    miles = toMiles(String.valueOf(noGpsCount/10f));
                    noGpsPercentText.setText( miles + " Mi NO GPS");
                } else {
                    noGpsPercentText.setText("0.0" + " Mi NO GPS");
                }
            }
        }

    }

    // 9999 marks a segment without GPS; other values are classed by the trip's ranges
    private void drawClassifiedSegment(LatLng start, double range_bi, LatLng end,float accuracy, String recordId) {
        // A value equal to excellentRange, goodRange or averageRange belongs to the band it opens.
        if (range_bi == 9999) {
            // No-GPS segments are drawn black and counted on their own; with recordResults on,
            // setNotificationRefId gets null and the segment id.
            drawLine(start, end, Color.BLACK);
            if (recordResults)
                lastBiResult = database.setNotificationRefId(null, recordId);
            noGpsCount++;
        } else if (range_bi < excellentRange) {
            goodCount++;
            drawLine(start, end, excellentColor);
            if(recordResults)
                lastBiResult = database.setNotificationRefId(null, recordId);
        } else if (range_bi >= excellentRange && range_bi < goodRange) {
            goodCount++;
            drawLine(start, end, goodColor);
            if(recordResults)
                lastBiResult = database.setNotificationRefId(null, recordId);
        } else if (range_bi >= goodRange && range_bi < averageRange) {
            averageCount++;
            drawLine(start, end, averageColor);
            if(recordResults)
                lastBiResult = database.setNotificationRefId(null, recordId);
        } else if (range_bi >= averageRange && range_bi < badRange) {
            // With thresholds 100, 200, 300 and 400, a value of 350 lands here as poor, while 400
            // or more falls to the last branch, drawn in badColor but still counted in poorCount.
            poorCount++;
            drawLine(start, end, poorColor);
            // Poor and bad segments call setNotificationRefId with their own id and the oldest id
            // in the window, and only once the window holds recentWindow ids, so the first three
            // segments of a route make no such call.
            if(recordResults && recentIds.size() == recentWindow){
                lastBiResult = database.setNotificationRefId(recordId,recentIds.getFirst());
                Log.d(logTag, "checkBiRange: ID = " + recordId + " refID - " + recentIds.getFirst() + " Result - " + lastBiResult);
            }
        } else {
            poorCount++;
            drawLine(start, end, badColor);
            if(recordResults && recentIds.size() == recentWindow){
                lastBiResult = database.setNotificationRefId(recordId,recentIds.getFirst());
                Log.d(logTag, "checkBiRange: ID = " + recordId + " refID - " + recentIds.getFirst() + " Result - " + lastBiResult);
            }
        }
    }

    /**
     * Adds a 10-pixel polyline of the given colour from start to end, plus an invisible circle of
     * 1 m radius at the end point, kept in segmentEndCircles for fitRouteBounds.
     */
    private void drawLine(LatLng start, LatLng end, int color) {
        CircleOptions circleOptions = new CircleOptions();
        circleOptions.center(new LatLng(end.latitude, end.longitude));
        circleOptions.radius(1.0);
        circleOptions.strokeColor(Color.TRANSPARENT);
        circleOptions.fillColor(Color.TRANSPARENT);
        segmentEndCircles.add(map.addCircle(circleOptions));
        PolylineOptions polylineOptions = new PolylineOptions();
        List<LatLng> segment = new ArrayList<>();
        segment.add(start);
        segment.add(end);
        polylineOptions.addAll(segment);
        polylineOptions.width(10);
        polylineOptions.color(color);
        map.addPolyline(polylineOptions);
    }

    /**
     * Draws the route, then builds bounds covering both endpoint markers and every segment end.
     * The camera move waits for the map-loaded callback, because a bounds camera update needs the
     * map's size; with no records only a toast is shown.
     */
    private void fitRouteBounds() {
        if (biRecords.size() > 0) {
            drawRoute();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : endpointMarkers) {
                builder.include(marker.getPosition());
            }
            for (Circle circle : segmentEndCircles) {
                builder.include(circle.getCenter());
            }
            routeBounds = builder.build();
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // padding of a tenth of the shorter screen side
                    int padding = (int) (Math.min(getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels) * 0.1);
                    // For a 1080 by 2280 screen the padding is 108 pixels. The camera is moved and
                    // then animated to the same bounds.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, padding));
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.getUiSettings().setMyLocationButtonEnabled(false);
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(routeBounds, padding));
                }
            });
        } else {
            Toast.makeText(this, "Did we miss anything?\nNo data available for selected ride", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        progressDialog.dismiss();
        map = googleMap;
        // On API 23 and later the route is not drawn at all unless fine or coarse location is
        // granted; the progress dialog is already dismissed by then.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        fitRouteBounds();
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
    }

    /**
     * Lists the fetched campaigns from the activity's three parallel lists; tapping a name asks
     * for confirmation and then shares the trip to that campaign.
     */
    public class CampaignAdapter extends RecyclerView.Adapter<CampaignAdapter.CampaignViewHolder>  {

        String imageBaseUrl = "https://assets.example:8443/images/";

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Returning the position as both view type and item id gives every row its own type, so
         * RecyclerView never reuses one row's holder for another position.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(CampaignViewHolder holder, int position) {
            // The logo path from the reply is appended to imageBaseUrl, and Glide shows the
            // launcher icon until the image loads.
            holder.nameText.setText(campaignNames.get(position));

            String imageUrl = imageBaseUrl+campaignLogos.get(position);
            Log.d(logTag, "onBindViewHolder: " + imageUrl);

            DrawableTypeRequest<String> logo = Glide.with(context).load(imageBaseUrl+campaignLogos.get(position));
            logo.placeholder(R.mipmap.ic_launcher);
            logo.into(holder.logoView);

            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle("Alert");
                    alert.setCancelable(false);
                    alert.setMessage("Are you sure?");
                    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // position is the row's index at bind time; the three lists are read
                            // at that index when Yes is tapped.
                            String buId = campaignIds.get(position);
                            String buName = campaignNames.get(position);
                            String buLogo = campaignLogos.get(position);
                            // Arguments go in the order id, name, logo, which ShareTripTask reads
                            // as params[0], params[1] and params[2].
                            new ShareTripTask().execute(buId,buName,buLogo);
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog confirmDialog = alert.create();
                    confirmDialog.show();
                }
            });
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_active_campaigns, parent, false);

            return new CampaignViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return campaignIds.size();
        }

        public class CampaignViewHolder extends RecyclerView.ViewHolder {
            ImageView logoView;
            public TextView nameText;

            public CampaignViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tvCampaignName);
                logoView = itemView.findViewById(R.id.ivCampaignLogo);
            }
        }
    }

    /**
     * Posts syncPayload, which syncTrips builds before calling execute, off the main thread and
     * stores the reply in syncResponse.
     */
    class SyncTripTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            syncResponse = apiClient.postJson(syncPayload);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {

            // Only a non-null reply marks the trip uploaded, both in the database and in memory,
            // which stops syncTripIfNeeded from posting it again.
            if(syncResponse != null){
                database.markTripUploaded(tripId);
                trip.setUploaded(1);
            }
        }
    }

    /**
     * Builds a payload holding the device id, model, payload version 2.0 and a one-element
     * roughnessTrips array, then starts SyncTripTask. A JSONException is printed and the task
     * still starts with whatever fields were added.
     */
    private void syncTrips(){
        syncPayload = new JSONObject();
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceModel = Build.MODEL;
            syncPayload.put("deviceMobileId", deviceId);
            syncPayload.put("model",deviceModel);
            syncPayload.put("payloadVersion", "2.0");
            JSONArray tripArray = new JSONArray();
            // buildTripJson reads the segment rows again from the database, so the payload carries
            // the stored readings rather than the copies in biRecords.
            buildTripJson(tripArray);
            syncPayload.put("roughnessTrips",tripArray);
            MyApp.getInstance().logEvent("TripAnalysisActivity","Trip Sync","Trip Sync - " + tripArray.length(), "Trip_Sync");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        SyncTripTask updateTask = new SyncTripTask();
        updateTask.execute(CountryUnits.syncTripsUrl);
    }

    /**
     * Submits this trip to one campaign unless the local table says it was already shared there.
     * doInBackground returns duplicate for a repeat and Success otherwise, and onPostExecute picks
     * its dialog from that result and from whether response is null.
     */
    private class ShareTripTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        JSONObject payload;
        JSONObject response;
        String buId;
        String buName;
        String buLogo;
        boolean isDuplicate = false;

        @Override
        protected String doInBackground(String... params) {
            payload = new JSONObject();
            response = new JSONObject();
            buId = params[0];
            buName = params[1];
            buLogo = params[2];
            try {
                // The whole shared-campaign table is scanned; columns are read by index, with 1
                // holding the trip id and 3 the campaign id compared below.
                Cursor cursor = database.getSharedCampaigns();
                String sharedTripId, sharedBuId, name, logo;
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        sharedTripId = cursor.getString(1);
                        name = cursor.getString(2);
                        sharedBuId = cursor.getString(3);
                        logo = cursor.getString(4);
                        if (TripAnalysisActivity.this.tripId.equals(sharedTripId) && buId.equals(sharedBuId)) {
                            isDuplicate = true;
                        }
                        cursor.moveToNext();
                    }
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                if (isDuplicate){
                   return "duplicate";
                }
                // The trip object built below matches buildTripJson except that buId is the chosen
                // campaign instead of a fixed one.
                String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                String deviceModel = Build.MODEL;

                payload.put("deviceMobileId", deviceId);
                payload.put("model", deviceModel);
                payload.put("payloadVersion", "2.0");

                JSONArray tripJsonArray = new JSONArray();

                // This local shares its name with the activity's trip field, so the activity's
                // trip is reached as TripAnalysisActivity.this.trip inside this method.
                JSONObject trip = new JSONObject();
                String campaignBuId = params[0];

                trip.put("tripMobileId", tripId);
                trip.put("tripName", TripAnalysisActivity.this.trip.getName());
                trip.put("roadId", "rbe010d7-1010-433a-social-road-001");
                trip.put("laneId", "rbee514b-6811-45bb-social-lane-001");
                trip.put("chainageId", "");
                trip.put("roadTypeId", "1cc96d51-e083-4479-a09b-2c1a78bb8cb7");
                trip.put("isChainageAsc", true);
                trip.put("goodRange", TripAnalysisActivity.this.goodRange);
                trip.put("averageRange",TripAnalysisActivity.this.averageRange);
                trip.put("recordedDate",TripAnalysisActivity.this.trip.getRecordingDate());
                trip.put("engineerName", TripAnalysisActivity.this.trip.getEngineerName());
                trip.put("startChainageMajor", "0");
                trip.put("startChainageMinor", "0");
                trip.put("comment", "social app ");
                trip.put("tripSyncId", null);
                trip.put("checkList", "NA");
                trip.put("vehicleId", "rbe06a83-1b0c-4e74-983f-e44517e9b839");
                trip.put("buId", campaignBuId);
                trip.put("isMissingRoadTrip",false);
                trip.put("isPermanentObstacle", false);
                trip.put("resolution",100);

                JSONArray biReadingsArray = new JSONArray();
                // Reads every segment row of the trip into the readings array.
                addRoughnessReadings(tripId,biReadingsArray);
                trip.put("roughnessReadings", biReadingsArray);

                tripJsonArray.put(trip);
                payload.put("roughnessTrips", tripJsonArray );
                response = apiClient.postJson(payload);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // Success is returned even after a JSONException; response was set to an empty object
            // at the start, so the failure dialog appears only when postJson itself returns null.
            return "Success";
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits for the post to finish.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please Wait..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            if(result.equals("duplicate"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Alert!");
                builder.setMessage("This trip is already shared with this campaign.");
                builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Show On Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The campaign id is passed as BUID to AllTripMapsActivity.
                        startActivity(new Intent(TripAnalysisActivity.this, AllTripMapsActivity.class).putExtra("BUID",buId));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else
                if(response != null){

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage("Your trip has been shared successfully. Thank you for your valuable contribution.");
                // This is where the local record used by the duplicate check is written, whichever
                // button is then tapped.
                String insertResult = database.insertSharedCampaign(tripId,trip.getName(),buId,buName,buLogo);
                Log.d(logTag,"shared trip: " + insertResult);
                builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Show On Map", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        startActivity(new Intent(TripAnalysisActivity.this, AllTripMapsActivity.class).putExtra("BUID",buId));
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                // Reached when postJson returned null; nothing is stored locally, so the same
                // share can be tried again.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Alert!");
                builder.setMessage("Something went wrong. Please try again later.");
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Appends one trip object with fixed road, lane, road type, vehicle and campaign ids, the
     * trip's recording data, goodRange and averageRange, and all its readings; resolution is fixed
     * at 100.
     */
    private void buildTripJson(JSONArray tripJsonArray) throws JSONException {
        JSONObject trip = new JSONObject();
        trip.put("tripMobileId", tripId);
        trip.put("tripName", this.trip.getName());
        trip.put("roadId", "rbe010d7-1010-433a-social-road-001");
        trip.put("laneId", "rbee514b-6811-45bb-social-lane-001");
        trip.put("chainageId", "");
        trip.put("roadTypeId", "1cc96d51-e083-4479-a09b-2c1a78bb8cb7");
        trip.put("isChainageAsc", true);
        trip.put("goodRange", goodRange);
        trip.put("averageRange",averageRange);
        trip.put("recordedDate",this.trip.getRecordingDate());
        trip.put("engineerName", this.trip.getEngineerName());
        trip.put("startChainageMajor", "0");
        trip.put("startChainageMinor", "0");
        trip.put("comment", "social app ");
        trip.put("tripSyncId", null);
        trip.put("checkList", "NA");
        trip.put("vehicleId", "rbe06a83-1b0c-4e74-983f-e44517e9b839");
        trip.put("buId", "rbe018fa-8e1d-41f8-a3e1-social-001");
        trip.put("isMissingRoadTrip",false);
        trip.put("isPermanentObstacle", false);
        trip.put("resolution",100);

        JSONArray biReadingsArray = new JSONArray();
        addRoughnessReadings(tripId,biReadingsArray);
        trip.put("roughnessReadings", biReadingsArray);

        tripJsonArray.put(trip);
    }

    /**
     * Appends one JSON object per stored segment row in cursor order, with orderId sent as
     * sequence and the raw stored value as roughnessIndex.
     */
    private void addRoughnessReadings(String tripId, JSONArray biReadingsArray) throws JSONException {
        Cursor cursor = database.getBiResults(tripId);
        if(cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            String id;
            String bi;
            String accuracy;
            String startLat;
            String endLat;
            String startLong;
            String endLong;
            int avgSpeed;
            String damBi;
            int orderId;
            String chainage;
            String[] chains;
            String recordedDate;

            while (!cursor.isAfterLast()) {
                JSONObject reading = new JSONObject();
                id = cursor.getString(cursor.getColumnIndex("id"));
                bi = cursor.getString(cursor.getColumnIndex("bi"));
                accuracy = cursor.getString(cursor.getColumnIndex("accuracy"));
                startLat = cursor.getString(cursor.getColumnIndex("startLat"));
                endLat = cursor.getString(cursor.getColumnIndex("endLat"));
                startLong = cursor.getString(cursor.getColumnIndex("startLong"));
                endLong = cursor.getString(cursor.getColumnIndex("endLong"));
                avgSpeed = cursor.getInt(cursor.getColumnIndex("avgSpeed"));
                damBi = cursor.getString(cursor.getColumnIndex("dam_bi")) ;
                orderId = cursor.getInt(cursor.getColumnIndex("orderId"));
                chainage = cursor.getString(cursor.getColumnIndex("chainage"));
                // Every chainage must contain a slash: 12/345 becomes major 12 and minor 345, and
                // a value without one makes chains[1] throw.
                chains = chainage.split("/");
                recordedDate = cursor.getString(cursor.getColumnIndex("recordedDate"));

                reading.put("endChainageMajor",chains[0]);
                reading.put("endChainageMinor",chains[1]);
                reading.put("roughnessIndex",bi);
                reading.put("accuracyLevel",accuracy);
                reading.put("startLatitude",startLat);
                reading.put("endLatitude", endLat);
                reading.put("startLongitude",startLong);
                reading.put("endLongitude",endLong);
                reading.put("averageSpeed",avgSpeed);
                reading.put("sequence",orderId);
                reading.put("recordedDate",recordedDate);

                biReadingsArray.put(reading);
                cursor.moveToNext();
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Exposes the image through the app's FileProvider authority and sends it with the share
     * message as text.
     */
    private void shareFile(File file){
        Uri path = FileProvider.getUriForFile(this, "com.lanrino.roadbouncesocial.fileProvider", file);

        // The content URI is set as the intent data as well as EXTRA_STREAM;
        // FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app open it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND,FileProvider.getUriForFile(this,
                "com.lanrino.roadbouncesocial.fileProvider",file));

        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, path);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);

    }

    /**
     * Posts the route start position to the server and refills the three campaign lists from the
     * reply. doInBackground always returns Success, so onPostExecute decides only by whether
     * campaignNames has entries.
     */
    private class FetchCampaignsTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonBody = new JSONObject();
            JSONObject jsonResult = new JSONObject();
            try {
                jsonBody.put("latitide", startLatitude);
                jsonBody.put("longitude", startLongitude);
                String body = jsonBody.toString();
                // RestClient.openSecureConnection opens the HTTPS connection; the body is written
                // as UTF-8 JSON and the stream closed before the reply is read.
                HttpsURLConnection conn = RestClient.openSecureConnection(context, MyApp.getInstance().serverUrl+latLngPath);
                conn.setRequestProperty("Content-type", "application/json");
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                writer.write(body);
                writer.flush();
                writer.close();
                os.close();
                InputStream is = conn.getInputStream();

                if (is != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    String line;
                    String result = "";
                    // Reply lines are joined without separators, which JSON parsing does not need.
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }

                    is.close();

                    try {
                        // If the text is not valid JSON, jsonResult stays the empty object, getInt
                        // then throws, and the outer catch logs it, leaving the lists as they
                        // were.
                        jsonResult = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The lists are cleared only on status 200, so any other status keeps whatever
                    // campaigns an earlier fetch left.
                    if (jsonResult.getInt("status") == 200) {
                        campaignIds.clear();
                        campaignNames.clear();
                        campaignLogos.clear();

                        if (jsonResult.getJSONArray("entity") != null && jsonResult.getJSONArray("entity").length() > 0) {
                            JSONArray jsonArray = jsonResult.getJSONArray("entity");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // optString gives an empty string for a missing key, so the three
                                // lists always grow together and stay the same length.
                                String id = jsonArray.getJSONObject(i).optString("id");
                                String name = jsonArray.getJSONObject(i).optString("buDetails");
                                String logo = jsonArray.getJSONObject(i).optString("compaignlogo");
                                campaignIds.add(id);
                                campaignNames.add(name);
                                campaignLogos.add(logo);
                            }
                            return "Success";
                        }
                    }
                    return "Success";
                }
            } catch (Exception e) {
                Log.d("InputStream", e.getLocalizedMessage());
            }
            return "Success";
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting all campaigns..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            // With no campaigns, the trip is synced if needed and the image share starts at once.
            if(campaignNames.isEmpty()){
                syncTripIfNeeded();
                captureMapSnapshot();
            } else {

                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogLayout = inflater.inflate(R.layout.campaign_list_alert, null);


                RecyclerView campaignList = dialogLayout.findViewById(R.id.rvAlertCampaignList);
                // One column, so the grid lays out as a plain list.
                campaignList.setLayoutManager(new GridLayoutManager(context, 1));
                CampaignAdapter adapter = new CampaignAdapter();
                adapter.notifyDataSetChanged();
                campaignList.setAdapter(adapter);

                LinearLayout post_on_social = dialogLayout.findViewById(R.id.llShareOnSocial);

                Log.d(logTag, "bu id: " + String.valueOf(campaignIds));
                Log.d(logTag, "bu : " + String.valueOf(campaignNames));
                Log.d(logTag, "bu logo: " + String.valueOf(campaignLogos));
                alert.setView(dialogLayout);
                final AlertDialog campaignDialog = alert.create();
                campaignDialog.show();

                // The social option closes the list and goes to the same image share used when no
                // campaigns exist.
                post_on_social.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        campaignDialog.dismiss();
                        syncTripIfNeeded();
                        captureMapSnapshot();
                    }
                });

            }
        }
    }

    /**
     * Returns the first match's first two address lines joined by a comma and a space, or a single
     * line when the address only has index 0. The IOException from the platform geocoder is passed
     * to the caller.
     */
    private String reverseGeocode(Double latitude, Double longitude) throws IOException {
        String  latLongAddress = "";
        Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;
        // A position of 0,0 (no fix) is not looked up. Any position left unresolved returns "NA"
        // instead of an empty string.
        if(latitude!=0||longitude!=0) {

            addresses = geoCoder.getFromLocation(latitude, longitude, 1);

            if(addresses != null && addresses.size()>0){
                // use at most the first two address lines
                int lineNo = 1;
                // getMaxAddressLineIndex is -1 for an address with no lines; the loop then does
                // not run and NA is returned.
                if(addresses.get(0).getMaxAddressLineIndex()<1)
                    lineNo=addresses.get(0).getMaxAddressLineIndex();
                // Lines are joined in order: first line and second line become first line, second
                // line.
                for(int j = 0; j<=lineNo; j++){
                    if(latLongAddress.equalsIgnoreCase("")){
                        latLongAddress = addresses.get(0).getAddressLine(j);
                    }else{
                        latLongAddress = latLongAddress + ", "+addresses.get(0).getAddressLine(j);
                    }
                }
            }
        }
        if(latLongAddress.isEmpty())
            latLongAddress="NA";

        return latLongAddress;
    }
}
