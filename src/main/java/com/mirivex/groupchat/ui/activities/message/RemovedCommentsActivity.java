/*
 * Shows one removed comment, read-only, by filling the comment row of its layout from the extras.
 * Both "key_message" and "key_comment" are required; neither is checked for null. It makes no
 * network calls, so the screen only shows what the extras already hold.
 */
package com.mirivex.groupchat.ui.activities.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivex.groupchat.mvp.data.Comments;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.DateTimeUtils;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/**
 * A removed comment (extra "key_comment") as it was before its removal: its author, time, text and
 * photo, with the note shown in its place, under the text of its message ("key_message").
 */
public class RemovedCommentsActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_removed_comment);
        setActivityTitle("Removed Comment");
        Messages message = getIntent().getParcelableExtra("key_message");
        Comments comment = getIntent().getParcelableExtra("key_comment");
        ((TextView) findViewById(R.id.tv_message)).setText(message.getFirstName() + " " + message.getLastName() + ": " + message.getMessage());

        // Every comment field is looked up inside this row, so the ids resolve to the comment's
        // views.
        View row = findViewById(R.id.layout_removed_comment);
        // The avatar uses getmPhoto with the author's names and user id, at the size
        // Constants.verySmallProfile. The attachment below uses the separate getPhoto field.
        ImageUtils.loadCircleProfileImage((ImageView) row.findViewById(R.id.iv_avatar), comment.getmPhoto(), comment.getFirstName(),
                comment.getLastName(), comment.getUserId(), Constants.verySmallProfile);
        ((TextView) row.findViewById(R.id.tv_member_name)).setText(comment.getFirstName() + " " + comment.getLastName());
        // The time is shown in tv_comment_time, formatted with the true flag, so tv_time is
        // hidden.
        row.findViewById(R.id.tv_time).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.tv_comment_time)).setText(DateTimeUtils.formatMessageDateTime(comment.getCreatedOnTimeStamp(), true));
        TextView text = row.findViewById(R.id.tv_message_text);
        text.setText(comment.getComment());
        // A comment with only a photo has no text line.
        text.setVisibility(TextUtils.isEmpty(comment.getComment()) ? View.GONE : View.VISIBLE);
        // The image grid is added only when the comment has a photo.
        if (!TextUtils.isEmpty(comment.getPhoto()))
            ((LinearLayout) row.findViewById(R.id.layout_message_attachment)).addView(ImageUtils.getImageGrid(this, comment.getPhoto(), false));
        // The note view is made visible here, whatever its default in the layout.
        TextView note = row.findViewById(R.id.tv_deleted_message);
        note.setText(comment.getAliasComment());
        note.setVisibility(View.VISIBLE);
    }
}
