package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.mvp.data.MessagesList;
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

/** The messages of one group (extra "key_group_members"), newest first: author, time and text. */
public class GroupMessagesActivity extends BaseFrameActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GroupMember group = getIntent().getParcelableExtra("key_group_members");
        setActivityTitle(group.getName());
        listView = new ListView(this);
        setContentPane(listView);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("i", getString(R.string.instanceName)));
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        params.add(new BasicNameValuePair("gid", group.getGroupId()));
        new DownloadOrRetreiveTask(this, "group_messages", null, "group_messages",
                Constants.buildFeedUrl(this, R.string.group_messages, params), null, MessagesList.class, false,
                (model, status) -> {
                    MessagesList list = (MessagesList) model;
                    if (status != HttpURLConnection.HTTP_OK || list == null || list.getMessages() == null) {
                        Toast.makeText(context, "The messages could not be loaded.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<String> rows = new ArrayList<>();
                    for (Messages message : list.getMessages())
                        rows.add(message.getFirstName() + " " + message.getLastName() + ", "
                                + DateTimeUtils.formatMessageDateTime(message.getCreatedOnTimeStamp(), false) + "\n" + message.getMessage());
                    if (rows.isEmpty())
                        rows.add("No messages yet.");
                    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                }).execute();
    }
}
