package com.mirivex.groupchat.ui.activities.group;

import android.os.Bundle;
import android.widget.EditText;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;

/** Create-group screen (extra "is_from_list": opened from the group list); shows the name field. */
public class CreateGroupActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(getIntent().getBooleanExtra("is_from_list", false) ? "Create Group" : "New Group");
        EditText name = new EditText(this);
        name.setHint("Group name");
        setContentPane(name);
    }
}
