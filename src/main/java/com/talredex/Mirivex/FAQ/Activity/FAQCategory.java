/*
 * Shows one FAQ feed on two levels with the same activity. Opened without a Category extra, it
 * lists the category names. A tap starts a new instance that carries every extra of this one, plus
 * the tapped name as Category and Title. That instance lists the category's questions, each
 * followed by its answer. Both levels download the same Url; only the chosen rows differ.
 */
package com.talredex.Mirivex.FAQ.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Frequently asked questions from the sub-module's feed (extra Url): the categories, and a tapped
 * category (opened with the extra Category) shows its questions with their answers.
 * Feed: {"categories":[{"name":"","faqs":[{"question":"","answer":""}]}]}
 */
public class FAQCategory extends BaseFrameActivity implements OnGsonRetreivedListener {

    static class FAQFeed {
        List<Category> categories;
    }

    static class Category {
        String name;
        List<FAQ> faqs;
    }

    static class FAQ {
        String question;
        String answer;
    }

    private ListView listView;
    private String category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentPane(listView);
        category = getIntent().getStringExtra("Category");
        downloadFeed("FAQ", getIntent().getStringExtra("Url"), FAQFeed.class, this);
    }

    @Override
    public void onGsonReceived(Object model, int httpStatus) {
        final FAQFeed feed = (FAQFeed) model;
        // A null feed is passed on as a null list, so the loop below is reached only with a
        // non-null feed and category list.
        if (!hasRows(feed == null ? null : feed.categories, httpStatus)) {
            return;
        }
        List<String> rows = new ArrayList<>();
        for (Category each : feed.categories) {
            // On the top level every category adds exactly one row, so a row's position is also
            // its index in feed.categories, which the click handler relies on.
            if (category == null) {
                rows.add(each.name);
            } else if (category.equals(each.name) && each.faqs != null) {
                for (FAQ faq : each.faqs) {
                    rows.add(faq.question + "\n\n" + faq.answer);
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.links_links_row, R.id.links_row_title, rows));
        if (category == null) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                String name = feed.categories.get(position).name;
                startActivity(new Intent(this, FAQCategory.class).putExtras(getIntent())
                        .putExtra("Category", name).putExtra("Title", name));
            });
        }
    }

    @Override
    protected void onNoDataDialogOKClicked() {
        finish();
    }
}
