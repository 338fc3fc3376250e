/*
 * Lets a user pick email, Google, Facebook or Apple to sign in before creating or joining a group,
 * or to reconnect with a different login method. Each provider path builds a UserData tagged with
 * a login type code ("0" email, "1" Facebook, "2" Google, "3" Apple) and passes it to
 * launchRegistrationActivity. That method either opens RegisterUserActivity for a result, or posts
 * the login settings to the server and handles the reply in onGsonReceived. Child activity results
 * come back through onActivityResult, which can finish this screen with RESULT_OK. The Google
 * client and the Facebook callback are both set up in onCreate, which must run before onStart
 * starts a silent Google sign-in.
 */
package com.mirivex.groupchat.ui.activities.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.squareup.picasso.Picasso;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.mirivex.groupchat.mvp.DataManager;
import com.mirivex.groupchat.mvp.data.Group;
import com.mirivex.groupchat.mvp.data.Members;
import com.mirivex.groupchat.mvp.data.UserData;
import com.mirivex.groupchat.ui.activities.setting.PrivacyPolicyActivity;
import com.mirivex.groupchat.ui.custom.CircleTransform;
import com.mirivex.groupchat.utilities.Constants;
import com.talredex.Mirivex.Utils.DeviceUuidFactory;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import timber.log.Timber;

/**
 * Serves as the click listener for the four login buttons, the Google client's connection-failure
 * listener and the receiver of the server's login-settings response.
 */
public class GroupSignupActivity extends BaseFrameActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener, OnGsonRetreivedListener {

