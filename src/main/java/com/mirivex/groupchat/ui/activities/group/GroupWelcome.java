package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.ui.activities.user.GroupLoginActivity;
import com.mirivex.groupchat.ui.activities.user.GroupSignupActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * First screen of the group chat for a user without an account: "Log In" opens the login screen;
 * a group's code typed in the search field finds the group and opens the sign-up screen to join it;
 * "+" opens the create/join popup. Once a user is signed in, the group list takes its place.
 */
public class GroupWelcome extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_welcome);
        setActivityTitle("Group Chat");
        forwardTextView.setText("+");
        forwardTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_login).setOnClickListener(v -> startActivity(new Intent(this, GroupLoginActivity.class)));
        EditText search = findViewById(R.id.et_group_search);
        // The keyboard's action key runs the search. Returning true consumes the action, so the
        // field keeps its text.
        search.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            findGroup(this, search.getText().toString().trim(), group -> startActivity(new Intent(this, GroupSignupActivity.class)
                    .putExtra("isJoinGroup", true).putExtra("group", group)));
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once a group user id is stored, this screen hands over to the group list. It finishes,
        // so Back does not return here.
        if (Constants.loadGroupUID() != null) {
            startActivity(new Intent(this, GroupListActivity.class));
            finish();
        }
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        showGroupSelectionPopup(null);
    }

    /** Told of the group a code names. */
    interface OnGroupFound {
        void onGroupFound(Members group);
    }

    /** Asks the server for the group with this code; a code that names none shows a toast. */
    static void findGroup(BaseFrameActivity activity, String code, OnGroupFound listener) {
        // An empty code sends no request and shows no toast. Callers trim the code first, so a
        // code of only spaces is empty too.
        if (code.isEmpty())
            return;
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("i", activity.getString(R.string.instanceName)));
        params.add(new BasicNameValuePair("code", code));
        new DownloadOrRetreiveTask(activity, "group_search", null, "group_search",
                Constants.buildFeedUrl(activity, R.string.group_search, params), null, Members.class, false,
                (model, status) -> {
                    Members group = (Members) model;
                    // A reply that has no group id is treated like a failed request, and the user
                    // is told that no group has that code.
                    if (status == HttpURLConnection.HTTP_OK && group != null && group.getGroupId() != null)
                        listener.onGroupFound(group);
                    else
                        Toast.makeText(activity, "No group has the code " + code, Toast.LENGTH_SHORT).show();
                }).execute();
    }
}
