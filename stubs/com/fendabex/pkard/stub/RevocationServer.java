/*
 * Stands for a CA's OCSP responder and CRL distribution point: HTTP on 127.0.0.1 (ephemeral port).
 * POST /ocsp answers OCSP requests signed by the CA key (good, or revoked for the serials marked
 * revoked, with nextUpdate unless turned off); GET /crl serves a CRL signed by the CA key listing the revoked
 * serials. Both are dated now, or lag milliseconds earlier (answers and lists made earlier and served since).
 */
package com.fendabex.pkard.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.x509.CRLReason;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v2CRLBuilder;
import org.spongycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.spongycastle.cert.ocsp.CertificateStatus;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPRespBuilder;
import org.spongycastle.cert.ocsp.Req;
import org.spongycastle.cert.ocsp.RespID;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RevocationServer {
    private final HttpServer server;
    private final X509CertificateHolder ca;
    private final PrivateKey caKey;
    public final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    public final AtomicInteger ocspRequests = new AtomicInteger();
    public volatile long lag;
    public volatile boolean nextUpdate = true;

    public RevocationServer(X509Certificate caCert, PrivateKey caKey) throws Exception {
        this.ca = new X509CertificateHolder(caCert.getEncoded());
        this.caKey = caKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ocsp", this::ocsp);
        server.createContext("/crl", this::crl);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
    }

    private void ocsp(HttpExchange ex) {
        try {
            ocspRequests.incrementAndGet();
            OCSPReq req = new OCSPReq(readAll(ex.getRequestBody()));
            BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(ca.getSubject()));
            Date now = new Date(System.currentTimeMillis() - lag);
            for (Req r : req.getRequestList()) {
                CertificateStatus status = revoked.contains(r.getCertID().getSerialNumber())
                        ? new RevokedStatus(new Date(now.getTime() - 60000), CRLReason.keyCompromise) : CertificateStatus.GOOD;
                b.addResponse(r.getCertID(), status, now, nextUpdate ? new Date(now.getTime() + 3600000) : null, null);
            }
            byte[] body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                    b.build(signer(), null, now)).getEncoded();
            send(ex, "application/ocsp-response", body);
        } catch (Exception e) {
            send(ex, "text/plain", new byte[0]);
        }
    }

    private void crl(HttpExchange ex) {
        try {
            Date now = new Date(System.currentTimeMillis() - lag);
            X509v2CRLBuilder b = new X509v2CRLBuilder(ca.getSubject(), now);
            b.setNextUpdate(new Date(now.getTime() + 3600000));
            for (BigInteger s : revoked) b.addCRLEntry(s, now, CRLReason.keyCompromise);
            send(ex, "application/pkix-crl", b.build(signer()).getEncoded());
        } catch (Exception e) {
            send(ex, "text/plain", new byte[0]);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(body.length == 0 ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        } catch (Exception ignored) {
            // client went away
        }
    }
}
