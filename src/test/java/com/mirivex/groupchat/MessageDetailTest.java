/*
 * Exercises a group message's detail screen through the app's own navigation. openGroup signs a
 * user in and picks a group from the group list, and open then picks one message from that list;
 * both controllers are kept so backToList can replay the return lifecycle. The local feed server
 * serves DATA to each test, and @After closes GroupDB and clears the GroupDB and DataManager
 * singletons. Other users are simulated by posting straight to the server with commentAs, and
 * device features by the Device helpers. Each server round trip is awaited on the progress frame
 * or on a view count.
 */
package com.mirivex.groupchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.mirivex.groupchat.GroupChatTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Comments;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupMessagesActivity;
import com.mirivex.groupchat.ui.activities.message.MessageDetailActivity;
import com.mirivex.groupchat.ui.activities.message.NewMessageActivity;
import com.mirivex.groupchat.ui.activities.message.RemovedCommentsActivity;
import com.mirivex.groupchat.ui.activities.photo.MultipleImagePickerActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.talredex.Mirivex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Device;
import stubs.FeedServer;

/** A group message's details (comments, replies, photos, edits, removals, attachments) against the group chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailTest {

    /**
     * The three groups differ in IsDirectRepliesOn: the tests expect comments in g1 ("3"), a
     * direct reply to the author in g3 ("1") and no replies in g4 ("0"). u1 leads g1, u3 leads g3
     * and u2 leads g4. In g1, u3 has already voted o1 on the poll m4, m5 carries a location and m6
     * is scheduled. m1 has three comments, the last of which, c3, is marked removed and carries an
     * alias text.
     */
    private static final String DATA = "{\"Users\": ["
            + "{\"UserId\": \"u1\", \"FirstName\": \"Ada\", \"LastName\": \"Lovelace\"},"
            + "{\"UserId\": \"u2\", \"FirstName\": \"Alan\", \"LastName\": \"Turing\"},"
            + "{\"UserId\": \"u3\", \"FirstName\": \"Grace\", \"LastName\": \"Hopper\"}],"
            + "\"Groups\": [{\"GroupId\": \"g1\", \"GroupIdentifier\": \"CHESS1\", \"Name\": \"Chess Club\", \"IsDirectRepliesOn\": \"3\","
            + " \"Members\": [{\"UserId\": \"u1\", \"RoleLabel\": \"Leader\"}, {\"UserId\": \"u2\"}, {\"UserId\": \"u3\"}]},"
            + "{\"GroupId\": \"g3\", \"GroupIdentifier\": \"PARENT3\", \"Name\": \"Parents Council\", \"IsDirectRepliesOn\": \"1\","
            + " \"Members\": [{\"UserId\": \"u3\", \"RoleLabel\": \"Leader\"}, {\"UserId\": \"u1\"}]},"
            + "{\"GroupId\": \"g4\", \"GroupIdentifier\": \"NEWS4\", \"Name\": \"Announcements\", \"IsDirectRepliesOn\": \"0\","
            + " \"Members\": [{\"UserId\": \"u2\", \"RoleLabel\": \"Leader\"}, {\"UserId\": \"u1\"}]}],"
            + "\"Messages\": [{\"MessageId\": \"m1\", \"GroupId\": \"g1\", \"UserId\": \"u1\", \"Message\": \"Welcome!\", \"CreatedOnTimeStamp\": \"1714557600\"},"
            + "{\"MessageId\": \"m2\", \"GroupId\": \"g1\", \"UserId\": \"u2\", \"Message\": \"Boards ready.\", \"CreatedOnTimeStamp\": \"1714561200\"},"
            + "{\"MessageId\": \"m4\", \"GroupId\": \"g1\", \"UserId\": \"u1\", \"Message\": \"Which day?\", \"CreatedOnTimeStamp\": \"1714600000\","
            + " \"AttachmentTypeLabel\": \"mcq\", \"PollOptions\": [{\"OptionId\": \"o1\", \"OptionText\": \"Saturday\"}, {\"OptionId\": \"o2\", \"OptionText\": \"Sunday\"}],"
            + " \"PollAnswers\": {\"u3\": \"o1\"}},"
            + "{\"MessageId\": \"m5\", \"GroupId\": \"g1\", \"UserId\": \"u1\", \"Message\": \"We play at the library.\", \"CreatedOnTimeStamp\": \"1714650000\","
            + " \"AttachmentTypeLabel\": \"location\", \"LocationName\": \"City Library\", \"Latitude\": \"40.7\", \"Longitude\": \"-74.0\"},"
            + "{\"MessageId\": \"m6\", \"GroupId\": \"g1\", \"UserId\": \"u1\", \"Message\": \"Sign-up closes.\", \"CreatedOnTimeStamp\": \"1714700000\","
            + " \"IsScheduleOn\": \"1\", \"ScheduleTime\": \"2524608000\"},"
            + "{\"MessageId\": \"m7\", \"GroupId\": \"g3\", \"UserId\": \"u3\", \"Message\": \"Bake sale helpers?\", \"CreatedOnTimeStamp\": \"1714660000\"},"
            + "{\"MessageId\": \"m8\", \"GroupId\": \"g4\", \"UserId\": \"u2\", \"Message\": \"Closed on Monday.\", \"CreatedOnTimeStamp\": \"1714670000\"}],"
            + "\"Comments\": [{\"MessageCommentId\": \"c1\", \"MessageId\": \"m1\", \"UserId\": \"u2\", \"Comment\": \"Count me in!\", \"CreatedOnTimeStamp\": \"1714558000\"},"
            + "{\"MessageCommentId\": \"c2\", \"MessageId\": \"m1\", \"UserId\": \"u3\", \"Comment\": \"Snacks?\", \"CreatedOnTimeStamp\": \"1714559000\"},"
            + "{\"MessageCommentId\": \"c3\", \"MessageId\": \"m1\", \"UserId\": \"u3\", \"Comment\": \"Spam!\", \"CreatedOnTimeStamp\": \"1714559500\","
            + " \"IsModified\": \"2\", \"AliasComment\": \"This comment was removed by Ada Lovelace.\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;
    /**
     * Set by openGroup and open, and used by backToList and by tests that go back to the list
     * under the message.
     */
    private ActivityController<GroupMessagesActivity> list;
    private ActivityController<MessageDetailActivity> shown;

    @Before
    public void startServer() throws Exception {
        server = GroupChatTest.startServer(tmp, DATA);
    }

    @After
    public void stopServer() {
        server.stop();
        // the next test is a new app process: its database and preferences are opened anew
        GroupDB.getInstance().close();
        // Closing comes before the fields named instance are cleared, so the old database is
        // released before its reference is dropped.
        ReflectionHelpers.setStaticField(GroupDB.class, "instance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    /** Waits until the screen's loading is over. */
    private static void loaded(Activity screen) throws InterruptedException {
        // Returns at once if progress is not visible when called.
        await(() -> screen.findViewById(R.id.common_baseframe_Progress).getVisibility() != View.VISIBLE);
    }

    /** Signs uid in and opens the group's messages (list) from the group list. */
    private ListView openGroup(String uid, String group) throws InterruptedException {
        DataManager.getInstance().setString("key_uid", uid);
        Constants.loadGroupUID();
        GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class, new Intent()).setup().get();
        ListView groupRows = groups.findViewById(R.id.groupchat_group_listview);
        await(() -> groupRows.getAdapter() != null);
        // row gives -1 when no group row contains the name.
        shadowOf(groupRows).performItemClick(row(groupRows, group));
        // Kept in the field so open and backToList can pause, stop and restart this same list.
        list = Robolectric.buildActivity(GroupMessagesActivity.class, shadowOf(groups).getNextStartedActivity()).setup();
        ListView rows = (ListView) ((ViewGroup) list.get().findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        await(() -> rows.getAdapter() != null);
        return rows;
    }

    /** Opens the group's message whose text starts with text (the list stays below it); the message screen once loaded. */
    private MessageDetailActivity open(String uid, String group, String text) throws InterruptedException {
        ListView rows = openGroup(uid, group);
        // Message rows show the text after a newline, so the \n prefix matches the start of a
        // message body and not some other part of the row.
        shadowOf(rows).performItemClick(row(rows, "\n" + text));
        // The list pauses before the detail screen is built and stops after it is set up, the
        // order Android follows when one activity opens over another.
        list.pause();
        shown = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        list.stop();
        loaded(shown.get());
        return shown.get();
    }

    /** The message screen closed: the list below comes back. */
    private void backToList() {
        // Closing runs the opposite way: the detail pauses, the list restarts and resumes, and
        // then the detail stops and is destroyed.
        shown.pause();
        list.restart().resume();
        shown.stop().destroy();
    }

    private static int row(ListView rows, String text) {
        // Returns the first index whose item text contains text, or -1, which tests use to assert
        // that a row is gone.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i).toString().contains(text))
                return i;
        return -1;
    }

    private static ViewGroup comments(Activity detail) {
        return detail.findViewById(R.id.comments_layout);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searching from the decor view reaches the top bar as well as the content views.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void reply(MessageDetailActivity detail, String text) throws InterruptedException {
        ((EditText) detail.findViewById(R.id.et_message)).setText(text);
        // The same button posts a new comment or, in edit mode, saves the edited one, whatever
        // et_message holds.
        detail.findViewById(R.id.tv_message_reply).performClick();
        loaded(detail);
    }

    /** The popup the edit icon showed. */
    private static View popup() {
        // Popups are recorded on the application shadow, and the latest one is the one the last
        // edit icon opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Another user's phone comments on the message. */
    private static void commentAs(String uid, String messageId, String text) {
        Map<String, String> args = new HashMap<>();
        // The group is fixed to g1, so callers must pass a g1 message id.
        args.put("gid", "g1");
        args.put("uid", uid);
        args.put("msid", messageId);
        args.put("cmt", Constants.getEncodedValue(text, true));
        args.put("token", FeedSecurity.getToken());
        // The comment goes straight to the server, so the open screen sees it only after it loads
        // again.
        NetworkUtils.getNetworkResponse(Constants.buildFeedUrl(RuntimeEnvironment.getApplication(), R.string.group_comment_post),
                NetworkUtils.getEntity(args));
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the stream once readAllBytes has returned.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aMemberSeesTheCommentsButTheRemovedOneAndEditsOnlyHisOwnTheLeaderSeesAll() throws Exception {
        // u2 is a plain member of g1: the removed c3 is hidden, which leaves two comments and no
        // message edit icon.
        MessageDetailActivity member = open("u2", "Chess Club", "Welcome!");
        assertEquals("Welcome!", text(member, R.id.tv_message_text));
        assertEquals("2 Comments", text(member, R.id.tv_comments));
        assertEquals("Count me in!", text(comments(member).getChildAt(0), R.id.tv_message_text));
        // Index 0 is u2's own c1, which has the edit icon; index 1 is u3's c2, which does not.
        assertEquals(View.VISIBLE, comments(member).getChildAt(0).findViewById(R.id.iv_comments_edit).getVisibility());
        assertEquals(View.GONE, comments(member).getChildAt(1).findViewById(R.id.iv_comments_edit).getVisibility());
        assertEquals(View.GONE, member.findViewById(R.id.iv_edit).getVisibility());
        assertEquals(View.VISIBLE, member.findViewById(R.id.message_bottom_bar).getVisibility());

        // The leader u1 also gets c3, shown by its alias text at index 2, plus edit icons on
        // others' comments and on the message.
        MessageDetailActivity leader = open("u1", "Chess Club", "Welcome!");
        assertEquals("3 Comments", text(leader, R.id.tv_comments));
        assertEquals("This comment was removed by Ada Lovelace.", text(comments(leader).getChildAt(2), R.id.tv_deleted_message));
        assertEquals(View.VISIBLE, comments(leader).getChildAt(1).findViewById(R.id.iv_comments_edit).getVisibility());
        assertEquals(View.VISIBLE, leader.findViewById(R.id.iv_edit).getVisibility());
    }

    @Test
    public void aBlankCommentIsRefusedAPostedOneShows() throws Exception {
        MessageDetailActivity detail = open("u2", "Chess Club", "Welcome!");
        // Whitespace only counts as blank: a toast appears and no comment is added.
        reply(detail, "   ");
        assertEquals("Please write a comment.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, comments(detail).getChildCount());

        reply(detail, "I'll bring a clock.");
        // The posted comment is added after the existing two, and the input is cleared.
        assertEquals("3 Comments", text(detail, R.id.tv_comments));
        assertEquals("I'll bring a clock.", text(comments(detail).getChildAt(2), R.id.tv_message_text));
        assertEquals("", text(detail, R.id.et_message));
    }

    @Test
    public void theAuthorEditsHisCommentWhichThenShowsAsEdited() throws Exception {
        MessageDetailActivity detail = open("u2", "Chess Club", "Welcome!");
        // The icon opens a popup whose edit entry loads the comment into the input and relabels
        // the reply button Update.
        comments(detail).getChildAt(0).findViewById(R.id.iv_comments_edit).performClick();
        popup().findViewById(R.id.tv_edit).performClick();
        assertEquals("Count me in!", text(detail, R.id.et_message));
        assertEquals("Update", text(detail, R.id.tv_message_reply));

        reply(detail, "Count me and my brother in!");
        // Updating keeps the count at two and changes index 0 in place, now showing the edited
        // marker.
        assertEquals(2, comments(detail).getChildCount());
        View edited = comments(detail).getChildAt(0);
        assertEquals("Count me and my brother in!", text(edited, R.id.tv_message_text));
        assertEquals(View.VISIBLE, edited.findViewById(R.id.iv_comment_up_edit).getVisibility());
    }

    @Test
    public void theLeaderRemovesAMembersCommentWhoseViewLinkShowsItAsItWas() throws Exception {
        MessageDetailActivity detail = open("u1", "Chess Club", "Welcome!");
        comments(detail).getChildAt(0).findViewById(R.id.iv_comments_edit).performClick();
        // On a member's comment the leader's popup offers removal but no edit.
        assertEquals(View.GONE, popup().findViewById(R.id.tv_edit).getVisibility());
        popup().findViewById(R.id.tv_remove).performClick();
        confirm();
        // The toast is awaited first and then the reload, before the row is read.
        await(() -> "Comment deleted.".equals(ShadowToast.getTextOfLatestToast()));
        loaded(detail);
        View removed = comments(detail).getChildAt(0);
        assertEquals("This comment was removed by Ada Lovelace.", text(removed, R.id.tv_deleted_message));

        // The see-message link opens RemovedCommentsActivity with the comment's original text and
        // author.
        removed.findViewById(R.id.tv_see_message).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        RemovedCommentsActivity was = Robolectric.buildActivity(RemovedCommentsActivity.class, view).setup().get();
        assertEquals("Count me in!", text(was, R.id.tv_message_text));
        assertEquals("Alan Turing", text(was, R.id.tv_member_name));

        // Reopened as u2, the member no longer sees the removed comment at all.
        assertEquals(1, comments(open("u2", "Chess Club", "Welcome!")).getChildCount());
    }

    @Test
    public void aDirectReplyGoesToTheAuthorAloneAndClosesTheScreen() throws Exception {
        MessageDetailActivity detail = open("u1", "Parents Council", "Bake sale helpers?");
        // In g3 no comment count is shown, and sending a reply closes the screen.
        assertEquals(View.GONE, detail.findViewById(R.id.tv_comments).getVisibility());
        reply(detail, "I can help from 3 pm.");
        assertTrue(detail.isFinishing());

        // The reply shows up as a new g3 message for u3, the author, with u1 as sender.
        assertEquals("Ada Lovelace", text(open("u3", "Parents Council", "I can help from 3 pm."), R.id.tv_member_name));
    }

    @Test
    public void photoCommentsFromTheCameraAndTheLibraryAreEachKeptUnderTheirOwnNumber() throws Exception {
        // The camera and the photo library are set up before the screen opens.
        Device.installCamera(RuntimeEnvironment.getApplication());
        Device.library(RuntimeEnvironment.getApplication());
        MessageDetailActivity detail = open("u2", "Chess Club", "Welcome!");

        // Reply with an empty input opens a chooser: item 0 starts the camera and item 1 the
        // library.
        detail.findViewById(R.id.tv_message_reply).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        // Device.camera gets the capture intent before the result is handed back to the screen.
        Device.camera(detail, camera.intent);
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Each photo waits for a confirmation dialog before it is posted.
        confirm();
        await(() -> comments(detail).getChildCount() == 3);

        detail.findViewById(R.id.tv_message_reply).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Granting the permission and delivering its callback are two separate steps here, so the
        // test does both.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(1005, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        MultipleImagePickerActivity picker = Robolectric.buildActivity(MultipleImagePickerActivity.class, pick.intent).setup().get();
        ListView pictures = (ListView) ((ViewGroup) picker.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        shadowOf(pictures).performItemClick(row(pictures, "IMG_0001.png"));
        // The picker's own result code and intent are forwarded to the detail screen.
        shadowOf(detail).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        confirm();
        await(() -> comments(detail).getChildCount() == 4);

        assertNotNull(comments(detail).getChildAt(2).findViewById(R.id.iv_photo));
        // In the stored comments, the camera photo is at index 2 and the library photo at index 3,
        // and fetching their URLs must return the source files' bytes.
        List<Comments> kept = GroupDB.getInstance().getMemberComments("m1");
        assertArrayEquals(Files.readAllBytes(new File("stubs/photos/camera.png").toPath()), fetch(kept.get(2).getPhoto()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/photos/library.png").toPath()), fetch(kept.get(3).getPhoto()));
    }

    @Test
    public void theAuthorEditsHisMessageWhichOthersSeeMarkedEdited() throws Exception {
        MessageDetailActivity detail = open("u1", "Chess Club", "Welcome!");
        // The author's edit entry starts NewMessageActivity for a result, with the current text
        // filled in.
        detail.findViewById(R.id.iv_edit).performClick();
        popup().findViewById(R.id.tv_edit).performClick();
        IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        NewMessageActivity editor = Robolectric.buildActivity(NewMessageActivity.class, edit.intent).setup().get();
        assertEquals("Welcome!", text(editor, R.id.et_message_text));
        ((EditText) editor.findViewById(R.id.et_message_text)).setText("Welcome, new players!");
        editor.findViewById(R.id.tv_submit).performClick();
        await(editor::isFinishing);
        // The editor's result is handed back by hand, after which the screen loads again.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), null);
        loaded(detail);
        assertEquals("Welcome, new players!", text(detail, R.id.tv_message_text));

        MessageDetailActivity member = open("u2", "Chess Club", "Welcome, new players!");
        // For another member the edit icon stays visible as an edited mark but has no click
        // listener.
        assertEquals(View.VISIBLE, member.findViewById(R.id.iv_edit).getVisibility());
        assertFalse(member.findViewById(R.id.iv_edit).hasOnClickListeners());
    }

    @Test
    public void theLeaderRemovesAMembersMessageAndTheListLoadsAgain() throws Exception {
        MessageDetailActivity detail = open("u1", "Chess Club", "Boards ready.");
        detail.findViewById(R.id.iv_edit).performClick();
        // On a member's message the leader can only remove.
        assertEquals(View.GONE, popup().findViewById(R.id.tv_edit).getVisibility());
        popup().findViewById(R.id.tv_remove).performClick();
        confirm();
        await(detail::isFinishing);
        assertEquals("Message Deleted!", ShadowToast.getTextOfLatestToast());

        // Closing the detail resumes the list, which must load again without the removed message.
        backToList();
        ListView rows = (ListView) ((ViewGroup) list.get().findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        await(() -> row(rows, "Boards ready.") < 0);
        assertTrue(row(rows, "Welcome!") >= 0);
    }

    @Test
    public void aNewMessageNeedsTextThenShowsInTheList() throws Exception {
        ListView rows = openGroup("u2", "Chess Club");
        // The top bar's right text starts the writer, and the list is paused and stopped while the
        // writer is on top.
        list.get().findViewById(R.id.common_topbar_righttext).performClick();
        NewMessageActivity writer = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        list.pause().stop();
        writer.findViewById(R.id.tv_submit).performClick();
        // Submitting empty text gives a Required error, and the writer stays open.
        assertEquals("Required", ((EditText) writer.findViewById(R.id.et_message_text)).getError().toString());

        ((EditText) writer.findViewById(R.id.et_message_text)).setText("Who has a spare clock?");
        writer.findViewById(R.id.tv_submit).performClick();
        await(writer::isFinishing);
        list.restart().resume();
        // Newest first: once the list resumes, the new message must come back as row 0.
        await(() -> row(rows, "Who has a spare clock?") == 0);
    }

    @Test
    public void aPollCountsTheVoteAndAPlaceOpensInMaps() throws Exception {
        MessageDetailActivity poll = open("u2", "Chess Club", "Which day?");
        ViewGroup answers = poll.findViewById(R.id.layout_message_attachment);
        // u3's earlier vote counts for Saturday, and after reloading, u2's click on Sunday is
        // marked as u2's answer.
        assertEquals("Saturday (1 vote)", ((TextView) answers.getChildAt(0)).getText().toString());
        answers.getChildAt(1).performClick();
        loaded(poll);
        assertEquals("Sunday (1 vote) - your answer", ((TextView) answers.getChildAt(1)).getText().toString());

        MessageDetailActivity place = open("u2", "Chess Club", "We play at the library.");
        // The location name is added to the message text after a newline.
        assertEquals("We play at the library.\nCity Library", text(place, R.id.tv_message_text));
        ((ViewGroup) place.findViewById(R.id.layout_message_attachment)).getChildAt(0).performClick();
        // The geo URI repeats the coordinates in q, followed by the place name URL-encoded, so a
        // space becomes %20.
        assertEquals("geo:40.7,-74.0?q=40.7,-74.0(City%20Library)", shadowOf(place).getNextStartedActivity().getDataString());
    }

    @Test
    public void pullingDownAndTheGroupsCommentsBroadcastLoadOthersNewComments() throws Exception {
        MessageDetailActivity detail = open("u2", "Chess Club", "Welcome!");
        // u3's comment reaches only the server, and pulling to refresh makes the screen fetch it.
        commentAs("u3", "m1", "Pulled in.");
        Device.pull(detail.findViewById(R.id.layout_swipe_refresh));
        await(() -> comments(detail).getChildCount() == 3);

        commentAs("u3", "m1", "Pushed in.");
        // The broadcast carries a group code, not a GroupId; NEWS4 belongs to another group, so
        // the count stays 3.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("comments_received").putExtra("gid", "NEWS4"));
        loaded(detail);
        assertEquals(3, comments(detail).getChildCount());
        // CHESS1 is this message's group, so the pushed comment is loaded and comes last.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("comments_received").putExtra("gid", "CHESS1"));
        await(() -> comments(detail).getChildCount() == 4);
        assertEquals("Pushed in.", text(comments(detail).getChildAt(3), R.id.tv_message_text));
    }

    @Test
    public void openedFromANotificationOfflineAPullLoadsTheMessageAndARemovedOneShowsNothing() throws Exception {
        ListView rows = openGroup("u2", "Chess Club");
        shadowOf(rows).performItemClick(row(rows, "\nWelcome!"));
        Intent notification = shadowOf(list.get()).getNextStartedActivity();
        // Without key_message the screen has only key_message_id, as when opened from a
        // notification, and must fetch the message itself.
        notification.removeExtra("key_message");
        // The server is down while the screen is created, so the first load fails; after the
        // restart, a pull loads the message and its two visible comments.
        server.stop();
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                notification.putExtra("key_message_id", "m1")).setup().get();
        loaded(detail);
        server.start(8080);
        Device.pull(detail.findViewById(R.id.layout_swipe_refresh));
        await(() -> comments(detail).getChildCount() == 2);
        assertEquals("Welcome!", text(detail, R.id.tv_message_text));

        MessageDetailActivity removed = Robolectric.buildActivity(MessageDetailActivity.class,
                notification.putExtra("key_message_id", "m9")).setup().get();
        loaded(removed);
        assertEquals(View.GONE, removed.findViewById(R.id.layout_message_row).getVisibility());
    }

    @Test
    public void theReplyBarIsHiddenWhenRepliesAreOffOrTheMessageIsScheduledForLater() throws Exception {
        MessageDetailActivity off = open("u1", "Announcements", "Closed on Monday.");
        // g4 has replies off, so neither the reply bar nor the comment count shows, even for u1.
        assertEquals(View.GONE, off.findViewById(R.id.message_bottom_bar).getVisibility());
        assertEquals(View.GONE, off.findViewById(R.id.tv_comments).getVisibility());

        MessageDetailActivity later = open("u1", "Chess Club", "Sign-up closes.");
        // m6 is scheduled, so its time reads "Sending on: " and no reply bar is shown.
        assertTrue(text(later, R.id.tv_time).startsWith("Sending on: "));
        assertEquals(View.GONE, later.findViewById(R.id.message_bottom_bar).getVisibility());
    }
}
