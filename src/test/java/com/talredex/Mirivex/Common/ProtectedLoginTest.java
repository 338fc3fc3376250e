/*
 * Tests the login screen of a module marked protected against a local feed server that reads its
 * accounts from a temporary users file. Setup writes that file, starts the server on a free port,
 * and parses a config whose security block points the submit and password-request links at that
 * server. It then resolves the module's class before building the login activity. The tests type
 * into the fields, click, and poll with await until the background request has come back to the
 * main thread.
 */
package com.talredex.Mirivex.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class ProtectedLoginTest {

    /**
     * A fresh temporary folder for each test holds the users file and the served feeds, so tests
     * don't share server files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;
    private DirectoryLogin login;

    @Before
    public void openLogin() throws Exception {
        File users = tmp.newFile("users.txt");
        // The account the login test uses and the email address the password-request test types
        // both appear in this file.
        Files.write(users.toPath(), "alice:secret\nemail:bob@example.com\n".getBytes());
        server = new FeedServer(tmp.newFolder("feeds"), users);
        // Port 0 lets the system pick a free port, which is why every link in the config is built
        // from server.url() after start.
        server.start(0);
        ConfigFeedParser parser = new ConfigFeedParser();
        parser.parse("{\"modules\":[{\"id\":15,\"displayName\":\"Directory\",\"security\":\"protected\"}],"
                + "\"security\":{\"protectedSubmitLink\":\"" + server.url() + "login\",\"protectedSubParams\":[\"username\",\"password\"],"
                + "\"protectedReqLink\":\"" + server.url() + "reqpass\",\"protectedReqParams\":[\"email\",\"i\"],"
                + "\"protectedReqStr\":\"Ask for a password\",\"protectedResponseStr\":\"Password sent\"}}");
        // The returned class is not used; the call runs so the module's settings are applied
        // before the login screen is built.
        ActivityPicker.getModuleClass(ApplicationController.getContext(), 15, parser.getParsedData().getModules().get(0));
        login = Robolectric.buildActivity(DirectoryLogin.class, new Intent().putExtra("Title", "Directory")).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 seconds in all, idling the main looper
     * after each sleep so work posted back from the request thread can run. It returns quietly on
     * timeout and leaves the failure to the assertions that follow.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void submit(String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.common_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.common_login_password)).setText(password);
        login.findViewById(R.id.tv_common_login_submit).performClick();
        // The submit button is expected to be visible again after a failed attempt, and the screen
        // to finish after a successful one, so either condition ends the wait.
        await(() -> login.findViewById(R.id.tv_common_login_submit).getVisibility() == View.VISIBLE || login.isFinishing());
    }

    @Test
    public void postsCredentialsAndPassesOnlyWithTheRightPair() throws Exception {
        // The wrong password must leave the screen open with the failure toast, and the same
        // screen then accepts the right pair, so one failure does not block a later try.
        submit("alice", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Login Failed, Please try again!", ShadowToast.getTextOfLatestToast());

        submit("alice", "secret");
        assertTrue(login.isFinishing());
        // Only the user name is checked in the preferences, under the directory_username key.
        assertEquals("alice", login.getSharedPreferences("", 0).getString("directory_username", null));
    }

    @Test
    public void requestPasswordDialogRefusesAnEmptyEmail() throws Exception {
        login.findViewById(R.id.common_login_help_text).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View error = dialog.findViewById(R.id.common_login_email_error);

        // With the email field empty, the positive button must show the error view and leave the
        // dialog open, so its handler must not close the dialog on its own.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.common_login_req_password)).setText("bob@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast text is the config's protectedResponseStr, so its arrival shows that the
        // request to the password-request link completed.
        await(() -> "Password sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Password sent", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
