/*
 * Shows a map of road roughness: once the map is ready it fetches the trip IDs of one business
 * unit, then the readings of each trip, and draws each reading as a colored line segment. onCreate
 * requests the map asynchronously and reads the unit ID from the launching intent's BUID extra;
 * onMapReady stores the map, centers it on a fixed point and starts the first task.
 * TripIdFetchTask collects IDs and in onPostExecute passes them to a new RoughnessFetchTask, which
 * gathers HeatMapPoint readings in the background and draws them on the UI thread. Both tasks POST
 * JSON through RestClient to paths under the app's server URL and return "Success" even when a
 * request fails, so a failure shows only as fewer or no segments.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.model.HeatMapPoint;
import app.util.RestClient;

import com.lanrino.roadbouncesocial.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllTripMapsActivity extends FragmentActivity implements OnMapReadyCallback {
    private static final String TAG = "AllTripMapsActivity";

    View mapView;
    /**
     * Replaced in onCreate by the BUID extra; it becomes the only element of the root-node array
     * in the trip request.
     */
    String buId = "";

    /**
     * Null until onMapReady assigns it; every drawing call goes through it.
     */
    private GoogleMap googleMap;

    /**
     * Kept so the inner tasks can open connections and progress dialogs with it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_trip_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Returns at once; onMapReady is called later with the map.
        mapFragment.getMapAsync(this);
        context = this;
        mapView = mapFragment.getView();
        // Null if the launching intent carries no BUID extra.
        buId = getIntent().getStringExtra("BUID");
    }


    /**
     * Adds one straight two-point polyline, 10 pixels wide, in the color the caller passes; the
     * three draw methods build the same options, and RoughnessFetchTask.onPostExecute picks which
     * one to call from the reading's category.
     */
    private void drawAverageSegment(LatLng p1, LatLng p2, int color) {

        PolylineOptions options = new PolylineOptions();
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(p1);
        points.add(p2);
        options.addAll(points);
        options.width(10.0f);
        options.color(color);

        googleMap.addPolyline(options);
    }

    /**
     * Same two-point, 10-pixel line; called for category P.
     */
    private void drawPoorSegment(LatLng p1, LatLng p2, int color) {

        PolylineOptions options = new PolylineOptions();
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(p1);
        points.add(p2);
        options.addAll(points);
        options.width(10.0f);
        options.color(color);

        googleMap.addPolyline(options);
    }

    /**
     * Same two-point, 10-pixel line; called for category G.
     */
    private void drawGoodSegment(LatLng p1, LatLng p2, int color) {

        PolylineOptions options = new PolylineOptions();
        ArrayList<LatLng> points = new ArrayList<>();
        points.add(p1);
        points.add(p2);
        options.addAll(points);
        options.width(10.0f);
        options.color(color);

        googleMap.addPolyline(options);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);

        // Fixed starting center used before any reading is known; RoughnessFetchTask recenters on
        // its first reading if there is one.
        double mlatitude = 19.076, mlongitude = 72.8777;

        LatLng latLng = new LatLng(mlatitude, mlongitude);

        // Zoom 13.5 is the level also used later when recentering on the first reading.
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.5f));

        // The layout change below runs only when the map view and the looked-up child both exist;
        // otherwise the button keeps its default placement.
        if (mapView != null &&
                mapView.findViewById(Integer.parseInt("1")) != null) {
            // Get the button view
            View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
            // and next place it, on bottom right (as Google Maps app)
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                    locationButton.getLayoutParams();
            // position on right bottom
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // The top rule is cleared before the bottom rule is set so the two do not conflict;
            // the margins leave 55 pixels on the right and 250 at the bottom.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 55, 250);
        }
        // The fetch starts once the map is ready, because RoughnessFetchTask.onPostExecute draws on
        // googleMap.
        new TripIdFetchTask().execute();
    }

    /**
     * First stage: asks the statistics endpoint for the unit's roughness trips and keeps their
     * tripId values, which onPostExecute hands to the second stage.
     */
    private class TripIdFetchTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        /**
         * Current time in UTC as "yyyy-MM-dd HH:mm:ss", set on the UI thread in onPreExecute.
         */
        String endDate;
        /**
         * Stays empty when the request fails or the response lists no trips; the second stage then
         * makes no requests and draws nothing.
         */
        JSONArray tripIds = new JSONArray();

        @Override
        protected String doInBackground(String... args) {
            JSONObject request = new JSONObject();
            JSONObject result = new JSONObject();

            JSONArray roots = new JSONArray();
            // The unit ID is sent as a one-element array.
            roots.put(buId);

            try {
                request.put("startDate", "2019-03-11T15:20:25.922Z");
                // endDate is set in onPreExecute, which runs before this on the UI thread. The
                // space becomes 'T' and ".000Z" is appended to the UTC time.
                request.put("endDate", endDate.replace(" ", "T") + ".000Z");
                request.put("tripScanType", "P");
                request.put("UserAccessibleRootNode", roots);
                request.put("isRoughnessTripGet", true);

                String requestBody = request.toString();

                HttpsURLConnection urlConnection;
               urlConnection = RestClient
                        .openSecureConnection(context, MyApp.getInstance().serverUrl + "/roughness/trip/statistic/get");
                urlConnection.setRequestProperty("Content-type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // The body is written and the stream closed before getInputStream(), which
                // completes the request and waits for the response.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(requestBody);
                writer.flush();
                writer.close();
                os.close();

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream));
                    String inputLine = "";
                    String multiLineString = "";
                    // Lines are joined without separators, which JSON parsing does not need.
                    while ((inputLine = reader.readLine()) != null) {
                        multiLineString = multiLineString + inputLine;
                    }

                    inputStream.close();
                    try {
                        result = new JSONObject(multiLineString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If parsing failed, result is still the empty object created above, so getInt
                    // throws here and the outer catch logs it, leaving tripIds empty.
                    int status = result.getInt("status");
                    if (status == 200) {
                        // org.json's getJSONObject throws when entity is missing, and the outer
                        // catch handles that; an entity with no keys is skipped by the length
                        // check.
                        if (result.getJSONObject("entity") != null
                                && result.getJSONObject("entity").length() > 0) {
                            // Only the first business-unit object is read, at
                            // entity.buObjs[0].roughnessTrips; an empty buObjs makes
                            // getJSONObject(0) throw, and the stage ends with no IDs.
                            JSONArray data = result.getJSONObject("entity").getJSONArray("buObjs").getJSONObject(0).getJSONArray("roughnessTrips");
                            Log.d(TAG, "doInBackground: "+data);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                // get keeps the ID's JSON type, number or string, and the second
                                // stage sends it back unchanged.
                                tripIds.put(object.get("tripId"));
                            }
                            Log.d(TAG, "Array: "+tripIds);
                        }
                    }
                    // Both exits return the same value, so onPostExecute cannot tell success from
                    // failure and always starts the second stage.
                    return "Success";
                }
            } catch (Exception e) {
                Log.d("InputStream", e.getLocalizedMessage());
            }
            return "Success";
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting all campaigns..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            Date c = Calendar.getInstance().getTime();
            System.out.println("Current time => " + c);

            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatting with the UTC zone turns the current instant into UTC clock time, which
            // matches the "Z" suffix added in doInBackground.
            endDate = utcFormat.format(c);
        }

        @Override
        protected void onPostExecute(String s) {
            progressDialog.dismiss();
            super.onPostExecute(s);
            // The second task starts only after this one has finished, on the UI thread, so it
            // always receives the complete ID array.
            new RoughnessFetchTask().execute(tripIds);
        }
    }

    /**
     * Second stage: requests the readings of each trip ID in turn and turns each reading into a
     * HeatMapPoint; drawing waits for onPostExecute because the map is touched only on the UI
     * thread.
     */
    private class RoughnessFetchTask extends AsyncTask<JSONArray, String, String> {
        ProgressDialog progressDialog;

        JSONArray roughnessTripIds = new JSONArray();
        ArrayList<HeatMapPoint> readings = new ArrayList<>();

        @Override
        protected String doInBackground(JSONArray... args) {
            // The array from the first stage replaces the field's initial empty array.
            roughnessTripIds = args[0];

            for (int j = 0; j < roughnessTripIds.length(); j++) {
                JSONObject request = new JSONObject();
                JSONObject result = new JSONObject();

                // The try sits inside the loop, so a failing trip is logged, the loop moves on to
                // the next ID, and readings gathered so far are kept.
                try {
                    request.put("roughnessTripId", roughnessTripIds.get(j));
                    // All three quality flags are true, so readings of every category are
                    // requested.
                    request.put("isGood", true);
                    request.put("isAverage", true);
                    request.put("isBad", true);

                    String requestBody = request.toString();

                    HttpsURLConnection urlConnection;
                    urlConnection = RestClient
                            .openSecureConnection(context, MyApp.getInstance().serverUrl + "/roughness/reading/get");
                    urlConnection.setRequestProperty("Content-type", "application/json");
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(requestBody);
                    writer.flush();
                    writer.close();
                    os.close();

                    InputStream inputStream = urlConnection.getInputStream();
                    if (inputStream != null) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(inputStream));
                        String inputLine = "";
                        String multiLineString = "";
                        while ((inputLine = reader.readLine()) != null) {
                            multiLineString = multiLineString + inputLine;
                        }

                        inputStream.close();
                        try {
                            result = new JSONObject(multiLineString);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int status = result.getInt("status");
                        if (status == 200) {
                            if (result.getJSONObject("entity") != null
                                    && result.getJSONObject("entity").length() > 0) {
                                Log.d(TAG, "doInBackground: "+ result.getJSONObject("entity"));
                                int length = result.getJSONObject("entity")
                                        .getJSONArray("roughnessReadings").length();
                                Log.d(TAG, "doInBackground:length "+length);
                              for (int i = 0; i < length; i++) {
                                    JSONObject object = result.getJSONObject("entity")
                                            .getJSONArray("roughnessReadings")
                                            .getJSONObject(i);
                                    // optDouble gives NaN for a missing or non-numeric field,
                                    // which String.valueOf turns into "NaN"; onPostExecute parses
                                    // that back to NaN.
                                    String startLat = String.valueOf(object.optDouble("startLatitude"));
                                    String endLat = String.valueOf(object.optDouble("endLatitude"));
                                    String startLong = String.valueOf(object.optDouble("startLongitude"));
                                    String endLong = String.valueOf(object.optDouble("endLongitude"));
                                    // optString gives an empty string when the category is
                                    // missing, and such a reading matches no drawing branch.
                                    String category = object.optString("biIndexCategory");
                                    // Coordinates are stored as strings and parsed back to doubles
                                    // when drawn.
                                    readings.add(new HeatMapPoint(startLat, startLong, endLat, endLong, category));
                                }
                                Log.d(TAG, "doInBackground: "+readings);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("InputStream", e.getLocalizedMessage());
                }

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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The three category colors, parsed once before the loop.
            int goodColor = Color.parseColor("#33FF57");
            int averageColor = Color.parseColor("#FFC300");
            int poorColor = Color.parseColor("#FF5733");
            Log.d(TAG, "doInBackground: "+readings.toString());

            // Center the camera on the first reading
            if (!readings.isEmpty()) {
                LatLng firstLatLng = new LatLng(Double.parseDouble(readings.get(0).getStartLat()),
                        Double.parseDouble(readings.get(0).getStartLong()));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(firstLatLng,13.5f));
            }

            for (int i=0; i<readings.size();i++){

                LatLng startLatLng = new LatLng(Double.parseDouble(readings.get(i).getStartLat()),
                        Double.parseDouble(readings.get(i).getStartLong()));

                LatLng endLatLng = new LatLng(Double.parseDouble(readings.get(i).getEndLat()),
                        Double.parseDouble(readings.get(i).getEndLong()));

                // Categories compare case-insensitively, so "g" and "G" both draw as good; any
                // other value, including an empty one, draws nothing.
                if (readings.get(i).getCategory().equalsIgnoreCase("G")){
                    drawGoodSegment(startLatLng,endLatLng,goodColor);
                }else if (readings.get(i).getCategory().equalsIgnoreCase("A")){
                    drawAverageSegment(startLatLng,endLatLng,averageColor);
                }else if (readings.get(i).getCategory().equalsIgnoreCase("P")){
                    drawPoorSegment(startLatLng,endLatLng,poorColor);
                }
            }
            Log.d(TAG, "onPostExecute: "+readings.toString());
            // Dismissed only after all segments have been added.
            progressDialog.dismiss();
        }
    }
}
