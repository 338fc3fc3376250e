package com.talredex.Mirivex.Calendar.Activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/**
 * An event's details, from the extras the events list gives (Title, EventDay, EventDate,
 * EventTime, EventAllDay, EventTimeOverride, EventEnd{Day,Date,Time}, EventLocation, Des, Link).
 */
public class CalendarDetails extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.calendar_details);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, because getExtras() is null otherwise.
        show(R.id.calendar_details_date, extras.getString("EventDay") + ", " + extras.getString("EventDate"));
        // the list's time rule: an override, then all day ("3": no time), then the time
        String override = extras.getString("EventTimeOverride", "");
        String allDay = extras.getString("EventAllDay", "");
        // An override of 2 characters or fewer is ignored. An allday of "3" gives an empty time,
        // which hides the time row.
        String time = override.length() > 2 ? override : "3".equals(allDay) ? "" : "1".equals(allDay)
                ? getString(R.string.all_day) : extras.getString("EventTime");
        show(R.id.calendar_details_time, time);
        // Without EventEndDate the end row is left as the layout has it.
        if (extras.containsKey("EventEndDate")) {
            show(R.id.calendar_details_end, getString(R.string.calendar_ends) + " " + extras.getString("EventEndDay")
                    + ", " + extras.getString("EventEndDate") + " " + extras.getString("EventEndTime"));
        }
        show(R.id.calendar_details_location, extras.getString("EventLocation"));
        show(R.id.calendar_details_description, extras.getString("Des"));
        show(R.id.calendar_details_link, extras.getString("Link"));
    }

    /** Shows the text in the view, or hides the view when there is none. */
    private void show(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
        // Null or empty text hides the view, so missing extras leave no blank rows.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
