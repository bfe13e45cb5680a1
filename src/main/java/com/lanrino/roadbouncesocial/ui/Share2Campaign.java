/*
 * Looks up the device's location and posts it as JSON to the server, then lists the names that
 * come back. onCreate connects a GoogleApiClient. onConnected copies the last known fix, then
 * either asks the user to enable location providers or sends the location if the network is up.
 * The send path runs SendLocationTask, then sendLocation, then postLocation, and the Volley reply
 * fills buIds and buNames, which CampaignNamesAdapter displays. latitude and longitude are shared
 * fields, written by onConnected and onLocationChanged and read by sendLocation.
 */
package com.lanrino.roadbouncesocial.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.lanrino.roadbouncesocial.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share2Campaign extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private String apiPath = "";
    private Context context;
    private RequestQueue requestQueue;
    private Location lastLocation;
    /**
     * These stay null until a fix is copied in. If no fix exists when sending, toString throws,
     * the catch below logs it, and the request still goes out with an object that has no
     * coordinates.
     */
    Double latitude;
    Double longitude;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Matches the settings screen's result to this activity in onActivityResult.
     */
    private int locationSettingsRequestCode = 1234;
    /**
     * Parallel lists where index i of each refers to the same reply entry. Each successful reply
     * appends to them, and nothing here clears them.
     */
    private ArrayList<String> buNames = new ArrayList<>();
    private ArrayList<String> buIds = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_share2_campaign);
        context = this;

        recyclerView = (RecyclerView) findViewById(R.id.rvCampaign);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // onConnected takes the last known location, then checks the providers and sends it.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The only use of locationRequest is the non-null check in onConnected.
        locationRequest = new LocationRequest();
        googleApiClient.connect();
    }

    private void sendLocationIfOnline() {
        // When offline, the Retry dialog calls back into this method, so sending waits until a
        // network check passes.
        if (AppUtils.isNetworkAvailable(context)) {
            new SendLocationTask().execute();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Returns true only when both GPS and network providers are off. An exception from either
     * check counts as that provider being disabled.
     */
    private boolean isLocationProviderDisabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (gpsEnabled || networkEnabled) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on the task's background thread and builds an object of the form {"lat": ..., "lng":
     * ...}.
     */
    private void sendLocation() {
        JSONObject locationObj = new JSONObject();
        try {
            locationObj.put("lat", latitude);
            locationObj.put("lng", longitude);

            Log.d("Share Location: ", latitude.toString() + ", " + longitude.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // postLocation only queues the request, and Volley delivers the reply later on the main
        // thread.
        postLocation(locationObj);
    }

    private void showNoInternetDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("No Internet");
        builder.setMessage("Please connect your device to internet.");
        // The dialog cannot be cancelled, so Retry is the only way out of it.
        builder.setCancelable(false);
        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendLocationIfOnline();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    public void showLocationSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // OK opens the system location settings for a result, and Cancel closes this activity.
        alertDialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
        alertDialog.setPositiveButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, locationSettingsRequestCode);
            }
        });
        alertDialog.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from settings the providers are checked again. If they are still off, only a
        // toast appears and no send happens.
        if (requestCode == locationSettingsRequestCode) {
            if (isLocationProviderDisabled()) {
                Toast.makeText(context, "Please go to settings and enable location.", Toast.LENGTH_LONG).show();
            } else {
                sendLocationIfOnline();
            }
        }
    }

    private class SendLocationTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            // This returns as soon as the request is queued, so the progress dialog closes before
            // the server replies.
            sendLocation();
            return "Success";
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(Share2Campaign.this);
            progressDialog.setMessage("Getting all cities..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {

            // doInBackground only ever returns "Success", so the dialog is dismissed on every run.
            if (result.equals("Success")) {
                progressDialog.dismiss();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        if (location == null) {
            return;
        }
        lastLocation = location;
        latitude = lastLocation.getLatitude();
        longitude = lastLocation.getLongitude();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void postLocation(JSONObject jsonObject) {
        // One queue serves every send of this screen.
        if (requestQueue == null) {
            // The queue is created on the first send and kept for later ones.
            requestQueue = Volley.newRequestQueue(Share2Campaign.this);
        }

        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                MyApp.getInstance().serverUrl + apiPath, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    int status = response.getInt("status");
                    if (status == 200) {
                        // getJSONArray throws JSONException when the key is missing or is not an
                        // array, and the catch below logs that case.
                        if (response.getJSONArray("bu_list") != null) {
                            if (response.getJSONArray("bu_list").length() > 0) {

                                Log.d("testResponse", response.getJSONArray("bu_list").toString());
                                JSONArray listOfCities = response.getJSONArray("bu_list");
                                for (int i = 0; i < listOfCities.length(); i++) {
                                    // bu_id_list is read at the same index as bu_list, so both
                                    // arrays must be at least as long. For example, bu_list
                                    // ["X","Y"] and bu_id_list ["7","9"] give buIds [7, 9] and
                                    // buNames [X, Y].
                                    String id = (String) response.getJSONArray("bu_id_list").get(i);
                                    String name = (String) response.getJSONArray("bu_list").get(i);
                                    buIds.add(id);
                                    buNames.add(name);
                                }
                                // Each successful reply attaches a fresh adapter over the lists
                                // filled so far.
                                recyclerView.setAdapter(new CampaignNamesAdapter());
                            }
                        }
                    } else {
                        Log.d("testResponse", response.getJSONObject("errors").toString());
                        Toast.makeText(context, "Oops! Something went wrong...", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // NoConnectionError is a subclass of NetworkError in Volley, so it must be tested
                // before NetworkError to get its own message. An error matching none of these
                // types shows no toast.
                if (error instanceof TimeoutError) {
                    Toast.makeText(context, "Connection timeout, please try again later.", Toast.LENGTH_LONG).show();
                } else if (error instanceof NoConnectionError) {
                    Toast.makeText(context, "Unable to reach server, please check server url and retry.", Toast.LENGTH_LONG).show();
                } else if (error instanceof AuthFailureError) {
                    Toast.makeText(context, "Connection authentication error, please try again later.", Toast.LENGTH_LONG).show();
                } else if (error instanceof ServerError) {
                    Toast.makeText(context, "Connection server error, please try again later.", Toast.LENGTH_LONG).show();
                } else if (error instanceof NetworkError) {
                    Toast.makeText(context, "Connection network error, please try again later.", Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(context, "Connection parse error, please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // A 120000 ms timeout with 0 retries and a backoff multiplier of 1 means a single attempt
        // that may wait up to two minutes.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                1));
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without the fine-location permission, lastLocation keeps whatever onLocationChanged last
        // set, which is null if it has not run.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        // Coordinates are copied only when locationRequest has been set and a fix is known.
        if (locationRequest != null && lastLocation != null) {
            // Assign the new location
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }

        // With the providers off, the settings dialog is shown and sending waits for
        // onActivityResult.
        if (isLocationProviderDisabled()) {
            showLocationSettingsDialog();
        } else {
            sendLocationIfOnline();
        }
    }

    /**
     * One row a campaign name of the reply.
     */
    private class CampaignNamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The root of simple_list_item_1 is a TextView, which is what lets onBindViewHolder
            // cast itemView.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(buNames.get(position));
        }

        @Override
        public int getItemCount() {
            return buNames.size();
        }
    }

}
