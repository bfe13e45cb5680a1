/*
 * Lists saved trips from the trip database in a RecyclerView, with an empty-state text, and
 * handles per-row delete, rename and open actions through the adapter's click callback. onCreate
 * wires up the list, and onResume shows a progress dialog, reloads the trips and dismisses the
 * dialog. The start button first checks that a location provider is on, offering the system
 * location settings if not, and then warns when no calibration value is stored. Both the back key
 * and the toolbar home button go to the trip options screen.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.GraphListAdapter;
import app.valrobex.db.TripDatabase;
import app.model.Trip;
import app.util.AppUtils;
import app.util.CountryUnits;

import com.lanrino.roadbouncesocial.R;

import java.util.ArrayList;
import java.util.Collections;

public class HomeActivity extends AppCompatActivity implements CountryUnits, GraphListAdapter.OnItemClickListener {
    ViewGroup rootLayout;
    private ArrayList<Trip> trips = new ArrayList<>();
    private String newTripName;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter tripAdapter;
    private Context context;
    private TextView emptyView;
    private ProgressDialog progressDialog;
    private boolean navigating = false;
    /**
     * Request code that onActivityResult matches to recognise the return from the location
     * settings screen.
     */
    private int locationRequestCode = 1234;

    private ArrayList<String> ids = new ArrayList<>();

    private TripDatabase tripDatabase;

    public HomeActivity() {
    }



    /**
     * Only warns: a stored value of 0, which is also what is read when none was saved, shows an
     * alert; any other value does nothing.
     */
    private void checkCalibration() {
        float val = (float) AppUtils.loadFromPrefs(this, "variationOnDevice", ValueKind.FLOAT, 0.0f);
        if (val == 0) {
            AppUtils.showAlert("Please before go ahead calibrate your device.", this);
        }
    }

    // true when neither the GPS nor the network location provider is enabled
    private boolean isLocationDisabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider query that throws counts as disabled, so if both queries fail, location is
        // reported as off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return !gps_enabled && !network_enabled;
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        emptyView = (TextView) findViewById(R.id.empty_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //divider line
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Runs before loadTrips while trips is still empty, so the empty view shows at first; the
        // refresh in onResume then sets the correct visibility.
        updateEmptyView();
        loadTrips();
        // The adapter is given this same trips list, so loadTrips and removals change what it
        // shows once it is notified.
        tripAdapter = new GraphListAdapter(trips, this, this);
        recyclerView.setAdapter(tripAdapter);
    }

    private void updateEmptyView() {
        // With 0 trips the list is hidden and the empty text shown; with 1 or more it is the other
        // way round.
        if (trips.size() < 1) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }


    private void loadTrips() {
        // Cleared in place rather than replaced, so the adapter's reference to the list stays
        // valid.
        trips.clear();
        Cursor c = tripDatabase.getAllTrips();
        // On an empty cursor isAfterLast is true right away, so the loop is skipped and trips
        // stays empty.
        c.moveToFirst();
        Log.d("teest","updateTripList: Trip Count"+c.getCount());
        while (!c.isAfterLast()) {
            String id = c.getString(c.getColumnIndex("id"));
            String name = c.getString(c.getColumnIndex("name"));
            String startPoint = c.getString(c.getColumnIndex("startpoint"));
            String endPoint = c.getString(c.getColumnIndex("endpoint"));
            String distance = c.getString(c.getColumnIndex("distance"));
            String recordingDate = c.getString(c.getColumnIndex("recordingdate"));
            String country = c.getString(c.getColumnIndex("country"));
            int isCompleted = c.getInt(c.getColumnIndex("iscompleted"));
            int goodRange = c.getInt(c.getColumnIndex("goodrange"));
            // The fourth constructor argument is always an empty string here.
            trips.add(new Trip(id, name, distance, "", recordingDate,isCompleted,goodRange,startPoint,endPoint,country));
            c.moveToNext();
        }
        if (!c.isClosed()) {
            c.close();
        }
        // Reversed after loading so the row read last from the cursor is shown on top; positions
        // in onItemClick refer to this reversed order.
        Collections.reverse(trips);
    }

    /**
     * Needs progressDialog to be set, which onResume does just before calling this; the dialog is
     * dismissed only after the list is reloaded and redrawn.
     */
    private void refreshTrips() {
        loadTrips();
        updateEmptyView();
        tripAdapter.notifyDataSetChanged();
        progressDialog.dismiss();
    }

    /**
     * Click handler named from the layout; it checks the location state first and looks at
     * calibration only when location is on.
     */
    public void OpenMainActivity(View v) {
        if (!navigating) {

            if (isLocationDisabled()) {
                showLocationDialog();

            } else {
                checkCalibration();
            }

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showLocationDialog() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
        alertDialog.setPositiveButton(context.getResources().getString(R.string.Ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // The return from settings arrives in onActivityResult under
                        // locationRequestCode, where location is checked again.
                        startActivityForResult(intent, locationRequestCode);
                    }
                });

        alertDialog.setNegativeButton(
                context.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the provider state is queried again to decide between the toast
        // and the calibration check.
        if (requestCode == locationRequestCode) {
            if (isLocationDisabled()) {
                Toast.makeText(this,"Please go to settings and enable location.",Toast.LENGTH_SHORT).show();

            } else {
                checkCalibration();
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back does not return to the previous screen: it opens the trip options screen and
        // finishes this one.
        Intent i = new Intent(HomeActivity.this, TripOptionActivity.class);
        startActivity(i);
        finish();

        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, so the database helper exists before anything later in
        // the lifecycle reads trips.
        tripDatabase = new TripDatabase(this);
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_home);

        this.rootLayout = (ViewGroup) findViewById(R.id.home_page_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is the same view as rootLayout; it fades from transparent to opaque over 1000 ms,
        // and setFillAfter keeps it at full alpha afterwards.
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.home_page_layout);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(1000);
        layout.startAnimation(fadeInAnimation);
        setupRecyclerView();

        MyApp.getInstance().logEvent("HomeActivity", "Trip List Activity", "List of trips", "Trip_List_Screen");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onSupportNavigateUp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // A new dialog is made on each resume, and refreshTrips dismisses it on the same thread
        // after reloading.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        refreshTrips();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onItemClick(View v, int position) {
        if(v.getId() == R.id.imageViewRubbish) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete this Ride data?");
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MyApp.getInstance().logEvent("HomeActivity", "item click", "delete trip", "Delete_Trip_Click");
                    // The database row is deleted first and then the in-memory entry at the same
                    // position, so storage and list stay matched; position is the index in the
                    // reversed list captured when the row was tapped.
                    tripDatabase.deleteTripAndResults(trips.get(position).getId());
                    trips.remove(position);
                    tripAdapter.notifyDataSetChanged();
                    updateEmptyView();
                    Toast.makeText(HomeActivity.this, "Deleted successfully", Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();

        } else if(v.getId() == R.id.imageViewEdit) {
            MyApp.getInstance().logEvent("HomeActivity", "item click", "rename trip", "Rename_Trip_Click");
            // The new name is saved later in the dialog callback; this notify runs before the user
            // confirms.
            showRenameDialog(trips.get(position).getId(),position);
            tripAdapter.notifyDataSetChanged();
        }
         else {
            // Opening a saved trip resets the shared calibration value to 0 and stores it through
            // saveTempCalibration before the analysis screen starts.
            MyApp.setCalibrationValue(0);
            AppUtils.saveTempCalibration(context);
            openTripScreen(TripAnalysisActivity.class, trips.get(position));
            MyApp.getInstance().logEvent("HomeActivity", "item click", "Open trip analysis Screen", "Open_Trip_Analysis_Screen");
        }
    }

    public void openTripScreen(Class<?> cls, Trip trip) {
        int is_completed = trip.getCompleted();

        // The target screen gets the trip id, its completion flag, isNewTrip as false and
        // parentActivity as "SavedMaps", which marks it as opened from this list.
        startActivity(new Intent(this, cls).putExtra("tripId",trip.getId()).putExtra("isCompleted",is_completed).putExtra("isNewTrip",false).putExtra("parentActivity","SavedMaps"));
    }


    public void showRenameDialog(String tripId, final int position) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_trip_name, rootLayout,false);
        dialogBuilder.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editTxtTripName);
        dialogBuilder.setTitle("Ride Name");
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                newTripName = editText.getText().toString();
                // An invalid name saves nothing and only shows a toast, and the dialog is not
                // dismissed from this branch; a valid name is written for the trip at position.
                if(AppUtils.isValidName(newTripName)){
                    tripDatabase.setTripName(trips.get(position).getId(),newTripName);
                    // The whole list is reloaded rather than one entry edited, so names and order
                    // come straight from the database.
                    loadTrips();
                    tripAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                } else {
                    showToast("You need to provide a valid name to save this Ride");
                }
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog renameDialog = dialogBuilder.create();
        renameDialog.show();
    }

    //Show Toast shortcut
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
