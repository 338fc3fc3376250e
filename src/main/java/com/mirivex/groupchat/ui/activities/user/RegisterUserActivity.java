/*
 * Creates an account from the "user_data" extra, which is required and used without a null check.
 * Its login type string decides whether a password is shown and required, and which sign-in id is
 * sent as lid. register posts the form. On code 0, signIn stores the returned user in DataManager,
 * calls Constants.loadGroupUID, clears ApplicationController.isPushCheckDone, asks for push
 * registration and finishes with RESULT_OK. Any other reply leaves the form open.
 */
package com.mirivex.groupchat.ui.activities.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.mvp.data.UserData;
import com.mirivex.groupchat.security.FeedSecurity;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.fcm.MirivexFCMInstanceIDService;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-up: the names, email and (for an email login, LoginType "0") password of the new user,
 * filled from the sign-in the user chose ("user_data"). The server makes the account, with the
 * group of "group" when "isJoinGroup" is set; the new user is then signed in and the screen ends
 * with RESULT_OK.
 */
public class RegisterUserActivity extends BaseFrameActivity {

    private UserData userData;
    private Members group;
    private EditText etFirstName, etLastName, etEmail, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_user_form);
        setActivityTitle("Create Account");
        userData = getIntent().getParcelableExtra("user_data");
        // A group is kept only when "isJoinGroup" is true; otherwise a "group" extra is ignored.
        // The null group then picks the "create" message and leaves gid out of the post.
        group = getIntent().getBooleanExtra("isJoinGroup", false) ? getIntent().getParcelableExtra("group") : null;
        ((TextView) findViewById(R.id.tv_message)).setText(group != null ? "Sign up to join " + group.getName() + "."
                : "Sign up to create your group.");
        etFirstName = findViewById(R.id.et_first_name);
        etLastName = findViewById(R.id.et_last_name);
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        etFirstName.setText(userData.getFirstName());
        etLastName.setText(userData.getLastName());
        etEmail.setText(userData.getEmail());
        // Only an email login (type "0") uses a password.
        if (!isEmailLogin())
            etPassword.setVisibility(View.GONE);
        TextView submit = findViewById(R.id.tv_submit);
        submit.setText("Sign Up");
        submit.setOnClickListener(v -> {
            // The single & makes all three fields validate even after an earlier one fails.
            boolean ok = Validation.hasText(etFirstName) & Validation.hasText(etLastName)
                    & Validation.isEmailAddress(etEmail, isEmailLogin());
            // The password must be filled only for an email login.
            if (ok && (!isEmailLogin() || Validation.hasText(etPassword)))
                register();
        });
    }

    private boolean isEmailLogin() {
        return "0".equals(userData.getLoginType());
    }

    private void register() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        args.put("i", getString(R.string.instanceName));
        args.put("lf", userData.getLoginType());
        args.put("fn", etFirstName.getText().toString().trim());
        args.put("ln", etLastName.getText().toString().trim());
        args.put("e", etEmail.getText().toString().trim());
        if (isEmailLogin())
            args.put("p", etPassword.getText().toString());
        // Type "1" takes the Facebook id and "2" the Google id. Every other type, "0" included,
        // falls to the Apple id, but for "0" the next check drops it.
        String lid = "1".equals(userData.getLoginType()) ? userData.getFaceBookId()
                : "2".equals(userData.getLoginType()) ? userData.getGoogleId() : userData.getAppleId();
        // A missing id is left out of the post rather than sent as null.
        if (!isEmailLogin() && lid != null)
            args.put("lid", lid);
        // The photo from the chosen sign-in is sent only when it has one.
        if (!TextUtils.isEmpty(userData.getPhoto()))
            args.put("photo", userData.getPhoto());
        // gid is sent only when joining an existing group.
        if (group != null)
            args.put("gid", group.getGroupId());
        args.put("d", new DeviceUuidFactory(this).getDeviceUuid());
        args.put("token", FeedSecurity.getToken());
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_member_register), args, UserData.class, user -> {
            progressBar.setVisibility(View.GONE);
            if (user == null) {
                Toast.makeText(context, "Please try again.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The server's message is shown on success and on failure alike.
            Toast.makeText(context, user.getRm(), Toast.LENGTH_LONG).show();
            // Only code 0 signs the user in; any other code keeps the form for another try.
            if (user.getRc() == 0)
                signIn(user);
        });
    }

    /** The new user is the signed-in user, as after a log in. */
    private void signIn(UserData user) {
        DataManager dataManager = DataManager.getInstance();
        // These values come from the server's reply, not from the form, so the stored values are
        // the ones the server holds.
        dataManager.setString("key_uid", user.getUserId());
        dataManager.setString("key_user_role", user.getRoleLabel());
        dataManager.setString("key_first_name", user.getFirstName());
        dataManager.setString("key_last_name", user.getLastName());
        dataManager.setString("key_email", user.getEmail());
        // "key_first_visit" is set true for the new account.
        dataManager.setBoolean("key_first_visit", true);
        // "key_active" is true only when the reply's create-access value is "1"; any other value,
        // null included, stores false.
        dataManager.setBoolean("key_active", "1".equals(user.getCreateAccess()));
        // This call comes after the new user's values are stored in DataManager.
        Constants.loadGroupUID();
        // The push flag is cleared before push registration is asked for the new account.
        ApplicationController.isPushCheckDone = false;
        MirivexFCMInstanceIDService.doPushRegistration();
        setResult(RESULT_OK);
        finish();
    }
}
