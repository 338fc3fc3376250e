/*
 * Shows the signed-in user's groups by name and refreshes them on every onResume from the group
 * list feed. A good reply (HTTP 200 and rc 0) replaces the user and the groups and writes the
 * groups to GroupDB. Any other reply falls back to the groups stored for the current user id. The
 * groups field feeds both the adapter and the item clicks, so a position always points to the same
 * group. Joining by code posts to the join feed and reloads on rc 0.
 */
package com.mirivex.groupchat.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupList;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.UserData;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.ui.activities.user.GroupSignupActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's groups, from the server (kept in GroupDB; the kept ones while the server
 * can't be reached). A group opens its messages; a group's code typed in the search field joins
 * it; "Login Settings" changes how the user logs in; "+" opens the create/join popup.
 */
public class GroupListActivity extends BaseFrameActivity {

    /**
     * Lines up by index with the adapter's names and is replaced as a whole on each load. It
     * starts empty, so a failed first load with no user id shows an empty list.
     */
    private List<GroupMember> groups = new ArrayList<>();
    /**
     * Set only by a successful load. Until then, Login Settings does nothing.
     */
    private UserData user;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_group_list);
        setActivityTitle("Groups");
        forwardTextView.setText("+");
        forwardTextView.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.groupchat_group_listview);
        listView.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, GroupMessagesActivity.class).putExtra("key_group_members", groups.get(position))));
        EditText search = findViewById(R.id.et_group_search);
        search.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            // Returns true for every editor action, which consumes it. The join happens only in
            // findGroup's callback, with the group it found.
            GroupWelcome.findGroup(this, search.getText().toString().trim(), group -> joinGroup(group.getGroupId()));
            return true;
        });
        findViewById(R.id.tv_login_settings).setOnClickListener(v -> {
            if (user != null)
                startActivity(new Intent(this, GroupSignupActivity.class).putExtra("loginInfo", user));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The result is ignored, and loadGroups and its fallback read Constants.GroupUID instead.
        Constants.loadGroupUID();
        loadGroups();
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        showGroupSelectionPopup(null);
    }

    private void loadGroups() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("i", getString(R.string.instanceName)));
        params.add(new BasicNameValuePair("uid", Constants.GroupUID));
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "group_list", null, "group_list",
                Constants.buildFeedUrl(this, R.string.group_list, params), null, GroupList.class, false,
                (model, status) -> {
                    progressBar.setVisibility(View.GONE);
                    GroupList list = (GroupList) model;
                    // All three checks must pass. An HTTP error, a body that could not be parsed
                    // or a non-zero rc falls back to the stored groups.
                    if (status == HttpURLConnection.HTTP_OK && list != null && list.getRc() == 0) {
                        user = list.getUser();
                        groups = list.getGroups();
                        // Saved under this user so the fallback can show the list when a later
                        // load fails.
                        GroupDB.getInstance().addGroups(Constants.GroupUID, groups);
                    } else if (Constants.GroupUID != null) {
                        groups = GroupDB.getInstance().getAllGroups(Constants.GroupUID);
                    }
                    List<String> names = new ArrayList<>();
                    for (GroupMember group : groups)
                        names.add(group.getName());
                    // A new adapter is built on each load from names kept in the same order as
                    // groups.
                    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
                }).execute();
    }

    private void joinGroup(String groupId) {
        Map<String, String> args = new HashMap<>();
        args.put("i", getString(R.string.instanceName));
        args.put("uid", Constants.GroupUID);
        args.put("gid", groupId);
        args.put("token", FeedSecurity.getToken());
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_join), args, Group.class, reply -> {
            // Shows the server's rm, or a retry message when there is no reply. Only rc 0 reloads
            // the list, so the joined group appears.
            Toast.makeText(context, reply == null ? "Please try again." : reply.getRm(), Toast.LENGTH_SHORT).show();
            if (reply != null && reply.getRc() == 0)
                loadGroups();
        });
    }
}
