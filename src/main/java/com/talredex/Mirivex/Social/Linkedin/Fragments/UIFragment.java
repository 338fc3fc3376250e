/*
 * Inflates the fragment layout and fills it from the static SocialRequests.linkedindata, read once
 * at view creation. If that is still null, the layout is returned without data. The updates are
 * split into two parallel lists of texts and dates and handed to Utils.twoLineAdapter.
 */
package com.talredex.Mirivex.Social.Linkedin.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.SocialRequests;
import com.talredex.Mirivex.Social.Model.LinkedinItem;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** Shows the LinkedIn page of SocialRequests.linkedindata: its name, headline and updates (text and date). */
public class UIFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.linkedin_ui_fragment, container, false);
        LinkedinItem item = SocialRequests.linkedindata;
        // Later changes to linkedindata show only when the view is created again.
        if (item != null) {
            ((TextView) view.findViewById(R.id.linkedin_ui_name)).setText(item.getName());
            ((TextView) view.findViewById(R.id.linkedin_ui_headline)).setText(item.getHeadline());
            List<String> texts = new ArrayList<>();
            List<String> dates = new ArrayList<>();
            // Both lists grow together, so the i-th date stays paired with the i-th text.
            for (LinkedinItem.Update update : item.getUpdates()) {
                texts.add(update.getText());
                dates.add(update.getDate());
            }
            ((ListView) view.findViewById(R.id.linkedin_ui_updates)).setAdapter(Utils.twoLineAdapter(getActivity(), texts, dates));
        }
        // The view is returned even when there was no data to fill in.
        return view;
    }
}
