/*
 * Builds a help screen of question-and-answer groups. The constructor fills the fixed question
 * list and every answer array. onCreate then walks the questions in order, copies the matching
 * array into currentAnswers through loadAnswers, and stores that list under its question in an
 * insertion-ordered map. The question list and the map feed a GroupedListAdapter shown in an
 * expandable list, where one child row opens a web page. Both the back key and the toolbar home
 * button finish the activity with the same slide transition.
 */
package com.lanrino.roadbouncesocial.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.adapter.GroupedListAdapter;

import com.lanrino.roadbouncesocial.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AppCompatActivity {

    /**
     * Group order on screen follows this list; the constructor adds its seven entries before
     * onCreate runs.
     */
    List<String> questions = new ArrayList<>();
    /**
     * Scratch slot written by loadAnswers and read straight after in onCreate; each call replaces
     * it with a new list, so no two map entries share a list.
     */
    List<String> currentAnswers;
    Map<String,List<String>> answersByQuestion;

    String[] howToUseAnswers;
    String[] howItWorksAnswers;
    String[] whyUseAnswers;
    String[] motorbikeAnswers;
    String[] roughnessAnswers;
    String[] bumpAnswers;
    String[] defaultAnswers;

    ExpandableListView expandableListView;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.open_main, R.anim.close_next);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help2);



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A LinkedHashMap keeps the questions in insertion order, matching the questions list that
        // the adapter also receives.
        answersByQuestion = new LinkedHashMap<>();

        // Questions are matched by exact text, so a question edited in the constructor but not in
        // these literals falls through to defaultAnswers; the seventh question matches no branch
        // and gets defaultAnswers this way.
        for (String question : questions) {

            if (question.equals("How do I use ValroBex for Automatic Pothole Tracking?")) {
                loadAnswers(howToUseAnswers);
            } else if (question.equals("How does ValroBex work?")) {
                loadAnswers(howItWorksAnswers);
            } else if (question.equals("Why should I use ValroBex?")) {
                loadAnswers(whyUseAnswers);
            } else if (question.equals("Can I use this App while driving a motorbike or walking?")) {
                loadAnswers(motorbikeAnswers);
            } else if (question.equals("What does it mean by Good/Average/Poor percentages of a road?")) {
                loadAnswers(roughnessAnswers);
            } else if (question.equals("I just went through a Bump but the App still shows Road as ‘Good’")) {
                loadAnswers(bumpAnswers);
            } else {
                loadAnswers(defaultAnswers);
            }

            // Must follow loadAnswers for the same question, because currentAnswers is overwritten
            // on the next pass.
            answersByQuestion.put(question, currentAnswers);
        }


        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView1);

        final ExpandableListAdapter adapter = new GroupedListAdapter(HelpActivity.this, questions, answersByQuestion);

        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final String selected = (String) adapter.getChild( groupPosition, childPosition);

                // the second answer of the first question holds the video link
                if( groupPosition == 0 && childPosition == 1){

                    String url = "http://intro.roadservice.example";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

                // Returning true marks every child click as handled, including those that open
                // nothing.
                return true;
            }
        });

        MyApp.getInstance().logEvent("HelpActivity", "Help Activity", "Help and faqs", "Help_Screen");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.open_main, R.anim.close_next);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Copies the array into a fresh ArrayList; a null array would throw here, so each answer array
     * must be assigned before onCreate runs.
     */
    private void loadAnswers(String[] answers) {

        currentAnswers = new ArrayList<>();

        for (String answer : answers) {

            currentAnswers.add(answer);
        }
    }


    /**
     * Runs at instantiation, before onCreate, which is why onCreate can rely on the questions and
     * all answer arrays being filled.
     */
    public HelpActivity() {

        this.questions.add("How do I use ValroBex for Automatic Pothole Tracking?");
        this.questions.add("How does ValroBex work?");
        this.questions.add("Why should I use ValroBex?");
        this.questions.add("Can I use this App while driving a motorbike or walking?");
        this.questions.add("What does it mean by Good/Average/Poor percentages of a road?");
        this.questions.add("I just went through a Bump but the App still shows Road as ‘Good’");
        this.questions.add("I think my App is showing wrong results?");

        howToUseAnswers = new String[]{"Pretty Simple.\n1.Start a recording using ‘New Map’ button.\n2.Keep the phone on Dashboard of your car and Start driving.\n3.Press the Stop button when done, Share your results with the world!", "Check out this small video to see ValroBex Pothole Tracking in action:\nhttp://intro.roadservice.example"};
        howItWorksAnswers = new String[]{"ValroBex calculates vibrations at Car Dashboard, maps them with GPS readings and calculates road roughness index for every 100 meters."};
        whyUseAnswers = new String[]{"Measurement of road condition, comparing different roads, cars or speeds for research purpose, reporting interesting roads on social media, Enterprise systems to monitor road networks and reduce maintenance costs"};
        motorbikeAnswers = new String[]{"Sorry. ValroBex is currently supported only in cars. You need to place the phone on Dashboard-center of car for obtaining reliable, repeatable results."};
        roughnessAnswers = new String[]{"ValroBex derives a road roughness index for every 100 meter of road stretch as per International Roughness Index calculation.\nThis index is then analyzed and categorized into Good/Average/Poor sections of the Road.\nFinal report shows cumulative % of the road you just tested."};
        bumpAnswers = new String[]{"The Good/Average/Poor categorization of the Road sections is per 100 meter.\nIt's possible that the single bump was not enough to mark the 100 meter section as Poor."};
        defaultAnswers = new String[]{"Please verify following and try again:\n \n- Mobile Phone Device:\nThis App needs certain sensors on your phone to be available. If those sensors are missing, you will get an error saying so.\nThe App needs to have ‘Location’ access and your phone needs to have Location enabled for us to determine speed of your car.\n \n- Vehicle:\nPlease use the App in a Car only. Using the App on Bike/Running will produce wrong results.\nThe App works in nearly all common vehicle body types (small, sedan, SUV etc). Make sure that the vehicle you are using does not have an uncommon body frame (e.g. Tractor).\n \n- Usage:\nUse the App in Car by placing the phone on your Dash-center, laying down on flat surface (If the Dash of your car is slippery, try putting a piece of cloth below the phone).\nDon’t pick up the phone during a reading except for stopping the recording.\n \n- Problems and Support:\nThis is a free App, which is not actively supported by the developer.\nHowever, if you are facing a problem, we would love to hear from you and provide you a solution.\nPlease add a comment for our App and we will keep you posted.\nIf you like the App, please rate us on playstore to build our reputation."};
    }
}
