package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** First screen of the group chat for a user without an account; "+" opens the create/join popup. */
public class GroupWelcome extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("Group Chat");
        TextView welcome = new TextView(this);
        welcome.setText("Welcome to Group Chat. Create a group or join one.");
        setContentPane(welcome);
        forwardTextView.setText("+");
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        showGroupSelectionPopup(null);
    }
}
