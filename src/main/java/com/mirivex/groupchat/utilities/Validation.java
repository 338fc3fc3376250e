package com.mirivex.groupchat.utilities;

import android.util.Patterns;
import android.widget.EditText;

/** Checks of form fields; a field that fails shows why as its error. */
public class Validation {

    /** True when the field holds text other than spaces; else the field shows "Required". */
    public static boolean hasText(EditText editText) {
        if (editText.getText().toString().trim().isEmpty()) {
            editText.setError("Required");
            return false;
        }
        // Clears the error of an earlier failed check.
        editText.setError(null);
        return true;
    }

    /** True when the field holds an email address, or is empty and not required; else the field shows "Invalid email". */
    public static boolean isEmailAddress(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        // An empty field that is required shows "Required" from hasText. An empty field that isn't
        // required passes without any error change.
        if (required && !hasText(editText))
            return false;
        // The trimmed text is matched, so surrounding spaces don't fail the check.
        if (!text.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            editText.setError("Invalid email");
            return false;
        }
        return true;
    }
}
