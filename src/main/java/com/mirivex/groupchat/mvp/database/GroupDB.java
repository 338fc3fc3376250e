package com.mirivex.groupchat.mvp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mirivex.groupchat.mvp.data.GroupMember;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chat's local database: the groups of each user, with the timestamp of the last
 * events fetched for each group.
 */
public class GroupDB extends SQLiteOpenHelper {

    private static GroupDB instance;

    private GroupDB(Context context) {
        super(context, "groupchat.db", null, 1);
    }

    public static synchronized GroupDB getInstance() {
        if (instance == null) {
            instance = new GroupDB(ApplicationController.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE groups (uid TEXT, group_id TEXT, group_identifier TEXT, name TEXT,"
                + " event_timestamp TEXT, PRIMARY KEY (uid, group_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<GroupMember> getAllGroups(String uid) {
        List<GroupMember> groups = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT group_id, group_identifier, name FROM groups WHERE uid = ?", new String[]{uid})) {
            while (c.moveToNext()) {
                GroupMember member = new GroupMember();
                member.setGroupId(c.getString(0));
                member.setGroupIdentifier(c.getString(1));
                member.setName(c.getString(2));
                groups.add(member);
            }
        }
        return groups;
    }

    public void addEventTimestamp(String groupId, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("event_timestamp", timestamp);
        getWritableDatabase().update("groups", values, "group_id = ?", new String[]{groupId});
    }

    /** Keeps the user's groups as the server listed them (a group's event timestamp stays). */
    public void addGroups(String uid, List<GroupMember> groups) {
        SQLiteDatabase db = getWritableDatabase();
        for (GroupMember group : groups) {
            ContentValues values = new ContentValues();
            values.put("group_identifier", group.getGroupIdentifier());
            values.put("name", group.getName());
            if (db.update("groups", values, "uid = ? AND group_id = ?", new String[]{uid, group.getGroupId()}) == 0) {
                values.put("uid", uid);
                values.put("group_id", group.getGroupId());
                db.insert("groups", null, values);
            }
        }
    }
}
