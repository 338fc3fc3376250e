/*
 * Drives the group chat's welcome, login, sign-up, settings, legal-page and group-list screens
 * under Robolectric against a local feed server on port 8080 that serves DATA as groupchat.json.
 * Each test starts with a fresh server in a temporary folder and no signed-in user, and the server
 * is stopped afterwards. Screens are built with open and filled with type, and their network work
 * is awaited with await, which alternates sleeping with idling the main looper. The sign-in state
 * lives in DataManager's key_uid, and tests call signIn to switch users between steps.
 */
package com.mirivex.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.UserData;
import com.mirivex.groupchat.mvp.database.GroupDB;
import com.mirivex.groupchat.ui.activities.group.CreateGroupActivity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.mirivex.groupchat.ui.activities.group.GroupMessagesActivity;
import com.mirivex.groupchat.ui.activities.group.GroupWelcome;
import com.mirivex.groupchat.ui.activities.setting.PrivacyPolicyActivity;
import com.mirivex.groupchat.ui.activities.user.EmailSinginActivity;
import com.mirivex.groupchat.ui.activities.user.ForgotPasswordActivity;
import com.mirivex.groupchat.ui.activities.user.GroupLoginActivity;
import com.mirivex.groupchat.ui.activities.user.GroupSignupActivity;
import com.mirivex.groupchat.ui.activities.user.RegisterUserActivity;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;
import stubs.SignInStandIns;

