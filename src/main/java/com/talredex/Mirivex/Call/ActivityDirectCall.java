package com.talredex.Mirivex.Call;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.R;

/** A direct-call sub-module: shows its number (extra Url, "tel:" or plain) and Call opens the dialer with it. */
public class ActivityDirectCall extends BaseFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.call_activitydirectcall);
        String url = getIntent().getStringExtra("Url");
        // Accepts both "tel:555" and "555". A missing Url gives an empty number.
        final String number = url == null ? "" : url.replaceFirst("^tel:", "").trim();
        ((TextView) findViewById(R.id.directcall_number)).setText(number);
        findViewById(R.id.directcall_call).setOnClickListener(
                v -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))));
    }
}
