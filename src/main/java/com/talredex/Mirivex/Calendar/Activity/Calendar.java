package com.talredex.Mirivex.Calendar.Activity;

import android.os.Bundle;
import android.view.View;

import com.talredex.Mirivex.Calendar.Fragments.CalendarListFragment;
import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;

/**
 * The calendar module's screen: its events list (CalendarListFragment, which reads this screen's
 * extras as its arguments: ModuleID, Title, Param, isDistrict, categoryId, redirect_detail). The
 * top bar's right control, shown by the list, opens the categories (the schools in a district app).
 */
public class Calendar extends BaseFrameActivity {

    private CalendarListFragment listFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.calendar_main);
        // Kept hidden until the list shows it, so a module without categories has no right
        // control.
        forwardTextView.setVisibility(View.GONE);
        listFragment = new CalendarListFragment();
        // The fragment reads these extras as its arguments; an empty bundle lets it skip a null
        // check when the screen opens without extras.
        listFragment.setArguments(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.calendar_main_layout, listFragment).commit();
    }

    /** The module has categories: the right control (which the list shows without text) reads "Categories". */
    public void setCategories(ArrayList<Category> categories) {
        forwardTextView.setHint(R.string.categories);
        // Giving the hint the text colour makes "Categories" look like normal text. The hint shows
        // only while the view has no text.
        forwardTextView.setHintTextColor(forwardTextView.getCurrentTextColor());
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        // The list owns the categories flow, so the press goes to it.
        listFragment.onForwardButtonPressed(v);
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        listFragment.onNoDataDialogOKClicked();
    }
}
