/*
 * Checks SKY API sign-in for a BlackBoard-secured directory module against a local server on port
 * 8080, with the default time zone moved so local time falls in the 15:00 hour. Each test drives
 * DirectoryLogin's sign-in link, LoginSkyApi's WebView, or AsyncExchangeCodeForToken directly,
 * then reads the outcome from the u360prefs preferences, where bearerToken and expires are kept.
 * Activity hand-offs are followed with next, which takes the next started intent, checks its class
 * and builds the target. await polls the main looper until an asynchronous result lands.
 */
package com.talredex.Mirivex.SkyApiLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.Config.Parser.ConfigFeedParser;
import com.talredex.Mirivex.Directory.Activity.DirectoryLogin;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.SkyApiLogin.activity.LoginSkyApi;
import com.talredex.Mirivex.SkyApiLogin.models.ExchangeCode;
import com.talredex.Mirivex.SkyApiLogin.services.AsyncExchangeCodeForToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJsPromptResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.Device;
import stubs.FeedServer;

/** SKY API sign-in of a private BlackBoard module: code exchange, refused code, token refresh (stand-in: stubs.SignInServer). */
@RunWith(RobolectricTestRunner.class)
public class SkyApiLoginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedServer server;
    /**
     * Default zone saved in blackBoardModule and restored in stopServer, because
     * TimeZone.setDefault changes it for the whole JVM.
     */
    private TimeZone zone;
    private SharedPreferences prefs;

    @Before
    public void blackBoardModule() throws Exception {
        server = new FeedServer(tmp.newFolder("feeds"));
        server.start(8080);
        // an afternoon hour, where a 12-hour "hh" date reads as the morning's
        zone = TimeZone.getDefault();
        // Current UTC hour from epoch milliseconds: 3600000 ms per hour, wrapped to 0..23.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // Picks a whole-hour offset from -12 to +11 that puts local time at 15:xx. For UTC hour
        // 10: (15-10+12)%24 = 17, minus 12 gives +5, and 10+5 = 15; for UTC hour 20: 7-12 = -5,
        // and 20-5 = 15.
        TimeZone.setDefault(new SimpleTimeZone((((15 - utcHour + 12) % 24 + 24) % 24 - 12) * 3600000, "afternoon"));
        ConfigFeedParser parser = new ConfigFeedParser();
        // Config with one module, id 15, secured as privateblackboard; the tests expect its login
        // screen to offer the SKY API sign-in link.
        parser.parse("{\"security\":{},\"modules\":[{\"id\":15,\"displayName\":\"Faculty\",\"security\":\"privateblackboard\"}]}");
        ActivityPicker.getModuleClass(ApplicationController.getContext(), 15, parser.getParsedData().getModules().get(0));
        // Preferences file where the token exchange stores bearerToken and expires.
        prefs = ApplicationController.getContext().getSharedPreferences("u360prefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /**
     * Up to 200 rounds of 25 ms (about 5 s), sleeping before each idle so background threads can
     * post their results first; it returns without failing on timeout.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * If from started nothing, intent is null and getComponent throws a NullPointerException,
     * which fails the test.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The sign-in page's WebView hands the redirect to url on to LoginSkyApi; returns the restarted LoginSkyApi. */
    private LoginSkyApi redirect(LoginSkyApi sky, String url) throws Exception {
        WebView web = sky.findViewById(R.id.webView);
        assertTrue(Device.offer(web, url, true));
        // LoginSkyApi finishes itself once the redirect is handled and starts a new LoginSkyApi.
        await(sky::isFinishing);
        return next(sky, LoginSkyApi.class);
    }

    private DirectoryLogin openModule() {
        return Robolectric.buildActivity(DirectoryLogin.class, new Intent().putExtra("ModuleID", 15).putExtra("Title", "Faculty"))
                .setup().get();
    }

    @Test
    public void signInExchangesTheCodeStoresTheTokenAndOpensDirectoryLogin() throws Exception {
        DirectoryLogin login = openModule();
        // Visible while no token is stored; the DirectoryLogin started after sign-in is expected
        // to hide it.
        View signInLink = login.findViewById(R.id.common_login_blackbaud_text);
        assertEquals(View.VISIBLE, signInLink.getVisibility());
        signInLink.performClick();
        LoginSkyApi sky = next(login, LoginSkyApi.class);

        WebView web = sky.findViewById(R.id.webView);
        // Loads the authorization URL that the activity put into the WebView and returns the page
        // with its links by label.
        Device.Page page = Device.load(web, shadowOf(web).getLastLoadedUrl());
        Device.offer(web, page.links.get("Sign in"), false); // the app's client loads the link in the view
        Device.load(web, shadowOf(web).getLastLoadedUrl()); // the stand-in redirects to the redirect URI with its code
        await(sky::isFinishing);
        assertNotNull(prefs.getString("bearerToken", null));

        LoginSkyApi restarted = next(sky, LoginSkyApi.class);
        // The restarted LoginSkyApi, now holding a token, is expected to finish at once and start
        // DirectoryLogin.
        assertTrue(restarted.isFinishing());
        DirectoryLogin directory = next(restarted, DirectoryLogin.class);
        assertNotEquals(View.VISIBLE, directory.findViewById(R.id.common_login_blackbaud_text).getVisibility());
        assertFalse(directory.isFinishing());
        // DirectoryLogin stays open and starts nothing further, so sign-in does not loop.
        assertNull(shadowOf(directory).getNextStartedActivity());
    }

    @Test
    public void refusedCodeLeavesTheUserAtSignIn() throws Exception {
        LoginSkyApi sky = Robolectric.buildActivity(LoginSkyApi.class).setup().get();
        LoginSkyApi again = redirect(sky, "mirivex://oauth?code=forged");
        assertNull(prefs.getString("bearerToken", null));
        assertFalse(again.isFinishing());
        // With the exchange refused, the restarted LoginSkyApi loads the authorization request
        // (response_type=code) again so the user can retry.
        assertTrue(shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadedUrl().contains("response_type=code"));
    }

    @Test
    public void theSignInPagesDialogsAreAnsweredSoItsScriptGoesOn() {
        LoginSkyApi sky = Robolectric.buildActivity(LoginSkyApi.class).setup().get();
        WebView web = sky.findViewById(R.id.webView);
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        String page = shadowOf(web).getLastLoadedUrl();
        JsPromptResult alert = ShadowJsPromptResult.newInstance(), confirm = ShadowJsPromptResult.newInstance(),
                prompt = ShadowJsPromptResult.newInstance();
        client.onJsAlert(web, page, "Welcome", alert);
        client.onJsConfirm(web, page, "Stay signed in?", confirm);
        client.onJsPrompt(web, page, "Your school?", "", prompt);
        // All three results must be cancelled, which answers each dialog so the page's script is
        // not left waiting.
        assertTrue(shadowOf(alert).wasCancelled() && shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
    }

    @Test
    public void expiredAccessTokenIsRefreshedWithTheRefreshToken() throws Exception {
        // Calls the authorization URL without the WebView; redirects are not followed, so the
        // redirect with its code can be read from the Location header.
        HttpURLConnection signIn = (HttpURLConnection) new URL("http://127.0.0.1:8080/oauth2/authorization?client_id=mirivex"
                + "&redirect_uri=mirivex://oauth&signin=1").openConnection();
        signIn.setInstanceFollowRedirects(false);
        String code = signIn.getHeaderField("Location").replaceAll(".*code=", "");
        // Exchanges the code on the app's own async task with grant type authorization_code.
        new AsyncExchangeCodeForToken().execute(new ExchangeCode(ApplicationController.getContext(), code, null,
                "authorization_code", "mirivex://oauth"));
        await(() -> prefs.contains("bearerToken"));
        String expired = prefs.getString("bearerToken", null);
        // 24-hour HH pattern: in the 15:00 zone a time such as 15:20 is written 15:20, where hh
        // would give 03:20.
        SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm", Locale.US);
        // Backdates the expiry by two minutes (120000 ms) so the stored token is out of date when
        // the module opens.
        prefs.edit().putString("expires", format.format(new Date(System.currentTimeMillis() - 120000))).commit();

        DirectoryLogin login = openModule();
        // Opening the module is expected to trigger the refresh, so the test waits until the
        // stored token changes.
        await(() -> !expired.equals(prefs.getString("bearerToken", null)));
        assertNotEquals(expired, prefs.getString("bearerToken", null));
        // The new expiry must lie after one minute ago, so it was written afresh rather than left
        // at the backdated value.
        assertTrue(format.parse(prefs.getString("expires", null)).after(new Date(System.currentTimeMillis() - 60000)));
        assertNotEquals(View.VISIBLE, login.findViewById(R.id.common_login_blackbaud_text).getVisibility());
    }
}
