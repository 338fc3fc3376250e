/*
 * Signs a member into group chat by email and password, Facebook, Google or Apple; every route
 * ends in a request to the same group_member_reassign feed, told apart by an "lf" code (0 email, 1
 * Facebook, 2 Google, 3 Apple). The social routes first get an id from the provider and store it
 * in the shared lid field, then call their attempt method, which sends it as "lid". Each reply is
 * handled by onGsonReceived. On rc 0 it stores the user's details through DataManager, starts push
 * registration and finishes with RESULT_OK. Google sign-in is also tried silently in onStart, so a
 * cached Google account can log in without a tap.
 */
package com.mirivex.groupchat.ui.activities.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.applesignin.SignInWithAppleCallback;
import com.applesignin.SignInWithAppleConfiguration;
import com.applesignin.SignInWithAppleResult;
import com.applesignin.SignInWithAppleService;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.utilities.Constants;
import com.mirivex.groupchat.utilities.NetworkUtils;
import com.mirivex.groupchat.utilities.Validation;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.fcm.MirivexFCMInstanceIDService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Acts as click handler for the social icons and the forgot-password link, as listener for feed
 * replies, and as the Google client's connection-failure callback.
 */
public class GroupLoginActivity extends BaseFrameActivity implements View.OnClickListener, OnGsonRetreivedListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult sends only this request code to Google sign-in handling; any other code
     * goes to the Facebook callbackManager.
     */
    private static final int RC_SIGN_IN = 0;

    private ImageView ivLoginGoogle;

    private ImageView ivLoginFacebook;

    private ImageView ivLoginApple;

    private LoginManager loginManager;

    /**
     * etEmail is read again after login, as the stored email when the server's reply carries none.
     */
    private EditText etEmail, etPassword;

    /**
     * Gets the activity results forwarded by onActivityResult and passes them to the Facebook
     * callback registered in onCreate.
     */
    private CallbackManager callbackManager;

    /**
     * email and password are copied from the fields only after checkValidation passes, and are
     * read by attemptEmailLogin.
     */
    private String email;

    private String password;

    private TextView tvForgotPassword;

    private final String TAG = getClass().getSimpleName();

    private GoogleApiClient mGoogleApiClient;

    /**
     * Provider id shared by the social routes: the Facebook Graph id, the Google account id or the
     * Apple id token. It is set just before the matching attempt method builds its request.
     */
    private String lid = "";

    /**
     * Each task-based login assigns a fresh Group to this field, and onGsonReceived replaces it
     * with the parsed reply.
     */
    private Group group;

    private ImageView ivGroupWelcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The is_teamreach flag picks the welcome image and background; the teamreach branch
        // clears the top bar's background, and the other branch hides header_layout.
        if (getResources().getBoolean(R.bool.is_teamreach)) {
            setContentView(R.layout.groupchat_login_layout);

            ivGroupWelcome = findViewById(R.id.iv_group_welcome);
            ivGroupWelcome.setImageResource(R.drawable.group_icon);

            findViewById(R.id.common_topbar_layout).setBackground(null);
            ImageView ivRoot = findViewById(R.id.iv_root);
            ivRoot.setBackground(ContextCompat.getDrawable(this, R.drawable.teamreach_groups_background));

        } else {
            setContentPane(R.layout.groupchat_login_layout);

            ivGroupWelcome = findViewById(R.id.iv_group_welcome);
            ivGroupWelcome.setImageResource(R.drawable.denali_groupchat_header);

            findViewById(R.id.header_layout).setVisibility(View.GONE);

            ImageView ivRoot = findViewById(R.id.iv_root);
            ivRoot.setBackground(Utils.getCustomDrawable(context, R.drawable.groups_background));
        }

        // The progress bar stays hidden until a login request or a pending silent sign-in shows
        // it.
        progressBar.setVisibility(View.GONE);

        TextView tvTopBarTitle = findViewById(R.id.common_topbar_title);
        tvTopBarTitle.setText("Login");
        // The back arrow finishes without calling setResult.
        findViewById(R.id.common_topbar_leftarrow).setOnClickListener(view -> finish());

        // Set up the login form.
        etEmail = findViewById(R.id.et_email);
        etPassword = findViewById(R.id.et_password);
        // The keyboard's action key sends R.id.login (a layout can't give an id resource as imeActionId).
        etPassword.setImeActionLabel("Log in", R.id.login);

        // Set up the social login form.
        ivLoginGoogle = findViewById(R.id.iv_login_google);
        ivLoginFacebook = findViewById(R.id.iv_login_facebook);
        ivLoginApple = findViewById(R.id.iv_login_apple);

        if (getResources().getBoolean(R.bool.isAppleLoginVisible))
            ivLoginApple.setVisibility(View.VISIBLE);
        else
            ivLoginApple.setVisibility(View.GONE);

        tvForgotPassword = findViewById(R.id.tv_forgot_password);

        // Handles the keyboard's R.id.login action, and also a hardware Enter, which arrives as
        // IME_NULL with an ACTION_DOWN key event. Both return true, so the action is consumed
        // whether or not validation passes; any other action returns false and keeps its default
        // handling.
        etPassword.setOnEditorActionListener((textView, id, keyEvent) -> {
            if (id == R.id.login || (id == EditorInfo.IME_NULL && keyEvent != null
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                if (checkValidation()) {
                    email = etEmail.getText().toString();
                    password = etPassword.getText().toString();
                    attemptEmailLogin();
                }
                return true;
            }
            return false;
        });

        ivLoginGoogle.setOnClickListener(this);
        ivLoginFacebook.setOnClickListener(this);
        ivLoginApple.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);

        // Only the account id is read from the sign-in result, in handleSignInResult, even though
        // the email is requested.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connection to this activity's lifecycle and reports
        // failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();

        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // After a Facebook login, a Graph "me" request fetches the user's id. The id goes into
        // lid, the Facebook session is logged out, and the server login starts. If the reply
        // object is null or has no id, the exception is only printed and no login request is made.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        (object, response) -> {
                            try {
                                lid = object.getString("id");
                                loginManager.logOut();
                                attemptFacebookLogin();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                // We ask for the bundle requesting only the id, name and email fields.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                Log.e("GroupLoginActivity", "FacebookException" + e.getMessage());
            }
        });
        // Reports this screen to the tracker under the class's simple name.
        ApplicationController.sendTrackerAppScreen(this, this.getClass().getSimpleName());
    }

    @Override
    public void onClick(View view) {
        // Routes each click by view id. Google and Facebook show the progress bar before handing
        // off to their sign-in flows.
        int id = view.getId();
        if (id == R.id.iv_login_google) {
            progressBar.setVisibility(View.VISIBLE);
            signIn();
        } else if (id == R.id.iv_login_facebook) {
            progressBar.setVisibility(View.VISIBLE);
            // Asks only for public_profile. The result comes back through onActivityResult, which
            // forwards it to callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (id == R.id.iv_login_apple) {
            // Client id and redirect URI come from string resources, and ResponseType.ALL and
            // Scope.ALL are requested.
            SignInWithAppleConfiguration signInWithAppleConfig = new SignInWithAppleConfiguration.Builder()
                    .clientId(getResources().getString(R.string.apple_client_id))
                    .redirectUri(getResources().getString(R.string.apple_redirect_uri))
                    .responseType(SignInWithAppleConfiguration.ResponseType.ALL)
                    .scope(SignInWithAppleConfiguration.Scope.ALL)
                    .build();

            SignInWithAppleCallback signInWithAppleCallback = new SignInWithAppleCallback() {
                @Override
                public void onSignInWithAppleSuccess(String code, String idToken, SignInWithAppleResult.User userDetails) {
                    Timber.d("User details from (JSON):" + userDetails);
                    // Only the id token is used, as lid; the code and the user details are only
                    // logged.
                    lid = idToken;
                    attemptAppleLogin();
                }

                @Override
                public void onSignInWithAppleFailure(Throwable error) {
                    Timber.d("Received error from Apple Sign In " + error.getMessage());
                }

                @Override
                public void onSignInWithAppleCancel() {
                    Timber.d("User canceled Apple Sign In");
                }
            };

            setUpSignInWithAppleOnClick(getSupportFragmentManager(), signInWithAppleConfig, signInWithAppleCallback);
        } else if (id == R.id.tv_forgot_password) {
            startActivity(new Intent(this, ForgotPasswordActivity.class));
        }

    }

    /**
     * Shows the Apple sign-in dialog fragment under a fixed tag string, and sends the outcome to
     * the given callback.
     */
    private void setUpSignInWithAppleOnClick(FragmentManager fragmentManager, SignInWithAppleConfiguration configuration, SignInWithAppleCallback callback) {
        new SignInWithAppleService(
                fragmentManager,
                "SignInWithAppleButton-$id-SignInWebViewDialogFragment",
                configuration,
                callback
        ).show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If a cached Google account exists, the result is ready at once and is handled in place.
        // Otherwise the progress bar shows until the callback arrives. On success either path logs
        // in to the server without user input.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // The silent sign-in result is already available.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the silent sign-in to finish.
            progressBar.setVisibility(View.VISIBLE);
            opr.setResultCallback(googleSignInResult -> {
                progressBar.setVisibility(View.GONE);
                handleSignInResult(googleSignInResult);
            });
        }
    }

    /**
     * Only a successful result does anything; a failed or empty result is logged and dropped. lid
     * is already built into the request URL by the time signOut runs, so signing out does not
     * change the request just started.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            Log.i(TAG, "Google login was successful");
            GoogleSignInAccount acct = result.getSignInAccount();
            lid = acct.getId();
            attemptGoogleLogin();
            signOut();
        }
    }

    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Signs out only when the client is connected; the sign-out status is ignored.
     */
    private void signOut() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(status -> {
            });
        }

    }

    /**
     * Revokes the app's Google access; the resulting status is ignored.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                status -> {
                });
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Called when the auto-managed Google client cannot connect; it shows a toast and logs the
        // result.
        Toast.makeText(context, "Connection failed", Toast.LENGTH_SHORT).show();
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Hides the progress bar before dispatching, and any exception while handling the result
        // is only printed.
        try {
            progressBar.setVisibility(View.GONE);
            if (requestCode == RC_SIGN_IN) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } else
                callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a form with lf "0" and the typed email and password. A null reply becomes status -1,
     * which onGsonReceived answers only by hiding the progress bar.
     */
    private void attemptEmailLogin() {
        progressBar.setVisibility(View.VISIBLE);

        // Posted, so the password travels in the request's body and not in its URL.
        Map<String, String> args = new HashMap<>();
        args.put("i", getResources().getString(R.string.instanceName));
        args.put("lf", "0");
        args.put("e", email);
        args.put("p", password);
        NetworkUtils.post(this, Constants.buildFeedUrl(this, R.string.group_member_reassign), args, Group.class,
                reply -> onGsonReceived(reply, reply != null ? HttpURLConnection.HTTP_OK : -1));
    }


    /**
     * Facebook route: lf "1" with lid are built into the feed URL as name-value pairs, and the
     * task reports back to this activity as its listener.
     */
    private void attemptFacebookLogin() {
        progressBar.setVisibility(View.VISIBLE);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
        nameValuePairs.add(new BasicNameValuePair("lf", "1"));
        nameValuePairs.add(new BasicNameValuePair("lid", lid));
        String groupUrl = Constants.buildFeedUrl(this, R.string.group_member_reassign, nameValuePairs);

        group = new Group();
        DownloadOrRetreiveTask downloadData = new DownloadOrRetreiveTask(this, "fb_login",
                null, "fb_login", groupUrl, group, Group.class, true, this);
        downloadData.execute();
    }

    /**
     * Google route: same as the Facebook route but with lf "2" and its own "google_login" task
     * name.
     */
    private void attemptGoogleLogin() {
        progressBar.setVisibility(View.VISIBLE);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
        nameValuePairs.add(new BasicNameValuePair("lf", "2"));
        nameValuePairs.add(new BasicNameValuePair("lid", lid));
        String groupUrl = Constants.buildFeedUrl(this, R.string.group_member_reassign, nameValuePairs);

        group = new Group();
        DownloadOrRetreiveTask downloadData = new DownloadOrRetreiveTask(this, "google_login",
                null, "google_login", groupUrl, group, Group.class, true, this);
        downloadData.execute();

    }

    /**
     * Apple route: lf "3", with the Apple id token as lid.
     */
    private void attemptAppleLogin() {

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
        nameValuePairs.add(new BasicNameValuePair("lf", "3"));
        nameValuePairs.add(new BasicNameValuePair("lid", lid));
        String groupUrl = Constants.buildFeedUrl(this, R.string.group_member_reassign, nameValuePairs);

        group = new Group();
        DownloadOrRetreiveTask downloadData = new DownloadOrRetreiveTask(this, "apple_login",
                null, "apple_login", groupUrl, group, Group.class, true, this);
        downloadData.execute();
    }

    /**
     * All three checks run even after one has failed, and the result is false if any of them
     * fails. For example, an empty password with a valid email gives false.
     */
    private boolean checkValidation() {
        boolean ret = true;

        if (!Validation.hasText(etEmail)) ret = false;

        if (!Validation.hasText(etPassword)) ret = false;

        if (!Validation.isEmailAddress(etEmail, true)) ret = false;

        return ret;
    }

    /**
     * A non-200 status hides the progress bar and nothing else. A 200 with a null body or a
     * nonzero rc shows the failure toast. Only rc 0 stores the session and finishes.
     */
    @Override
    public void onGsonReceived(Object gsonContent, int statusCode) {
        progressBar.setVisibility(View.GONE);
        if (statusCode == HttpURLConnection.HTTP_OK) {
            group = (Group) gsonContent;
            if (null != group && group.getRc() == 0) {
                DataManager.getInstance().setString("key_uid", group.getUid());
                DataManager.getInstance().setString("key_user_role", group.getRoleLabel());

                DataManager.getInstance().setString("key_first_name", group.getFirstName());
                DataManager.getInstance().setString("key_last_name", group.getLastName());

                // A null or empty email from the server falls back to the typed field. Example: a
                // Google login that returns email "" stores whatever etEmail holds, which may be
                // empty.
                if (null == group.getEmail() || TextUtils.isEmpty(group.getEmail()))
                    DataManager.getInstance().setString("key_email", etEmail.getText().toString());
                else
                    DataManager.getInstance().setString("key_email", group.getEmail());
                // key_first_visit is set to true on every successful login.
                DataManager.getInstance().setBoolean("key_first_visit", true);

                // For non-teamreach builds, key_active is set only when createAccess equals "1",
                // ignoring case; any other value leaves it unchanged.
                if (!getResources().getBoolean(R.bool.is_teamreach)) {
                    if (group.getCreateAccess().equalsIgnoreCase("1"))
                        DataManager.getInstance().setBoolean("key_active", true);
                }

                // isPushCheckDone is cleared before doPushRegistration runs for the user just
                // logged in.
                ApplicationController.isPushCheckDone = false;
                MirivexFCMInstanceIDService.doPushRegistration();

                // RESULT_OK tells the calling activity that login succeeded.
                setResult(RESULT_OK);
                finish();

            } else
                Toast.makeText(context, "Login failed, Please try again", Toast.LENGTH_SHORT).show();
        }
    }

}
