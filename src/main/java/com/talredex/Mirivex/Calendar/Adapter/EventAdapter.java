/*
 * Feeds a ListView of calendar events in which date header rows are interleaved with event rows.
 * Header positions are held in insertionPoints, keyed by their position in the combined list.
 * getItemViewType, isEnabled, getCount and getItem all read that map to tell headers from events
 * and to shift event indexes. findSectionCount fills the map by walking items in order, starting
 * from the day before the given date, and opens a new section whenever an event's date is later
 * than the last one seen. add appends new events and rebuilds the map the same way, with shared
 * state guarded by lock.
 */
package com.talredex.Mirivex.Calendar.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Model.Event;
import com.talredex.Mirivex.Common.Activity.BaseActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class EventAdapter extends BaseAdapter {
    private static final String TAG = "EventAdapter";
    /**
     * The two view types; getViewTypeCount returns 2 to match.
     */
    private static final int TYPE_SECTION = 0;
    private static final int TYPE_TEXT = 1;
    private List<Event> items;
    private Activity context;
    private Calendar cal;
    /**
     * Maps a combined-list position to the header date shown there.
     */
    private LinkedHashMap<Integer, Date> insertionPoints = new LinkedHashMap<Integer, Date>();
    /**
     * startDate is the given date at midnight and initializedDate one day earlier; requiredDate
     * holds the latest section date seen so far and is reset to initializedDate before each
     * rebuild.
     */
    private Date startDate;
    private Date initializedDate;
    private Date requiredDate;
    private boolean isShowTime;
    /**
     * Guards items, insertionPoints and requiredDate during the section walk and add.
     */
    private final Object lock = new Object();
    private int bottomBarType;

    public EventAdapter(Context context, List<Event> items, Date date, boolean isShowTime, boolean calendarSectionsNeeded) {

        try {
            this.context = (Activity) context;
            this.items = items;
            this.isShowTime = isShowTime;
            cal = GregorianCalendar.getInstance();
            cal.setTime(date);
            // HOUR 0 with AM_PM AM clears the time to midnight on the 12-hour fields.
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.AM_PM, Calendar.AM);
            startDate = cal.getTime();
            cal.setTime(startDate);
            // Starting one day back means an event at or after midnight on the start day is later
            // than requiredDate and opens the first section.
            cal.add(Calendar.DAY_OF_MONTH, -1);
            initializedDate = cal.getTime();
            requiredDate = cal.getTime();
            if (calendarSectionsNeeded)
                findSectionCount(items, startDate);
            bottomBarType = ApplicationController.getBottomBarLayout(Utils.getUIChoice(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers come only from insertionPoints, so they exist only if the constructor was asked
        // for sections or add has run.
        if (insertionPoints != null && insertionPoints.containsKey(position)) {
            return TYPE_SECTION;
        } else {
            return TYPE_TEXT;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        SimpleDateFormat dateformat;
        SimpleDateFormat dateMonthYear;
        Date date = null;
        switch (type) {
            case TYPE_SECTION:
                // Header rows reuse convertView, which the list passes back only for the same view
                // type.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.calendar_common_header, null);
                }
                RelativeLayout labelLayout = (RelativeLayout) convertView.findViewById(R.id.calendar_common_headers);
                labelLayout.setBackgroundColor(Color.parseColor("#EBEBF0"));
                TextView dayName = (TextView) convertView.findViewById(R.id.common_calendar_DayName);
                TextView eventDate = (TextView) convertView.findViewById(R.id.common_calendar_EventDate);
                date = (Date) getItem(position);
                dateformat = new SimpleDateFormat("EEE");
                dateMonthYear = new SimpleDateFormat("MMM d yyyy");
                if (dayName != null) {
                    dayName.setText(dateformat.format(date));
                }
                if (eventDate != null) {
                    eventDate.setText(dateMonthYear.format(date));
                }
                break;
            case TYPE_TEXT:
                // Event rows are inflated fresh on every call instead of reusing convertView.
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.lazyevents_common_row, null);
                TextView tvEventTitle = (TextView) convertView.findViewById(R.id.lazyevents_commonrow_CalendarEventTitle);
                TextView tvEventLocation = (TextView) convertView.findViewById(R.id.lazyevents_commonrow_CalendarLocation);
                TextView tvEventTime = (TextView) convertView.findViewById(R.id.lazyevents_commonrow_CalendarEventTime);

                Event event = (Event) getItem(position);

                if (getItem(position) != null) {
                    //Set Event Title
                    if (tvEventTitle != null) {
                        if (!TextUtils.isEmpty(event.getTitle())) {
                            tvEventTitle.setVisibility(View.VISIBLE);
                            // Titles longer than 24 characters are cut to 24 plus an ellipsis;
                            // locations below are cut at 28 the same way.
                            if (event.getTitle().length() > 24) {
                                tvEventTitle.setText(event.getTitle().substring(0, 24) + "...");
                            } else
                                tvEventTitle.setText(event.getTitle());
                        } else {
                            tvEventTitle.setVisibility(View.GONE);
                        }

                    }
                    //Set Event Location
                    if (tvEventLocation != null) {
                        if (!TextUtils.isEmpty(event.getLocation())) {
                            tvEventLocation.setVisibility(View.VISIBLE);
                            if (event.getLocation().length() > 28) {
                                tvEventLocation.setText(event.getLocation().substring(0, 28) + "...");

                            } else {
                                tvEventLocation.setText(event.getLocation());
                            }
                            tvEventLocation.setTextColor(Color.parseColor("#AEB0B3"));
                        } else {
                            tvEventLocation.setVisibility(View.GONE);
                        }
                    }
                    //Set Event Time

                    if (isShowTime) {
                        if (tvEventTime != null) {
                            tvEventTime.setVisibility(View.VISIBLE);
                            String timeString = event.getEventTime();
                            String am_pm = "AM";
                            SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa", Locale.US);
                            Date d = null;
                            try {
                                // an empty time or one not in "h:mm a" form is taken as 12:00 PM, so
                                // the row shows the override, all-day or given text below
                                d = sdf.parse(timeString, new ParsePosition(0));
                                if (d == null)
                                    d = sdf.parse("12:00 PM");
                                // getHours gives 0 to 23, and the chain below turns it into a
                                // 12-hour value, e.g. 14 becomes 2 PM, 12 stays 12 PM and 0
                                // becomes 12 AM.
                                int hours = d.getHours();
                                int mins = d.getMinutes();
                                if (hours > 12) {
                                    hours = hours - 12;
                                    am_pm = "PM";
                                } else if (hours == 12) {
                                    am_pm = "PM";
                                } else if (hours == 0) {
                                    hours = 12;
                                } else if (hours >= 12)
                                    am_pm = null;
                                else
                                    am_pm = "AM";

                                // Display priority: an override longer than two characters, then
                                // allday code 3 (blank), then code 1 (the all-day string), then
                                // the computed time.
                                if (event.getEventTimeOverride().length() > 2) {
                                    tvEventTime.setText(event.getEventTimeOverride());
                                } else if (event.getAllday().equalsIgnoreCase("3")) {
                                    tvEventTime.setText("");
                                } else if (event.getAllday().equalsIgnoreCase("1")) {
                                    tvEventTime.setText(context.getResources().getString(R.string.all_day));
                                } else if (hours < 10) {
                                    if (d.getMinutes() == 0) {
                                        tvEventTime.setText(hours + ":" + mins + "0" + " " + am_pm);
                                    } else {
                                        tvEventTime.setText(hours + ":" + (mins < 10 ? "0" : "") + mins + " " + am_pm);
                                    }
                                } else {
                                    tvEventTime.setText(timeString);
                                }
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                            }
                        }
                    }

                } else {
                    tvEventLocation.setText("");
                    tvEventTitle.setText("");
                    tvEventTime.setText("");
                }

                // District builds also show the event's school name.
                if (ApplicationController.isDistrictApp) {
                    TextView tvEventSchoolName = (TextView) convertView.findViewById(R.id.lazyevents_commonrow_CalendarEventSchool);
                    tvEventSchoolName.setText(event.getSchoolName());
                }
                break;
        }
        // The host activity must be a BaseActivity; its getCustomRow has the final say on the
        // returned row view.
        convertView = ((BaseActivity) context).getCustomRow(context, convertView);
        return convertView;
    }


    /**
     * Walks items in list order and compares against the requiredDate field, so the list is
     * expected in ascending date order; after compares whole Date values, time included, and each
     * strictly later date adds one header.
     */
    private int findSectionCount(List<Event> items, Date requiredDate) {
        int totalSections = 0;
        try {
            synchronized (lock) {
                if (items != null) {
                    int n = 0;
                    for (Event item : items) {
                        // Events whose date prints as empty text are skipped and do not count
                        // toward n.
                        if (!item.getDate().toString().isEmpty()) {
                            if (item.getDate().after(this.requiredDate)) {
                                totalSections++;
                                // A header goes at n plus the headers placed before it: with dates
                                // A, A, B the headers land at 0 and 3 and the events at 1, 2 and
                                // 4.
                                insertionPoints.put((n + (totalSections - 1)), item.getDate());
                                this.requiredDate = item.getDate();
                            }
                            n++;
                        }
                    }
                }
                return totalSections;
            }
        } catch (Exception e) {
            // Any exception in the walk returns 0, though headers already put stay in the map.
            return 0;
        }

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are not clickable, which is why areAllItemsEnabled returns false.
        if (insertionPoints != null && insertionPoints.containsKey(position)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // One row per event plus one per header.
        return (items.size() + insertionPoints.size());
    }

    @Override
    public Object getItem(int position) {
        if (insertionPoints != null && insertionPoints.containsKey(position)) {
            return insertionPoints.get(position);
        }
        // Counts headers before position to map it back to an index in items, e.g. position 4 with
        // headers at 0 and 3 reads items[2]; a position past the end yields null.
        int sections = 0;
        for (int i = 0; i < position; i++) {
            if (insertionPoints != null && insertionPoints.containsKey(i)) {
                sections++;
            }
        }
        final int realPosition = position - sections;
        if (realPosition < items.size()) {
            return items.get(realPosition);
        } else {
            return null;
        }
    }

    /**
     * Keeps only new events dated at or after requiredDate, which at this point is the last
     * section date from the previous walk or initializedDate. It skips events that List.contains
     * finds by equals, appends the rest at the end, then rebuilds the header map from scratch.
     */
    public synchronized void add(List<Event> newItems) {
        try {
            synchronized (lock) {
                if (newItems != null && !newItems.isEmpty()) {
                    for (Event e : newItems) {
                        if (e.getDate().compareTo(requiredDate) == 0 || (e.getDate().after(requiredDate))) {
                            if (!items.contains(e)) {
                                Timber.d("Added " + e.getGuid());
                                items.add(e);
                            }
                        }
                    }
                    // Reset before the rebuild so findSectionCount starts from the day before
                    // startDate again instead of the last section date.
                    requiredDate = initializedDate;
                    insertionPoints.clear();
                    findSectionCount(items, startDate);
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            }
        } catch (Exception e) {
        }
    }
}
