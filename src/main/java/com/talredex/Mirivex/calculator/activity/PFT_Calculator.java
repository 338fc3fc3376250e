/*
 * Builds one input row per event of the downloaded fitness test. When the top bar's Calculate
 * button is pressed, it scores every row and shows each row's points and the total against the
 * best possible sum. onGsonReceived stores the parsed test, inflates the rows in event order and
 * only then shows the button. onForwardButtonPressed relies on rows and test.events sharing that
 * order and reads event i for row i.
 */
package com.talredex.Mirivex.calculator.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Physical fitness test calculator: the user types a result for each event of the PFT feed, and
 * Calculate scores each one by the feed's rule, points = offset + perUnit * result, kept between 0
 * and the event's max, and adds them up. An empty or unreadable result is refused.
 * Feed: {"events":[{"name":"","unit":"","offset":0,"perUnit":0,"max":0}]}
 */
public class PFT_Calculator extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class FitnessTest {
        List<Event> events;
    }

    static class Event {
        String name;
        String unit;
        double offset;
        double perUnit;
        int max;
    }

    /**
     * Holds the row views in event order, so index i here is event i of test.events.
     */
    private final List<View> rows = new ArrayList<>();
    private FitnessTest test;
    private TextView total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.calculator_pft_main);
        total = (TextView) findViewById(R.id.calculator_pft_total);
        downloadFeed("PFT", Utils.buildFeedUrl(this, R.string.pftCalculatorFeed), FitnessTest.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        test = (FitnessTest) model;
        if (!hasRows(test == null ? null : test.events, httpStatus)) {
            return;
        }
        LinearLayout events = (LinearLayout) findViewById(R.id.calculator_pft_events);
        for (Event event : test.events) {
            View row = LayoutInflater.from(this).inflate(R.layout.calculator_pft_row, events, false);
            ((TextView) row.findViewById(R.id.calculator_pft_event)).setText(event.name + " (" + event.unit + ")");
            events.addView(row);
            rows.add(row);
        }
        forwardTextView.setText("Calculate");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        // Returns when the button is pressed before the feed has arrived or when the feed gave no
        // events, since there is nothing to score.
        if (test == null || rows.isEmpty()) {
            return;
        }
        int sum = 0;
        int most = 0;
        int[] points = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Event event = test.events.get(i);
            String typed = ((TextView) rows.get(i).findViewById(R.id.calculator_pft_value)).getText().toString().trim();
            double result;
            try {
                // Double.parseDouble throws on an empty or non-numeric entry, which includes the
                // empty string that trim leaves from blank input.
                result = Double.parseDouble(typed);
            } catch (NumberFormatException e) {
                // Stopping at the first bad entry clears the total and leaves every row's shown
                // points as they were, because points are written only in the second loop.
                total.setText("");
                showToast("Please enter a result for " + event.name);
                return;
            }
            // With offset 10, perUnit 2 and max 100, a result of 30 gives 70 points, 50 gives 110
            // cut down to 100, -10 gives 0, and 30.25 gives 70.5, which Math.round makes 71.
            points[i] = (int) Math.round(Math.max(0, Math.min(event.max, event.offset + event.perUnit * result)));
            sum += points[i];
            // most adds up every event's max, so three events with a max of 100 each give "of 300
            // points".
            most += event.max;
        }
        for (int i = 0; i < rows.size(); i++) {
            ((TextView) rows.get(i).findViewById(R.id.calculator_pft_points)).setText(points[i] + " pts");
        }
        total.setText("Total: " + sum + " of " + most + " points");
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
