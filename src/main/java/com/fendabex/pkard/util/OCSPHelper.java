/*
 * Checks a certificate's revocation status over OCSP. OCSPVerify first asks OCSPCache and, only on
 * a miss, builds a helper for the certificate and its issuer. The helper takes the responder URL
 * from the Authority Information Access extension when none is given, posts a DER request over
 * plain HTTP and classifies the answer. Instance state links the calls: sendRequest must run
 * before getCertificateStatus, which reads the stored response and the nonce sent. A Good answer
 * is cached until its nextUpdate time.
 */
package com.fendabex.pkard.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.ocsp.BasicOCSPResponse;
import org.spongycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.spongycastle.asn1.ocsp.OCSPResponse;
import org.spongycastle.asn1.ocsp.ResponseBytes;
import org.spongycastle.asn1.x509.AccessDescription;
import org.spongycastle.asn1.x509.AuthorityInformationAccess;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.asn1.x509.ExtendedKeyUsage;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.KeyPurposeId;
import org.spongycastle.asn1.x509.X509ObjectIdentifiers;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.ocsp.BasicOCSPResp;
import org.spongycastle.cert.ocsp.CertificateID;
import org.spongycastle.cert.ocsp.OCSPException;
import org.spongycastle.cert.ocsp.OCSPReq;
import org.spongycastle.cert.ocsp.OCSPReqBuilder;
import org.spongycastle.cert.ocsp.OCSPResp;
import org.spongycastle.cert.ocsp.RevokedStatus;
import org.spongycastle.cert.ocsp.SingleResp;
import org.spongycastle.operator.DigestCalculator;
import org.spongycastle.operator.DigestCalculatorProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcDigestCalculatorProvider;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.x509.extension.X509ExtensionUtil;

import com.fendabex.pkard.sdk.deployment.PKPolicy;
import com.fendabex.pkard.sdk.deployment.TssX509PolicyRecord;

public class OCSPHelper {

	public static enum CertificateStatus {
	    Good, Revoked, Unknown
	  }
	
	private static final String LOG_TAG = OCSPHelper.class.getSimpleName();
	
	/**
	 * Serial of the end-user certificate; together with the issuer it forms the CertificateID used
	 * both in the request and in matching the response.
	 */
	BigInteger serialNumber;
	X509Certificate issuerCertificate;
	/**
	 * Set by sendRequest; null when reading the HTTP response failed.
	 */
	OCSPResp ocspResponse;
	/**
	 * Set by getCertificateStatus to the single response matching this certificate;
	 * getSingleRespDateNextUpdate reads it.
	 */
	SingleResp singleResp;
	/**
	 * Nonce extension copied from the outgoing request by postRequest and compared with any nonce
	 * the responder echoes.
	 */
	Extension nonce;
	
	public OCSPHelper(X509Certificate endUserCertificate,
			X509Certificate issuingCA) throws CertificateException,
			OCSPException, IOException {

		if (endUserCertificate == null || issuingCA == null) {
			throw new CertificateException(
					"OCSPHelper: Invalid input parameters!");
		}
		serialNumber = endUserCertificate.getSerialNumber();
		issuerCertificate = issuingCA;
	} 

	/**
	 * A cache hit returns Good without any network call. NoSuchProviderException and OCSPException
	 * end as Unknown. Other exceptions reach the caller, such as IO failures or
	 * OCSPHelperException for a URL that is not http.
	 */
	public static CertificateStatus OCSPVerify(X509Certificate endUserCertificate,
			X509Certificate issuingCA, String ocspUrl) throws CertificateException,
	IOException, OCSPException, OCSPHelperException {
		CertificateStatus status = CertificateStatus.Unknown;
		try {
			OCSPCache cache = OCSPCache.getInstance();
			if (cache.canVerify(endUserCertificate) == true)
			{
				return CertificateStatus.Good;
			}
			OCSPHelper ocspHelper = new OCSPHelper(endUserCertificate,
					issuingCA);
			if (ocspUrl == null) ocspUrl = getAuthorityInformationAccessOcspUrl(endUserCertificate);

			Log.d(LOG_TAG, "OCSP URL -> "+ocspUrl);

			// Neither the caller nor the certificate names a responder, so no check is attempted.
			if (ocspUrl == null) return CertificateStatus.Unknown;

			ocspHelper.sendRequest(ocspUrl);
			status = ocspHelper.getCertificateStatus();
			if (status == CertificateStatus.Good) 
			{
				cache.cache(endUserCertificate, ocspHelper.getSingleRespDateNextUpdate());
			}
			return status;
		} catch (NoSuchProviderException | OCSPException e) {
			Log.d(LOG_TAG, e.getLocalizedMessage());
		}
	return CertificateStatus.Unknown;	
	}
	
