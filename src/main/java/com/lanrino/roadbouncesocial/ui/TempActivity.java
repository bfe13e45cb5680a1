/*
 * Builds its whole screen in code. onCreate reads the two string arrays, gives every row the same
 * bell icon, and makes a ListView with the adapter the content view.
 */
package com.lanrino.roadbouncesocial.ui;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.ReminderListAdapter;

import com.lanrino.roadbouncesocial.R;

/**
 * Test page from the main menu: a list of reminders, each with a title, a detail and a bell that
 * ReminderListAdapter toggles on a tap. The rows come from the app's resources.
 */
public class TempActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = getResources().getStringArray(R.array.reminder_titles);
        String[] details = getResources().getStringArray(R.array.reminder_details);
        // Sized from titles, so the icon array lines up with titles by index.
        Integer[] iconIds = new Integer[titles.length];
        for (int i = 0; i < iconIds.length; i++) {
            iconIds[i] = R.drawable.ic_baseline_notifications_24px;
        }
        // No layout file is inflated; this ListView is the entire content view.
        ListView listView = new ListView(this);
        listView.setAdapter(new ReminderListAdapter(this, titles, details, iconIds));
        setContentView(listView);
    }
}
