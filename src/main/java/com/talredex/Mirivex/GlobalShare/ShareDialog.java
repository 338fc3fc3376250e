/*
 * Collects the share ways the provider enables and shows them in a dialog. On a tap, it builds one
 * Intent for that way from the provider's current data and starts it from the activity given at
 * construction. The dialog's items and the click handler use the same list, so item which always
 * names its way.
 */
package com.talredex.Mirivex.GlobalShare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talredex.Mirivex.GlobalShare.Model.ShareData;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the ways of sharing that the provider enables (Email, SMS, Facebook, Twitter) and hands
 * the provider's data to the phone's app for the chosen one: a mail app, the messaging app, or
 * the Facebook and Twitter share pages.
 */
public class ShareDialog {

    private final Activity activity;
    private final ShareDataProvider provider;

    public ShareDialog(Activity activity, ShareDataProvider provider) {
        this.activity = activity;
        this.provider = provider;
    }

    public void showDialog(Context context) {
        // The order is fixed: Email, SMS, Facebook, Twitter, each added only when enabled. With
        // none enabled, the dialog shows just its title and Cancel.
        final List<String> ways = new ArrayList<>();
        if (provider.isEmailEnabled())
            ways.add("Email");
        if (provider.isSMSEnabled())
            ways.add("SMS");
        if (provider.isFacebookEnabled())
            ways.add("Facebook");
        if (provider.isTwitterEnabled())
            ways.add("Twitter");
        new AlertDialog.Builder(context).setTitle(provider.getDialogTitle())
                .setItems(ways.toArray(new String[0]), (dialog, which) -> share(ways.get(which)))
                .setNegativeButton("Cancel", null).show();
    }

    private void share(String way) {
        // Data is asked for at tap time, not when the dialog opened. A null link becomes "", so no
        // "null" link reaches the SMS text or the share URLs.
        ShareData data = provider.getData();
        String link = data.getUrlResource() == null ? "" : data.getUrlResource();
        Intent intent;
        if (way.equals("Email")) {
            intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822")
                    .putExtra(Intent.EXTRA_SUBJECT, data.getEmailSubject())
                    .putExtra(Intent.EXTRA_TEXT, data.getEmailBody());
            intent = Intent.createChooser(intent, way);
        } else if (way.equals("SMS")) {
            // The body is the name, followed by a new line and the link when there is one.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
                    .putExtra("sms_body", data.getName() + (link.isEmpty() ? "" : "\n" + link));
        } else if (way.equals("Facebook")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link)));
        } else {
            // Only Twitter is left at this point, since the list holds no other way.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
                    + Uri.encode(data.getTwitterMessage()) + "&url=" + Uri.encode(link)));
        }
        activity.startActivity(intent);
    }
}
