/*
 * Stand-ins for the Facebook and Google sign-in services, which are not rebuilt: Robolectric shadows of the entry
 * points of the served libraries that the app calls (Facebook LoginManager and the Graph "me" request; Google's
 * GoogleApiClient auto-manage and sign-in API), for the device stand-in and the tests (@Config(shadows = ...)).
 * A sign-in opens AccountActivity, a plain form in place of the service's own screens, where the user types the
 * account id and the name and email the service would give; "Sign in" hands them back to the app's callbacks.
 * There is no signed-in account kept on the device: a silent Google sign-in always asks for a sign-in.
 */
package stubs;

import static com.applesignin.SignInWithAppleService.SignInDialogFragment.field;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.talredex.Mirivex.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class SignInStandIns {

    /** The accounts handed back, by account id. */
    private static final Map<String, Intent> accounts = new HashMap<>();

    /** The form's answer: the account id, names and email the service hands back. */
    public static Intent account(String id, String firstName, String lastName, String email) {
        return new Intent().putExtra("id", id).putExtra("first_name", firstName).putExtra("last_name", lastName)
                .putExtra("email", email);
    }

    /** The sign-in form of a service (extra "service"). */
    public static class AccountActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout form = new LinearLayout(this);
            form.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Sign in with " + getIntent().getStringExtra("service"));
            form.addView(title);
            EditText id = field(form, R.id.signin_account, "Account id");
            EditText first = field(form, R.id.signin_first_name, "First name");
            EditText last = field(form, R.id.signin_last_name, "Last name");
            EditText email = field(form, R.id.signin_email, "Email");
            Button signIn = new Button(this);
            signIn.setText("Sign in");
            signIn.setOnClickListener(v -> {
                if (id.getText().toString().trim().isEmpty()) {
                    id.setError("Required");
                    return;
                }
                setResult(RESULT_OK, account(id.getText().toString().trim(), first.getText().toString().trim(),
                        last.getText().toString().trim(), email.getText().toString().trim()));
                finish();
            });
            form.addView(signIn);
            Button cancel = new Button(this);
            cancel.setText("Cancel");
            cancel.setOnClickListener(v -> finish());
            form.addView(cancel);
            setContentView(form);
        }
    }

    /** Facebook login: the form in place of Facebook's login screen, answered through the app's CallbackManager. */
    @Implements(LoginManager.class)
    public static class ShadowLoginManager {
        private static final int REQUEST_CODE = 0xface; // the SDK's request code of a login (its default offset)

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
            ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return true;
                }
                String id = data.getStringExtra("id");
                accounts.put(id, data);
                HashSet<String> permissions = new HashSet<>();
                permissions.add("public_profile");
                // Unlike a real login, the token is not made current, so
                // AccessToken.getCurrentAccessToken() is unchanged.
                callback.onSuccess(new LoginResult(new AccessToken("token-" + id, "stand-in", id, permissions, null, null,
                        AccessTokenSource.WEB_VIEW, null, null, null), permissions, new HashSet<>()));
                return true;
            });
        }

        @Implementation
        protected void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
            // The permissions asked for are ignored. The login grants only public_profile.
            activity.startActivityForResult(new Intent(activity, AccountActivity.class).putExtra("service", "Facebook"), REQUEST_CODE);
        }

        /**
         * This does nothing, where the real LoginManager clears the current access token and
         * profile.
         */
        @Implementation
        protected void logOut() {
        }
    }

    /** Graph requests: "me" answers the signed-in account's id, name, first_name, last_name and email. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        @RealObject
        private GraphRequest real;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // Any request, whatever its path or fields, answers with the account of its token. It
            // returns null in place of the task that the real call gives.
            Intent account = accounts.get(real.getAccessToken().getUserId());
            JSONObject me = new JSONObject();
            try {
                me.put("id", account.getStringExtra("id"));
                me.put("name", (account.getStringExtra("first_name") + " " + account.getStringExtra("last_name")).trim());
                me.put("first_name", account.getStringExtra("first_name"));
                me.put("last_name", account.getStringExtra("last_name"));
                me.put("email", account.getStringExtra("email"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            new Handler(Looper.getMainLooper()).post(() -> real.getCallback().onCompleted(new GraphResponse(real, null, me.toString(), me)));
            return null;
        }
    }

    /** The stand-in sign-in needs no connection to Google Play services: the client is not auto-managed (connected). */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowGoogleApiClientBuilder {
        @RealObject
        private GoogleApiClient.Builder real;

        @Implementation
        protected GoogleApiClient.Builder enableAutoManage(FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener listener) {
            return real;
        }
    }

    /** Google sign-in (Auth.GoogleSignInApi): the form in place of the account picker. */
    @Implements(className = "com.google.android.gms.auth.api.signin.internal.zbd")
    public static class ShadowGoogleSignInApi {
        @Implementation
        protected Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), AccountActivity.class).putExtra("service", "Google");
        }

        @Implementation
        protected GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null)
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            String id = data.getStringExtra("id"), first = data.getStringExtra("first_name"), last = data.getStringExtra("last_name");
            return new GoogleSignInResult(GoogleSignInAccount.zaa(id, null, data.getStringExtra("email"), (first + " " + last).trim(),
                    first, last, null, Long.MAX_VALUE / 2000, id, new HashSet<>()), Status.RESULT_SUCCESS);
        }

        @Implementation
        protected OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
    }
}
