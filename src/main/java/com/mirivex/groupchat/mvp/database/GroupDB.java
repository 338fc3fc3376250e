/*
 * Stores the group chat's data in the SQLite file "groupchat.db" through one app-wide helper.
 * Group rows are keyed by user and group id and are updated in place, so a refresh keeps
 * event_timestamp. Messages and comments are stored as their Gson JSON and replaced by id. Comment
 * reads sort by creation time, and the member query also drops removed comments.
 */
package com.mirivex.groupchat.mvp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.mirivex.groupchat.mvp.data.Comments;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.util.ArrayList;
import java.util.List;

/**
 * The group chat's local database: the groups of each user, with the timestamp of the last
 * events fetched for each group; the messages and comments fetched (each kept as its JSON).
 */
public class GroupDB extends SQLiteOpenHelper {

    private static GroupDB instance;

    /**
     * This is schema version 2. Raising the number makes SQLite call onUpgrade on databases that
     * already exist.
     */
    private GroupDB(Context context) {
        super(context, "groupchat.db", null, 2);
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
        // Fresh installs get the messages and comments tables through the upgrade path, so those
        // tables are defined in one place only.
        onUpgrade(db, 1, 2);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onUpgrade ignores both version numbers. IF NOT EXISTS lets the same statements run from
        // onCreate and on any upgrade without failing on tables that already exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (message_id TEXT PRIMARY KEY, group_id TEXT, data TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS comments (comment_id TEXT PRIMARY KEY, message_id TEXT, is_modified TEXT,"
                + " created TEXT, data TEXT)");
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
        // Matches on group_id alone, so every user's row for that group gets the timestamp.
        getWritableDatabase().update("groups", values, "group_id = ?", new String[]{groupId});
    }

    /** Keeps the user's groups as the server listed them (a group's event timestamp stays). */
    public void addGroups(String uid, List<GroupMember> groups) {
        SQLiteDatabase db = getWritableDatabase();
        for (GroupMember group : groups) {
            ContentValues values = new ContentValues();
            values.put("group_identifier", group.getGroupIdentifier());
            values.put("name", group.getName());
            // Updates first and inserts only when no row matched, which keeps the row's
            // event_timestamp. A replace would delete the row and drop it. Groups the server no
            // longer lists stay in the table.
            if (db.update("groups", values, "uid = ? AND group_id = ?", new String[]{uid, group.getGroupId()}) == 0) {
                values.put("uid", uid);
                values.put("group_id", group.getGroupId());
                db.insert("groups", null, values);
            }
        }
    }

    /** Keeps these messages (a message kept before is replaced). */
    public void addMessages(List<Messages> messages) {
        SQLiteDatabase db = getWritableDatabase();
        for (Messages message : messages) {
            ContentValues values = new ContentValues();
            values.put("message_id", message.getMessageId());
            values.put("group_id", message.getGroupId());
            values.put("data", new Gson().toJson(message));
            // replace deletes any row with the same message_id and inserts this one, so the stored
            // JSON is always the latest copy.
            db.replace("messages", null, values);
        }
    }

    /** Forgets the message and its comments. */
    public void deleteMessage(Messages message) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("messages", "message_id = ?", new String[]{message.getMessageId()});
        // Comments are linked to their message only through message_id, so they are deleted by
        // that key together with it.
        db.delete("comments", "message_id = ?", new String[]{message.getMessageId()});
    }

    /** Keeps these comments (a comment kept before is replaced: edited or removed since). */
    public void addComments(List<Comments> comments) {
        SQLiteDatabase db = getWritableDatabase();
        for (Comments comment : comments) {
            ContentValues values = new ContentValues();
            values.put("comment_id", comment.getMessageCommentId());
            values.put("message_id", comment.getMessageId());
            // is_modified and created are copied out of the JSON so the queries can filter and
            // sort without parsing it.
            values.put("is_modified", comment.getIsModified());
            values.put("created", comment.getCreatedOnTimeStamp());
            values.put("data", new Gson().toJson(comment));
            db.replace("comments", null, values);
        }
    }

    /** All the kept comments of the message, oldest first, the removed ones (IsModified "2") included. */
    public List<Comments> getLeaderComments(String messageId) {
        // created is stored as text, so it is cast to sort numerically ("99" before "100"). Ties
        // are broken by comment_id length and then by its text, which puts numeric ids in number
        // order: "9" before "10".
        return comments("SELECT data FROM comments WHERE message_id = ? ORDER BY CAST(created AS INTEGER), LENGTH(comment_id), comment_id", messageId);
    }

    /** The kept comments of the message a member sees, oldest first: the removed ones left out. */
    public List<Comments> getMemberComments(String messageId) {
        // IFNULL keeps comments that have no is_modified value, because NULL <> '2' is NULL, which
        // WHERE treats as false.
        return comments("SELECT data FROM comments WHERE message_id = ? AND IFNULL(is_modified, '') <> '2'"
                + " ORDER BY CAST(created AS INTEGER), LENGTH(comment_id), comment_id", messageId);
    }

    private List<Comments> comments(String sql, String messageId) {
        List<Comments> comments = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{messageId})) {
            while (c.moveToNext())
                comments.add(new Gson().fromJson(c.getString(0), Comments.class));
        }
        return comments;
    }
}
