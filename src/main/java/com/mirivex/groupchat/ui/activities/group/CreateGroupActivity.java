/*
 * Collects a group name and posts it to the group-create feed with the instance name, user id and
 * installation token. If no user id is stored, the sign-up screen opens first. Creation resumes
 * only when sign-up returns RESULT_OK and a user id is stored by then. The server's rm is shown
 * either way, and rc 0 closes the screen.
 */
package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.ui.activities.user.GroupSignupActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Create-group screen: the group's name, then "Create". A user who is not signed in first signs up
 * through the sign-up screen's create mode. Opened from the group list ("is_from_list") it closes
 * once the group is made; otherwise it opens the group list.
 */
public class CreateGroupActivity extends BaseFrameActivity {

    private static final int RC_SIGN_UP = 100;

    private EditText etGroupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_create_group);
        setActivityTitle("Create Group");
        etGroupName = findViewById(R.id.et_group_name);
        findViewById(R.id.tv_submit).setOnClickListener(v -> {
            if (!Validation.hasText(etGroupName))
                return;
            // createGroup reads Constants.GroupUID itself, not this return value.
            if (Constants.loadGroupUID() == null)
                startActivityForResult(new Intent(this, GroupSignupActivity.class).putExtra("isJoinGroup", false), RC_SIGN_UP);
            else
                createGroup();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling sign-up, or returning without a stored id, leaves the typed name in place and
        // creates nothing.
        if (requestCode == RC_SIGN_UP && resultCode == RESULT_OK && Constants.loadGroupUID() != null)
            createGroup();
    }

    private void createGroup() {
        // The progress bar stays visible until the reply callback hides it, on success and on
        // failure alike.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        args.put("i", getString(R.string.instanceName));
        args.put("uid", Constants.GroupUID);
        args.put("gn", Constants.getEncodedValue(etGroupName.getText().toString().trim(), true));
        args.put("token", FeedSecurity.getToken());
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_create), args, Group.class, reply -> {
            progressBar.setVisibility(View.GONE);
            // A null reply gets a generic retry message, and the screen stays open.
            if (reply == null) {
                Toast.makeText(context, "Please try again.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(context, reply.getRm(), Toast.LENGTH_LONG).show();
            if (reply.getRc() == 0) {
                // Without is_from_list the screen was opened from somewhere else, so the group
                // list is started before finishing. Opened from the list, finishing returns to it,
                // and the list's onResume reloads the groups.
                if (!getIntent().getBooleanExtra("is_from_list", false))
                    startActivity(new Intent(context, GroupListActivity.class));
                finish();
            }
        });
    }
}
