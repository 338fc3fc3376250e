/*
 * A dialog preference that, each time its dialog closes, saves whether the positive button was
 * chosen as a boolean under its own key.
 */
package com.fendabex.pkard.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.fendabex.pkard.util.Log;

public class PKardActionDialogPreference extends DialogPreference {
    public PKardActionDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PKardActionDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        SharedPreferences.Editor editor = getEditor();
        Log.d("PKardActionDialogPreference", this.getKey() + " completed action");
        editor.putBoolean(this.getKey(), positiveResult);
        // commit writes synchronously, and its result is ignored.
        editor.commit();
    }
}
