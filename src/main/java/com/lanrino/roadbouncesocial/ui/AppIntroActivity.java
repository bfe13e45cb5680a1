/*
 * Runs a five-slide swipeable introduction with a row of dot indicators and Skip and Next buttons,
 * then opens the trip options screen and finishes. The slide layout array sets the adapter's page
 * count, the number of dots and the last-page check, so a new slide needs its layout there and
 * matching entries in both dot color arrays. The page change listener redraws the dots and, on the
 * last slide, relabels Next and hides Skip. Next on the last slide and Skip on any other slide
 * both lead to launchTripOptions.
 */
package com.lanrino.roadbouncesocial.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.PagerAdapter;

import com.lanrino.roadbouncesocial.R;

public class AppIntroActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * Rebuilt on each addBottomDots call.
     */
    private TextView[] dots;
    private Button skipButton, nextButton;
    private int[] slideLayouts;
    private IntroPagerAdapter adapter;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Not called for the initial page, which is why onCreate draws the first row of dots
        // itself.
        public void onPageSelected(int position) {
            addBottomDots(position);

            // With five slides the last index is 4: Next gets the start label and Skip is removed
            // from the layout.
            if (position == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    private void makeStatusBarTransparent() {
        // setStatusBarColor exists from API 21 on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // This flag lets the window paint the status bar, which setStatusBarColor needs to
            // take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void launchTripOptions() {
        startActivity(new Intent(AppIntroActivity.this, TripOptionActivity.class));
        // Finishing removes the intro from the back stack, so back from the trip options does not
        // return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final View decorView = getWindow().getDecorView();
            // Lays the content out under the status bar, so with the transparent status bar color
            // the slides show through it.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_app_intro);

        viewPager = findViewById(R.id.view_pager);
        dotsLayout = findViewById(R.id.layoutDots);
        skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);

        // layouts of all welcome sliders
        slideLayouts = new int[]{
                R.layout.intro_slide_1,
                R.layout.intro_slide_2,
                R.layout.intro_slide_3,
                R.layout.intro_slide_4,
                R.layout.intro_slide_5
        };

        // adding bottom dots
        addBottomDots(0);

        // making notification bar transparent
        makeStatusBarTransparent();

        adapter = new IntroPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTripOptions();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checking for last page
                // if last page the trip options screen will be launched
                int current = getNextPage(1);
                // Example: on slide index 3 the next index is 4, below 5, so the pager moves; on
                // index 4 it is 5, equal to the count, so the trip options open.
                if (current < slideLayouts.length) {
                    // move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    launchTripOptions();
                }
            }
        });
    }

    /**
     * Recreates every dot on each call instead of recoloring them: all dots take the inactive
     * color at the current slide's index, then the current dot takes the active color at that
     * index, so both color arrays need at least one entry per slide.
     */
    private void addBottomDots(int currentSlidePosition) {
        dots = new TextView[slideLayouts.length];

        int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
        int[] inActiveColors = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inActiveColors[currentSlidePosition]);
            dotsLayout.addView(dots[i]);
        }

        // Guards the index only against an empty slide array.
        if (dots.length > 0)
            dots[currentSlidePosition].setTextColor(activeColors[currentSlidePosition]);
    }

    private int getNextPage(int offset) {
        // No bounds check; the caller compares the result with the slide count.
        return viewPager.getCurrentItem() + offset;
    }

    /**
     * View pager adapter
     */
    public class IntroPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        public IntroPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh view is inflated on each call and returned as its own key, which matches the
            // identity check in isViewFromObject.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching (false) and then added explicitly, so the pager's
            // container holds the view only through this call.
            View view = inflater.inflate(slideLayouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Removes the view added in instantiateItem; it is inflated again if the page comes
            // back.
            container.removeView(view);
        }
    }
}
