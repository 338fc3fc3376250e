/*
 * Shows one group message with its comments and lets the user reply with text or a photo, edit or
 * remove the message or a comment, and react to pushed comment updates. The message comes either
 * as a parcelable extra or, when only "key_message_id" is given, from a message-by-id download.
 * Either way, retrieveFeed then downloads its comments into onGsonReceived, which writes them to
 * GroupDB, reads back a role-specific list and calls setViews to rebuild the screen. The fields
 * message, selectedComment, isCommentEdit, mCurrentPhotoPath and progressType are shared by the
 * click handlers, the download listeners and the AsyncTask subclasses. Sends, deletes and uploads
 * end by reloading the message or its comments, or by finishing the activity. The comments
 * broadcast receiver is registered only between onResume and onPause.
 */
package com.mirivex.groupchat.ui.activities.message;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.fileupload.PhotoUploader;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Comments;
import com.mirivex.groupchat.mvp.data.CommentsList;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.mvp.data.MessagesList;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.ui.activities.photo.MultipleImagePickerActivity;
import com.mirivex.groupchat.ui.adapters.IRefreshView;
import com.mirivex.groupchat.ui.adapters.MessageAttachment;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.DateTimeUtils;
import com.mirivex.groupchat.utilities.FileUtils;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Serves as the listener for its own comments download and as the IRefreshView that attachment
 * views receive (addPollsView and showEmojy are given this), so they can call initRefresh and
 * onRefresh. It is also the click handler whose onClick branches on the reply button, the top bar
 * right arrow and the message edit icon ids.
 */
public class MessageDetailActivity extends BaseFrameActivity implements OnGsonRetreivedListener, IRefreshView, View.OnClickListener {
    private String TAG = getClass().getSimpleName();
    /**
     * The message on screen; it is null from a notification launch until the message-by-id
     * download succeeds, and each successful message-by-id download replaces it.
     */
    private Messages message;
    private RelativeLayout messageBottomBar;
    private TextView tvCommentReply;
    private EditText etReply;
    private GroupDB db;
    /**
     * Local path of the photo to upload. It is set by initCamera before the camera starts or by a
     * picker result, read when the camera result arrives and by the PhotoUploader, and reset to
     * null in the upload callback.
     */
    private String mCurrentPhotoPath = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    // 0: progress bar, 1: swipe refresh loader
    private int progressType = 0;
    private String imgProfile64String;

    /**
     * Member record for the current user in this group, read from the "key_group_members" extra;
     * most methods call into it without a null check, so the activity depends on that extra being
     * present.
     */
    private GroupMember groupMember;

