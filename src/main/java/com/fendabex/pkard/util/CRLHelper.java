package com.fendabex.pkard.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;

/**
 * CRL revocation check for one certificate, with passed results remembered in CRLCache.
 */
public class CRLHelper {
    public static int CRLV_OK = 1;
    public static int CRLV_FAILED = 0;
    public static int CRLV_NO_CRLDPS = 2;

    private static final String TAG = CRLHelper.class.getSimpleName();

    /**
     * Read the URL's for distribution points in the given Certificate
     *
     * @param certificate         {@link X509Certificate} to read CDP's from
     * @param oid                 of the CDP Extension
     * @return An array of distribution point URL's
     * @throws java.io.IOException when unable to decode the extension value
     */
    private static String[] getCrlDistributionUrls(X509Certificate certificate, String oid) throws IOException {
        // build return list
        ArrayList<String> distPoints = new ArrayList<String>();

        // get bytes
        byte[] octets = certificate.getExtensionValue(oid);
        // A certificate without the extension yields an empty array.
        if (octets != null) {
            // parse onto oct string
            ASN1Primitive derObject = parseAsn1Object(octets);

            // getExtensionValue returns the extension wrapped in an OCTET STRING. It must be
            // decoded twice: first the wrapper, then the CRLDistributionPoints sequence inside it.
            if (derObject instanceof DEROctetString) {
                DEROctetString derOctetString = (DEROctetString) derObject;

                // get bytes
                octets = derOctetString.getOctets();

                ASN1Primitive asn1Primitive = parseAsn1Object(derOctetString.getOctets());
                CRLDistPoint crlDistCurrent = CRLDistPoint.getInstance(asn1Primitive);

                DistributionPoint[] crlDistPoints = crlDistCurrent.getDistributionPoints();

                Log.d(TAG, "Number of DP's : " + Integer.toString(crlDistPoints.length));

                // we only grab items that have a URI
                for (DistributionPoint dp : crlDistPoints) {
                    // get name from distribution point
                    DistributionPointName distributionPoint = dp.getDistributionPoint();

                    // see if we have a full name
                    if (distributionPoint != null && distributionPoint.getType() == DistributionPointName.FULL_NAME) {
                        // get generalName from distribution point
                        GeneralName general[] = GeneralNames.getInstance(distributionPoint.getName()).getNames();

                        // loop through GeneralNames
                        for (int i = 0; i < general.length; i++) {
                            // Only URI names are kept. Directory names and relative names are
                            // skipped.
                            if (general[i].getTagNo() == GeneralName.uniformResourceIdentifier) {
                                distPoints.add(DERIA5String.getInstance(general[i].getName()).getString());
                            }
                        }
                    }
                }
            } else {
                Log.d(TAG, "derObject is NOT of type DEROctectString.");
            }
        }

        Log.d(TAG, "Returning these Strings :\n");
        for(String str : distPoints) {
            Log.d(TAG, "\t-> " + str);
        }

        return distPoints.toArray(new String[distPoints.size()]);
    }

    /**
     * Validate the {@link X509Certificate} via Certificate Revocation List
     *
     * @param certificate {@link X509Certificate} to validate
     * @param issuer      {@link X509Certificate} of the certificate's issuer, whose key signs its CRLs
     * @return CRLV_OK if validation succeeds, CRLV_FAILED if revoked,
     * CRLV_NO_CRLDPS if no current CRLs signed by the issuer could be obtained
     */
    public static int crlValidate(X509Certificate certificate, X509Certificate issuer) {
        // A cached, unexpired pass for this issuer and serial skips the network fetch.
        if (CRLCache.getInstance().canValidate(certificate)) {
            return CRLV_OK;
        }

        Log.d(TAG, "looking for CRL DPs");

        Collection<? extends CRL> crls = fetchCrls(certificate, issuer);

        // NO_CRLDPS covers both a certificate that names no URIs and the case where every fetched
        // list was rejected or failed.
        if (crls == null || crls.isEmpty()) {
            return CRLV_NO_CRLDPS;
        }

        // Revocation in any one accepted list fails the whole check.
        for (CRL crl : crls) {
            Log.d(TAG, "checking revokation of certificate " +
                certificate.getSubjectDN().getName());

            if (crl.isRevoked(certificate)) {
                // we failed... one of the crl's revoked this cert
                return CRLV_FAILED;
            }
        }

        // we passed revocation check
        CRLCache.getInstance().cache(certificate, (Collection<CRL>) crls);
        // The cache honours this pass only until the earliest nextUpdate among the accepted lists.
        return CRLV_OK;
    }

    /**
     * Convert an array of encoded bytes to an {@link ASN1Primitive}
     *
     * @param array of encoded bytes
     * @return an {@link ASN1Primitive}
     * @throws java.io.IOException if unable to decode bytes
     */
    private static ASN1Primitive parseAsn1Object(byte[] array) throws IOException {
        // Reads only the first encoded object. Any bytes after it are ignored.
        ASN1Primitive derObject = null;

        // create stream from roughBytes
        ByteArrayInputStream inStream = new ByteArrayInputStream(array);

        // create ASN1Stream
        ASN1InputStream aIn = new ASN1InputStream(inStream);

        // read primitive object from ASN1Stream
        derObject = aIn.readObject();

        return derObject;
    }

    private static Collection<? extends CRL> fetchCrls(X509Certificate
                                                               certificate, X509Certificate issuer)
    {
        Collection<CRL> factories = null;

        // Any exception here, from I/O, parsing, signature checking or a cast, ends the loop.
        // Lists accepted so far are still returned. A malformed URL skips only that URL.
        try {
            String distributionURLs[] = getCrlDistributionUrls
                    (certificate, "2.5.29.31");

            if (distributionURLs != null && distributionURLs.length > 0) {
                factories = new ArrayList<CRL>();

                for (String url : distributionURLs) {
                    URL urlo;
                    try {
                        urlo = new URL(url);
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "Failed to create URL object : "
                                + e.getLocalizedMessage());
                        continue;
                    }

                    InputStream inStream = null;
                    X509CRL crl = null;

                    // Blocking network I/O on the calling thread. On Android this must not run on
                    // the main thread.
                    inStream = urlo.openStream(); // this will connect to server

                    CertificateFactory cFactory = CertificateFactory.getInstance
                            ("X509");

                    // Only the first CRL in the response is read.
                    crl = (X509CRL) cFactory.generateCRL(inStream);

                    Log.d(TAG, "CRL IssureDN : " + crl.getIssuerDN()
                            .toString());
                    Log.d(TAG, "Getting CRL Item : " + crl.toString());

                    inStream.close();

                    // only a list signed by the issuer's key (verify throws otherwise) and current now is used
                    crl.verify(issuer.getPublicKey());
                    Date now = new Date();
                    // Accepts only lists where thisUpdate <= now <= nextUpdate. For example,
                    // thisUpdate 10:00, nextUpdate 10:00 the next day and now 12:00 is accepted. A
                    // missing nextUpdate is rejected because it serves as the cache expiry.
                    if (crl.getThisUpdate().after(now) || crl.getNextUpdate() == null || now.after(crl.getNextUpdate())) {
                        Log.d(TAG, "CRL out of date : " + crl.getThisUpdate() + " - " + crl.getNextUpdate());
                        continue;
                    }

                    if (crl != null)
                        factories.add(crl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when the certificate names no URIs or an exception occurs before the list is
        // created. Otherwise the list may be empty.
        return factories;
    }
}
