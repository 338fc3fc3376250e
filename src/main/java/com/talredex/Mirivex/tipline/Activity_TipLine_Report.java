/*
 * Posts a tip for one tip line category and shows the server's reply under the form. onCreate
 * reads the extras, fills the form and shows Submit. onForwardButtonPressed checks the tip, sends
 * categoryId and tip as a POST body through AsyncRequestTask and shows the progress bar.
 * onDataReceived or onDataReceiveError then hides the bar and writes the answer. The tip box is
 * cleared only on status 200, so after any other outcome the typed tip stays for another try.
 */
package com.talredex.Mirivex.tipline;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnDataReceivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

/**
 * The tip report form of one tip line category (extras issuecategory, Title, IsRequired): the tip
 * typed is posted with its category to the tip line report feed, and the server's answer is
 * shown. When the category requires it, an empty tip is refused. "Submit" is the top bar's right
 * text.
 */
public class Activity_TipLine_Report extends BaseFrameActivity implements OnDataReceivedListener {

    private int category;
    private boolean required;
    private EditText tipText;
    private View tipError;
    private TextView answerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.tipline_report);
        // A missing category extra becomes 0 and is sent as categoryId 0.
        category = getIntent().getIntExtra("issuecategory", 0);
        // Only the string "true", in any case, makes the tip required. A missing extra or any
        // other value leaves it optional.
        required = "true".equalsIgnoreCase(getIntent().getStringExtra("IsRequired"));
        ((TextView) findViewById(R.id.tipline_report_category)).setText(getIntent().getStringExtra("Title"));
        tipText = (EditText) findViewById(R.id.tipline_report_text);
        tipError = findViewById(R.id.tipline_report_error);
        answerText = (TextView) findViewById(R.id.tipline_report_answer);
        forwardTextView.setText("Submit");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        // The tip is trimmed first, so a tip of only spaces counts as empty and is sent as "".
        String tip = tipText.getText().toString().trim();
        if (required && tip.isEmpty()) {
            tipError.setVisibility(View.VISIBLE);
            return;
        }
        // INVISIBLE, not GONE, hides the error while keeping its space, so the form does not shift
        // as the error toggles.
        tipError.setVisibility(View.INVISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("categoryId", String.valueOf(category)));
        params.add(new BasicNameValuePair("tip", tip));
        progressBar.setVisibility(View.VISIBLE);
        // String.getBytes() without a charset uses the platform's default charset to turn the
        // encoded body into bytes.
        new AsyncRequestTask(this, 0, Utils.buildFeedUrl(this, R.string.tipline_report_feed),
                Utils.encodePostBody(params).getBytes(), this).execute();
    }

    @Override
    public void onDataReceived(int status, String body) {
        progressBar.setVisibility(View.GONE);
        if (status == 200)
            tipText.setText("");
        // A reply with an empty body shows the send error text, even when the status was 200.
        answerText.setText(body.isEmpty() ? getString(R.string.tipline_send_error) : body);
    }

    @Override
    public void onDataReceiveError(int status, int errId, String errString) {
        progressBar.setVisibility(View.GONE);
        answerText.setText(R.string.tipline_send_error);
    }
}