    /**
     * Listens for the "comments_received" action registered in onResume. It reacts only when the
     * broadcast's "gid" extra matches this group's identifier, ignoring case, and then plays the
     * default notification sound and reloads.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String gidExtra = intent.getStringExtra("gid");
            // A missing gid extra is null, and equalsIgnoreCase(null) returns false, so such
            // broadcasts are ignored.
            if (groupMember.getGroupIdentifier().equalsIgnoreCase(gidExtra)) {
                try {
                    // The sound sits in its own try, since getRingtone can return null and
                    // playback can fail, so the flag and reload below still run.
                    Uri notification = RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Raises the static Constants.isMessageUpdate flag, which the delete and send
                // paths here also set, then reloads through retrieveFeed; that falls back to
                // loading the message itself if message is still null.
                Constants.isMessageUpdate = true;
                retrieveFeed();
            }
        }
    };

    /**
     * Inflates the screen, reads the extras and starts the first load; the views and groupMember
     * must be in place first because setViews and fetchMessageBasedOnNotification both use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentPane(R.layout.groupchat_messages_details);
        // Comments downloaded later are written to this GroupDB instance and then read back from
        // it for display.
        db = GroupDB.getInstance();

        // Both extras are read by key. A notification launch carries no "key_message" but must
        // still carry "key_group_members", since groupMember is dereferenced a few lines down
        // without a check.
        if (getIntent() != null) {
            message = getIntent().getParcelableExtra("key_message");
            groupMember = getIntent().getParcelableExtra("key_group_members");
        }
        // forwardTextView and forwardButton come from BaseFrameActivity and are hidden on this
        // screen.
        forwardTextView.setVisibility(View.GONE);
        setActivityTitle("Message");
        forwardButton.setVisibility(View.GONE);

        messageBottomBar = findViewById(R.id.message_bottom_bar);

        etReply = findViewById(R.id.et_message);
        tvCommentReply = findViewById(R.id.tv_message_reply);

        mSwipeRefreshLayout = findViewById(R.id.layout_swipe_refresh);
        // A pull switches progressType to 1, so showProgress and hideProgress drive the swipe
        // spinner instead of the progress bar for this one reload.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        progressType = 1;
                        retrieveFeed();
                    }
                }
        );
        tvCommentReply.setOnClickListener(this);
        // Switches the reply button between a camera icon with no label, for picking a photo when
        // the field is blank, and a text label of Send or Update depending on isCommentEdit.
        etReply.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This first check is on the raw text and the second on the trimmed text; the
                // second always runs after it and decides the final state. For example, typing
                // only "  " ends with the camera icon and no label.
                if (s.length() == 0) {
                    tvCommentReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.camera_blue, 0, 0, 0);
                    tvCommentReply.setText("");
                } else {
                    tvCommentReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if(!isCommentEdit) {
                        tvCommentReply.setText("Send");
                    }
                    else{
                        tvCommentReply.setText("Update");
                    }
                }
                if (TextUtils.isEmpty(s.toString().trim())) {
                    tvCommentReply.setCompoundDrawablesWithIntrinsicBounds(R.drawable.camera_blue, 0, 0, 0);
                    tvCommentReply.setText("");
                } else {
                    tvCommentReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    if(!isCommentEdit) {
                        tvCommentReply.setText("Send");
                    }
                    else{
                        tvCommentReply.setText("Update");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shows the indicator before either branch below starts a download; each download's
        // listener hides it again.
        showProgress();

        // With replies mode "0" there is no reply bar at all; setViews applies the same rule again
        // each time it runs.
        if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("0")) {
            messageBottomBar.setVisibility(View.GONE);
        }

        // With no parcelable message, the message row stays hidden until
        // fetchMessageBasedOnNotification loads the message by the "key_message_id" extra.
        // Until then retrieveFeed (a pull or a comments broadcast) loads the message first.
        if (message == null) {  // This block is executed when user click from notification.
            findViewById(R.id.layout_message_row).setVisibility(View.GONE);
            fetchMessageBasedOnNotification();
        } else {
            // Comments carried on the parceled message are dropped. setViews draws comments only
            // when the list is non-empty, so none are shown until retrieveFeed returns the list
            // read from GroupDB.
            message.setGrpmsgcomments(null);
            setViews();
            retrieveFeed();
        }

        // Moves the static rateDialogStatus from 1 to 2; any other value is left as it is.
        if (ApplicationController.rateDialogStatus == 1) {
            ApplicationController.rateDialogStatus = 2;
        }
    }

    /**
     * Registering here and unregistering in onPause keeps the receiver active only while the
     * screen is resumed, with each register paired with one unregister.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter updateIntent = new IntentFilter();
        updateIntent.addAction("comments_received");
        registerReceiver(receiver, updateIntent);
        // commentsGroupId holds this group's identifier only while the screen is resumed; onPause
        // sets it back to null.
        ApplicationController.commentsGroupId = groupMember.getGroupIdentifier();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror onResume, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        unregisterReceiver(receiver);
        ApplicationController.commentsGroupId = null;

    }

    /**
     * Rebuilds the whole message row from message and groupMember: header, time, attachment,
     * comments, text, emoji, bottom bar and edit icon. It runs after every load, so each call must
     * start from emptied containers.
     */
    private void setViews() {

        View view = findViewById(R.id.layout_message_row);
        view.setVisibility(View.VISIBLE);

        LinearLayout messageAttachmentLayout = view.findViewById(R.id.layout_message_attachment);
        View layoutDirectMessage = view.findViewById(R.id.layout_direct_message);
        ImageView iv_avatar = view.findViewById(R.id.iv_avatar);
        TextView tv_member_name = view.findViewById(R.id.tv_member_name);
        TextView tv_time = view.findViewById(R.id.tv_time);
        TextView tv_message_text = view.findViewById(R.id.tv_message_text);
        ImageView iv_edit = view.findViewById(R.id.iv_edit);
        LinearLayout layout_comments = view.findViewById(R.id.comments_layout);

        // Every container this method adds to is emptied and hidden first; without that, each
        // reload would stack another copy of the attachment and comment views. The comments
        // section becomes visible again only through addCommentsViews.
        messageAttachmentLayout.removeAllViews();
        messageAttachmentLayout.setVisibility(View.GONE);
        layout_comments.removeAllViews();
        layout_comments.setVisibility(View.GONE);
        layoutDirectMessage.setVisibility(View.GONE);
        findViewById(R.id.message_row_divider).setVisibility(View.GONE);

        TextView tvComments = view.findViewById(R.id.tv_comments);

        // The trimmed message text is copied into a builder and handed to addLocationView before
        // it is shown, so any change that method makes to the builder reaches tv_message_text.
        StringBuilder builder = new StringBuilder(message.getMessage().trim());
        ImageUtils.loadCircleProfileImage(iv_avatar, message.getmPhoto(), message.getFirstName(), message.getLastName(), message.getUserId(), Constants.minProfile);

        tv_member_name.setText(message.getFirstName() + " " + message.getLastName());

        View view_user_info = view.findViewById(R.id.layout_user_info);
        view_user_info.setPadding(Utils.dipConverter(context, 10.0F), Utils.dipConverter(context, 7.0F), 0, 0);
        // A message whose isMarkedImportant is "1" gets the yellow header background; any other
        // value gets white.
        view_user_info.setBackgroundColor(ContextCompat.getColor(context, message.getIsMarkedImportant().equalsIgnoreCase("1") ? R.color.important_yellow : R.color.white));
        // Scheduled messages ("1") show the schedule time. The time is shown plain once
        // DateTimeUtils reports it sent, and otherwise prefixed with "Sending on: " and given an
        // events icon. Other messages show their creation timestamp.
        if (message.getIsScheduleOn() != null && message.getIsScheduleOn().equals("1")) {
            if (DateTimeUtils.isScheduledMessageSent(message.getScheduleTime())) {
                // Clearing the compound drawables removes an icon that an earlier setViews call
                // may have left on the same view.
                tv_time.setCompoundDrawables(null, null, null, null);
                tv_time.setCompoundDrawablePadding(0);
                tv_time.setText(DateTimeUtils.formatToYesterdayOrToday(message.getScheduleTime()));
            } else {
                tv_time.setText("Sending on: " + DateTimeUtils.formatToYesterdayOrToday(message.getScheduleTime()));
                tv_time.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.ic_groupchat_messages_events), null, null, null);
                tv_time.setCompoundDrawablePadding(5);
            }
        } else {
            tv_time.setCompoundDrawables(null, null, null, null);
            tv_time.setCompoundDrawablePadding(0);
            tv_time.setText(DateTimeUtils.formatMessageDateTime(message.getCreatedOnTimeStamp(), false));
        }

        //Add any attachment in message
        if (message.getAttachmentTypeLabel() != null) {
            // The label, compared ignoring case, picks one of four attachment views; an unknown
            // label adds nothing, and the attachment section stays hidden.
            if (message.getAttachmentTypeLabel().equalsIgnoreCase("photo")) {
                MessageAttachment.addPhotoAttachment(messageAttachmentLayout, message, groupMember);
            } else if (message.getAttachmentTypeLabel().equalsIgnoreCase("mcq")) {
                // The polls view receives this activity as its IRefreshView, so it can call back
                // into onRefresh with isPoll true and reload through fetchPollsData.
                MessageAttachment.addPollsView(messageAttachmentLayout, groupMember, message, this);
            } else if (message.getAttachmentTypeLabel().equalsIgnoreCase("location")) {
                MessageAttachment.addLocationView(messageAttachmentLayout, message, builder);
            } else if (message.getAttachmentTypeLabel().equalsIgnoreCase("attachment")) {
                MessageAttachment.addAttachmentView(messageAttachmentLayout, message);
            }
        }

        // Comments are drawn only for a non-empty list; an empty string is passed as the id to
        // highlight.
        if (message.getGrpmsgcomments() != null && message.getGrpmsgcomments().size() > 0) {
            addCommentsViews(layout_comments, tvComments, message, "", true);
        }

        // An empty body, for example a photo with no text, hides the text view instead of leaving
        // a blank line.
        tv_message_text.setVisibility(builder.length() == 0 ? View.GONE : View.VISIBLE);
        tv_message_text.setText(builder.toString());

        // showEmojy runs only for a non-direct message when the replies mode is neither "0" nor
        // "1". The iv_smiley visibility set here is set again by the isModified block at the end
        // of this method.
        if (!message.getIsDirectMessage().equalsIgnoreCase("1") &&
                !groupMember.getIsDirectRepliesOn().equalsIgnoreCase("0") &&
                !groupMember.getIsDirectRepliesOn().equalsIgnoreCase("1")) {
            view.findViewById(R.id.iv_smiley).setVisibility(View.VISIBLE);
            MessageAttachment.showEmojy(view, message, this);
        } else {
            view.findViewById(R.id.iv_smiley).setVisibility(View.GONE);
        }

        //Hide progress
        hideProgress();

        // The replies mode sets the bottom bar and the comment count. "0" hides both. "1", "3" and
        // "4" show the bar unless the message's schedule time is still in the future, and only "3"
        // and "4" show the count. Any other value leaves both as they were.
        if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("0")) {
            messageBottomBar.setVisibility(View.GONE);
            tvComments.setVisibility(View.GONE);

        } else if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("1")) {
            if (DateTimeUtils.isGreaterThanCurrentDate(message.getScheduleTime())) {
                messageBottomBar.setVisibility(View.GONE);
            } else {
                messageBottomBar.setVisibility(View.VISIBLE);
            }
            tvComments.setVisibility(View.GONE);
        } else if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("3") || groupMember.getIsDirectRepliesOn().equalsIgnoreCase("4")) {
            if (DateTimeUtils.isGreaterThanCurrentDate(message.getScheduleTime())) {
                messageBottomBar.setVisibility(View.GONE);
            } else {
                messageBottomBar.setVisibility(View.VISIBLE);
            }
            tvComments.setVisibility(View.VISIBLE);
        }
        // The isModified check runs last. "2" hides the bar, edit and emoji; any other value keeps
        // the bar as the reply mode and the schedule left it.
        if (this.message != null && !TextUtils.isEmpty(this.message.getIsModified()) && this.message.getIsModified().equalsIgnoreCase("2")) {
            messageBottomBar.setVisibility(View.GONE);
            iv_edit.setVisibility(View.GONE);
            view.findViewById(R.id.iv_smiley).setVisibility(View.GONE);
        } else {
            // A Leader, or the author (message user id equal to Constants.GroupUID), gets the edit
            // icon with this activity as its click handler, which opens showUpdatePopup.
            if (groupMember.getRoleLabel().equalsIgnoreCase("Leader") || this.message.getUserId().equalsIgnoreCase(Constants.GroupUID)) {
                iv_edit.setVisibility(View.VISIBLE);
                iv_edit.setOnClickListener(this);
            } else {
                if (this.message != null && !TextUtils.isEmpty(this.message.getIsModified()) && this.message.getIsModified().equalsIgnoreCase("1")) {
                    iv_edit.setVisibility(View.VISIBLE);
                } else {
                    iv_edit.setVisibility(View.GONE);
                }
            }
            view.findViewById(R.id.iv_smiley).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the three results this screen starts: 200 from MultipleImagePickerActivity, 2 from
     * the camera, and 111 from NewMessageActivity editing the message. Cancelled results return
     * early, so an aborted pick keeps the previous mCurrentPhotoPath.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        // The picker returns the file path in "images" and a Uri string in "images_path". The path
        // is kept only when non-empty, because the upload reads the file from mCurrentPhotoPath
        // while the Uri is used only for the preview.
        if (requestCode == 200) {
            if (data != null) {
                String path = data.getStringExtra("images");
                String contents = data.getStringExtra("images_path");
                try {
                    if (!TextUtils.isEmpty(path)) {
                        mCurrentPhotoPath = path;
                    }
                    Uri imageUri = Uri.parse(contents);
                    showConfirmation(imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Failed to load image", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 2) {
            // The camera wrote to the file whose path initCamera stored before launching; if no
            // path was stored, the result is ignored.
            if (mCurrentPhotoPath != null) {
                File photoFile = new File(mCurrentPhotoPath);
                try {
                    Uri imageUri = FileUtils.getFileUri(context, photoFile);
                    showConfirmation(imageUri);
                } catch (Exception e) {
                    Toast.makeText(context, "Something went wrong, please try again.", Toast.LENGTH_SHORT).show();
                    Log.e("Error", "Error: " + e.getMessage());
                }
            }
        } else if (requestCode == 111 && resultCode == RESULT_OK) {
            // After an edit, the message is downloaded again so the row shows the edited content.
            fetchUpdatedMessage();
        }
    }

    /**
     * Re-downloads the current message by id, takes the first entry of the response, clears its
     * comments and redraws, then chains retrieveFeed so comments come from GroupDB again. It
     * requires message to be non-null, because its id is the msid parameter.
     */
    private void fetchUpdatedMessage() {
        try {
            showProgress();
            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("uid", Constants.GroupUID));
            nvps.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            nvps.add(new BasicNameValuePair("msid", message.getMessageId()));
            nvps.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            String url = Constants.buildFeedUrl(context, R.string.group_message_byid, nvps);
            // The anonymous listener passed here replaces the activity's own onGsonReceived, which
            // handles only CommentsList results.
            new DownloadOrRetreiveTask(this,
                    "group_comments_ist",
                    null,
                    "group_comments_ist",
                    url,
                    new MessagesList(),
                    MessagesList.class,
                    true,
                    new OnGsonRetreivedListener() {
                        @Override
                        public void onGsonReceived(Object model, int status) {
                            hideProgress();
                            if (status == HttpURLConnection.HTTP_OK && model != null) {
                                MessagesList messagesList = (MessagesList) model;
                                message = messagesList.getMessages().get(0);
                                message.setGrpmsgcomments(null);
                                setViews();
                                retrieveFeed();
                            }
                        }
                    }).execute();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the message named by the "key_message_id" extra when the activity was opened without a
     * parcelable message. On success it fills message, redraws and chains retrieveFeed. On failure
     * message stays null, the row stays hidden, and only the progress indicator is cleared.
     */
    private void fetchMessageBasedOnNotification() {
        try {
            showProgress();

            String messageId = getIntent().getStringExtra("key_message_id");

            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("uid", Constants.GroupUID));
            nvps.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
            nvps.add(new BasicNameValuePair("msid", messageId));
            nvps.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
            String url = Constants.buildFeedUrl(context, R.string.group_message_byid, nvps);
            new DownloadOrRetreiveTask(this,
                    "group_comments_ist",
                    null,
                    "group_comments_ist",
                    url,
                    new MessagesList(),
                    MessagesList.class,
                    true,
                    new OnGsonRetreivedListener() {
                        @Override
                        public void onGsonReceived(Object model, int status) {
                            hideProgress();
                            // A message removed since the notification comes back as no message.
                            if (status == HttpURLConnection.HTTP_OK && model != null && ((MessagesList) model).getMessages() != null) {
                                MessagesList messagesList = (MessagesList) model;
                                // Only the first message of the list is used, because the request
                                // names a single msid.
                                message = messagesList.getMessages().get(0);
                                message.setGrpmsgcomments(null);
                                setViews();
                                retrieveFeed();
                            }
                        }
                    }).execute();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * This loads comments for the current message; while the notification's message is not loaded
     * yet it loads that message, which then loads its comments. It requires groupMember to be
     * non-null, and the result arrives in this activity's onGsonReceived.
     */
    private void retrieveFeed() {
        // With no message yet, a pull or a broadcast reloads the message itself, and that load
        // chains back here once message is set.
        if (message == null) {
            fetchMessageBasedOnNotification();
            return;
        }
        // The request sends the device time zone ID as tz, such as "Europe/Paris", with the same
        // uid, gid and msid parameters as the message-by-id request; only the resource string
        // differs.
        showProgress();
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("uid", Constants.GroupUID));
        nvps.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        nvps.add(new BasicNameValuePair("msid", message.getMessageId()));
        nvps.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
        String url = Constants.buildFeedUrl(context, R.string.group_message_comments, nvps);

        // Passing this routes the result to onGsonReceived below, which casts the model to
        // CommentsList.
        new DownloadOrRetreiveTask(this,
                "group_comments_ist",
                null,
                "group_comments_ist",
                url,
                new CommentsList(),
                CommentsList.class,
                true,
                this).execute();
    }

    /**
     * Receives only the comments download started by retrieveFeed; the message and poll downloads
     * use their own listeners. Downloaded comments are written to GroupDB, and the list shown is
     * read back for this message id: getLeaderComments for a Leader, getMemberComments otherwise.
     * The header total is the size of that list; for example, 5 downloaded comments read back as 3
     * for a member display "3 Comments".
     */
    @Override
    public void onGsonReceived(Object model, int status) {
        hideProgress();
        if (status == HttpURLConnection.HTTP_OK && model != null) {
            CommentsList commentsData = (CommentsList) model;
            if (commentsData != null) {

                // An empty or missing comment list skips the database step and keeps whatever
                // comments message already holds; after a fresh load that is null, so no comments
                // are drawn.
                if (commentsData.getComments() != null && !commentsData.getComments().isEmpty()) {
                    db.addComments(commentsData.getComments());
                    List<Comments> filterComments;
                    if (groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
                        filterComments = db.getLeaderComments(message.getMessageId());
                    } else {
                        filterComments = db.getMemberComments(message.getMessageId());
                    }

                    message.setGrpmsgcomments(filterComments);
                    if (filterComments != null && !filterComments.isEmpty()) {
                        message.setGrpmsgcommentstotal(filterComments.size());
                    } else {
                        message.setGrpmsgcommentstotal(0);
                    }
                }

                // The emoji id and like total are copied for every successful response, even one
                // without comments, before the row is redrawn.
                message.setEmojiId(commentsData.getEmojiIconId());
                message.setTotalLikes(commentsData.getTotalLikes());
                setViews();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The reply button doubles as the photo button. With any text it sends a comment, or the
        // edit of selectedComment; with an empty field it opens selectImage.
        if (v.getId() == R.id.tv_message_reply) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Nothing has focus when the field was never touched.
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            if (!TextUtils.isEmpty(etReply.getText().toString())) {
                // The button stays disabled until MessageReplyTask's onPostExecute enables it
                // again, so a second tap cannot post the same text twice.
                tvCommentReply.setEnabled(false);
                new MessageReplyTask().execute();
            } else {
                selectImage();
            }
        } else if (v.getId() == R.id.common_topbar_rightarrow) {
            // The top bar right arrow deletes the whole message after confirmation.
            showDeleteAlert();
        } else if (v.getId() == R.id.iv_edit) {
            // A null comment tells showUpdatePopup that the menu is for the message itself.
            showUpdatePopup(v, null);
        }
    }

    /**
     * Confirms and then deletes the current message through DeleteMessageTask; "No" only dismisses
     * the dialog.
     */
    private void showDeleteAlert() {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("Are you sure you want to delete the message?");
            adb.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Each step is checked because nothing may hold focus once the dialog is gone.
                    if (imm != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    new DeleteMessageTask().execute(message);
                }
            });
            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            adb.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same confirmation as for the message, but for one comment; the listener captures the comment
     * and hands it to DeleteCommentTask.
     */
    private void showCommentDeleteAlert(Comments comment) {
        try {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setMessage("Are you sure you want to delete the comment?");
            adb.setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    new DeleteCommentTask(comment).execute();
                }
            });
            adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            adb.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one comment on the server, then reloads the message and its comments. The comment
     * comes in through the constructor, and execute is called with no arguments.
     */
    class DeleteCommentTask extends AsyncTask<Messages, Void, String> {
        private Comments comment;

        public DeleteCommentTask(Comments comment) {
            this.comment = comment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected String doInBackground(Messages... messages) {
            return deleteCommentRequest();
        }

        /**
         * Runs on the background thread. It posts gid, uid, the comment's id as cid and a token
         * from FeedSecurity, and returns the raw response body.
         */
        private String deleteCommentRequest() {
            Map<String, String> args = new HashMap<String, String>();
            args.put("gid", groupMember.getGroupId());
            args.put("uid", Constants.GroupUID);
            args.put("cid", comment.getMessageCommentId());
            args.put("token", FeedSecurity.getToken());
            String url = Constants.buildFeedUrl(context, R.string.group_comments_delete);
            return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(args));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgress();

            try {
                // Gson returns null for a null or empty body, which leads to "Unable to delete
                // comment.". A parsed reply with rc 0 means success; any other rc shows the
                // server's rm text.
                Group reply = new Gson().fromJson(result, Group.class);
                if (reply != null) {
                    if (reply.getRc() == 0) {
                        Toast.makeText(context, "Comment deleted.", Toast.LENGTH_SHORT).show();
                        // On success the message is fetched again instead of the view being
                        // removed locally, and fetchUpdatedMessage then chains retrieveFeed.
                        Constants.isMessageUpdate = true;
                        fetchUpdatedMessage();
                    } else {
                        Toast.makeText(context, reply.getRm(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Unable to delete comment.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Unable to delete comment.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes the current message on the server and, on success, removes it from GroupDB and
     * closes the screen.
     */
    class DeleteMessageTask extends AsyncTask<Messages, Void, String> {
        private Messages deleteMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected String doInBackground(Messages... messages) {
            // The message is kept in a field because onPostExecute needs it to delete the local
            // copy; showDeleteAlert passes exactly one message to execute.
            deleteMessage = messages[0];
            return deleteMessageRequest(deleteMessage);
        }

        private String deleteMessageRequest(Messages message) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("gid", groupMember.getGroupId());
            args.put("uid", Constants.GroupUID);
            // Posts gid, uid, t set to "1", the message id as id and a token, and returns the
            // response body as is.
            args.put("t", "1");
            args.put("id", message.getMessageId());
            args.put("token", FeedSecurity.getToken());
            String url = Constants.buildFeedUrl(context, R.string.group_messages_events_delete);
            return NetworkUtils.getNetworkResponse(url, NetworkUtils.getEntity(args));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            hideProgress();

            try {
                Group reply = new Gson().fromJson(result, Group.class);
                if (reply != null) {
                    if (reply.getRc() == 0) {
                        // The local copy is deleted only after the server's rc 0, and the activity
                        // then finishes, since the message it shows is gone.
                        db.deleteMessage(deleteMessage);
                        Constants.isMessageUpdate = true;
                        Toast.makeText(context, "Message Deleted!", Toast.LENGTH_SHORT).show();
                        finish();

                    } else {
                        Toast.makeText(context, reply.getRm(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Unable to delete message.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Unable to delete message.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Comment-edit state set by showUpdatePopup. isCommentEdit makes the reply button read Update,
     * and selectedComment supplies the cmtid that turns a post into an update in sendReply.
     * MessageReplyTask resets isCommentEdit after every send and selectedComment after a
     * successful one; the photo upload callback resets only selectedComment.
     */
    private boolean isCommentEdit = false;
    private Comments selectedComment = null;

    /**
     * Offers the camera or the library as the source of a photo reply. Both paths end in
     * onActivityResult, which previews the image through showConfirmation before any upload.
     */
    public void selectImage() {
        try {
            final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attach Photo!");
            builder.setItems(items, (dialog, item) -> {
                if (items[item].equals("Take Photo")) {
                    initCamera();
                } else if (items[item].equals("Choose from Library")) {
                    // From API level M, reading the library needs the READ_EXTERNAL_STORAGE
                    // runtime permission. Without it, the permission is requested with code 1005,
                    // and onRequestPermissionsResult opens the picker once it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            ActivityCompat.checkSelfPermission(MessageDetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1005);
                    } else {
                        // Asks the picker for a single image without having it upload; it returns
                        // the path and Uri under request code 200.
                        Intent pickerIntent = new Intent(MessageDetailActivity.this, MultipleImagePickerActivity.class);
                        pickerIntent.putExtra(Constants.KEY_UPLOAD, false);
                        pickerIntent.putExtra("key_group_members", groupMember);
                        pickerIntent.putExtra(Constants.KEY_MULTI_SELECT, false);
                        startActivityForResult(pickerIntent, 200);
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the action that needed a permission: 1006 starts the camera and 1005 opens the
     * single-image picker. A denial, or the empty result array of an interrupted request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 1006) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        } else if (requestCode == 1005) {
            // For 1005 the permission is also checked again directly, beyond the first grant
            // result.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(MessageDetailActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent pickerIntent = new Intent(MessageDetailActivity.this, MultipleImagePickerActivity.class);
                pickerIntent.putExtra(Constants.KEY_UPLOAD, false);
                pickerIntent.putExtra(Constants.KEY_MULTI_SELECT, false);
                pickerIntent.putExtra("key_group_members", groupMember);
                startActivityForResult(pickerIntent, 200);
            }
        }
    }

    /**
     * Starts the system camera writing to a new file from Constants.createImageFile. The path is
     * saved in mCurrentPhotoPath before launch so the request code 2 result can find the picture.
     */
    private void initCamera() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


        // resolveActivity returns null when no app handles ACTION_IMAGE_CAPTURE, and then nothing
        // happens.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = Constants.createImageFile(this);
                if (photoFile != null) {
                    mCurrentPhotoPath = photoFile.getAbsolutePath();
                }
            } catch (IOException ex) {
                Timber.e(ex.getMessage());
            }
            // If the file could not be created there is no output Uri to pass, so the camera is
            // not started.
            if (photoFile != null) {
                // FileUtils.getFileUri turns the file into the Uri given to the camera app as
                // EXTRA_OUTPUT.
                Uri photoURI = FileUtils.getFileUri(getApplicationContext(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 2);
            }
        }
    }

    /**
     * Called through IRefreshView; it only shows the progress indicator.
     */
    public void initRefresh() {
        showProgress();
    }

    /**
     * IRefreshView callback: isPoll true refetches the message for fresh poll data, and false
     * reloads the comments.
     */
    @Override
    public void onRefresh(String id, boolean isPoll) {
        if (isPoll) {
            fetchPollsData();
        } else {
            retrieveFeed();
        }
    }

    /**
     * Reloads the message by id after a poll change under its own "group_polls_update" names,
     * saves the result with addMessages and redraws. Unlike the other message fetches, it does not
     * clear the fetched message's comments, so setViews draws whatever comments that response
     * carries.
     */
    private void fetchPollsData() {
        showProgress();

        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("uid", Constants.GroupUID));
        nvps.add(new BasicNameValuePair("gid", groupMember.getGroupId()));
        nvps.add(new BasicNameValuePair("msid", message.getMessageId()));
        nvps.add(new BasicNameValuePair("tz", TimeZone.getDefault().getID()));
        String url = Constants.buildFeedUrl(context, R.string.group_message_byid, nvps);
        new DownloadOrRetreiveTask(this,
                "group_polls_update",
                null,
                "group_polls_update",
                url,
                new MessagesList(),
                MessagesList.class,
                true,
                new OnGsonRetreivedListener() {
                    @Override
                    public void onGsonReceived(Object model, int status) {
                        hideProgress();
                        if (status == HttpURLConnection.HTTP_OK && model != null) {
                            MessagesList messageList = (MessagesList) model;
                            if (messageList != null && messageList.getMessages() != null) {
                                message = messageList.getMessages().get(0);
                                GroupDB.getInstance().addMessages(messageList.getMessages());

                                setViews();
                            }
                        }
                        hideProgress();
                    }
                }).execute();
    }

    /**
     * progressType picks the indicator: 0 selects the activity's progress bar, and any other value
     * selects the swipe spinner.
     */
    private void showProgress() {
        if (progressType == 0) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * After a swipe refresh it resets progressType to 0, so the next load shows the progress bar
     * again. For example, a pull sets 1, retrieveFeed shows the spinner, and the first
     * hideProgress stops it and switches back.
     */
    private void hideProgress() {
        if (progressType == 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressType = 0;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Previews the chosen or captured image and uploads it only on "Upload"; Cancel dismisses and
     * leaves mCurrentPhotoPath set.
     */
    private void showConfirmation(final Uri uri) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View layoutView = LayoutInflater.from(this).inflate(R.layout.layout_image_dialog, null);
            ImageView imageView = layoutView.findViewById(R.id.iv_image);
            ImageUtils.displayImage(imageView, uri, 0, 0, false);

            builder.setView(layoutView);
            builder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The reply button stays disabled until the PhotoUploader callback enables it.
                    tvCommentReply.setEnabled(false);
                    sendReply(true);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
            builder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends a reply for the current message. It returns the response body for text, or
     * null for a photo, whose result arrives through the PhotoUploader callback. With replies mode
     * "1" it posts a direct message to getMsgAdmin with the message id as rmid; otherwise it posts
     * a comment, or updates one being edited. The text path calls the network directly, so it runs
     * from MessageReplyTask.doInBackground.
     */
    private String sendReply(boolean imageUpload) {
        String postUrl = "";
        Map<String, String> args = new HashMap<String, String>();
        String commentId = "";
        // commentId is filled only while a comment is being edited, and it is what selects update
        // instead of post below.
        if (selectedComment != null && isCommentEdit) {
            commentId = selectedComment.getMessageCommentId();
        }
        args.put("gid", groupMember.getGroupId());
        args.put("uid", Constants.GroupUID);
        args.put("iso", "0");
        args.put("tz", TimeZone.getDefault().getID());
        args.put("token", FeedSecurity.getToken());

        if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("1")) {
            args.put("idm", "1");
            args.put("to", message.getMsgAdmin());
            // Text is trimmed and encoded by Constants.getEncodedValue before sending; the same
            // field is sent as ms for a direct message and as cmt for a comment.
            args.put("ms", Constants.getEncodedValue(etReply.getText().toString().trim(), true));
            args.put("rmid", message.getMessageId());
            postUrl = Constants.buildFeedUrl(context, R.string.group_send_direct_message_feed);
        } else {
            args.put("msid", message.getMessageId());
            args.put("cmt", Constants.getEncodedValue(etReply.getText().toString().trim(), true));
            args.put("token", FeedSecurity.getToken());
            // With cmtid present the request goes to the group_comment_update resource; otherwise
            // it goes to group_comment_post.
            if (selectedComment != null && !TextUtils.isEmpty(commentId)) {
                args.put("cmtid", commentId);
                postUrl = Constants.buildFeedUrl(context, R.string.group_comment_update);
            }
            else {
                postUrl = Constants.buildFeedUrl(context, R.string.group_comment_post);
            }
        }

        // A photo reply adds mat "photo" and, when a comment is being edited, uph "1"; the text
        // path sends mat "a" instead.
        if (imageUpload) {
            if (!TextUtils.isEmpty(commentId)) {
                args.put("uph", "1");
            }
            args.put("mat", "photo");
            args.put("Photo", "image");
            // A per-group counter, stored in DataManager under the group id followed by "_pCount",
            // is raised before each upload, and the new value is sent as phcount. For example, a
            // stored 4 becomes 5 and "5" is sent.
            int photoCount = DataManager.getInstance().getInt(groupMember.getGroupId() + "_pCount");
            DataManager.getInstance().setInt(groupMember.getGroupId() + "_pCount", photoCount + 1);
            args.put("phcount", String.valueOf(photoCount + 1));
            // The uploader receives the post URL, the arguments, the file at mCurrentPhotoPath and
            // this message's id; its callback resets the reply UI and reloads comments.
            new PhotoUploader(this, (response) -> {
                Timber.d(response);
                try {
                    // If the activity is finishing, this return skips both the view updates and
                    // retrieveFeed.
                    if (isFinishing()) {
                        return;
                    }
                    tvCommentReply.setEnabled(true);
                    mCurrentPhotoPath = null;
                    selectedComment = null;
                    etReply.setText("");

                } catch (Exception e) {
                    e.printStackTrace();
                }
                retrieveFeed();
            }, 4, postUrl, args, mCurrentPhotoPath, null, message.getMessageId())
                    .execute();
            return null;
        } else {
            args.put("mat", "a");
            // Blocking network call; Android rejects network I/O on the main thread, and
            // MessageReplyTask.onPostExecute parses the returned body.
            return NetworkUtils.getNetworkResponse(postUrl, NetworkUtils.getEntity(args));
        }
    }

    /**
     * Sends a text reply through sendReply(false) in the background and handles the server reply
     * on the main thread.
     */
    class MessageReplyTask extends AsyncTask<Void, Void, String> {
        private String commentId;

        public MessageReplyTask() {
        }

        public MessageReplyTask(String commentId) {
            this.commentId = commentId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendReply(false);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            tvCommentReply.setEnabled(true);
            // isCommentEdit is cleared whatever the outcome; selectedComment is cleared only on
            // success below.
            isCommentEdit = false;
            hideProgress();

            try {
                Group reply = new Gson().fromJson(result, Group.class);
                if (reply != null) {
                    if (reply.getRc() == 0) {
                        if(selectedComment != null) {
                            selectedComment = null;
                        }
                        // A direct reply closes the screen. A comment pops the top of the fragment
                        // back stack, clears the field and reloads the comments so the new one
                        // appears.
                        if (groupMember.getIsDirectRepliesOn().equalsIgnoreCase("1")) {
                            finish();
                        } else {
                            Constants.isMessageUpdate = true;
                            context.getSupportFragmentManager().popBackStackImmediate();
                            etReply.setText("");
                            retrieveFeed();
                        }


                    } else {
                        Toast.makeText(context, reply.getRm(), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(context, "Unable to send message.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Unable to send message.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Inflates one row per comment of mMessage into layout and sets the header count; messageComId
     * picks at most one comment to highlight, the first whose message id matches. Each row shows
     * either a removed-comment placeholder (isModified "2") or the full comment. A full comment
     * has avatar, time, text, photos and an edit control chosen by isModified, role and
     * authorship. Any exception is caught and reported with a toast, leaving the rows already
     * added.
     */
    private void addCommentsViews(LinearLayout layout, TextView tvTotalComments, Messages mMessage, String messageComId, boolean isCommentRespond) {
        try {
            LayoutInflater inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Context context = layout.getContext();

            List<Comments> comments = mMessage.getGrpmsgcomments();
            // With no comments the header reads "Comment" and nothing is added, so the section
            // stays hidden from setViews.
            if (comments == null || comments.isEmpty()) {
                if (tvTotalComments != null) {
                    tvTotalComments.setText("Comment");
                }

                return;
            }

            if (tvTotalComments != null) {
                tvTotalComments.setVisibility(View.VISIBLE);
                // The count label uses the stored total, not the list size: a total of 3 gives "3
                // Comments", and a total of 1 gives "1 Comment".
                tvTotalComments.setText(mMessage.getGrpmsgcommentstotal() > 1 ? mMessage.getGrpmsgcommentstotal() + " Comments" : mMessage.getGrpmsgcommentstotal() + " Comment");
            }

            layout.setVisibility(View.VISIBLE);

            // highlighted makes the match below apply to at most one row.
            boolean highlighted = false;
            for (Comments comment : comments) {
                View commentView = inflater.inflate(R.layout.layout_user_info, null);
                ImageView iv_avatar = commentView.findViewById(R.id.iv_avatar);
                TextView tv_time = commentView.findViewById(R.id.tv_time);
                TextView tv_message_text = commentView.findViewById(R.id.tv_message_text);
                TextView tv_member_name = commentView.findViewById(R.id.tv_member_name);
                TextView tv_comment_time = commentView.findViewById(R.id.tv_comment_time);
                LinearLayout layout_message_attachment = commentView.findViewById(R.id.layout_message_attachment);
                ImageView iv_comments_edit = commentView.findViewById(R.id.iv_comments_edit);
                ImageView ivCommentEdit = commentView.findViewById(R.id.iv_comment_up_edit);
                TextView tvDeletedMessage = commentView.findViewById(R.id.tv_deleted_message);
                TextView tvSeeMessage = commentView.findViewById(R.id.tv_see_message);

                // For isModified "2" only the alias text and a "View >" link are shown, with a
                // generated avatar; the link opens RemovedCommentsActivity with the message and
                // this comment.
                if (!TextUtils.isEmpty(comment.getIsModified()) && comment.getIsModified().equalsIgnoreCase("2")) {
                    tv_time.setVisibility(View.GONE);
                    tv_message_text.setVisibility(View.GONE);
                    tv_member_name.setVisibility(View.GONE);
                    tv_comment_time.setVisibility(View.GONE);
                    layout_message_attachment.setVisibility(View.GONE);
                    tvDeletedMessage.setVisibility(View.VISIBLE);
                    tvSeeMessage.setVisibility(View.VISIBLE);
                    tvDeletedMessage.setText(comment.getAliasComment());

                    tvSeeMessage.setText("View >");
                    iv_avatar.setImageBitmap(ImageUtils.getDeletedAvatarBitmap(iv_avatar.getContext(), "Leader", "Message", comment.getUserId(), Constants.verySmallProfile));
                    tvSeeMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MessageDetailActivity.this, RemovedCommentsActivity.class);
                            intent.putExtra("key_message", mMessage);
                            intent.putExtra("key_comment", comment);
                            startActivity(intent);
                        }
                    });
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                    tv_message_text.setVisibility(View.VISIBLE);
                    tv_member_name.setVisibility(View.VISIBLE);
                    tv_comment_time.setVisibility(View.VISIBLE);
                    layout_message_attachment.setVisibility(View.VISIBLE);
                    tvDeletedMessage.setVisibility(View.GONE);
                    tvSeeMessage.setVisibility(View.GONE);
                    // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                    // addresses in the text into links.
                    tv_message_text.setAutoLinkMask(Linkify.ALL);
                    tv_message_text.setLinkTextColor(ContextCompat.getColor(layout.getContext(), R.color.blue));

                    // The first matching row gets the latest-comment background and a left padding
                    // of 20 pixels.
                    if (!highlighted && comment.getMessageId().equalsIgnoreCase(messageComId)) {
                        commentView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_latest_comment));
                        commentView.setPadding(20, 0, 0, 0);
                        highlighted = true;
                    }

                    // Comment rows show their time in tv_comment_time; tv_time is hidden here and
                    // again below.
                    commentView.findViewById(R.id.tv_time).setVisibility(View.GONE);
                    tv_comment_time.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(comment.getIsModified()) && comment.getIsModified().equalsIgnoreCase("2")) {
                        iv_comments_edit.setVisibility(View.GONE);
                    } else if (!TextUtils.isEmpty(comment.getIsModified()) && comment.getIsModified().equalsIgnoreCase("1")) {
                        // For isModified "1", the author gets the up-edit icon wired to
                        // showUpdatePopup, while anyone else sees the other edit icon without a
                        // click handler.
                        if (comment.getUserId().equalsIgnoreCase(Constants.GroupUID)) {
                            ivCommentEdit.setVisibility(View.VISIBLE);
                            ivCommentEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showUpdatePopup(view, comment);
                                }
                            });
                        } else {
                            iv_comments_edit.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // For other comments, a Leader or the author gets the edit icon that opens
                        // showUpdatePopup for this comment; everyone else gets no icon.
                        if (groupMember.getRoleLabel().equalsIgnoreCase("Leader") || comment.getUserId().equalsIgnoreCase(Constants.GroupUID)) {
                            iv_comments_edit.setVisibility(View.VISIBLE);
                            iv_comments_edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showUpdatePopup(view, comment);
                                }
                            });
                        } else {
                            iv_comments_edit.setVisibility(View.GONE);
                        }
                    }


                    tv_comment_time.setText(DateTimeUtils.formatMessageDateTime(comment.getCreatedOnTimeStamp(), true));
                    ImageUtils.loadCircleProfileImage(iv_avatar, comment.getmPhoto(), comment.getFirstName(), comment.getLastName(), comment.getUserId(), Constants.verySmallProfile);

                    tv_time.setVisibility(View.GONE);
                    String commentText = comment.getComment();
                    // A photo-only comment hides the text view instead of showing an empty line.
                    if (TextUtils.isEmpty(commentText)) {
                        tv_message_text.setVisibility(View.GONE);
                    } else {
                        tv_message_text.setText(commentText);
                    }
                    String memberName = comment.getFirstName() + " " + comment.getLastName();
                    if (memberName != null) {
                        tv_member_name.setText(memberName);
                    }

                    // Photos are added as an image grid that ImageUtils builds from the photo
                    // field.
                    if (!TextUtils.isEmpty(comment.getPhoto())) {
                        layout_message_attachment.addView(ImageUtils.getImageGrid(context, comment.getPhoto(), false));
                    }
                }
                // Rows are appended in the list's order, so display order follows the list set on
                // the message.
                layout.addView(commentView);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(layout.getContext(), "Something went wrong, please try later.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an edit/remove menu under the tapped view, for the message when comment is null and
     * otherwise for that comment. The author of the item gets both options; a Leader who is not
     * the author gets only remove.
     */
    protected void showUpdatePopup(View view, final Comments comment) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.layout_edit_remove, null);
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup with a background drawable is dismissed by a touch outside it or by
        // the back key.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // The popup is shown before its listeners are attached; they are set further down in this
        // same call, before any tap can be handled.
        popupWindow.showAsDropDown(view);
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_edit) {
                    if (comment == null) {
                        // Editing the message opens NewMessageActivity in edit mode; its OK result
                        // under request code 111 triggers fetchUpdatedMessage.
                        Intent intent = new Intent(MessageDetailActivity.this, NewMessageActivity.class);
                        intent.putExtra("message_edit", true);
                        intent.putExtra("message", message);
                        startActivityForResult(intent, 111);
                    } else {
                        // For a comment edit, a photo comment goes through selectImage so the
                        // replacement photo is uploaded as an update. A text comment is copied
                        // into the field, and the next send updates it.
                        isCommentEdit = true;
                        selectedComment = comment;
                        if(!TextUtils.isEmpty(comment.getPhoto())) {
                            selectImage();
                        }
                        else{
                            etReply.setText(comment.getComment());
                            tvCommentReply.setText("Update");
                        }
                    }
                } else if (v.getId() == R.id.tv_remove) {
                    if (comment != null) {
                        showCommentDeleteAlert(comment);
                    } else {
                        showDeleteAlert();
                    }
                }

                // The popup closes after any handled tap.
                popupWindow.dismiss();
            }
        };

        TextView editView = (TextView) popupView.findViewById(R.id.tv_edit);
        TextView removeView = (TextView) popupView.findViewById(R.id.tv_remove);
        View viewDivider = popupView.findViewById(R.id.view_divider);
        // When the user is neither the author nor a Leader, no branch runs and the options get no
        // listeners, so tapping them does nothing.
        if (comment == null) {
            if(message.getUserId().equalsIgnoreCase(Constants.GroupUID)) {
                editView.setVisibility(View.VISIBLE);
                viewDivider.setVisibility(View.VISIBLE);
                removeView.setVisibility(View.VISIBLE);
                editView.setOnClickListener(clickListener);
                removeView.setOnClickListener(clickListener);
            }
            else if (groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
                editView.setVisibility(View.GONE);
                viewDivider.setVisibility(View.GONE);
                removeView.setVisibility(View.VISIBLE);
                removeView.setOnClickListener(clickListener);
            }
        } else {
            if (comment.getUserId().equalsIgnoreCase(Constants.GroupUID)) {
                editView.setVisibility(View.VISIBLE);
                viewDivider.setVisibility(View.VISIBLE);
                removeView.setVisibility(View.VISIBLE);
                editView.setOnClickListener(clickListener);
                removeView.setOnClickListener(clickListener);
            } else if (groupMember.getRoleLabel().equalsIgnoreCase("Leader")) {
                editView.setVisibility(View.GONE);
                viewDivider.setVisibility(View.GONE);
                removeView.setVisibility(View.VISIBLE);
                removeView.setOnClickListener(clickListener);
            }
        }


    }
}
