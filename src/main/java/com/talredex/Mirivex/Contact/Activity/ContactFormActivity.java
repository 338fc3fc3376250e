/*
 * Sends the three fields, with the module and sub-module ids, to the address given in the intent.
 * send() checks the fields, builds a UTF-8 form body and starts the request. The reply comes back
 * through onDataReceived. onDataReceiveError feeds into that same method with an empty body, so
 * both paths share one outcome and both re-enable the button. Only a 200 status with the reply "1"
 * closes the screen.
 */
package com.talredex.Mirivex.Contact.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.AsyncRequestTask;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.FeedDownloader.OnDataReceivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A contact form: name, email and message, each required, posted (form-urlencoded, with mid and
 * smid) to the sub-module's feed (extra Url). The reply "1" means the message was taken.
 */
public class ContactFormActivity extends BaseFrameActivity implements OnDataReceivedListener {

    private EditText name;
    private EditText email;
    private EditText message;
    private View send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.contact_contactform_main);
        name = findViewById(R.id.contact_form_name);
        email = findViewById(R.id.contact_form_email);
        message = findViewById(R.id.contact_form_message);
        send = findViewById(R.id.contact_form_send);
        send.setOnClickListener(v -> send());
    }

    private void send() {
        // Fields are checked in screen order, and only the first empty one is reported and
        // focused. For example, a blank email and a blank message give only the email prompt. The
        // field's hint names it in the message, so each field needs a hint in the layout.
        for (EditText field : new EditText[]{name, email, message}) {
            if (field.getText().toString().trim().isEmpty()) {
                showToast(getString(R.string.contactRequired, field.getHint().toString().toLowerCase(Locale.ROOT)));
                field.requestFocus();
                return;
            }
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", name.getText().toString().trim()));
        params.add(new BasicNameValuePair("email", email.getText().toString().trim()));
        params.add(new BasicNameValuePair("message", message.getText().toString().trim()));
        // An id missing from the intent is sent as "0".
        params.add(new BasicNameValuePair("mid", String.valueOf(getIntent().getIntExtra("ModuleID", 0))));
        params.add(new BasicNameValuePair("smid", String.valueOf(getIntent().getIntExtra("SubModuleID", 0))));
        // Disabling the button stops a second tap from starting a duplicate request while one is
        // running.
        send.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // Naming UTF-8 makes non-ASCII text encode the same whatever the device's default charset
        // is.
        new AsyncRequestTask(this, 0, getIntent().getStringExtra("Url"),
                Utils.encodePostBody(params).getBytes(StandardCharsets.UTF_8), this).execute();
    }

    @Override
    public void onDataReceived(int httpStatus, String body) {
        progressBar.setVisibility(View.GONE);
        send.setEnabled(true);
        // The body is trimmed so that a trailing newline still counts. For example, "1\n" succeeds
        // and "0" fails.
        if (httpStatus == 200 && "1".equals(body.trim())) {
            showToast(getString(R.string.contactSent));
            finish();
        } else {
            showToast(getString(R.string.contactNotSent));
        }
    }

    @Override
    public void onDataReceiveError(int httpStatus, int requestId, String error) {
        // An empty body never equals "1", so every error ends in the not-sent message.
        onDataReceived(httpStatus, "");
    }
}
