/*
 * Landing screen for LinkedIn. On every resume it fetches the social feed for the calling module
 * through a DownloadOrRetreiveTask, or reuses data the parser already holds. onFeedRetrevied then
 * publishes the parsed LinkedinItem to SocialRequests and adds the UIFragment. The header's
 * forward button is relabelled Logout and leads to logOutFromLinkedIn. Failures show dialog 0 when
 * no data was parsed and dialog 1 when the status is not 200.
 */
package com.talredex.Mirivex.Social.Linkedin.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnFeedRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Social.Linkedin.Fragments.UIFragment;
import com.talredex.Mirivex.Social.Linkedin.Fragments.WebViewFragment;
import com.talredex.Mirivex.Social.Linkedin.SocialRequests;
import com.talredex.Mirivex.Social.Model.LinkedinItem;
import com.talredex.Mirivex.Social.parser.SocialFeedParser;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

public class LinkedInLanding extends BaseLinkedInActivity implements
        OnFeedRetreivedListener {

    private DownloadOrRetreiveTask downloadTask;
    /**
     * Kept across resumes; once it holds model data, later resumes skip the download.
     */
    private SocialFeedParser linkedinparser;
    private LinkedinItem linkedindata;
    protected Bundle mSavedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so we know whether the fragment needs to be added again
        mSavedInstanceState = savedInstanceState;

        setContentPane(R.layout.linkedin_landing_main);
        setActivityTitle("Linkedin");
        forwardTextView.setText("Logout");
        forwardTextView.setVisibility(View.VISIBLE);

        if (linkedinparser == null) {
            linkedinparser = new SocialFeedParser();
        }

        WebViewFragment.setCallBackUrl("https://www.linkedin.com/uas/login", null);
    }

    @Override
    protected void onBackButtonPressed(View v) {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the feed check repeats
        // each time the screen comes back.
        retreiveFeed();
    }

    /*
     * call public task to retreive feed
     */
    private void retreiveFeed() {
        progressBar.setVisibility(View.VISIBLE);

        // Null model data means nothing has been parsed yet; otherwise the data already held is
        // passed straight on as a 200.
        if (linkedinparser.getModelData() == null) {
            // add the parameters required to call the API
            ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();

            // For module 58 the query gets mid=58, and the task name argument becomes
            // "linkedindata_58".
            param.add(new BasicNameValuePair("mid", callingFromModule + ""));

            String url = Utils.buildFeedUrl(context,
                    R.string.socialfeed, param);

            // This activity is passed both as the context and as the OnFeedRetreivedListener.
            downloadTask = new DownloadOrRetreiveTask(this, "linkedindata_"
                    + callingFromModule, "linkedindata", url, linkedinparser,
                    false, this);
            downloadTask.execute();
        } else {
            onFeedRetrevied(200);
        }
    }

    @Override
    public void onFeedRetrevied(int status) {
        if (status == 200) {

            if (linkedinparser.getModelData() != null) {
                linkedindata = (LinkedinItem) linkedinparser.getModelData();
                // Kept in the static SocialRequests field, where code outside this activity can
                // read it.
                SocialRequests.linkedindata = linkedindata;

                // Added once: a resume with the page shown keeps it as the user left it.
                if (mSavedInstanceState == null && getSupportFragmentManager().findFragmentById(R.id.ui_fragment) == null) {
                    FragmentManager fm = getSupportFragmentManager();
                    // Show the UI fragment.
                    FragmentTransaction ft = fm.beginTransaction();

                    UIFragment changeTabs = new UIFragment();
                    ft.replace(R.id.ui_fragment, changeTabs);
                    // Lets the transaction go through even if the callback comes after the state
                    // was saved, where commit would throw IllegalStateException.
                    ft.commitAllowingStateLoss();

                }
                progressBar.setVisibility(View.GONE);

            } else {
                showDialog(0);
            }
        } else
            showDialog(1);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Pops one fragment when the back stack has entries; otherwise it falls back to the default
     * Back handling.
     */
    private void doBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            Log.i("PFT_Calculator", "popping backstack");
            fm.popBackStack();
        } else {
            Log.i("PFT_Calculator", "nothing on backstack, calling super");

            super.onBackPressed();
        }

    }

    @Override
    protected void onForwardButtonPressed(View v) {
        super.onForwardButtonPressed(v);
        logOutFromLinkedIn();
    }

    /**
     * True shows the progress bar; false sets it to GONE so it takes no layout space.
     */
    public void setProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
