/*
 * Builds test data through the app's own TripDatabase and runs the campaign server around each
 * test. saveTrip inserts a trip, its segment rows and the derived ranges, then completes it, so
 * the trip reads like a finished recording to every screen and service. Rows are numbered from 1
 * in the order given.
 */
package com.lanrino.roadbouncesocial;

import android.content.Context;

import app.model.SegmentRecord;
import app.model.Trip;
import app.util.RangeCalculator;
import app.valrobex.db.TripDatabase;

import com.lanrino.roadbouncesocial.ui.MyApp;

import org.junit.rules.ExternalResource;

import stubs.CampaignServer;

/**
 * Trips saved through the app's own database code, as TripService saves a finished recording.
 */
final class Fixtures {

    private Fixtures() {
    }

    /**
     * The campaign server stand-in, up for each test with MyApp.serverUrl pointed at it.
     */
    static ExternalResource campaignServer() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                // The value start returns becomes serverUrl, so the app's requests go to this
                // server; after() stops it.
                MyApp.getInstance().serverUrl = CampaignServer.start(0);
            }

            @Override
            protected void after() {
                CampaignServer.stop();
            }
        };
    }

    /**
     * Saves a completed trip recorded at date ("yyyy-MM-dd HH:mm:ss") in country (null for none),
     * one 100 m segment a row of {startLat, startLong, endLat, endLong, bi}, with the ranges the
     * service works out from the highest bi; returns the trip's id.
     */
    static String saveTrip(Context context, String name, String date, String country, double[]... segments) {
        TripDatabase db = new TripDatabase(context);
        String tripId = db.insertTrip(new Trip("", name, "0", "00:00:00", date));
        double max = 0;
        for (int i = 0; i < segments.length; i++) {
            double[] s = segments[i];
            // A bi of 9999 is left out of the maximum; rows with 100, 9999 and 500 give 500.
            max = Math.max(max, s[4] == 9999 ? 0 : s[4]);
            // SegmentRecord takes both latitudes before both longitudes, hence the order s[0],
            // s[2], s[1], s[3]. The bi is stored with two decimals, for example "3000.00".
            db.insertBiResult(new SegmentRecord(tripId, "AccelerometerZ", String.format("%.2f", s[4]), "100.0",
                    Double.toString(s[0]), Double.toString(s[2]), Double.toString(s[1]), Double.toString(s[3]),
                    40, i + 1, "0/" + (i + 1) * 100, 0, date));
        }
        // The ranges come from the highest bi; the excellent range copies good and the bad range
        // copies average.
        Trip ranges = new RangeCalculator(280, 2000, 410, 2800).computeTripRanges((int) max);
        Trip trip = new Trip();
        trip.setId(tripId);
        trip.setGoodRange(ranges.getGoodRange());
        trip.setExcellentRange(ranges.getGoodRange());
        trip.setAvgRange(ranges.getAvgRange());
        trip.setBadRange(ranges.getAvgRange());
        db.updateTripRanges(trip);
        // Distance is 0.1 per 100 m row, so three rows give "0.3".
        db.completeTrip(true, tripId, Float.toString(segments.length / 10f), "00:05:00");
        if (country != null) {
            db.setTripCountry(tripId, country);
        }
        return tripId;
    }
}
