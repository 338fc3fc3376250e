package com.mirivex.groupchat.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.GroupMember;
import com.mirivex.groupchat.mvp.data.Messages;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.ImageUtils;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The attachment of a message, added to the message row's attachment layout: a photo, a poll
 * (its answers with their votes; a tap votes), a place (its name, and "Open in Maps"), or a file
 * (its name opens it); and the message's likes beside the smiley.
 */
public class MessageAttachment {

    public static void addPhotoAttachment(LinearLayout layout, Messages message, GroupMember group) {
        // With no photo nothing is added, and the layout's visibility is left unchanged.
        if (TextUtils.isEmpty(message.getPhoto()))
            return;
        layout.setVisibility(View.VISIBLE);
        layout.addView(ImageUtils.getImageGrid(layout.getContext(), message.getPhoto(), true));
    }

    /** One line an answer: "Yes (2 votes)", the reader's own answer marked; tapping another answer votes for it. */
    public static void addPollsView(LinearLayout layout, GroupMember group, Messages message, IRefreshView refreshView) {
        // A message without poll options has no poll, and nothing is added.
        if (message.getPollOptions() == null)
            return;
        layout.setVisibility(View.VISIBLE);
        for (Messages.PollOption option : message.getPollOptions()) {
            // getOptionId must not be null. A null poll answer id, meaning no answer yet, marks no
            // row as the reader's own.
            boolean mine = option.getOptionId().equals(message.getPollAnswerId());
            TextView row = text(layout.getContext(), option.getOptionText() + " (" + option.getVotes()
                    + (option.getVotes() == 1 ? " vote)" : " votes)") + (mine ? " - your answer" : ""));
            // The reader's own answer has no listener, so tapping it sends nothing.
            if (!mine)
                row.setOnClickListener(v -> vote(layout.getContext(), group, message, option.getOptionId(), refreshView));
            layout.addView(row);
        }
    }

    private static void vote(Context context, GroupMember group, Messages message, String optionId, IRefreshView refreshView) {
        Map<String, String> args = new HashMap<>();
        args.put("gid", group.getGroupId());
        args.put("uid", Constants.GroupUID);
        args.put("msid", message.getMessageId());
        args.put("oid", optionId);
        args.put("token", FeedSecurity.getToken());
        // initRefresh runs before the post, so the screen shows progress while the vote is sent.
        refreshView.initRefresh();
        NetworkUtils.post(context, Constants.buildFeedUrl(context, R.string.group_poll_answer), args, Group.class, reply -> {
            if (reply == null || reply.getRc() != 0)
                Toast.makeText(context, reply == null ? "Unable to send your answer." : reply.getRm(), Toast.LENGTH_SHORT).show();
            // onRefresh runs on success and on failure alike, so the screen always ends its
            // progress and reloads the votes.
            refreshView.onRefresh(message.getMessageId(), true);
        });
    }

    /** The place's name goes under the message's text; "Open in Maps" shows it in the maps app. */
    public static void addLocationView(LinearLayout layout, Messages message, StringBuilder text) {
        // The place's name goes into the caller's text, with a newline only when the text is not
        // empty: "Lunch?" becomes "Lunch?\nCafe", while an empty text becomes "Cafe".
        if (!TextUtils.isEmpty(message.getLocationName()))
            text.append(text.length() > 0 ? "\n" : "").append(message.getLocationName());
        // The place is "latitude,longitude". For example, 12.5 and -3.25 give
        // "geo:12.5,-3.25?q=12.5,-3.25(Cafe)".
        String place = message.getLatitude() + "," + message.getLongitude();
        TextView open = text(layout.getContext(), "Open in Maps");
        open.setTextColor(layout.getContext().getResources().getColor(R.color.blue));
        open.setOnClickListener(v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + place + "?q=" + place + "(" + Uri.encode(message.getLocationName()) + ")"))));
        layout.setVisibility(View.VISIBLE);
        layout.addView(open);
    }

    /** The file's name; a tap opens it in the app that shows such files. */
    public static void addAttachmentView(LinearLayout layout, Messages message) {
        // Without a URL there is nothing to open, and no view is added.
        if (TextUtils.isEmpty(message.getAttachmentUrl()))
            return;
        // A file with no name is labelled "Attachment".
        TextView file = text(layout.getContext(), TextUtils.isEmpty(message.getAttachmentName()) ? "Attachment" : message.getAttachmentName());
        file.setTextColor(layout.getContext().getResources().getColor(R.color.blue));
        file.setOnClickListener(v -> v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getAttachmentUrl()))));
        layout.setVisibility(View.VISIBLE);
        layout.addView(file);
    }

    /** The number of likes beside the smiley, which shows selected when the reader liked the message. */
    public static void showEmojy(View row, Messages message, IRefreshView refreshView) {
        ImageView smiley = row.findViewById(R.id.iv_smiley);
        smiley.setVisibility(View.VISIBLE);
        // The smiley is selected whenever the reader's emoji id is not empty.
        smiley.setSelected(!TextUtils.isEmpty(message.getEmojiId()));
        TextView likes = row.findViewById(R.id.tv_likes);
        // 0 likes shows nothing, 1 shows "1 Like", and 3 shows "3 Likes".
        likes.setText(message.getTotalLikes() == 0 ? "" : message.getTotalLikes() + (message.getTotalLikes() == 1 ? " Like" : " Likes"));
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        // The padding is in pixels, 8 above and 8 below.
        view.setPadding(0, 8, 0, 8);
        return view;
    }
}
