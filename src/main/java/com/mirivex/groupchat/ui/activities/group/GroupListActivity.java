package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.ArrayList;
import java.util.List;

/** The user's groups (GroupDB, uid "key_uid"); "+" opens the create/join popup. */
public class GroupListActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_group_list);
        setActivityTitle("Groups");
        List<String> names = new ArrayList<>();
        for (GroupMember group : GroupDB.getInstance().getAllGroups(DataManager.getInstance().getString("key_uid", "")))
            names.add(group.getName());
        ((ListView) findViewById(R.id.groupchat_group_listview)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        forwardTextView.setText("+");
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        showGroupSelectionPopup(null);
    }
}
