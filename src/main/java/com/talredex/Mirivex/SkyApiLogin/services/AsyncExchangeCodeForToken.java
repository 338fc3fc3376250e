/*
 * On an AsyncTask background thread, builds a form body from the ExchangeCode, posts it to the
 * token URL, parses the JSON answer and writes the tokens and their expiry times to prefs. The
 * task returns true only when the response is 200, the answer has an access_token and the editor
 * has been applied. A non-200 response or any exception returns false before anything is stored.
 */
package com.talredex.Mirivex.SkyApiLogin.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.talredex.Mirivex.FeedDownloader.BasicNameValuePair;
import com.talredex.Mirivex.FeedDownloader.NameValuePair;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SkyApiLogin.models.ExchangeCode;
import com.talredex.Mirivex.Utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * OAuth token exchange: posts the authorization code (or the refresh token) to OAuth2TokenUrl and
 * keeps the answer in prefs "u360prefs": bearerToken, expires, refresh_token, refreshTokenExpires
 * (dates as LoginSkyApi reads them), and clears "expired".
 */
public class AsyncExchangeCodeForToken extends AsyncTask<ExchangeCode, Void, Boolean> {

    @Override
    protected Boolean doInBackground(ExchangeCode... params) {
        // Only the first argument is used.
        ExchangeCode exchange = params[0];
        Context context = exchange.getContext();
        List<NameValuePair> body = new ArrayList<>();
        body.add(new BasicNameValuePair("grant_type", exchange.getGrantType()));
        // The refresh_token grant sends the kept refresh token; any other grant type sends the
        // code with its redirect_uri.
        if ("refresh_token".equals(exchange.getGrantType())) {
            body.add(new BasicNameValuePair("refresh_token", exchange.getRefreshToken()));
        } else {
            body.add(new BasicNameValuePair("code", exchange.getCode()));
            body.add(new BasicNameValuePair("redirect_uri", exchange.getRedirectUri()));
        }
        body.add(new BasicNameValuePair("client_id", context.getString(R.string.OAuth2ClientId)));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.OAuth2TokenUrl)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                // The body must be fully written before getResponseCode, which completes the
                // request.
                out.write(Utils.encodePostBody(body).getBytes("UTF-8"));
            }
            // Returns before any preference is touched, so the earlier tokens stay as they were.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    answer.write(buffer, 0, n);
            }
            // getString("access_token") throws when the key is missing, which ends in the catch,
            // where nothing has been saved yet.
            JSONObject token = new JSONObject(answer.toString("UTF-8"));
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm", Locale.US);
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = context.getSharedPreferences("u360prefs", Context.MODE_PRIVATE).edit();
            editor.putString("bearerToken", token.getString("access_token"));
            // expires_in is in seconds. For example, 3600 gives now plus 3,600,000 ms, one hour
            // ahead. A missing value defaults to one hour, and the refresh token's expiry defaults
            // to 86400 s, one day.
            editor.putString("expires", format.format(new Date(now + token.optLong("expires_in", 3600) * 1000)));
            // When the answer carries no new refresh token, the one sent with the request is kept.
            editor.putString("refresh_token", token.optString("refresh_token", exchange.getRefreshToken()));
            editor.putString("refreshTokenExpires",
                    format.format(new Date(now + token.optLong("refresh_token_expires_in", 86400) * 1000)));
            editor.putBoolean("expired", false);
            // apply updates the in-memory prefs at once and writes them to disk in the background,
            // so the task returns true before the disk write finishes.
            editor.apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
