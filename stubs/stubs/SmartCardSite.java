/*
 * Stand-in for a school's learning site (D2L) that signs its users in with their smart card, on the feed server:
 * - GET /d2l/m/login: the mobile login page, with its link to sign in with the card.
 * - GET /d2l/home: asks for a client certificate as a TLS server does, in the device stand-in's HTTP terms: without a
 *   proof it answers 401 with a new one-time challenge (header Client-Cert-Challenge). The proof is the certificate
 *   (Client-Cert, Base64 DER), the challenge, and the SHA256withRSA signature of the challenge by the certificate's key
 *   (Client-Cert-Signature). A current certificate for client authentication whose key signed the challenge gets the
 *   home page with its holder's name and the course's syllabus (the folder's d2l/syllabus.pdf); any other gets 403.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmartCardSite implements FeedServer.Handler {
    private final Set<String> challenges = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    public SmartCardSite(FeedServer server) {
        server.on("/d2l/m/login", this).on("/d2l/home", this);
    }

    @Override
    public synchronized boolean handle(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        if (ex.getRequestURI().getPath().equals("/d2l/m/login")) {
            page(ex, 200, "D2L Brightspace. Put your CAC into the reader to sign in.", "/d2l/home", "Sign in with your smart card");
            return true;
        }
        String cert = ex.getRequestHeaders().getFirst("Client-Cert"), challenge = ex.getRequestHeaders().getFirst("Client-Cert-Challenge");
        if (cert == null || !challenges.remove(challenge)) {
            byte[] fresh = new byte[24];
            random.nextBytes(fresh);
            challenges.add(Base64.getEncoder().encodeToString(fresh));
            ex.getResponseHeaders().set("Client-Cert-Challenge", Base64.getEncoder().encodeToString(fresh));
            page(ex, 401, "Sign-in needs your smart card certificate.", "/d2l/m/login", "Back to login");
            return true;
        }
        try {
            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
            // Unlike a TLS server that asks for a client certificate, this stub checks no chain up
            // to a trusted issuer: any current client-authentication certificate whose key signed
            // the challenge gets in.
            c.checkValidity();
            if (c.getExtendedKeyUsage() == null || !c.getExtendedKeyUsage().contains("1.3.6.1.5.5.7.3.2")) {
                throw new SecurityException("this certificate is not for signing in (client authentication)");
            }
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(c.getPublicKey());
            s.update(challenge.getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Client-Cert-Signature")))) {
                throw new SecurityException("the key did not sign the challenge");
            }
            System.err.println("SmartCardSite: signed in " + c.getSubjectX500Principal());
            page(ex, 200, "Welcome to D2L, " + c.getSubjectX500Principal().getName().replaceAll("^CN=|,.*", "")
                    + ". Signed in with your smart card certificate from " + c.getIssuerX500Principal().getName() + ".",
                    "/d2l/syllabus.pdf", "Course syllabus (PDF)", "/d2l/m/login", "Sign out");
        } catch (Exception e) {
            System.err.println("SmartCardSite: refused: " + e.getMessage());
            page(ex, 403, "Sign-in refused: " + e.getMessage() + ".", "/d2l/m/login", "Back to login");
        }
        return true;
    }

    /** A page with its text and links (href, text pairs). */
    private static void page(HttpExchange ex, int status, String text, String... links) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><p>" + text.replace("<", "&lt;") + "</p>");
        for (int i = 0; i + 1 < links.length; i += 2) {
            html.append("<p><a href=\"").append(links[i]).append("\">").append(links[i + 1]).append("</a></p>");
        }
        FeedServer.send(ex, status, "text/html", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
