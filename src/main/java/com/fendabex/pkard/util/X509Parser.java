/*
 * Helpers for X.509 certificates: downloading a certificate over HTTP, building an issuer chain by
 * following each certificate's Authority Information Access caIssuers location, reading DNS and
 * RFC822 subject alternative names, and converting a SpongyCastle certificate holder to a JDK
 * certificate. fetchIntermediatesFromCertificate drives chain building: it asks getCertIssuerUrl
 * for the next location and fetchCertFromUrl for the certificate, stopping at the first of several
 * end conditions. Most helpers log a caught exception and return null, while getCertIssuerUrl and
 * the chain builder can throw. The only shared state is the log tag and the static chain length
 * limit.
 */
package com.fendabex.pkard.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;

public class X509Parser {
    
    private static final String logTag = "X509Parser";
  
    // maximum number of certificates in a built chain, end-entity included
    private static int maxChainLength = 7;

    /**
     * will return a Cert from an HTTP source
     * intended for use with AIA extensions
     */
    public static X509Certificate fetchCertFromUrl(String url) {
        // Declared outside the try so the finally block can disconnect whether the download and
        // parse succeed or throw.
        HttpURLConnection connection = null;
        
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Disabling caches makes each call request the certificate from the server rather than
            // reuse a cached response.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            
            // HttpURLConnection throws IOException here for error status codes, which the catch
            // below turns into null.
            InputStream inputStream = connection.getInputStream();
            // Parses exactly one certificate from the response body; a body that is not a
            // certificate throws and also yields null.
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X509").
                generateCertificate(inputStream);
            
            return cert;
            
        } catch (Exception ex) {
            // Callers learn of the failure only through the null result; the trace goes to
            // standard error, not to Log.
            ex.printStackTrace();
            return null;
            
        } finally {
            if (connection != null) {
                connection.disconnect();                
            }
        }
    }
    
    /**
     * looks at AIA and returns array ordered from the top of the chain down to the certificate itself
     * @return certificate chain
     * @throws Exception
     */
    public static X509Certificate[] fetchIntermediatesFromCertificate(X509Certificate clientCert,
                                                                         KeyStore trustedCAs) throws Exception {
        // Before reversal, each element at index i+1 is the downloaded issuer of the element at
        // index i.
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        
        chain.add(clientCert);
        
        // An exception from parsing a malformed AIA extension propagates out of this method.
        String url = getCertIssuerUrl(clientCert);
        
        // A location that does not start with "http", such as an LDAP address, is not fetched, so
        // the result holds only the client certificate.
        if (url != null &&
            !url.startsWith("http")) {
            return chain.toArray(new X509Certificate[0]);
        }
        
        X509Certificate cert;
        // The client certificate counts toward the limit, so with a limit of 7 at most 6
        // certificates are downloaded.
        while (url != null &&
               chain.size() < maxChainLength) {
            
            cert = fetchCertFromUrl(url);
            
            // A failed download ends the chain with whatever was collected so far; no exception is
            // raised.
            if (cert == null)
                break;
            
            Log.d(logTag, "building certificate chain");
            Log.d(logTag, "sub:" + cert.getSubjectDN().getName() + "\n issuer:" + cert.getIssuerDN().getName());
            
            // add certificate to the chain
            chain.add(cert);
            
            // check to see if we have a trust anchor
            if (trustedCAs!= null && trustedCAs.getCertificateAlias(cert) != null) {
                // The anchor was already appended, so the returned array begins with the trusted
                // certificate.
                Log.d(logTag, "found trust anchor, stop.");
                break;
            }
            
            // else, check to make sure the previous cert was signed by this cert
            if (!cert.getSubjectDN().equals(chain.get(chain.size()-2).getIssuerDN())) {
                Log.d(logTag, "subject does not match the expected issuer of the previous certificate");
                Log.d(logTag, "found:" + cert.getSubjectDN().getName() + 
                			"\n expected:" + chain.get(chain.size()-2).getIssuerDN().getName());
                break;
            }
            
            // else, check to see if this is self-signed, i.e., a ROOT CA that isn't in a trust anchor
            if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
                // A subject equal to its issuer means there is no further issuer to look up.
                Log.d(logTag, "found CA, stop.");
                break;
            }
            
            // else continue
            url = getCertIssuerUrl(cert);
            // The next location comes from the certificate just added; a null location ends the
            // loop through the while condition.
            if (url != null && !url.startsWith("http"))
                break;
            
        } /* while */
        
        // order the chain from the top down
        Collections.reverse(chain);
        
        // For a client certificate C with fetched issuers I1 then R, the array is [R, I1, C].
        return chain.toArray(new X509Certificate[0]);
    }
    

    /**
     * read the AIA and return the url string of an accessMethod = caIssuers
     * @return url or null
     * @throws Exception
     */
    public static String getCertIssuerUrl(X509Certificate cert) throws Exception{
        // The caIssuers access method marks the location of the issuer's certificate, as opposed
        // to other access methods such as OCSP.
        ASN1ObjectIdentifier oid = X509ObjectIdentifiers.id_ad_caIssuers;
        
        // The JDK returns the extension value still wrapped in a DER OCTET STRING, which is why
        // two ASN.1 streams are needed below.
        byte[] octetString = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
 
        // Without an AIA extension there is no issuer location, which also ends chain building.
        if (octetString == null) {
            return null;
        }
        
        ASN1InputStream oAsnInStream = null;
        ASN1InputStream oAsnInStream2 = null;
 
        try {
            ByteArrayInputStream bIn = new ByteArrayInputStream(octetString);
            oAsnInStream = new ASN1InputStream(bIn);
 
            // The first stream unwraps the outer OCTET STRING; its contents are the
            // AuthorityInformationAccess sequence.
            DEROctetString dos = (DEROctetString) oAsnInStream.readObject();
            oAsnInStream2 = new ASN1InputStream(dos.getOctets());
            
            AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(oAsnInStream2.readObject());
            
            AccessDescription[] descriptions = aia.getAccessDescriptions();
            // Only the first caIssuers entry whose location is a URI is returned; any later ones
            // are ignored.
            for (AccessDescription description : descriptions) {
                if (description.getAccessMethod().equals(oid)) {
                    GeneralName location = description.getAccessLocation();
                    
                    // Other GeneralName forms, such as a directory name, are skipped and the
                    // search continues.
                    if (location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        // A URI GeneralName is a tagged IA5String, so the tagged object is
                        // unwrapped to reach the text.
                        DERIA5String icaStr = (DERIA5String) ((DERTaggedObject) location.toASN1Primitive()).getObject();
                        
                        // ICA URL
                        String url = icaStr.getString();
                        Log.d(logTag, "CA URL: " + url);
                        
                        return url;
                    }
                }
            }
            
            return null;
            
        } catch (IOException e) {
            // Only IOException is wrapped here; a cast failure on an unexpected structure
            // propagates unchanged.
            throw new Exception(e);
        } finally {
            if (oAsnInStream != null) {
                oAsnInStream.close();
            }
            if (oAsnInStream2 != null) {
                oAsnInStream2.close();
            }
        }
    }

    /**
     * Get DNS name from certificate
     * @return string of dns within ()
     */
    public static String getDnsName(X509Certificate cert) {
        try {
            // The certificate's own (subject) alternative names
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            // getSubjectAlternativeNames returns null when the certificate has no subject
            // alternative name extension.
            if (altNames != null) {
                for (List<?> item : altNames) {
                    // Each entry is a two-element list: the GeneralName tag as an Integer, then
                    // its value, which the JDK gives as a String for DNS and RFC822 names.
                    Integer type = (Integer) item.get(0);
                    Object value = item.get(1);
                    
                    Log.d(logTag, "name type: " + type);
                    
                    final int GENERAL_NAME_DNS_NAME = 2;
                    
                    // The first DNS name in the extension is the one returned.
                    if (type.intValue() == GENERAL_NAME_DNS_NAME) {
                        if (value instanceof String) {
                            String dnsName = (String)value;
                            // The name is returned inside parentheses with a leading space, for
                            // example " (www.example)", ready to be appended to display text.
                            dnsName = " (" + dnsName + ")";
                            
                            Log.d(logTag, "DNS: " + dnsName);
                            
                            return dnsName;
                            
                        } else {
                            Log.d(logTag, "DNS not returned as a String");
                            // A non-String value stops the search entirely, so later entries are
                            // not examined and null is returned.
                            break;
                        }
                    }
                }
            }
            
        } catch (CertificateException e) {
            // A subject alternative name extension that fails to parse yields null.
            Log.d(logTag, "Unable to find DNS Name from certificate");       
            
        }
        
        return null;
    }
    
    /**
     * read the alt name and return the RFC822Name string of a certificate. 
     * @return name or null
     */
    public static String getRfc822Name(X509Certificate cert) {
        
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames != null) {
                for (List<?> item : altNames) {
                    Integer type = (Integer) item.get(0);
                    Object value = item.get(1);
                    
                    Log.d(logTag, "name type: " + type);
                    
                    final int GENERAL_NAME_RFC822_NAME = 1;
                    
                    // Tag 1 is the RFC822 (email) name; unlike getDnsName, the value is returned
                    // without parentheses or a leading space.
                    if (type.intValue() == GENERAL_NAME_RFC822_NAME) {
                        if (value instanceof String) {
                            String name = (String)value;
                            
                            Log.d(logTag, "RFC822: " + name);
                            
                            return name;
                            
                        } else {
                            Log.d(logTag, "RFC822 not returned as a String");
                            // As in getDnsName, a non-String value ends the search and the method
                            // returns null.
                            break;
                        }
                    }
                }
            }
            
        } catch (CertificateException e) {
            Log.d(logTag, "Unable to find RFC822 Name from certificate");       
            
        }
        
        return null;
    }
    
    /**
     * Re-encodes the holder's ASN.1 certificate structure and parses those bytes with the JDK
     * certificate factory; an encoding or parse failure is logged and returns null.
     */
    public static X509Certificate getX509FromBCHolder(X509CertificateHolder holder) {
        X509Certificate cert;
        
        try {
            byte[] b = holder.toASN1Structure().getEncoded();
            cert = (X509Certificate)CertificateFactory.getInstance("X509").
                generateCertificate(new ByteArrayInputStream(b));

            return cert;
            
        } catch (IOException | CertificateException e) {
            Log.d(logTag, "Unable to convert from BC holder class");       

        }
        
        return null;
    }
}
