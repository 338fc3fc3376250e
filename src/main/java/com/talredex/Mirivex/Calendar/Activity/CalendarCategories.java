/*
 * Shows the parcelled categories from the intent as a list of ticked-or-not names, and the top
 * bar's forward control turns the ticked rows back into category ids for the caller. Row positions
 * match indexes into categories because the names are added in the same order, and both methods
 * rely on that.
 */
package com.talredex.Mirivex.Calendar.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Calendar.Model.Category;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the categories whose events the list shows (extra "categories"), each with a check;
 * "Done" returns RESULT_OK with "categoryId": the ticked ids, comma-separated, or null for all.
 */
public class CalendarCategories extends BaseFrameActivity {

    private ListView list;
    private List<Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categories = getIntent().getParcelableArrayListExtra("categories");
        // A missing extra gives an empty list, so the loops and the adapter still work.
        if (categories == null) {
            categories = new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        setContentPane(list);
        forwardTextView.setText("Done");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        List<String> chosen = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            if (list.isItemChecked(i)) {
                chosen.add(categories.get(i).getId());
            }
        }
        // For example, with rows a (id 4), b (id 7) and c (id 9) and both a and c ticked,
        // categoryId is "4,9"; with none ticked it is null.
        setResult(RESULT_OK, new Intent().putExtra("categoryId", chosen.isEmpty() ? null : TextUtils.join(",", chosen)));
        finish();
    }
}
