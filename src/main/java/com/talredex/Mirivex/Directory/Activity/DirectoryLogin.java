package com.talredex.Mirivex.Directory.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.Common.Activity.BaseLoginActivity;
import com.talredex.Mirivex.Directory.Model.Category;
import com.talredex.Mirivex.Directory.Parser.DirectoryFeedParser;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Login of the directory (module 15): on success the user name is kept (the password is not) and
 * the directory screen opens with the credentials and, when the directory has categories
 * (R.bool.useDirectoryCategory), with the categories of the user's directory, on the first one.
 */
public class DirectoryLogin extends BaseLoginActivity {

    @Override
    protected LoginType getLoginType() {
        return LoginType.DIRECTORY_LOGIN;
    }

    @Override
    protected String getLoginTitle() {
        return getIntent().getStringExtra("Title") != null ? getIntent().getStringExtra("Title") : "Directory";
    }

    @Override
    protected void loginSuccess() {
        // Both values are trimmed, the same way they are sent on to the directory.
        String user = editTextUsername.getText().toString().trim();
        String pass = editTextPassword.getText().toString().trim();
        // Only the user name is ever stored; the password is never written to preferences.
        if (!dontStoreCredentials) {
            SharedPreferences.Editor editor = prefsLoginDetails.edit();
            editor.putString("directory_username", user);
            editor.apply();
        }
        if (getResources().getBoolean(R.bool.useDirectoryCategory)) {
            // the categories the directory offers to switch between: the tags of the user's directory
            String mid = String.valueOf(getIntent().getIntExtra("ModuleID", 15));
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("username", user));
            params.add(new BasicNameValuePair("mid", mid));
            // The callback reads this same parser, so it must be the one handed to the task. The
            // directory opens when the request ends, whatever the status, with the categories the
            // parser holds then.
            DirectoryFeedParser parser = new DirectoryFeedParser();
            // the password goes in the body of a POST, not in the URL
            new DownloadOrRetreiveTask(this, "DirectoryCategories_" + mid, null,
                    Utils.buildFeedUrl(this, R.string.directoryFeed, params),
                    Collections.singletonList(new BasicNameValuePair("password", pass)), "POST", parser, false,
                    status -> openDirectory(user, pass, parser.getCategories())).execute();
        } else {
            // Without categories no category extras are set, and the directory opens unfiltered.
            openDirectory(user, pass, new ArrayList<Category>());
        }
    }

    /** Opens the directory with the credentials; with categories, on the first one. */
    private void openDirectory(String user, String pass, ArrayList<Category> categories) {
        // When no screen is found for module 15, the directory does not open, but the login still
        // closes.
        Class<?> directory = ActivityPicker.getModuleClass(this, 15, null);
        if (directory != null) {
            Intent intent = new Intent(this, directory);
            intent.putExtra("username", user);
            // The directory receives the password as an extra, not from preferences.
            intent.putExtra("password", pass);
            intent.putExtra("ModuleID", getIntent().getIntExtra("ModuleID", 15));
            intent.putExtra("Title", getIntent().getStringExtra("Title"));
            // Both extras are set only when there is at least one category, so get(0) cannot fail.
            if (!categories.isEmpty()) {
                intent.putParcelableArrayListExtra("categories", categories);
                intent.putExtra("tagname", categories.get(0).getTagname());
            }
            startActivity(intent);
        }
        // The login closes in every case, so Back does not return to it.
        finish();
    }

    @Override
    protected void loginFailed() {
        // The submit button comes back so the user can try again.
        submitProgress.setVisibility(View.INVISIBLE);
        submitButton.setVisibility(View.VISIBLE);
    }
}
