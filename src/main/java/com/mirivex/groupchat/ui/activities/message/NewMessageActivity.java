/*
 * Writes a new message or edits an existing one, then posts it to the group message feed. onCreate
 * picks the mode from "message_edit". In edit mode the old text is filled in and the button reads
 * "Update". On a success code, send sets the shared Constants.isMessageUpdate flag so the message
 * list reloads when it resumes, then closes.
 */
package com.mirivex.groupchat.ui.activities.message;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes a message to a group (extra "key_group_members"), or, with "message_edit" true, changes
 * the text of "message". Sends it, then closes with RESULT_OK.
 */
public class NewMessageActivity extends BaseFrameActivity {

    private EditText etMessage;
    private Messages message;
    private GroupMember group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_new_message);
        boolean edit = getIntent().getBooleanExtra("message_edit", false);
        // The "message" extra is read only in edit mode, so from here on message != null means
        // editing.
        message = edit ? getIntent().getParcelableExtra("message") : null;
        group = getIntent().getParcelableExtra("key_group_members");
        setActivityTitle(edit ? "Edit Message" : "New Message");
        etMessage = findViewById(R.id.et_message_text);
        TextView submit = findViewById(R.id.tv_submit);
        if (message != null) {
            etMessage.setText(message.getMessage());
            submit.setText("Update");
        }
        submit.setOnClickListener(v -> {
            // Nothing is sent while the text field is empty.
            if (Validation.hasText(etMessage))
                send();
        });
    }

    private void send() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        // An edit takes the group id from the message itself. A new message needs the
        // "key_group_members" extra.
        args.put("gid", message != null ? message.getGroupId() : group.getGroupId());
        args.put("uid", Constants.GroupUID);
        args.put("tz", TimeZone.getDefault().getID());
        args.put("token", FeedSecurity.getToken());
        args.put("ms", Constants.getEncodedValue(etMessage.getText().toString().trim(), true));
        // msid marks the post as a change to that message. Without it the server gets a new
        // message.
        if (message != null)
            args.put("msid", message.getMessageId());
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_message_post), args, Group.class, reply -> {
            progressBar.setVisibility(View.GONE);
            // The progress bar is hidden first on every path. A null reply means no usable answer
            // came back.
            if (reply == null) {
                Toast.makeText(context, "Unable to send message.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The server's message is shown whatever the code. Only code 0 closes the screen; any
            // other code keeps the text for another try.
            Toast.makeText(context, reply.getRm(), Toast.LENGTH_SHORT).show();
            if (reply.getRc() == 0) {
                Constants.isMessageUpdate = true;
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
