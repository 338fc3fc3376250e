/*
 * Background task that sends an HTTP GET through OkHttp with an Authorization header and a
 * Bb-Api-Subscription-Key header, and returns the response body as text whatever the status code.
 */
package com.talredex.Mirivex.SkyApiLogin.services;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AsyncSkyApiGet extends AsyncTask<String, String, String> {
    private String responseText = null;

    @Override
    protected String doInBackground(String... params) {
        // Three arguments are read by position: URL, full Authorization header value and
        // subscription key; passing fewer throws ArrayIndexOutOfBoundsException.
        final String getUrl = params[0];
        final String authHeader = params[1];
        final String subKey = params[2];
        URL theUrl = null;

        try {
            theUrl = new URL(getUrl);

            final OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(theUrl)
                    .get()
                    .addHeader("Authorization", authHeader)
                    .addHeader("Bb-Api-Subscription-Key", subKey)
                    .build();
            final Response response = client.newCall(request).execute();

            responseText = response.body().string();
        } catch (IOException e) {
            return responseText;
        }

        return responseText;
    }
}
