/*
 * Reuses the shared user form to set an email and password as the user's login. The name fields
 * are hidden and the email is filled in from DataManager's "key_email". save posts the new login
 * together with the stored first and last names. On code 0 it stores the email locally and returns
 * RESULT_OK. On failure it shows a toast and stays open.
 */
package com.mirivex.groupchat.ui.activities.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Login settings, email: the signed-in user's email and a password become the way to log in
 * (the login-settings feed with lf 0). RESULT_OK once the server took them.
 */
public class EmailSinginActivity extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_user_form);
        setActivityTitle("Email Login");
        ((TextView) findViewById(R.id.tv_message)).setText("Log in with your email and a password from now on.");
        // The names are not typed here. save sends the stored "key_first_name" and "key_last_name"
        // instead.
        findViewById(R.id.et_first_name).setVisibility(View.GONE);
        findViewById(R.id.et_last_name).setVisibility(View.GONE);
        EditText etEmail = findViewById(R.id.et_email);
        EditText etPassword = findViewById(R.id.et_password);
        etEmail.setText(DataManager.getInstance().getString("key_email", ""));
        TextView submit = findViewById(R.id.tv_submit);
        submit.setText("Save");
        submit.setOnClickListener(v -> {
            // The single & makes both checks run even when the email fails. The email is trimmed;
            // the password is sent as typed.
            if (Validation.isEmailAddress(etEmail, true) & Validation.hasText(etPassword))
                save(etEmail.getText().toString().trim(), etPassword.getText().toString());
        });
    }

    private void save(String email, String password) {
        progressBar.setVisibility(View.VISIBLE);
        // Posted, so the password travels in the request's body and not in its URL.
        Map<String, String> params = new HashMap<>();
        params.put("i", getString(R.string.instanceName));
        params.put("uid", Constants.GroupUID);
        params.put("d", new DeviceUuidFactory(this).getDeviceUuid());
        // The same "0" is the login type RegisterUserActivity treats as email login.
        params.put("lf", "0");
        params.put("fn", DataManager.getInstance().getString("key_first_name", ""));
        params.put("e", email);
        params.put("ln", DataManager.getInstance().getString("key_last_name", ""));
        params.put("p", password);
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_member_login_settings), params, Group.class,
                reply -> {
                    progressBar.setVisibility(View.GONE);
                    // No reply gives a generic retry toast. A non-zero code shows the server's
                    // message and keeps the form.
                    if (reply == null) {
                        Toast.makeText(context, "Please try again.", Toast.LENGTH_SHORT).show();
                    } else if (reply.getRc() != 0) {
                        Toast.makeText(context, reply.getRm(), Toast.LENGTH_SHORT).show();
                    } else {
                        // The email is stored only after the server accepts it, so the local value
                        // matches the server's.
                        DataManager.getInstance().setString("key_email", email);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }
}
