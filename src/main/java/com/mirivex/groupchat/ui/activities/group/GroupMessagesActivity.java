/*
 * Lists one group's messages and sends taps to the detail screen and "New" to the compose screen.
 * onCreate reads the group and wires the list. onResume decides when to load: the first time the
 * screen shows, and again whenever another screen has set the shared Constants.isMessageUpdate
 * flag. loadMessages swaps the messages field and the adapter together, so a list position always
 * points at the same entry in messages that the click handler reads.
 */
package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.mvp.data.MessagesList;
import com.mirivex.groupchat.ui.activities.message.MessageDetailActivity;
import com.mirivex.groupchat.ui.activities.message.NewMessageActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.DateTimeUtils;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of one group (extra "key_group_members"), newest first: author, time and text. A
 * message opens its details; "New" writes one. The list loads again when a screen changed the
 * messages or comments (Constants.isMessageUpdate).
 */
public class GroupMessagesActivity extends BaseFrameActivity {

    private ListView listView;
    private GroupMember group;
    private List<Messages> messages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group extra is required; its getName and getGroupId are used without a null check.
        group = getIntent().getParcelableExtra("key_group_members");
        setActivityTitle(group.getName());
        forwardTextView.setText("New");
        forwardTextView.setVisibility(View.VISIBLE);
        listView = new ListView(this);
        setContentPane(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // This skips the "No messages yet." placeholder. With zero messages it sits at
            // position 0, and 0 is not below messages.size() of 0, so a tap on it opens nothing.
            if (position < messages.size())
                startActivity(new Intent(this, MessageDetailActivity.class).putExtra("key_message", messages.get(position))
                        .putExtra("key_group_members", group));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null adapter means nothing has loaded yet. The flag is cleared before loading, so one
        // change causes one reload and later resumes do not repeat it.
        if (listView.getAdapter() == null || Constants.isMessageUpdate) {
            Constants.isMessageUpdate = false;
            loadMessages();
        }
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        startActivity(new Intent(this, NewMessageActivity.class).putExtra("key_group_members", group));
    }

    private void loadMessages() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("i", getString(R.string.instanceName)));
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("gid", group.getGroupId()));
        new DownloadOrRetreiveTask(this, "group_messages", null, "group_messages",
                Constants.buildFeedUrl(this, R.string.group_messages, params), null, MessagesList.class, false,
                (model, status) -> {
                    MessagesList list = (MessagesList) model;
                    // If the load fails, the earlier list and adapter stay as they were, because
                    // messages is only replaced past this check.
                    if (status != HttpURLConnection.HTTP_OK || list == null || list.getMessages() == null) {
                        Toast.makeText(context, "The messages could not be loaded.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This is set before the rows are built from it, so row i shows
                    // messages.get(i), which the click handler opens.
                    messages = list.getMessages();
                    List<String> rows = new ArrayList<>();
                    // Each row is "First Last, time" with the message text on a second line, in
                    // the order the feed returned.
                    for (Messages message : messages)
                        rows.add(message.getFirstName() + " " + message.getLastName() + ", "
                                + DateTimeUtils.formatMessageDateTime(message.getCreatedOnTimeStamp(), false) + "\n" + message.getMessage());
                    // An empty feed still gets one row, which the click guard ignores.
                    if (rows.isEmpty())
                        rows.add("No messages yet.");
                    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                }).execute();
    }
}