	/**
	 * The CertificateID holds a SHA-1 hash of the certificate passed in, which sendRequest passes
	 * as the issuer, plus the subject's serial; getCertificateStatus builds the same ID to pick
	 * the matching single response. Returns null when that certificate cannot be encoded or no
	 * SHA-1 calculator is available.
	 */
	private static OCSPReq buildOcspRequest(X509Certificate x509Certificate,
            BigInteger serial) throws OCSPException {
         
		OCSPReqBuilder ocspGen=new OCSPReqBuilder();
        Certificate asn1Certificate = null;
		try {
			asn1Certificate = Certificate.getInstance(x509Certificate.getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return null;
		};
        if(asn1Certificate == null)
        	return null;
        X509CertificateHolder holder = new X509CertificateHolder(asn1Certificate);
        DigestCalculatorProvider digCalcProv = new BcDigestCalculatorProvider();
        DigestCalculator digCalc = null;
		try {
			digCalc = digCalcProv.get(CertificateID.HASH_SHA1);
		} catch (OperatorCreationException e) {
			e.printStackTrace();
			return null;
		}
        CertificateID id = null;
        try
        {
        	id = new CertificateID(digCalc,holder,serial);
        }
        catch(Exception e)
		{
			Log.d(LOG_TAG, e.getLocalizedMessage());
		}
        ocspGen.addRequest(id);

        // adds the NONCE to the OCSP request. This is not mandatory but you could use it to prevent replay attack.
        ocspGen.setRequestExtensions(createNonceExtensions());

        return ocspGen.build();
	}

	/**
	 * The nonce is the current time in milliseconds, as the number's minimal two's-complement
	 * bytes (1000 gives 0x03 0xE8) inside an OCTET STRING, in a non-critical extension.
	 */
	private static Extensions createNonceExtensions() {
		BigInteger nonceBigInt = BigInteger.valueOf(System.currentTimeMillis());
		DEROctetString nonceDer = new DEROctetString(nonceBigInt.toByteArray());
		org.spongycastle.asn1.x509.Extension ext;
		ext = new org.spongycastle.asn1.x509.Extension(
				OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, nonceDer);
		return new Extensions(ext);
	}
	/**
	 * Returns the first access location whose method is OCSP and whose name is a URI. Returns null
	 * when the extension is missing or holds no such entry. The extension value arrives wrapped in
	 * an OCTET STRING, which fromExtensionValue strips before the access descriptions are read.
	 * Any parsing error is logged and rethrown as CertificateParsingException.
	 */
	public static String getAuthorityInformationAccessOcspUrl(X509Certificate cert) throws CertificateParsingException
    {
    	 String ocspUrl = null;
    	 if(!(cert instanceof X509Certificate))
        {
            return ocspUrl;
        }
    	
    	try
        {
            // Authority Information Access extension
            byte[] oct_str = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
            if(oct_str == null){
                return null;
            }
            oct_str = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
	        new ASN1InputStream(oct_str);
	        ASN1Primitive o =  X509ExtensionUtil.fromExtensionValue(oct_str);
	        byte[] octets = o.getEncoded();
	        ASN1Primitive derObjCert3 = ASN1Primitive.fromByteArray(octets);

	        AccessDescription[] accessDescriptions = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(derObjCert3)).getAccessDescriptions();
	        if(accessDescriptions == null || accessDescriptions.length <= 0){
	            return null;
	        }
	        for (AccessDescription accessDescription : accessDescriptions) {
	            boolean correctAccessMethod = accessDescription.getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod);
	            if(!correctAccessMethod){
	                continue;
	            }
	            GeneralName gn = accessDescription.getAccessLocation();
	            if (gn.getTagNo() != GeneralName.uniformResourceIdentifier) {
	                continue;
	            }
	            ASN1Primitive name = gn.toASN1Primitive();
	            if (name instanceof ASN1TaggedObject) {
	               name = ASN1TaggedObject.getInstance(name).getObject();
	            }
	            DERIA5String str = DERIA5String.getInstance(name);
	            String accessLocation =  str.getString();
	            if(accessLocation != null){
	                return accessLocation;
	            }
	        }
        }
        catch (Exception e) {
        	Log.e(LOG_TAG, "Error parsing AuthorityInformationAccess", e);
            throw new CertificateParsingException(e.toString());
        }
    	return null;
    }
	

	/**
	 * The checks run in order: the response decodes to a basic response, its signature verifies,
	 * any echoed nonce equals the one sent, a single response matches this certificate, and the
	 * answer is current. The first check that fails ends the method without Good or Revoked.
	 */
	public CertificateStatus getCertificateStatus() throws OCSPException,
			NoSuchProviderException, OCSPHelperException {

		Object basicResp = getBasicResponse();
		if(basicResp == null)
		{
			return CertificateStatus.Unknown;
		}
		BasicOCSPResp basicOCSPResp = (BasicOCSPResp) basicResp;
		if (!isResponseSignatureValid(basicOCSPResp)) {
			return CertificateStatus.Unknown;
		}
		// a responder that echoes a nonce must echo the one sent
		Extension responseNonce = basicOCSPResp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (responseNonce != null && (nonce == null || !responseNonce.getExtnValue().equals(nonce.getExtnValue()))) {
			return CertificateStatus.Unknown;
		}
        Certificate asn1Certificate = null;
		try {
			// The ID is built from the issuer and serial the same way as in buildOcspRequest;
			// CertificateID equality compares the hash algorithm, the issuer hashes and the
			// serial, so any difference leaves no match.
			asn1Certificate = Certificate.getInstance(issuerCertificate.getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
			return CertificateStatus.Unknown;
		};
        if(asn1Certificate == null)
        	return null;
        X509CertificateHolder holder = new X509CertificateHolder(asn1Certificate);
        DigestCalculatorProvider digCalcProv = new BcDigestCalculatorProvider();
        DigestCalculator digCalc = null;
		try {
			digCalc = digCalcProv.get(CertificateID.HASH_SHA1);
		} catch (OperatorCreationException e) {
			e.printStackTrace();
			return CertificateStatus.Unknown;
		}
        CertificateID id = null;
        try
        {
        	id = new CertificateID(digCalc,holder,serialNumber);
        }
        catch(Exception e)
		{
			Log.d(LOG_TAG, e.getLocalizedMessage());
			return CertificateStatus.Unknown;
		}
		
		singleResp = findSingleResp(basicOCSPResp.getResponses(), id);
		if (singleResp == null) {
			return CertificateStatus.Unknown;
		}
		// the answer must be current: made by now and not past its nextUpdate, within the policy's allowance for
		// clock skew (seconds); one without nextUpdate no older than the policy's maximum age, if it sets one
		TssX509PolicyRecord policy = PKPolicy.getX509PolicyRecord();
		// Example: an allowance of 60 s gives 60,000 ms. With thisUpdate at 1,000,000 ms, no
		// nextUpdate and a maximum age of 3600 s, nextUpdate becomes 4,600,000. Then now 4,650,000
		// passes, while 4,700,000 exceeds 4,660,000 and yields Unknown. A negative maximum age
		// leaves nextUpdate null and skips that upper check.
		long now = System.currentTimeMillis(), allowance = policy.revocation_validity_period_allowance * 1000L;
		Date nextUpdate = singleResp.getNextUpdate();
		if (nextUpdate == null && policy.revocation_default_maximum_age >= 0) {
			nextUpdate = new Date(singleResp.getThisUpdate().getTime() + policy.revocation_default_maximum_age * 1000L);
		}
		if (singleResp.getThisUpdate().getTime() > now + allowance || (nextUpdate != null && now > nextUpdate.getTime() + allowance)) {
			Log.d(LOG_TAG, "OCSP answer out of date: " + singleResp.getThisUpdate() + " - " + singleResp.getNextUpdate());
			return CertificateStatus.Unknown;
		}
		
		// In this library a null cert status means good; RevokedStatus gives Revoked, and any
		// other status, such as UnknownStatus, gives Unknown.
		final Object certificateStatus = singleResp.getCertStatus();
		if (certificateStatus == null) {
			return CertificateStatus.Good;
		}
		
		if (certificateStatus instanceof RevokedStatus) {
			return CertificateStatus.Revoked;
		}
		
		return CertificateStatus.Unknown;
	}

	/**
	 * Accepts a response signed directly by the issuer key. Failing that, it accepts one signed by
	 * an embedded certificate that the issuer signed, that carries the OCSP-signing extended key
	 * usage and that is valid now. A certificate failing any test or throwing is skipped; the
	 * result is false when none qualifies or none is embedded.
	 */
	private boolean isResponseSignatureValid(BasicOCSPResp resp) {
		try {
			if (resp.isSignatureValid(new JcaContentVerifierProviderBuilder()
					.build(issuerCertificate.getPublicKey()))) {
				return true;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "OCSP issuer signature check: " + e.getLocalizedMessage());
		}
		X509CertificateHolder[] certs = resp.getCerts();
		if (certs == null) {
			return false;
		}
		for (X509CertificateHolder responderCert : certs) {
			try {
				if (!responderCert.isSignatureValid(new JcaContentVerifierProviderBuilder()
						.build(issuerCertificate.getPublicKey()))) {
					continue;
				}
				ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responderCert.getExtensions());
				if (eku == null || !eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)) {
					continue;
				}
				if (!responderCert.isValidOn(new Date())) {
					continue;
				}
				if (resp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(responderCert))) {
					return true;
				}
			} catch (Exception e) {
				Log.d(LOG_TAG, "OCSP responder signature check: " + e.getLocalizedMessage());
			}
		}
		return false;
	}

	/**
	 * Returns 0 when no matching single response was found or it has no nextUpdate; OCSPVerify
	 * hands this value to the cache as the expiry.
	 */
	public long getSingleRespDateNextUpdate()
	{
		if(singleResp != null && singleResp.getNextUpdate() != null)
			return singleResp.getNextUpdate().getTime();
		else
			return 0;
	}
	
	/**
	 * Only http URLs are accepted; https and every other scheme throw OCSPHelperException before
	 * any connection is made.
	 */
	public void sendRequest(String uri, OCSPReq ocspRequest)
			throws OCSPException, IOException,
			OCSPHelperException {
		URL url = new URL(uri);
		String protocol = url.getProtocol();
		if (!protocol.equals("http")) {
			throw new OCSPHelperException("Protocol " + protocol
					+ " not supported");
		}
		ocspResponse = postRequest(url, ocspRequest);
	}

	public void sendRequest(String uri)
			throws OCSPException, IOException,
			OCSPHelperException {
		sendRequest(uri, buildOcspRequest(issuerCertificate, serialNumber));
	}

	private static SingleResp findSingleResp(SingleResp[] responses,
			CertificateID certificateID) {
		for (int i = 0; i != responses.length; i++) {
			if (responses[i].getCertID().equals(certificateID)) {
				return responses[i];
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no response or it has no response bytes. A basic response type
	 * comes back decoded as a BasicOCSPResp, and any other type as its raw response octets. A
	 * basic response that fails to decode becomes an OCSPException.
	 */
	private Object getBasicResponse() throws OCSPException {
		if (ocspResponse == null) return null;
		OCSPResponse ocspObj = ocspResponse.toASN1Structure();
		if (ocspObj == null) return null;
		ResponseBytes responseBytes = ocspObj.getResponseBytes();
		if(responseBytes == null) return null;

		if (responseBytes.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
			ASN1Primitive ocspResp;
			try {
				ocspResp = ASN1Primitive.fromByteArray(responseBytes.getResponse()
						.getOctets());
				return new BasicOCSPResp(
						BasicOCSPResponse.getInstance(ocspResp));

			} catch (Exception e) {
				throw new OCSPException("problem decoding object: " + e, e);
			}
		}

		else {
			return responseBytes.getResponse();
		}
	}

	private OCSPResp postRequest(URL url, OCSPReq ocspRequest)
			throws OCSPException, IOException {
		// The request's nonce is kept so getCertificateStatus can compare it with the one echoed
		// back.
		org.spongycastle.asn1.x509.Extension ext = ocspRequest.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (ext != null) 
			nonce = ext;
		
		HttpURLConnection httpConnection;
		httpConnection = (HttpURLConnection) url.openConnection();
		httpConnection.setRequestProperty("Content-Type",
				"application/ocsp-request");
		httpConnection.setRequestProperty("Accept", "application/ocsp-response");
		httpConnection.setDoOutput(true);

		// The DER-encoded request is the whole POST body; closing the stream finishes the upload
		// before the response is read.
		DataOutputStream dataOut = new DataOutputStream(
				new BufferedOutputStream(httpConnection.getOutputStream()));
		dataOut.write(ocspRequest.getEncoded());
		dataOut.flush();
		dataOut.close();

		Log.d(LOG_TAG, "Length is " + Integer.toString(httpConnection.getContentLength()));

		InputStream inStream = null;
		byte[] responseBytes = null;
		int resp_len = httpConnection.getContentLength();

		try
		{
			inStream = httpConnection.getInputStream();
			responseBytes = MiscHelper.readFully(inStream, resp_len);
			// Parsing here makes a malformed body raise IOException inside the try, so it yields
			// null instead of escaping; the bytes are parsed again for the return value.
			new OCSPResp(responseBytes);
		}
		catch (IOException e) {
			Log.d(LOG_TAG, "OCSPResp error : "+ e.getLocalizedMessage());
			return null;
		}
		return new OCSPResp(responseBytes);
	}

	/**
	 * Maps the responder status codes defined by OCSPResp to text; other values read Undefined.
	 */
	public static String getResponseText(int nResp) {
		switch (nResp) {
		case OCSPResp.SUCCESSFUL:
			return "Successful";

		case OCSPResp.MALFORMED_REQUEST:
			return "Malformed Request";

		case OCSPResp.INTERNAL_ERROR:
			return "Internal Error";

		case OCSPResp.TRY_LATER:
			return "Try Later";

		case OCSPResp.SIG_REQUIRED:
			return "Signature Required";

		case OCSPResp.UNAUTHORIZED:
			return "Unauthorized";
		default:
			return "Undefined";
		}
	}

}
