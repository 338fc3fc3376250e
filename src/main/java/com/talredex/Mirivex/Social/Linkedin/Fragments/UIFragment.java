package com.talredex.Mirivex.Social.Linkedin.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.SocialRequests;
import com.talredex.Mirivex.Social.Model.LinkedinItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shows the LinkedIn page of SocialRequests.linkedindata: its name, headline and updates (text and date). */
public class UIFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.linkedin_ui_fragment, container, false);
        LinkedinItem item = SocialRequests.linkedindata;
        if (item != null) {
            ((TextView) view.findViewById(R.id.linkedin_ui_name)).setText(item.getName());
            ((TextView) view.findViewById(R.id.linkedin_ui_headline)).setText(item.getHeadline());
            List<Map<String, String>> rows = new ArrayList<>();
            for (LinkedinItem.Update update : item.getUpdates()) {
                Map<String, String> row = new HashMap<>();
                row.put("text", update.getText());
                row.put("date", update.getDate());
                rows.add(row);
            }
            ((ListView) view.findViewById(R.id.linkedin_ui_updates)).setAdapter(new SimpleAdapter(getActivity(), rows,
                    android.R.layout.simple_list_item_2, new String[]{"text", "date"},
                    new int[]{android.R.id.text1, android.R.id.text2}));
        }
        return view;
    }
}