    private LoginManager loginManager;
    /**
     * Facebook login results reach the callback registered in onCreate only when onActivityResult
     * forwards them here.
     */
    private CallbackManager callbackManager;
    private ImageView ivEmailJoin;
    private ImageView ivAppleJoin;
    private ImageView ivGoogleJoin;
    private ImageView ivFacebookJoin;
    private TextView tvMessage, tvTitle;
    private ImageView ivIcon;
    /**
     * Read from the intent only in join mode, otherwise null; it is passed on unchanged to
     * RegisterUserActivity.
     */
    private Members group;
    /**
     * Request code for the Google account picker; RC_DISCONNECT is used for the email sign-in
     * started in reconnect mode, and registration uses the literal 100.
     */
    final int RC_SIGN_IN = 0;
    final int RC_DISCONNECT = 101;
    private GoogleApiClient mGoogleApiClient;
    private final String TAG = getClass().getSimpleName();
    /**
     * A non-null value passed in as "loginInfo" switches the screen into reconnect mode, which
     * takes precedence over join mode.
     */
    private UserData userLoginInfo = null;
    boolean isJoinGroup, signinMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.groupchat_signup_layout);
        // All setup runs in one try block, so an exception here is only printed and every later
        // step, including the Google and Facebook setup, is skipped.
        try {
            Intent intent = getIntent();
            isJoinGroup = intent.getBooleanExtra("isJoinGroup", false);
            signinMode = intent.getBooleanExtra("signin", false);
            userLoginInfo = intent.getParcelableExtra("loginInfo");
            if (isJoinGroup) {
                group = intent.getParcelableExtra("group");
                setActivityTitle("Join Group");
            } else {
                setActivityTitle("Create Group");
            }

            tvMessage = findViewById(R.id.tv_message);
            ivIcon = findViewById(R.id.iv_icon);
            tvTitle = findViewById(R.id.tv_title);
            ivEmailJoin = findViewById(R.id.iv_email_join);
            ivGoogleJoin = findViewById(R.id.iv_google_join);
            ivFacebookJoin = findViewById(R.id.iv_facebook_join);
            ivAppleJoin = findViewById(R.id.iv_apple_join);

            //Check if the Apple login button should be visible or not
            if (getResources().getBoolean(R.bool.isAppleLoginVisible)) {
                ivAppleJoin.setVisibility(View.VISIBLE);
            } else {
                ivAppleJoin.setVisibility(View.GONE);
            }
            // On extra-high-resolution devices each button image is rescaled from the drawable it
            // already holds.
            if (ApplicationController.isXXHighResolution) {
                ivEmailJoin.setImageDrawable(Utils.resizeToXXhdpi(context, ivEmailJoin.getDrawable()));
                ivGoogleJoin.setImageDrawable(Utils.resizeToXXhdpi(context, ivGoogleJoin.getDrawable()));
                ivFacebookJoin.setImageDrawable(Utils.resizeToXXhdpi(context, ivFacebookJoin.getDrawable()));
                ivAppleJoin.setImageDrawable(Utils.resizeToXXhdpi(context, ivAppleJoin.getDrawable()));
            }
            ivEmailJoin.setOnClickListener(this);
            ivGoogleJoin.setOnClickListener(this);
            ivFacebookJoin.setOnClickListener(this);
            ivAppleJoin.setOnClickListener(this);

            // Reconnect mode hides the terms text, changes the message and title, and hides the
            // button for the method the user already uses.
            if (userLoginInfo != null) {
                TextView view = findViewById(R.id.tv_terms);
                view.setVisibility(View.GONE);
                tvMessage.setText("Please select how you would like to\nreconnect.");
                setActivityTitle("Login Settings");
                // Stays -1 when the stored type is none of "0" to "3", and then no button is
                // hidden.
                int index = -1;
                String storedLoginType = userLoginInfo.getLoginType();
                // Maps the stored login code to a button slot: "1" (Facebook) goes to slot 2 and
                // "2" (Google) goes to slot 1, matching the views hidden in the next switch.
                switch (storedLoginType) {
                    case "0":
                        index = 0;
                        break;
                    case "1":
                        index = 2;
                        break;
                    case "2":
                        index = 1;
                        break;
                    case "3":
                        index = 3;
                        break;
                }

                // Hide the option matching the currently stored login type
                switch (index) {
                    case 0:
                        ivEmailJoin.setVisibility(View.GONE);
                        break;
                    case 1:
                        ivGoogleJoin.setVisibility(View.GONE);
                        break;
                    case 2:
                        ivFacebookJoin.setVisibility(View.GONE);
                        break;
                    case 3:
                        ivAppleJoin.setVisibility(View.GONE);
                        break;
                }

                // Replaces the listener set above, so in reconnect mode an email tap opens
                // EmailSinginActivity with RC_DISCONNECT instead of going through onClick.
                ivEmailJoin.setOnClickListener(v -> startActivityForResult(new Intent(GroupSignupActivity.this, EmailSinginActivity.class), RC_DISCONNECT));
            } else if (isJoinGroup) {
                TextView view = findViewById(R.id.tv_terms);
                view.setVisibility(View.GONE);
                ivIcon.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                // Shows the group's icon cropped to a circle at the large profile size, with a
                // placeholder while it loads.
                Picasso.with(context).load(group.getIcon()).placeholder(R.drawable.imageprogress).transform(new CircleTransform()).resize(Constants.bigProfile, Constants.bigProfile).into(ivIcon);
                tvTitle.setText(group.getName());

            } else {
                TextView view = findViewById(R.id.tv_terms);
                view.setVisibility(View.VISIBLE);
                tvMessage.setText("Please select how you would like\nto sign in to create your group.");
            }
            // This runs after the resize step, so in sign-in mode these drawables replace any
            // resized images set earlier.
            if (signinMode) {
                ivEmailJoin.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.email_signin));
                ivGoogleJoin.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.google_signin));
                ivFacebookJoin.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.facebook_signin));
                ivAppleJoin.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.apple_signin));
            }
            // The default sign-in options plus email give getProfileInformation the account's id,
            // names, email and photo.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            // enableAutoManage ties connect and disconnect to this activity's lifecycle and sends
            // failures to onConnectionFailed; onStart relies on this client being built.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            TextView view = findViewById(R.id.tv_terms);
            String terms = view.getText().toString();
            Spannable termsSpannable = Spannable.Factory.getInstance().newSpannable(terms);
            // Searches a lowercased copy, so matching ignores case; for text ending "Terms of
            // Service and Privacy Policy" the last match starts at "Terms".
            int termsLinked = terms.toLowerCase(Locale.US).lastIndexOf("terms of service");


            // Opens PrivacyPolicyActivity with the terms title and URL; the overridden
            // updateDrawState drops the default link underline.
            ClickableSpan clickableSpanTerms = new ClickableSpan() {
                public void onClick(View textView) {
                    Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                    intent.putExtra("title", "Terms of Service");
                    intent.putExtra("url", getResources().getString(R.string.Group_Legalinfo_Termurl));
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            // The span length of 16 is the length of "terms of service", so the span covers
            // exactly the matched phrase.
            termsSpannable.setSpan(clickableSpanTerms, termsLinked, termsLinked + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Link text is coloured black and set in bold in place of the underline.
            int linkColor = getResources().getColor(R.color.black);
            termsSpannable.setSpan(new ForegroundColorSpan(linkColor), termsLinked, termsLinked + 16, 0);
            termsSpannable.setSpan(new StyleSpan(Typeface.BOLD), termsLinked, termsLinked + 16, 0);


            // Same last-match search for the privacy phrase; its spans below use 14, the length of
            // "privacy policy".
            int privacyLinked = terms.toLowerCase(Locale.US).lastIndexOf("privacy policy");
            ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
                public void onClick(View textView) {
                    Intent intent = new Intent(context, PrivacyPolicyActivity.class);
                    intent.putExtra("title", "Privacy Policy");
                    intent.putExtra("url", getResources().getString(R.string.Group_Legalinfo_Privacyurl));
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            termsSpannable.setSpan(clickableSpanPrivacy, privacyLinked, privacyLinked + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsSpannable.setSpan(new ForegroundColorSpan(linkColor), privacyLinked, privacyLinked + 14, 0);
            termsSpannable.setSpan(new StyleSpan(Typeface.BOLD), privacyLinked, privacyLinked + 14, 0);

            view.setText(termsSpannable);
            // ClickableSpan clicks only fire when the TextView has LinkMovementMethod set.
            view.setMovementMethod(LinkMovementMethod.getInstance());


            // Registers the Facebook login callback once per activity; a successful login then
            // triggers a Graph "me" request for profile fields.
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    (jsonObject, response) -> {
                                        try {
                                            UserData userData = new UserData();
                                            if (jsonObject != null) {
                                                if (jsonObject.has("id")) {
                                                    String id = jsonObject.getString("id");
                                                    if (id != null && !id.isEmpty())
                                                        userData.setFaceBookId(id);
                                                }
                                                // "name" is set as the first name first, and a
                                                // non-empty "first_name" later overwrites it, so the
                                                // full name is kept only as a fallback.
                                                if (jsonObject.has("name")) {
                                                    String name = jsonObject.getString("name");
                                                    if (name != null && !name.isEmpty())
                                                        userData.setFirstName(name);
                                                }
                                                if (jsonObject.has("first_name")) {
                                                    String fName = jsonObject.getString("first_name");
                                                    if (fName != null && !fName.isEmpty())
                                                        userData.setFirstName(fName);
                                                }

                                                if (jsonObject.has("last_name")) {
                                                    String lName = jsonObject.getString("last_name");
                                                    if (lName != null && !lName.isEmpty())
                                                        userData.setLastName(lName);
                                                }
                                                // Tags the data as Facebook and logs out of the
                                                // Facebook session before handing the profile on, so
                                                // the next tap starts a fresh login.
                                                userData.setLoginType("1");
                                                loginManager.logOut();
                                                launchRegistrationActivity(userData);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    });

                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "id,name,email,first_name,last_name");
                            request.setParameters(parameters);
                            // Runs in the background; the lambda above gets the response.
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("GroupSignupActivity", "onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e("GroupSignupActivity", "FacebookException" + exception.getMessage());
                        }
                    });
            // Reports this screen by its class name to the app's tracker.
            ApplicationController.sendTrackerAppScreen(this, getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Tries a silent Google sign-in each time the screen starts; if it succeeds,
        // handleSignInResult launches registration without a button tap.
        super.onStart();

        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // If the user has not previously signed in on this device or the sign-in has expired,
            // this asynchronous branch will attempt to sign in the user silently.
            progressBar.setVisibility(View.VISIBLE);
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(GoogleSignInResult googleSignInResult) {
                    progressBar.setVisibility(View.GONE);
                    handleSignInResult(googleSignInResult);
                }
            });
        }
    }

    /**
     * A failed result does nothing. On success, registration launches only when a profile could be
     * built, and the Google session is then signed out so the next onStart's silent sign-in does
     * not reuse it.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            Log.i(TAG, "Google login was successful");
            GoogleSignInAccount acct = result.getSignInAccount();
            UserData info = getProfileInformation(acct);
            if (info != null) {
                launchRegistrationActivity(info);
            }
            signOut();
        }
    }

    /**
     * Shows the Google account picker; its result comes back to onActivityResult under RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    /**
     * Skipped when the client is missing or not connected; the returned status is ignored.
     */
    private void signOut() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                        }
                    });
        }
    }

    /**
     * Revokes the app's Google grant for the current account; the returned status is ignored.
     */
    private void revokeAccess() {
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                    }
                });
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Shows a short toast and logs the failure; sign-in is not retried.
        Toast.makeText(context,"Connection failed",Toast.LENGTH_SHORT).show();
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google result is handled whatever the result code, because a cancelled picker yields
        // a result that reports failure.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (resultCode == RESULT_OK && requestCode == 100) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (resultCode == RESULT_OK && requestCode == RC_DISCONNECT) {
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Email needs no provider step, so it goes straight to registration with type "0" and no
        // login id.
        if (viewId == R.id.iv_email_join) {
            UserData userData = new UserData();
            userData.setLoginType("0");
            launchRegistrationActivity(userData);
        } else if (viewId == R.id.iv_google_join) {
            signIn();
        } else if (viewId == R.id.iv_facebook_join) {
            // Asks Facebook only for the public profile; the registered callback receives the
            // outcome.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
        } else if (viewId == R.id.iv_apple_join) {
            // Builds the Apple configuration from resource strings, requesting all response types
            // and all scopes.
            SignInWithAppleConfiguration signInWithAppleConfiguration = new SignInWithAppleConfiguration.Builder()
                    .clientId(getResources().getString(R.string.apple_client_id))
                    .redirectUri(getResources().getString(R.string.apple_redirect_uri))
                    .responseType(SignInWithAppleConfiguration.ResponseType.ALL)
                    .scope(SignInWithAppleConfiguration.Scope.ALL)
                    .build();
            SignInWithAppleCallback signInWithAppleCallback = new SignInWithAppleCallback() {
                @Override
                public void onSignInWithAppleSuccess(String code, String idToken, SignInWithAppleResult.User user) {
                    Timber.d("Optional user details (JSON):" + user);
                    UserData userData = new UserData();
                    userData.setLoginType("3");
                    userData.setAppleId(idToken);
                    userData.setFirstName(user.getName().getFirstName());
                    userData.setLastName(user.getName().getLastName());
                    userData.setEmail(user.getEmail());
                    userData.setSocialLoginEmail(user.getEmail());
                    launchRegistrationActivity(userData);
                }

                @Override
                public void onSignInWithAppleFailure(Throwable throwable) {
                    Log.d("Sign In Error", "Received error from Apple Sign In " + throwable.getMessage());
                }

                @Override
                public void onSignInWithAppleCancel() {
                    Log.d("User Cancel", "User canceled Apple Sign In");
                }
            };
            setUpSignInWithAppleOnClick(getSupportFragmentManager(), signInWithAppleConfiguration, signInWithAppleCallback);
        }
    }

    /**
     * Shows the Apple sign-in web dialog as a fragment under the given fragment tag; results
     * arrive through the callback.
     */
    private void setUpSignInWithAppleOnClick(FragmentManager fragmentManager,
                                             SignInWithAppleConfiguration configuration,
                                             SignInWithAppleCallback callback) {

        new SignInWithAppleService(fragmentManager,
                "SignInWithAppleButton-$id-SignInWebViewDialogFragment",
                configuration,
                callback
        ).show();
    }

    /**
     * With no current group id, registration is done in RegisterUserActivity under request 100.
     * Otherwise the stored profile and the new login method are sent to the server to change the
     * login settings.
     */
    private void launchRegistrationActivity(UserData userData) {
        if (Constants.GroupUID == null) {
            Intent intent = new Intent(GroupSignupActivity.this, RegisterUserActivity.class);
            intent.putExtra("group", group);
            intent.putExtra("isJoinGroup", isJoinGroup);
            intent.putExtra("user_data", userData);
            startActivityForResult(intent, 100);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            // Stored profile values default to an empty string when missing.
            String uid = DataManager.getInstance().getString("key_uid", "");
            String firstName = DataManager.getInstance().getString("key_first_name", "");
            String lastName = DataManager.getInstance().getString("key_last_name", "");
            String email = DataManager.getInstance().getString("key_email", "");
            ArrayList<NameValuePair> params = new ArrayList<>();
            DeviceUuidFactory factory = new DeviceUuidFactory(context);
            String udid = factory.getDeviceUuid();
            params.add(new BasicNameValuePair("i", getResources().getString(R.string.instanceName)));
            params.add(new BasicNameValuePair("uid", uid));
            // A null device id is sent as an empty string so the parameter is always present.
            params.add(new BasicNameValuePair("d", udid != null ? udid : ""));
            params.add(new BasicNameValuePair("lf", userData.getLoginType()));
            params.add(new BasicNameValuePair("fn", firstName));
            params.add(new BasicNameValuePair("e", email));
            params.add(new BasicNameValuePair("ln", lastName));
            // Only social logins send a provider id under "lid": Google id for "2", Facebook id
            // for "1", Apple token for "3"; email ("0") sends none.
            if (userData.getLoginType().equalsIgnoreCase("2")) {
                params.add(new BasicNameValuePair("lid", userData.getGoogleId()));
            } else if (userData.getLoginType().equalsIgnoreCase("1")) {
                params.add(new BasicNameValuePair("lid", userData.getFaceBookId()));
            } else if (userData.getLoginType().equalsIgnoreCase("3")) {
                params.add(new BasicNameValuePair("lid", userData.getAppleId()));
            }

            // The request's response is parsed into a Group and delivered to onGsonReceived, since
            // this activity is passed as the listener.
            String url = Constants.buildFeedUrl(this, R.string.group_member_login_settings, params);
            (new DownloadOrRetreiveTask(GroupSignupActivity.this, "forgot_password", null, "forgot_password", url, new Group(), Group.class, true, this)).execute();
        }
    }

    /**
     * Returns null when the account is null, with a toast, or when an exception is thrown while
     * reading it.
     */
    private UserData getProfileInformation(GoogleSignInAccount account) {

        UserData personInfo = null;
        try {
            if (account != null) {

                String personName = account.getGivenName();
                String personPhotoUrl;
                // Keeps only the path part of the photo URI, or an empty string when there is no
                // photo or path.
                if (account.getPhotoUrl() != null && account.getPhotoUrl().getPath() != null) {
                    personPhotoUrl = account.getPhotoUrl().getPath();
                } else {
                    personPhotoUrl = "";
                }
                String personEmail = account.getEmail();
                String personId = account.getId();

                personInfo = new UserData();

                personInfo.setLoginType("2");

                personInfo.setGoogleId(personId);

                personInfo.setFirstName(personName);

                // An empty family name is stored as "" rather than null.
                if (!TextUtils.isEmpty(account.getFamilyName()))
                    personInfo.setLastName(account.getFamilyName());
                else
                    personInfo.setLastName("");

                personInfo.setEmail(personEmail);

                personInfo.setPhoto(personPhotoUrl);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Person information is null", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return personInfo;
    }

    @Override
    public void onGsonReceived(Object response, int resultCode) {
        // The progress bar started in launchRegistrationActivity is hidden for every response; a
        // status other than HTTP 200 changes nothing else.
        progressBar.setVisibility(View.GONE);
        if (resultCode == HttpURLConnection.HTTP_OK) {
            Group group = ((Group) response);
            if (group != null) {
                // Server code 0 means success and closes the screen with RESULT_OK; any other code
                // shows the server's message and leaves the user here to try another method.
                switch (group.getRc()) {
                    case 0:
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                    default:
                        Toast.makeText(context, group.getRm(), Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                Toast.makeText(context, "Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
