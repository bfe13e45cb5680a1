/*
 * Lists the trips shared to one campaign, whose id and name arrive as the extras that MyCampaigns
 * puts on its Intent. LoadTripsTask reads that campaign's trip ids and every stored trip off the
 * main thread, then onPostExecute shows either TripsAdapter or an empty message. The adapter fills
 * each row by matching its trip id against the trips list, and tapping a row opens
 * TripAnalysisActivity for that trip.
 */
package com.lanrino.roadbouncesocial.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Trip;
import app.valrobex.db.TripDatabase;

import com.lanrino.roadbouncesocial.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SharedTripsToCampaigns extends AppCompatActivity {
    private Context context;
    private TripDatabase databaseHelper;
    private String campaignId;
    /**
     * onCreate overwrites this with the campaign_name extra.
     */
    private String campaignName = "";
    private ArrayList<String> tripIds = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> details = new ArrayList<>();
    private ArrayList<String> images = new ArrayList<>();
    /**
     * Holds every trip in the database, not only the shared ones. The adapter looks rows up here
     * by id.
     */
    private ArrayList<Trip> trips = new ArrayList<>();

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Keeps the default back behaviour and only adds the transition animation.
        super.onBackPressed();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new TripDatabase(this);
        setContentView(R.layout.recycler_my_campaign);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.context = this;
        campaignId = getIntent().getStringExtra("campaign_id");
        campaignName = getIntent().getStringExtra("campaign_name");
        // The title changes only for a non-empty name, and otherwise the toolbar keeps its default
        // title.
        if (!campaignName.equals("")) {
            getSupportActionBar().setTitle(campaignName);
        }
        new LoadTripsTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string and formats it as "dd MMM yy". If the input does not
     * parse, it returns an empty string.
     */
    private String formatDate(String dt) {
        String getDate = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = df.parse(dt);

            DateFormat dateNew = new SimpleDateFormat("dd MMM yy");
            getDate = dateNew.format(dt1);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("SharedTripsToCampaigns", "getDate: " + getDate);
        return getDate;
    }

    /**
     * Uses the same input pattern as formatDate, but outputs a 12-hour time: in the default
     * locale, 14:05:00 becomes 02:05 PM. If the input does not parse, it returns an empty string.
     */
    private String formatTime(String dt) {
        String getTime = "";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = df.parse(dt);

            DateFormat time = new SimpleDateFormat("hh:mm aaa");
            getTime = time.format(dt1);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("SharedTripsToCampaigns", "getTime: " + getTime);
        return getTime;
    }


    private class LoadTripsTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            // Column 1 of the campaign rows holds the trip id.
            Cursor data = databaseHelper.getSharedCampaign(campaignId);
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    String tripId = data.getString(1);
                    tripIds.add(tripId);
                    data.moveToNext();
                }
            }
            if (!data.isClosed()) {
                data.close();
            }

            // Clearing first means trips holds exactly one pass over the trip table.
            trips.clear();
            Cursor cursor = databaseHelper.getAllTrips();
            // On an empty cursor, isAfterLast is true right after moveToFirst, so the loop below
            // does not run.
            cursor.moveToFirst();
            Log.d("teest", "updateTripList: Trip Count" + cursor.getCount());

            while (!cursor.isAfterLast()) {
                // Trip columns are looked up by name, unlike the campaign cursor above, which
                // reads by position.
                String tripId = cursor.getString(cursor.getColumnIndex("id"));
                String tripName = cursor.getString(cursor
                        .getColumnIndex("name"));
                String tripDistance = cursor.getString(cursor
                        .getColumnIndex("distance"));
                String startDate = cursor.getString(cursor
                        .getColumnIndex("recordingdate"));
                String time = cursor.getString(cursor
                        .getColumnIndex("time"));

                // The arguments must follow Trip's constructor order of id, name, distance, time,
                // and start date.
                trips.add(new Trip(tripId, tripName, tripDistance, time, startDate));
                cursor.moveToNext();
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }

            return "Success";
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching data..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            // The choice depends only on whether any ids were shared, not on whether they match
            // stored trips.
            if (!tripIds.isEmpty()) {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvMyCampaign);
                recyclerView.setVisibility(View.VISIBLE);
                TripsAdapter mAdapter = new TripsAdapter();
                recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
                // Puts the line_divider drawable between rows, for vertical spacing.
                DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
                itemDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.line_divider));
                recyclerView.addItemDecoration(itemDecoration);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(mAdapter);

                TextView emptyView = (TextView) findViewById(R.id.tvEmpty_view);
                emptyView.setVisibility(View.GONE);
            } else {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvMyCampaign);
                recyclerView.setVisibility(View.GONE);
                TextView emptyView = (TextView) findViewById(R.id.tvEmpty_view);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No Trips Found");
            }

        }
    }

    /**
     * Adapter
     */

    public class TripsAdapter extends RecyclerView.Adapter<TripsAdapter.TripViewHolder> {

        public class TripViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, dateView, timeView, distanceView;
            public LinearLayout cardView;
            public ImageView deleteButton;
            public ImageView editButton;

            public TripViewHolder(View view) {
                super(view);
                cardView = (LinearLayout) view.findViewById(R.id.card_view);
                nameView = (TextView) view.findViewById(R.id.graph_name);
                dateView = (TextView) view.findViewById(R.id.graph_date);
                timeView = (TextView) view.findViewById(R.id.graph_time);
                distanceView = (TextView) view.findViewById(R.id.graph_distance);
                deleteButton = (ImageView) view.findViewById(R.id.imageViewRubbish);
                editButton = (ImageView) view.findViewById(R.id.imageViewEdit);
            }
        }


        @Override
        public void onBindViewHolder(TripViewHolder holder, final int position) {
            // Edit and delete are hidden, so these rows can only be opened, not changed.
            holder.deleteButton.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.GONE);
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured as final. The extras mark the trip as not completed and
                    // not new, and name Campaigns as the parent screen.
                    Intent intent = new Intent(SharedTripsToCampaigns.this,
                            TripAnalysisActivity.class)
                            .putExtra("tripId", tripIds.get(position))
                            .putExtra("isCompleted", 0)
                            .putExtra("isNewTrip", false)
                            .putExtra("parentActivity", "Campaigns");
                    startActivity(intent);
                }
            });

            // Each bind scans every trip for the matching id. If none matches, the row's text
            // views are left unset.
            String tripId = tripIds.get(position);
            for (int j = 0; j < trips.size(); j++) {
                if (tripId.equals(trips.get(j).getId())) {
                    holder.nameView.setText(trips.get(j).getName());
                    holder.dateView.setText(formatDate(trips.get(j).getRecordingDate()));
                    holder.timeView.setText(formatTime(trips.get(j).getRecordingDate()));
                    // A null distance shows "0 Km", and otherwise the value is followed by the
                    // unit, so "12.5" becomes "12.5 Km".
                    if (trips.get(j).getDistance() != null) {
                        holder.distanceView.setText(trips.get(j).getDistance() + " Km");
                    } else {
                        holder.distanceView.setText("0 Km");
                    }
                }
            }
        }

        @Override
        public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_of_graph
                    , parent, false);
            return new TripViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return tripIds.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Giving each position its own view type keeps RecyclerView from reusing one row's
            // holder for another position.
            return position;
        }
    }
}
