/*
 * Stand-in for the outside sign-in services that the app signs in with: the SKY API's OAuth 2 server and LinkedIn's
 * sign-in page. Answers on the feed server (string resources OAuth2AuthUrl, OAuth2TokenUrl and linkedin_auth_url
 * point here); codes and tokens are random and kept in memory.
 * - GET /oauth2/authorization (client_id, redirect_uri): a sign-in page. Its "Sign in" (signin=1) redirects to
 *   redirect_uri?code=<a new code>; its "Cancel" goes to redirect_uri?error=access_denied.
 * - POST /oauth2/token: grant_type authorization_code with a code issued here (once, same client_id and redirect_uri),
 *   or refresh_token with a live refresh token issued here: 200 and JSON access_token, expires_in (60 s, so that a
 *   refresh can be tried), refresh_token, refresh_token_expires_in. Anything else: 400 invalid_grant.
 * - GET /uas/oauth/authenticate (oauth_callback): LinkedIn's sign-in page; "Allow" goes to the callback with a new
 *   oauth_token and oauth_token_secret.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SignInServer implements FeedServer.Handler {
    static final int ACCESS_SECONDS = 60, REFRESH_SECONDS = 86400;
    private final Map<String, String> codes = new HashMap<>(); // code -> client_id and redirect_uri
    private final Map<String, Long> refreshTokens = new HashMap<>(); // refresh token -> expiry (ms)
    private final SecureRandom random = new SecureRandom();

    public SignInServer(FeedServer server) {
        server.on("/oauth2/authorization", this).on("/oauth2/token", this).on("/uas/oauth/authenticate", this);
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String path = ex.getRequestURI().getPath(), redirect = p.get("redirect_uri");
        if (path.equals("/oauth2/token")) {
            token(ex, p);
        } else if (path.equals("/uas/oauth/authenticate")) {
            page(ex, "Sign in to LinkedIn", p.get("oauth_callback") + "?oauth_token=" + newId() + "&oauth_token_secret=" + newId(), "Allow");
        } else if (redirect == null || p.get("client_id") == null) {
            FeedServer.send(ex, 400, "text/plain", "client_id and redirect_uri are needed".getBytes(StandardCharsets.UTF_8));
        } else if ("1".equals(p.get("signin"))) {
            String code = newId();
            codes.put(code, p.get("client_id") + " " + redirect);
            ex.getResponseHeaders().set("Location", redirect + "?code=" + code);
            ex.sendResponseHeaders(302, -1);
        } else {
            page(ex, "Sign in to Blackbaud", ex.getRequestURI() + "&signin=1", "Sign in", redirect + "?error=access_denied", "Cancel");
        }
        return true;
    }

    private void token(HttpExchange ex, Map<String, String> p) throws IOException {
        boolean byCode = "authorization_code".equals(p.get("grant_type"));
        String refresh = p.get("refresh_token");
        // Neither grant checks a client secret, which an OAuth 2 server asks of a confidential
        // client. A refresh also ignores client_id and hands back the same refresh token.
        boolean ok = byCode ? (p.get("client_id") + " " + p.get("redirect_uri")).equals(codes.remove(p.get("code")))
                : "refresh_token".equals(p.get("grant_type")) && refreshTokens.getOrDefault(refresh, 0L) > System.currentTimeMillis();
        System.err.println("SignInServer: " + p.get("grant_type") + (ok ? " granted" : " refused"));
        if (!ok) {
            FeedServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (byCode) {
            refresh = newId();
            refreshTokens.put(refresh, System.currentTimeMillis() + REFRESH_SECONDS * 1000L);
        }
        String json = "{\"access_token\":\"" + newId() + "\",\"token_type\":\"bearer\",\"expires_in\":" + ACCESS_SECONDS
                + ",\"refresh_token\":\"" + refresh + "\",\"refresh_token_expires_in\":"
                + (refreshTokens.get(refresh) - System.currentTimeMillis()) / 1000 + "}";
        FeedServer.send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A page with a title and links, given as url, text pairs. */
    private static void page(HttpExchange ex, String title, String... links) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>" + title + "</h1>");
        for (int i = 0; i < links.length; i += 2) html.append("<p><a href=\"").append(links[i]).append("\">").append(links[i + 1]).append("</a></p>");
        FeedServer.send(ex, 200, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}