/** The group chat's entry, login and sign-up screens against the group chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SignInStandIns.ShadowLoginManager.class, SignInStandIns.ShadowGraphRequest.class,
        SignInStandIns.ShadowGoogleApiClientBuilder.class, SignInStandIns.ShadowGoogleSignInApi.class})
public class GroupChatTest {

    // u1 logs in by email and password, while u2 to u4 each log in by a service account id with
    // LoginType 1, 2 and 3. Only u1 and u2 belong to g1, whose join code is CHESS1, and u1 is its
    // Leader. m2 has the later timestamp, so it is the newer message.
    private static final String DATA = "{\"Users\": ["
            + "{\"UserId\": \"u1\", \"FirstName\": \"Ada\", \"LastName\": \"Lovelace\", \"Email\": \"ada@example.edu\", \"Password\": \"chess123\"},"
            + "{\"UserId\": \"u2\", \"FirstName\": \"Alan\", \"LastName\": \"Turing\", \"FaceBookId\": \"fb-alan\", \"LoginType\": \"1\"},"
            + "{\"UserId\": \"u3\", \"FirstName\": \"Grace\", \"LastName\": \"Hopper\", \"GoogleId\": \"g-grace\", \"LoginType\": \"2\"},"
            + "{\"UserId\": \"u4\", \"FirstName\": \"Kate\", \"LastName\": \"Johnson\", \"AppleId\": \"apple-kj\", \"LoginType\": \"3\"}],"
            + "\"Groups\": [{\"GroupId\": \"g1\", \"GroupIdentifier\": \"CHESS1\", \"Name\": \"Chess Club\","
            + " \"Members\": [{\"UserId\": \"u1\", \"RoleLabel\": \"Leader\"}, {\"UserId\": \"u2\"}]}],"
            + "\"Messages\": [{\"MessageId\": \"m1\", \"GroupId\": \"g1\", \"UserId\": \"u1\", \"Message\": \"Welcome!\", \"CreatedOnTimeStamp\": \"1714557600\"},"
            + "{\"MessageId\": \"m2\", \"GroupId\": \"g1\", \"UserId\": \"u2\", \"Message\": \"Boards ready.\", \"CreatedOnTimeStamp\": \"1714561200\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    // Recreated by each @Before; the group-list test stops it and starts it again on the same port
    // partway through.
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = startServer(tmp, DATA);
        // Signing out right after the start leaves no user from an earlier test in DataManager.
        signIn(null);
    }

    /** The feed server on the app's port, its group chat server holding data as its groupchat.json. */
    static FeedServer startServer(TemporaryFolder tmp, String data) throws Exception {
        // TemporaryFolder.newFolder fails when the folder already exists, so this helper runs at
        // most once per test.
        File feeds = tmp.newFolder("feeds");
        Files.writeString(new File(feeds, "groupchat.json").toPath(), data);
        FeedServer server = new FeedServer(feeds);
        // The port is fixed, so only one server can listen at a time.
        server.start(8080);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The signed-in user, as a log in leaves it (null: nobody). */
    private static void signIn(String uid) {
        DataManager.getInstance().setString("key_uid", uid);
        // Constants.loadGroupUID is called only after key_uid holds the new value.
        Constants.loadGroupUID();
    }

    /** Runs the app's main looper until done, for 10 s at the most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 25 ms so the server and background threads can progress, then idles the
        // main looper so callbacks posted to it run; 400 passes × 25 ms gives the 10 000 ms limit,
        // and the loop ends early once done holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking done once more lets a condition met by the last idle pass count; otherwise the
        // test fails with "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start, resume and visible, so its views exist
        // on return.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the answer of the activity that screen started for a result back to it. */
    private static void answer(Activity screen, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the request it returns, so each call answers one
        // startActivityForResult, oldest first.
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(started.intent, resultCode, data);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    private static void submitPassword(GroupLoginActivity login, String email, String password) throws InterruptedException {
        type(login, R.id.et_email, email);
        type(login, R.id.et_password, password);
        TextView field = login.findViewById(R.id.et_password);
        // Firing the field's own IME action id submits the form the way the keyboard's action key
        // would.
        field.onEditorAction(field.getImeActionId());
        // A finishing screen means the login went through, and hidden progress covers a refused
        // login; if progress is not visible at all, the wait ends on its first check.
        await(() -> login.isFinishing() || login.findViewById(R.id.common_baseframe_Progress).getVisibility() != View.VISIBLE);
    }

    @Test
    public void welcomeLeadsToLoginAndGivesWayToTheGroupsOnceSignedIn() {
        // The controller is kept so the screen can be paused and resumed later.
        ActivityController<GroupWelcome> screen = Robolectric.buildActivity(GroupWelcome.class, new Intent()).setup();
        GroupWelcome welcome = screen.get();
        welcome.findViewById(R.id.tv_login).performClick();
        // The first click only starts the login screen, and welcome stays open beneath it.
        assertEquals(GroupLoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertFalse(welcome.isFinishing());

        signIn("u1");
        // Pausing and resuming after sign-in makes welcome react to the new state: with u1 signed
        // in, it starts the group list and finishes.
        screen.pause().resume();
        assertEquals(GroupListActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void emailLoginRefusesAMalformedEmailAndAWrongPasswordAndKeepsTheRightUser() throws Exception {
        GroupLoginActivity login = open(GroupLoginActivity.class, new Intent());
        // The address lacks a domain suffix, so the test expects only a field error and no toast.
        submitPassword(login, "ada@example", "chess123");
        assertEquals("Invalid email", ((EditText) login.findViewById(R.id.et_email)).getError().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        submitPassword(login, "ada@example.edu", "wrong");
        assertEquals("Login failed, Please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertEquals(View.GONE, login.findViewById(R.id.common_baseframe_Progress).getVisibility());

        // The flag is cleared first, so the later assertTrue shows that this login set it.
        ApplicationController.isPushCheckDone = false;
        submitPassword(login, "ada@example.edu", "chess123");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The uid and last name stored here come from u1's record in DATA.
        assertEquals("u1", DataManager.getInstance().getString("key_uid", null));
        assertEquals("Lovelace", DataManager.getInstance().getString("key_last_name", null));
        assertTrue(ApplicationController.isPushCheckDone);
    }

    @Test
    public void facebookGoogleAndAppleLoginsSendTheServicesAccountId() throws Exception {
        GroupLoginActivity facebook = open(GroupLoginActivity.class, new Intent());
        facebook.findViewById(R.id.iv_login_facebook).performClick();
        // The expected uid follows from the account id fb-alan, which DATA ties to u2, and not
        // from the names.
        answer(facebook, Activity.RESULT_OK, SignInStandIns.account("fb-alan", "Alan", "Turing", ""));
        await(facebook::isFinishing);
        assertEquals("u2", DataManager.getInstance().getString("key_uid", null));

        GroupLoginActivity google = open(GroupLoginActivity.class, new Intent());
        google.findViewById(R.id.iv_login_google).performClick();
        answer(google, Activity.RESULT_OK, SignInStandIns.account("g-grace", "Grace", "Hopper", "grace@example.edu"));
        await(google::isFinishing);
        assertEquals("u3", DataManager.getInstance().getString("key_uid", null));

        GroupLoginActivity apple = open(GroupLoginActivity.class, new Intent());
        apple.findViewById(R.id.iv_login_apple).performClick();
        // This login's dialog is shown through the main looper, so the looper is idled before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.signin_account)).setText("apple-kj");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(apple::isFinishing);
        assertEquals("u4", DataManager.getInstance().getString("key_uid", null));
    }

    @Test
    public void forgotPasswordSendsANewPasswordOnlyToAKnownEmail() throws Exception {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, new Intent());
        type(forgot, R.id.et_email, "nobody@example.edu");
        forgot.findViewById(R.id.tv_submit).performClick();
        // The toast comes after a server round trip, hence the wait for any toast before checking
        // its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account uses this email.", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.et_email, "ada@example.edu");
        forgot.findViewById(R.id.tv_submit).performClick();
        await(forgot::isFinishing);
        assertEquals("A new password was sent to ada@example.edu.", ShadowToast.getTextOfLatestToast());
        GroupLoginActivity login = open(GroupLoginActivity.class, new Intent());
        // The old password no longer logs in, which shows the password was replaced.
        submitPassword(login, "ada@example.edu", "chess123");
        assertFalse(login.isFinishing());
    }

    @Test
    public void signUpByEmailJoinsTheGroupOfTheCode() throws Exception {
        GroupWelcome welcome = open(GroupWelcome.class, new Intent());
        // The code is typed in lower case while DATA holds CHESS1, so the lookup is expected to
        // ignore case; 3 is EditorInfo.IME_ACTION_SEARCH, and the sign-up screen starts
        // asynchronously, hence the wait.
        type(welcome, R.id.et_group_search, "chess1");
        ((TextView) welcome.findViewById(R.id.et_group_search)).onEditorAction(3);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        GroupSignupActivity join = open(GroupSignupActivity.class, shadowOf(welcome).getNextStartedActivity());
        assertEquals("Chess Club", text(join, R.id.tv_title));

        join.findViewById(R.id.iv_email_join).performClick();
        // The registration screen is built from the very intent that join started for a result, so
        // it gets that intent's extras.
        IntentForResult started = shadowOf(join).getNextStartedActivityForResult();
        RegisterUserActivity register = open(RegisterUserActivity.class, started.intent);
        type(register, R.id.et_first_name, "Marie");
        type(register, R.id.et_last_name, "Curie");
        type(register, R.id.et_email, "marie@example.edu");
        type(register, R.id.et_password, "radium");
        register.findViewById(R.id.tv_submit).performClick();
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // u5 is the next id after u1 to u4 in DATA.
        assertEquals("u5", Constants.GroupUID);

        // The registration's OK is handed back to join by hand, because the two activities are
        // built separately.
        shadowOf(join).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(join.isFinishing());
        GroupListActivity groups = open(GroupListActivity.class, new Intent());
        ListView list = groups.findViewById(R.id.groupchat_group_listview);
        // The adapter may exist before the server answers, so the wait is for a non-empty list.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Chess Club", list.getAdapter().getItem(0));
    }

    @Test
    public void createGroupSignsUpANewUserFirstThenMakesTheGroup() throws Exception {
        CreateGroupActivity create = open(CreateGroupActivity.class, new Intent().putExtra("is_from_list", true));
        create.findViewById(R.id.tv_submit).performClick();
        // An empty name gives a Required error, and nothing is started.
        assertEquals("Required", ((EditText) create.findViewById(R.id.et_group_name)).getError().toString());

        type(create, R.id.et_group_name, "Debate Club");
        create.findViewById(R.id.tv_submit).performClick();
        // Signed out, the screen first asks for a sign-up. isJoinGroup is read with default true,
        // so a missing extra would fail the check.
        IntentForResult signUp = shadowOf(create).getNextStartedActivityForResult();
        assertEquals(GroupSignupActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertFalse(signUp.intent.getBooleanExtra("isJoinGroup", true));

        // The user is signed in before the sign-up result arrives, as a completed sign-up would
        // leave it.
        signIn("u1");
        shadowOf(create).receiveResult(signUp.intent, Activity.RESULT_OK, null);
        await(create::isFinishing);
        assertEquals("Group Debate Club created. Others join it with the code DEBATECLUB2.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSettingsHideTheCurrentWayAndSwitchToTheChosenOne() throws Exception {
        signIn("u2");
        UserData current = new UserData();
        current.setLoginType("1");
        // LoginType 1 matches u2's current way in DATA, so that option is hidden; isShown also
        // counts hidden parents.
        GroupSignupActivity settings = open(GroupSignupActivity.class, new Intent().putExtra("loginInfo", current));
        assertEquals("Login Settings", text(settings, R.id.common_topbar_title));
        assertFalse(settings.findViewById(R.id.iv_facebook_join).isShown());

        settings.findViewById(R.id.iv_google_join).performClick();
        // Linking the new id g-alan to u2 is confirmed below, when a signed-out login with that id
        // yields u2.
        answer(settings, Activity.RESULT_OK, SignInStandIns.account("g-alan", "Alan", "Turing", ""));
        await(settings::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        signIn(null);
        GroupLoginActivity login = open(GroupLoginActivity.class, new Intent());
        login.findViewById(R.id.iv_login_google).performClick();
        answer(login, Activity.RESULT_OK, SignInStandIns.account("g-alan", "Alan", "Turing", ""));
        await(login::isFinishing);
        assertEquals("u2", DataManager.getInstance().getString("key_uid", null));

        signIn("u2");
        // Signed in as u2 again, the email screen adds an address and password, and logging in
        // with them afterwards shows both were stored.
        EmailSinginActivity email = open(EmailSinginActivity.class, new Intent());
        type(email, R.id.et_email, "alan@example.edu");
        type(email, R.id.et_password, "enigma");
        email.findViewById(R.id.tv_submit).performClick();
        await(email::isFinishing);
        signIn(null);
        GroupLoginActivity byEmail = open(GroupLoginActivity.class, new Intent());
        submitPassword(byEmail, "alan@example.edu", "enigma");
        assertTrue(byEmail.isFinishing());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        GroupSignupActivity signUp = open(GroupSignupActivity.class, new Intent());
        Spanned terms = (Spanned) ((TextView) signUp.findViewById(R.id.tv_terms)).getText();
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        // tv_terms is expected to hold exactly two clickable spans, one per page.
        assertEquals(2, links.length);
        for (ClickableSpan link : links) {
            link.onClick(signUp.findViewById(R.id.tv_terms));
            Intent page = shadowOf(signUp).getNextStartedActivity();
            // The span's own text is the page title, and both the intent's title extra and the
            // opened screen's top bar are compared with it.
            String title = terms.subSequence(terms.getSpanStart(link), terms.getSpanEnd(link)).toString();
            assertEquals(title, page.getStringExtra("title"));
            PrivacyPolicyActivity shown = open(PrivacyPolicyActivity.class, page);
            assertEquals(title, text(shown, R.id.common_topbar_title));
            // The page's WebView is the first child of the content pane.
            WebView web = (WebView) ((android.view.ViewGroup) shown.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
            // A title starting with Terms maps to the terms URL resource, and any other to the
            // privacy URL.
            assertEquals(signUp.getString(title.startsWith("Terms") ? R.string.Group_Legalinfo_Termurl : R.string.Group_Legalinfo_Privacyurl),
                    shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void groupListOpensTheGroupsMessagesNewestFirstAndKeepsTheGroupsForOffline() throws Exception {
        signIn("u2");
        GroupListActivity groups = open(GroupListActivity.class, new Intent());
        ListView list = groups.findViewById(R.id.groupchat_group_listview);
        await(() -> list.getAdapter() != null);
        // u2 belongs only to g1, hence one row.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(groups).getNextStartedActivity();
        GroupMessagesActivity messages = open(GroupMessagesActivity.class, opened);
        assertEquals("Chess Club", text(messages, R.id.common_topbar_title));
        ListView rows = (ListView) ((android.view.ViewGroup) messages.findViewById(R.id.common_baseframe_contentPane)).getChildAt(0);
        await(() -> rows.getAdapter() != null);
        // Newest first: m2, posted by u2, leads with the sender's name and a comma, and m1's text
        // follows a newline in the second row.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("Alan Turing, "));
        assertTrue(rows.getAdapter().getItem(1).toString().endsWith("\nWelcome!"));

        // With the server stopped, a new group list can only show groups kept in GroupDB from the
        // earlier load.
        server.stop();
        GroupListActivity offline = open(GroupListActivity.class, new Intent());
        ListView kept = offline.findViewById(R.id.groupchat_group_listview);
        await(() -> kept.getAdapter() != null);
        assertEquals("Chess Club", kept.getAdapter().getItem(0));
        assertEquals(1, GroupDB.getInstance().getAllGroups("u2").size());
        // Started again on the same port before @After stops it.
        server.start(8080);
    }
}
