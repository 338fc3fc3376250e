/*
 * Asks the server to send a password for an email. It reuses the shared user form with only the
 * email field left. send posts the instance name and the trimmed email, shows the server's message
 * (or a retry prompt) as a long toast, and closes only on code 0.
 */
package com.mirivex.groupchat.ui.activities.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

import java.util.HashMap;
import java.util.Map;

/** Asks the server to send a new password to the account's email; closes once it is sent. */
public class ForgotPasswordActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_user_form);
        setActivityTitle("Forgot Password");
        ((TextView) findViewById(R.id.tv_message)).setText("Type your account's email and we will send you a new password.");
        findViewById(R.id.et_first_name).setVisibility(View.GONE);
        findViewById(R.id.et_last_name).setVisibility(View.GONE);
        // Only the email is needed, so every other field of the shared form is hidden.
        findViewById(R.id.et_password).setVisibility(View.GONE);
        EditText etEmail = findViewById(R.id.et_email);
        TextView submit = findViewById(R.id.tv_submit);
        submit.setText("Send");
        submit.setOnClickListener(v -> {
            // A request is sent only for an email that passes validation.
            if (Validation.isEmailAddress(etEmail, true))
                send(etEmail.getText().toString().trim());
        });
    }

    private void send(String email) {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        args.put("i", getString(R.string.instanceName));
        args.put("e", email);
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_forgot_password), args, Group.class, reply -> {
            progressBar.setVisibility(View.GONE);
            // The toast shows whether or not the request succeeded. A null reply gets the generic
            // prompt.
            Toast.makeText(context, reply == null ? "Please try again." : reply.getRm(), Toast.LENGTH_LONG).show();
            // On failure the screen stays open so the email can be sent again.
            if (reply != null && reply.getRc() == 0)
                finish();
        });
    }
}
