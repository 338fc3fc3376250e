/*
 * Lets a user ask by email for access to protected content. onCreate reads the Security settings
 * from the launching intent and fills in the prompt. The top bar's forward text acts as the submit
 * control, and the reply comes back through the two OnDataReceivedListener callbacks. The address
 * is checked on the device first. Only the parameters that Security names go into the encoded body
 * sent to the request link. A 200 reply shows the configured response text and closes the screen.
 */
package com.talredex.Mirivex.Common.Activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talredex.Mirivex.Config.Model.Security;
import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnDataReceivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

/**
 * Request-password screen (extra "Security"): the email typed is posted to the protected request
 * link; "Submit" is the top bar's right text.
 */
public class CommonReqPassActivity extends BaseFrameActivity implements OnDataReceivedListener {

    private Security security;
    private EditText emailText;
    private View emailError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry a Security under "Security", because it is used just
        // below and again on submit.
        security = (Security) getIntent().getSerializableExtra("Security");
        setContentPane(R.layout.common_login_reqpassword);
        setActivityTitle("Request Password");
        ((TextView) findViewById(R.id.common_login_request_title)).setText(security.getProtectedReqStr());
        emailText = (EditText) findViewById(R.id.common_login_req_password);
        emailError = findViewById(R.id.common_login_email_error);
        forwardTextView.setText("Submit");
        forwardTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onForwardButtonPressed(View v) {
        String email = emailText.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.setVisibility(View.VISIBLE);
            return;
        }
        // Hides the error left over from an earlier invalid try.
        emailError.setVisibility(View.INVISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<>();
        // Only names listed in the config are sent. A list missing from the feed comes back empty,
        // so no parameter is added.
        if (security.getProtectedReqParams().contains("email"))
            params.add(new BasicNameValuePair("email", email));
        if (security.getProtectedReqParams().contains("i"))
            params.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
        // The progress bar stays up until one of the callbacks below hides it.
        progressBar.setVisibility(View.VISIBLE);
        new AsyncRequestTask(this, 200, security.getProtectedReqLink(), Utils.encodePostBody(params).getBytes(), this).execute();
    }

    @Override
    public void onDataReceived(int status, String body) {
        progressBar.setVisibility(View.GONE);
        // Any status other than 200 counts as a failure, even when a body came back.
        if (status == 200) {
            Toast.makeText(this, security.getProtectedResponseStr(), Toast.LENGTH_SHORT).show();
            finish();
        } else
            Toast.makeText(this, "Unable to RequestPassword, Please try again!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDataReceiveError(int status, int errId, String errString) {
        // A transport error ends the same way as a non-200 reply, and the screen stays open for
        // another try.
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, "Unable to RequestPassword, Please try again!", Toast.LENGTH_SHORT).show();
    }
}
