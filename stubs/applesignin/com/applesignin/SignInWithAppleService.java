/*
 * Stand-in for the Sign in with Apple library (com.applesignin is not served). Sign in with Apple is not rebuilt:
 * show() opens a plain form in place of Apple's sign-in page, where the user types the Apple account id and the name
 * and email Apple would share; "Sign in" hands the account id back as the id token, "Cancel" cancels.
 * Maven Central's com.willowtreeapps:signinwithapplebutton (0.3) cannot take its place: its success hands back the
 * authorization code alone (no id token, no user), its configuration has no response type and takes the scope as
 * text, and its dialog loads Apple's own sign-in page.
 */
package com.applesignin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talredex.Mirivex.R;

public class SignInWithAppleService {

    private final FragmentManager fragmentManager;
    private final String tag;
    private final SignInWithAppleCallback callback;

    public SignInWithAppleService(FragmentManager fragmentManager, String tag, SignInWithAppleConfiguration configuration,
                                  SignInWithAppleCallback callback) {
        this.fragmentManager = fragmentManager;
        this.tag = tag;
        this.callback = callback;
    }

    public void show() {
        SignInDialogFragment dialog = new SignInDialogFragment();
        dialog.callback = callback;
        dialog.show(fragmentManager, tag);
    }

    /** The sign-in form. */
    public static class SignInDialogFragment extends DialogFragment {
        SignInWithAppleCallback callback;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LinearLayout form = new LinearLayout(requireContext());
            form.setOrientation(LinearLayout.VERTICAL);
            EditText account = field(form, R.id.signin_account, "Apple ID");
            EditText first = field(form, R.id.signin_first_name, "First name");
            EditText last = field(form, R.id.signin_last_name, "Last name");
            EditText email = field(form, R.id.signin_email, "Email");
            email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            return new AlertDialog.Builder(requireContext()).setTitle("Sign in with Apple").setView(form)
                    .setPositiveButton("Sign in", (d, which) -> {
                        String id = account.getText().toString().trim();
                        if (callback == null)
                            return;
                        if (id.isEmpty()) {
                            callback.onSignInWithAppleFailure(new IllegalArgumentException("No Apple ID given"));
                        } else {
                            callback.onSignInWithAppleSuccess("code-" + id, id, new SignInWithAppleResult.User(
                                    new SignInWithAppleResult.Name(first.getText().toString().trim(), last.getText().toString().trim()),
                                    email.getText().toString().trim()));
                        }
                    })
                    .setNegativeButton("Cancel", (d, which) -> onCancel(d))
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (callback != null)
                callback.onSignInWithAppleCancel();
        }

        /** A one-line field of a stand-in sign-in form (the Facebook and Google ones of SignInStandIns too). */
        public static EditText field(LinearLayout form, int id, String hint) {
            EditText field = new EditText(form.getContext());
            field.setId(id);
            field.setHint(hint);
            field.setSingleLine();
            form.addView(field);
            return field;
        }
    }
}
