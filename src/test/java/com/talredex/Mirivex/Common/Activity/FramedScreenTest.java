/*
 * Robolectric tests for two screens with a shared top bar: a web-view screen built with a link and
 * a title extra, and a group list whose right-hand top-bar text opens a popup. Each test builds
 * its activity, clicks views by id, and checks the text shown or the services and activities the
 * screen started, read back through the Robolectric shadows.
 */
package com.talredex.Mirivex.Common.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivex.groupchat.services.BackgroundUpdateIntentService;
import com.mirivex.groupchat.ui.activities.group.CreateGroupActivity;
import com.mirivex.groupchat.ui.activities.group.GroupListActivity;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.WebView.Activity.URLWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FramedScreenTest {

    /**
     * Builds the web-view screen through its full setup with the "Link" and "Title" extras, so the
     * title is the only thing a test varies.
     */
    private URLWebView open(String title) {
        return Robolectric.buildActivity(URLWebView.class, new Intent()
                .putExtra("Link", "http://127.0.0.1/help").putExtra("Title", title)).setup().get();
    }

    @Test
    public void titleBarShowsTheTitleAndBackFinishes() {
        // The expected text keeps the first 24 characters of this title and adds three dots, 27
        // characters in all, so a longer title must be cut to that length.
        URLWebView screen = open("A title that is longer than twenty-seven");
        assertEquals("A title that is longer t...",
                ((TextView) screen.findViewById(R.id.common_topbar_title)).getText().toString());
        screen.findViewById(R.id.common_topbar_leftarrow).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rateAppPromptNeedsWorkSendsSuggestionsEmail() {
        URLWebView screen = open("Help");
        // The status is a static field, so the test sets a known value before showing the dialog
        // and expects the dialog to reset it to 0.
        ApplicationController.rateDialogStatus = 2;
        screen.showRateAppDialog();
        assertEquals(0, ApplicationController.rateDialogStatus);
        assertEquals("Do you enjoy using " + screen.getPackageName() + "?",
                ((TextView) screen.findViewById(R.id.tv_rate_message)).getText().toString());
        screen.findViewById(R.id.tv_negetive).performClick();

        // The negative answer is expected to start a background service carrying the rating as the
        // string "2", and then an activity whose Intent.EXTRA_INTENT holds the email, which is why
        // the email is read from a parcelable extra of a wrapper intent.
        Intent service = shadowOf(screen).getNextStartedService();
        assertEquals(BackgroundUpdateIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals("2", service.getStringExtra("key_rating_value"));
        Intent email = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Suggestions", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(screen.getString(R.string.email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void groupPopupCreateOpensCreateGroup() {
        GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        groups.findViewById(R.id.common_topbar_righttext).performClick();
        // Idling the main looper runs any pending work before the test looks up the latest popup
        // window.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(groups.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_create_group).performClick();
        Intent create = shadowOf(groups).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), create.getComponent().getClassName());
        // The create screen must be told it was opened from the list, and choosing the entry must
        // also close the popup.
        assertTrue(create.getBooleanExtra("is_from_list", false));
        assertTrue(!popup.isShowing());
    }
}
