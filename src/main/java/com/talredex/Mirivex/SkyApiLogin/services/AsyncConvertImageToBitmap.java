/*
 * Background task that parses its first argument as JSON, opens the address in its "url" field and
 * decodes the fetched stream into a Bitmap. It yields null when parsing, fetching or decoding
 * fails.
 */
package com.talredex.Mirivex.SkyApiLogin.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncConvertImageToBitmap extends AsyncTask<String, String, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... param) {
        try {
            JSONObject data = new JSONObject(param[0]);
            // An empty object such as "{}" skips the fetch and falls through to the final null.
            if (data.length() > 0) {
                return BitmapFactory.decodeStream((InputStream) new URL(data.getString("url")).getContent());
            }
        } catch (JSONException | IOException e) {
            return null;
        }

        return null;
    }
}
