/*
 * Lays out one month as a 6-by-7 grid of day buttons for a RecyclerView, with Sunday first, and
 * tracks which day is highlighted. The constructor builds every CalendarCell up front from a
 * MonthDisplayHelper and the supplied event counts. onBindViewHolder then maps each adapter
 * position to a cell and styles its button. Highlighting is a gray background on the button's
 * parent layout, and currentActiveButton holds the one highlighted button; bind logic and click
 * handlers share it, so selecting a new day clears the old one. Clicks on in-month days are
 * reported through OnCalendarCellClicked.
 */
package com.talredex.Mirivex.Calendar.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.MonthDisplayHelper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Calendar.Model.DayEventCount;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class CalendarViewAdapter extends RecyclerView.Adapter<CalendarViewAdapter.RecyclerViewHolder> {
    private MonthDisplayHelper helper;
    /**
     * Six rows of seven days cover any month; the grid is filled once in initCells and read by
     * position in onBindViewHolder.
     */
    private CalendarCell[][] cells = new CalendarCell[6][7];
    private List<DayEventCount> dayEventCounts;
    private Calendar calendar = Calendar.getInstance();
    private int imageWidth;
    private int screenWidth;
    private int screenHeight;
    /**
     * today is captured from the clock before calendar is moved; requiredDate is the requested
     * date at midnight and marks the day to highlight on bind.
     */
    private Date today;
    private Date requiredDate;
    private int grayColor = Color.parseColor("#EBEBF0");
    private OnCalendarCellClicked listener;
    /**
     * Button whose parent layout carries the gray highlight, or null when none; each new highlight
     * first clears this one, so at most one is shown.
     */
    private Button currentActiveButton;
    private int currentMonth;

    public CalendarViewAdapter(Context context, Date date, List<DayEventCount> dayEventCounts, OnCalendarCellClicked listener,int month) {
        this.currentMonth = month;
        // Read before setTime below, so it holds the current moment rather than the requested
        // date.
        today = calendar.getTime();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        requiredDate = calendar.getTime();
        this.dayEventCounts = dayEventCounts;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Each cell is one seventh of the display width, e.g. 1080 px gives 154 px cells.
        imageWidth = screenWidth / 7;
        // Built after calendar is set to the requested date, so the grid shows that date's month;
        // initCells then reuses calendar by changing only its day and time fields.
        helper = new MonthDisplayHelper(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), Calendar.SUNDAY);
        initCells();
        this.listener = listener;
        currentActiveButton = null;
    }

    private void initCells() {
        for (int row = 0; row < cells.length; row++) {
            int[] rowDays = helper.getDigitsForRow(row);
            for (int col = 0; col < rowDays.length; col++) {
                // Only in-month cells get a Date; days from neighbouring months keep date null,
                // which later leaves them without a click handler and without today or selected
                // highlighting.
                if (helper.isWithinCurrentMonth(row, col)) {
                    cells[row][col] = new CalendarCell(rowDays[col], true);
                    calendar.set(Calendar.DAY_OF_MONTH, cells[row][col].day);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    cells[row][col].date = calendar.getTime();
                    // Event counts are matched by day of month only, so a count dated the 14th
                    // marks the cell for day 14; the first match is enough to set the flag.
                    for (DayEventCount dayEventCount : dayEventCounts) {
                        Calendar dayEventCountCalender = Calendar.getInstance();
                        dayEventCountCalender.setTime(dayEventCount.getDate());
                        int dayOfMonth = dayEventCountCalender.get(Calendar.DAY_OF_MONTH);
                        if (dayOfMonth == calendar.get(Calendar.DAY_OF_MONTH)) {
                            cells[row][col].isEventsAvaliable = true;
                            break;
                        }
                    }
                } else {
                    cells[row][col] = new CalendarCell(rowDays[col]);
                }
            }
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The button sits inside a LinearLayout so the highlight can be painted on the parent
        // behind it.
        LinearLayout layout = new LinearLayout(parent.getContext());
        Button button = new Button(parent.getContext());
        button.setId(R.id.button);
        layout.addView(button);
        return new RecyclerViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        final Button button = holder.button;
        button.setId(R.id.calendar_btn_cell);
        // Positions run row by row, e.g. position 15 is row 2, column 1.
        int row = position / 7;
        int col = position % 7;
        CalendarCell cell = cells[row][col];
        button.setText(String.valueOf(cell.day));
        button.setTag(cell);
        Timber.d("position: " + position + " cell: " + cell.toString());
        button.setTextColor(cell.isThisMonth ? Color.BLACK : Color.WHITE);

        if (cell.date != null) {
            button.setOnClickListener(view -> {
                CalendarCell tmpCell = (CalendarCell) view.getTag();
                // Clears the previous highlight before reporting the click and moving the
                // highlight to this button.
                if (currentActiveButton != null) {
                    ((View) currentActiveButton.getParent()).setBackgroundColor(Color.TRANSPARENT);
                }
                listener.onCalendarCellClicked(tmpCell.date);
                currentActiveButton = button;
                ((View) currentActiveButton.getParent()).setBackgroundColor(grayColor);
            });
        }
        ((View) button.getParent()).setBackgroundColor(Color.TRANSPARENT);
        button.setBackgroundResource(R.drawable.cell_bg);

        // isEventsAvaliable is only set on in-month cells, so cell.date is non-null in this
        // branch.
        if (cell.isEventsAvaliable) {
            button.setBackgroundResource(R.drawable.cell_bg1);
            // Today is matched by day and month, not year, and only takes the highlight if no
            // other button holds it.
            if (cell.date.getDate() == today.getDate() &&
                    cell.date.getMonth() == today.getMonth()) {
                button.setBackgroundResource(R.drawable.current_day1);
                if (currentActiveButton == null) {
                    ((View) button.getParent()).setBackgroundColor(grayColor);
                    currentActiveButton = button;
                }
            }
        } else {
            if (cell.date != null && cell.date.getDate() == today.getDate() &&
                    cell.date.getMonth() == today.getMonth()) {
                button.setBackgroundResource(R.drawable.current_day);
                if (currentActiveButton == null) {
                    ((View) button.getParent()).setBackgroundColor(grayColor);
                    currentActiveButton = button;
                }
            }
        }

        // Day of month is enough here because every dated cell belongs to the requested date's
        // month; this match overrides the today highlight by clearing whatever was active.
        if (cell.date != null && cell.date.getDate() == requiredDate.getDate()) {
            if (currentActiveButton != null)
                ((View) currentActiveButton.getParent()).setBackgroundColor(Color.TRANSPARENT);
            ((View) button.getParent()).setBackgroundColor(grayColor);
            currentActiveButton = button;

        }
    }

    @Override
    public int getItemCount() {
        // A sixth row is shown only when it starts with a day of this month, e.g. a 31-day month
        // starting on Saturday puts the 30th at row 5, column 0, giving 42 cells; otherwise 35.
        if (cells[5][0].isThisMonth) {
            return 42;
        } else {
            return 35;
        }
    }

    class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.button);
            button.setPadding(0, 0, 0, Utils.dipConverter(button.getContext(), 2));
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.measure(screenWidth, screenHeight);
            button.setTextSize(12);
            // Cell height steps down from 160 to 40 px by the density flags, checked from highest
            // to lowest; width stays one seventh of the screen.
            if (ApplicationController.densityDpi > 480) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 160));
            } else if (ApplicationController.isXXHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 120));
            } else if (ApplicationController.isXHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 80));
            } else if (ApplicationController.isHighResolution) {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 60));
            } else {
                button.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, 40));
            }
        }
    }

    /**
     * day is the number shown; date is set only for in-month cells, at midnight of that day.
     */
    private class CalendarCell {
        public int day;
        public Date date;
        private boolean isThisMonth;
        private boolean isEventsAvaliable;

        private CalendarCell(int day, boolean isThisMonth) {
            this.day = day;
            this.isThisMonth = isThisMonth;
        }

        private CalendarCell(int day) {
            this.day = day;
            this.isThisMonth = false;
        }

        @Override
        public String toString() {
            return "day: " + day + " date: " + date + " isThisMonth: " + isThisMonth + " isEnvetAvailable: " + isEventsAvaliable;
        }
    }

    public interface OnCalendarCellClicked {
        /**
         * Receives the clicked cell's date at midnight.
         */
        void onCalendarCellClicked(Date date);
    }


}
