/*
 * Reads the campaigns that trips were shared to from the local TripDatabase, groups them by
 * campaign, and shows one card per campaign with its image, name and number of trips.
 * LoadCampaignsTask fills the parallel lists off the main thread, and once it finishes,
 * onPostExecute attaches CampaignsAdapter, which reads those same lists. Tapping a card opens
 * SharedTripsToCampaigns for that campaign, and going back leads to TripOptionActivity.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.valrobex.db.TripDatabase;
import app.util.CountryUnits;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.lanrino.roadbouncesocial.R;

import java.util.ArrayList;

public class MyCampaigns extends AppCompatActivity implements CountryUnits {
    private TripDatabase database;
    private Context context;
    /**
     * The five trip lists are parallel: index i of each one describes the same cursor row, so they
     * must be appended together and in the same order.
     */
    private ArrayList<String> tripCampaignIds = new ArrayList<>();
    private ArrayList<String> tripCampaignNames = new ArrayList<>();
    private ArrayList<String> tripNames = new ArrayList<>();
    private ArrayList<String> tripDetails = new ArrayList<>();
    private ArrayList<String> tripImages = new ArrayList<>();

    /**
     * One entry per distinct campaign id, in order of first appearance, with index i matching
     * across these three lists.
     */
    private ArrayList<String> campaignIds = new ArrayList<>();
    private ArrayList<String> campaignNames = new ArrayList<>();
    private ArrayList<String> campaignImages = new ArrayList<>();


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Rather than returning to the previous screen, this starts TripOptionActivity and
        // finishes this one, then sets the transition animation.
        startActivity(new Intent(context, TripOptionActivity.class));
        finish();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The database is created before anything else because the task started at the end of
        // onCreate reads it.
        database = new TripDatabase(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_my_campaign);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // context must be set before the task starts, because execute runs onPreExecute right away
        // and it builds the ProgressDialog with context.
        this.context = this;
        new LoadCampaignsTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private class LoadCampaignsTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            // Columns are read by position, so the query must return name, details, campaign id,
            // campaign name and image at indexes 1 to 5.
            Cursor data = database.getSharedCampaigns();
            if (data != null && data.getCount() > 0) {
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    String name = data.getString(1);
                    String details = data.getString(2);
                    String campaignId = data.getString(3);
                    String campaignName = data.getString(4);
                    String image = data.getString(5);

                    tripCampaignIds.add(campaignId);
                    tripCampaignNames.add(campaignName);
                    tripNames.add(name);
                    tripDetails.add(details);
                    tripImages.add(image);
                    data.moveToNext();
                }
            }
            if (!data.isClosed()) {
                data.close();
            }
            // Collect each campaign once, keeping the first trip's name and image
            for (int i=0; i< tripCampaignIds.size(); i++){
                // contains is a linear search, so grouping costs grows with the square of the row
                // count. For trip ids [A, B, A], campaignIds becomes [A, B], with names and images
                // taken from rows 0 and 1.
                if (!campaignIds.contains(tripCampaignIds.get(i))){
                    campaignIds.add(tripCampaignIds.get(i));
                    campaignNames.add(tripCampaignNames.get(i));
                    campaignImages.add(tripImages.get(i));
                }
            }

            return "Success";
        }


        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Fetching data..");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            super.onPostExecute(result);
            // Either the list or the empty message is shown, never both.
            if (!campaignIds.isEmpty()) {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvMyCampaign);
                recyclerView.setVisibility(View.VISIBLE);
                CampaignsAdapter mAdapter = new CampaignsAdapter();
                // A grid with a span of 1 lays the cards out as a single column.
                recyclerView.setLayoutManager(new GridLayoutManager(context, 1));
                recyclerView.setAdapter(mAdapter);

                TextView emptyView = (TextView) findViewById(R.id.tvEmpty_view);
                emptyView.setVisibility(View.GONE);
            } else {
                RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rvMyCampaign);
                recyclerView.setVisibility(View.GONE);
                TextView emptyView = (TextView) findViewById(R.id.tvEmpty_view);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No Campaigns Yet");
            }

        }
    }

    /**
     * Adapter
     */
    public class CampaignsAdapter extends RecyclerView.Adapter<CampaignsAdapter.CampaignViewHolder> {
        /**
         * Image file names from the database are appended to this base to build the URL that Glide
         * loads.
         */
        String imageBaseUrl = "https://demo.example:8443/RBEAssets/images/";

        public class CampaignViewHolder extends RecyclerView.ViewHolder {
            public TextView campaignNameView, tripCountView;
            RelativeLayout cardLayout;
            ImageView campaignImageView;

            public CampaignViewHolder(View view) {
                super(view);
                campaignNameView = (TextView) view.findViewById(R.id.tvCampaignName_MC);
                tripCountView = (TextView) view.findViewById(R.id.tvTripCount_MC);
                cardLayout = (RelativeLayout) view.findViewById(R.id.rlMyCampaigns);
                campaignImageView = (ImageView) view.findViewById(R.id.ivMyCampaign);
            }
        }


        @Override
        public void onBindViewHolder(CampaignViewHolder holder, final int position) {
            // Glide shows the launcher icon as a placeholder until the image at base plus file
            // name has loaded.
            DrawableTypeRequest<String> load = Glide.with(context)
                    .load(imageBaseUrl + campaignImages.get(position));
            load.placeholder(R.mipmap.ic_launcher);
            load.into(holder.campaignImageView);

            holder.campaignNameView.setText(campaignNames.get(position));

            // The count comes from scanning every trip row for this campaign's id. With trip ids
            // [A, B, A], position 0 (campaign A) gets 2 and position 1 gets 1.
            int tripCount = 0;

            for (int j = 0; j < tripCampaignIds.size(); j++) {
                if (tripCampaignIds.get(j).equals(campaignIds.get(position))) {
                    tripCount++;
                }
            }

            Log.d("MyCampaigns", "trip count: " + tripCount);

            holder.tripCountView.setText(String.valueOf(tripCount));

            // position is captured as final. The click passes the campaign_id and campaign_name
            // extras that SharedTripsToCampaigns reads in its onCreate.
            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, SharedTripsToCampaigns.class);
                    intent.putExtra("campaign_id",campaignIds.get(position));
                    intent.putExtra("campaign_name",campaignNames.get(position));
                    startActivity(intent);
                }
            });
        }

        @Override
        public CampaignViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_my_campaigns
                    , parent, false);
            return new CampaignViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return campaignIds.size();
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
