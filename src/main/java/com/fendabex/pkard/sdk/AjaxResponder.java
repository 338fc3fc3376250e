/*
 * Answers JSON requests from a WebView's JavaScript through three JavascriptInterface methods:
 * certificate, identities and sign. Each parses its string argument into a JSONObject, hands it to
 * a worker method and returns the worker's object serialized back to a string. The workers read
 * certificates, identities, the version number and the provider name from the PKardSDK instance
 * captured at construction. doSignature also opens the "PKardClient" KeyStore to get the signer's
 * private key and certificate, then builds a CMS SignedData with Spongy Castle. Most failures come
 * back as an "error" entry in the returned object, and optional request keys follow one idiom: try
 * the getter and keep the default on JSONException.
 */
package com.fendabex.pkard.sdk;

import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fendabex.pkard.sdk.tsspki.Assertion;
import com.fendabex.pkard.util.MiscHelper;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.DERUTCTime;
import org.spongycastle.asn1.cms.Attribute;
import org.spongycastle.asn1.cms.AttributeTable;
import org.spongycastle.asn1.cms.CMSAttributes;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSAttributeTableGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.CMSTypedData;
import org.spongycastle.cms.DefaultSignedAttributeTableGenerator;
import org.spongycastle.cms.SignerInfoGenerator;
import org.spongycastle.cms.SignerInfoGeneratorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class AjaxResponder {
	/**
	 * Set once in the constructor from PKardSDK.getCurrentInstance(). Every worker calls through
	 * it without a null check, so the responder keeps using whichever instance was current when it
	 * was built.
	 */
	private PKardSDK sdk = null;
	/**
	 * Whitelist that doSignature checks the upper-cased digestAlg against. A match is later joined
	 * with "WithRSA" to form the JCA algorithm name, so "sha256" becomes "SHA256WithRSA". It is
	 * static and filled once by the initializer below, so all instances share it.
	 */
	private static ArrayList<String> digestAlgorithms = new ArrayList<String>();

	public AjaxResponder() {
		sdk = PKardSDK.getCurrentInstance();
	}
	
	static {
		// Order has no effect, because only membership is tested with contains; hyphenated
		// spellings such as "SHA-256" are not in the list and are rejected.
		digestAlgorithms.add("SHA256");
		digestAlgorithms.add("SHA384");
		digestAlgorithms.add("SHA512");
		digestAlgorithms.add("SHA1");
		digestAlgorithms.add("MD5");
	}
	
	/**
	 * The required "id" key is read first, so a request without it throws JSONException to the
	 * caller before the SDK is consulted. The result carries version plus a certificate object
	 * whose fmt echoes the request.
	 */
	public JSONObject getCertificate(JSONObject jObject) throws JSONException {
		JSONObject result = new JSONObject();
		String id = jObject.getString("id");
		String fmt = "application/base64";
		byte[] certificateBytes = null;
		
		// Optional key: when it is absent, the "application/base64" default set above stays in
		// force.
		try {
			fmt = jObject.getString("fmt");
		} catch (JSONException e) {
		}
		
		// A null result means the id did not resolve. That case gets only the two error keys, with
		// no version and no certificate entry.
		certificateBytes = sdk.getCertificate(id);
		if (certificateBytes != null) {
			result.put("version", sdk.getVersionNumber());
			JSONObject certificateObject = new JSONObject();
			certificateObject.put("fmt", fmt);
			// Compared with equalsIgnoreCase, so "Application/Base64" also selects the base64
			// branch. NO_WRAP keeps the blob on one line with no inserted newlines.
			if (fmt.equalsIgnoreCase("application/base64")) {
				// encode the byte[]
				certificateObject.put("blob", Base64.encodeToString(certificateBytes, Base64.NO_WRAP));
			} else if (fmt.equalsIgnoreCase("application/x-pem-file")) {
				// no blob is written for PEM
			} else {
				// UNSUPPORTED FORMAT
				result.put("error", "unsupported value for key: fmt");
				result.put("error_message", "unsupported value for key: fmt");
			}
			// Reached from all three fmt branches, so an unsupported fmt still returns a
			// certificate object that holds only the echoed fmt, next to the error keys.
			result.put("certificate", certificateObject);
		} else {
			result.put("error_message", "invalid certificate path");
			result.put("error", "invalid certificate path");
		}

		return result;
	}

	/**
	 * Turns optional "assert" booleans into two bit masks and asks the SDK for matching identity
	 * ids. For each id it then builds {id, cert?, returnCertFields?}, adding the optional parts
	 * only when the request asks for them and the certificate bytes exist.
	 */
	public JSONObject getIdentities(JSONObject jObject) throws JSONException {
		JSONObject result = new JSONObject();
		// Passed to the SDK unchanged when the request has no "assert" object; otherwise it is
		// replaced by the combined mask computed below.
		int assertion = 1;
		
		JSONObject assertions = null;
		try {
			assertions = jObject.getJSONObject("assert");
		} catch (JSONException e) {
		}
		if (assertions != null) {
			// Each flag below has three states: true ORs its bit into included, false ORs it into
			// excluded, and a missing or non-boolean key touches neither. For example
			// {"client":true,"login":false} gives included = the ClientAuth bit and excluded = the
			// SmartcardLogin bit.
			int included = 0;
			int excluded = 0;
			try {
				boolean clientAssertion = assertions.getBoolean("client");
				if (clientAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: client");
					included |= Assertion.kAssertCertificateExtendedUsageClientAuth;
				} else {
					excluded |= Assertion.kAssertCertificateExtendedUsageClientAuth;
				}
			} catch (JSONException e) {
			}
			try {
				boolean loginAssertion = assertions.getBoolean("login");
				if (loginAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: login");
					included |= Assertion.kAssertCertificateExtendedUsageSmartcardLogin;
				} else {
					excluded |= Assertion.kAssertCertificateExtendedUsageSmartcardLogin;
				}
			} catch (JSONException e) {
			}
			try {
				boolean emailAssertion = assertions.getBoolean("emailProtection");
				if (emailAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: email protection");
					included |= Assertion.kAssertCertificateExtendedUsageEmailProtection;
				} else {
					excluded |= Assertion.kAssertCertificateExtendedUsageEmailProtection;
				}
			} catch (JSONException e) {
			}
			try {
				boolean keyEnciphermentAssertion = assertions.getBoolean("keyEncipherment");
				if (keyEnciphermentAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: key encipherment");
					included |= Assertion.kAssertCertificateKeyUsageKeyEncipherment;
				} else {
					excluded |= Assertion.kAssertCertificateKeyUsageKeyEncipherment;
				}
			} catch (JSONException e) {
			}
			try {
				boolean dataEnciphermentAssertion = assertions.getBoolean("dataEncipherment");
				if (dataEnciphermentAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: data encipherment");
					included |= Assertion.kAssertCertificateKeyUsageDataEncipherment;
				} else {
					excluded |= Assertion.kAssertCertificateKeyUsageDataEncipherment;
				}
			} catch (JSONException e) {
			}
			try {
				boolean altRfc822Assertion = assertions.getBoolean("altRfc822");
				if (altRfc822Assertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: rfc822");
					included |= Assertion.kAssertCertificateAltNameRFC822Name;
				} else {
					excluded |= Assertion.kAssertCertificateAltNameRFC822Name;
				}
			} catch (JSONException e) {
			}
			try {
				boolean altNtprincipal = assertions.getBoolean("altNtprincipal");
				if (altNtprincipal) {
					Log.d("AjaxSDK", "Identities request ==> asserting: NTPrincipal");
					included |= Assertion.kAssertCertificateAltNameNTPrincipalName;
				} else {
					excluded |= Assertion.kAssertCertificateAltNameNTPrincipalName;
				}
			} catch (JSONException e) {
			}
			try {
				boolean digitalSignatureAssertion = assertions.getBoolean("digitalSignature");
				if (digitalSignatureAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: digital signature");
					included |= Assertion.kAssertCertificateKeyUsageDigitalSignature;
				} else {
					excluded |= Assertion.kAssertCertificateKeyUsageDigitalSignature;
				}
			} catch (JSONException e) {
			}
			try {
				boolean nonRepudiationAssertion = assertions.getBoolean("nonRepudiation");
				if (nonRepudiationAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: non repudiation");
					included |= Assertion.kAssertCertificateKeyUsageNonRepudiation;
				} else {
					excluded |= Assertion.kAssertCertificateKeyUsageNonRepudiation;
				}
			} catch (JSONException e) {
			}
			try {
				boolean keyAgreementAssertion = assertions.getBoolean("keyAgreement");
				if (keyAgreementAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: key agreement");
					included |= Assertion.kAssertCertificateKeyUsageKeyAgreement;
				} else {
					excluded |= Assertion.kAssertCertificateKeyUsageKeyAgreement;
				}
			} catch (JSONException e) {
			}
			try {
				boolean anyAssertion = assertions.getBoolean("any");
				if (anyAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: any");
					included |= Assertion.kAssertCertificateMatchAny;
				} else {
					excluded |= Assertion.kAssertCertificateMatchAny;
				}
			} catch (JSONException e) {
			}
			try {
				boolean noneAssertion = assertions.getBoolean("none");
				if (noneAssertion) {
					Log.d("AjaxSDK", "Identities request ==> asserting: none");
					included |= Assertion.kAssertNone;
				} else {
					excluded |= Assertion.kAssertNone;
				}
			} catch (JSONException e) {
			}
			
			// Both masks go to MiscHelper.SITE_CERT_ASSERTION, and its return value becomes the
			// assertion sent to the SDK.
			assertion = MiscHelper.SITE_CERT_ASSERTION(included, excluded);
		}
		
		// returnCerts defaults to false and returnCertFields to null, so with neither key present
		// each identity entry carries only its id.
		boolean returnCerts = false;
		JSONArray returnCertFields = null;
		try {
			returnCerts = jObject.getBoolean("returnCerts");
		} catch (JSONException e) {
		}
		try {
			returnCertFields = jObject.getJSONArray("returnCertFields");
		} catch (JSONException e) {
		}
		// The -1 second argument is passed to the SDK as it stands.
		List<String> identities = Arrays.asList(sdk.getIdentitiesWithAssertion(assertion, -1));
		
		// Version is put before the emptiness check, so it also appears in the "no matching
		// identities available" response.
		result.put("version", sdk.getVersionNumber());
		if (identities != null && !identities.isEmpty()) {
			JSONArray identitiesArr = new JSONArray();
			
			Iterator<String> it = identities.iterator();
			while (it.hasNext()) {
				String identity = it.next();
				JSONObject i = new JSONObject();
				i.put("id", identity);
				// The certificate is fetched for every identity, even when neither option asks for
				// it. When the bytes are null, the entry still lists the id but has no cert or
				// fields.
				byte[] certificateBytes = sdk.getCertificate(identity);
				if (returnCerts && certificateBytes != null) {
					JSONObject resultObj = new JSONObject();
					String encoded = null;
					Log.d("AjaxSDK", "Identities request ==> certFmt BASE64");
					encoded = Base64.encodeToString(certificateBytes, Base64.NO_WRAP);
					if (encoded != null) {
						Log.d("AjaxSDK", "Identities request ==> adding identity (" + identity + ")");
						// This object uses the key "certFmt", while getCertificate's response uses
						// "fmt" for the same value.
						resultObj.put("certFmt", "application/base64");
						resultObj.put("blob", encoded);
						i.put("cert", resultObj);
					} else {
						Log.d("AjaxSDK", "Identities request ==> unable to add (" + identity + ")");
						// This error is written on the shared result object, not on the identity
						// entry, and the loop goes on with the remaining identities.
						result.put("error", "certificate encoding failed");
					}
				}
				
				// Fields are extracted only when the array is non-empty and the bytes parse into
				// an X509Certificate. Names are matched case-insensitively but written under the
				// spelling shown, and unknown names are skipped without any error.
				if (returnCertFields != null && returnCertFields.length() > 0 && certificateBytes != null) {
					JSONObject rscf = new JSONObject();
					int size = returnCertFields.length();
					X509Certificate certificate = PKardSDK.toCertificate(certificateBytes);
					if (certificate != null) {
						for (int idx = 0; idx < size; idx++) {
							String fieldName = returnCertFields.getString(idx);
							if (fieldName.equalsIgnoreCase("subjectDN")) {
								rscf.put("subjectDN", certificate.getSubjectDN().getName());
							} else if (fieldName.equalsIgnoreCase("issuerDN")) {
								rscf.put("issuerDN", certificate.getIssuerDN().getName());
							} else if (fieldName.equalsIgnoreCase("validBefore")) {
								Date until = certificate.getNotAfter();
								// SS formats the milliseconds with at least two digits, so 5 ms
								// renders as "05" and 123 ms as "123".
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
								String dateString = sdf.format(until);
								rscf.put("validBefore", dateString);
							} else if (fieldName.equalsIgnoreCase("validAfter")) {
								Date from = certificate.getNotBefore();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS'Z'");
								String dateString = sdf.format(from);
								rscf.put("validAfter", dateString);
							} else if (fieldName.equalsIgnoreCase("subjectAltNames")) {
								JSONObject subjectAltNames = new JSONObject();
								try {
									// Returns null when the certificate has no
									// subject-alternative-name extension. In that case an empty
									// object is stored and continue moves on to the next requested
									// field name.
									Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
									if (sans == null) {
										rscf.put("subjectAltNames", subjectAltNames);
										continue;
									}
									for (List<?> l: sans) {
										// Each entry is a list whose index 0 is the Integer
										// GeneralName tag and whose index 1 is the value. The JDK
										// gives that value as a String for tags 1, 2, 4, 6, 7 and
										// 8 and as a byte array for 0, 3 and 5, which is why only
										// the former are cast.
										Integer type = (Integer) l.get(0);
										String v = null;
										switch (type) {
										case 0:
											// otherName
											break;
										case 1:
											// rfc822Name
											v = (String) l.get(1);
											// Each tag writes a single key, so when a certificate
											// has two names of one type, the later put overwrites
											// the earlier. Two dNSName entries keep only the
											// second.
											if (v != null)
												subjectAltNames.put("rfc822", v);													
											break;
										case 2:
											// dNSName
											v = (String) l.get(1);
											if (v != null)
												subjectAltNames.put("dNSName", v);
											break;
										case 3:
											// x400Address
											
											break;
										case 4:
											// directoryName
											v = (String) l.get(1);
											if (v != null)
												subjectAltNames.put("directoryName", v);
											break;
										case 5:
											// ediPartyName
											
											break;
										case 6:
											// uniformResourceIdentifier
											v = (String) l.get(1);
											if (v != null)
												subjectAltNames.put("URI", v);
											break;
										case 7:
											// iPAddress
											v = (String) l.get(1);
											if (v != null)
												subjectAltNames.put("ipAddress", v);
											break;
										case 8:
											// registeredID
											v = (String) l.get(1);
											if (v != null)
												subjectAltNames.put("registeredID", v);		
											break;
										default:
											break;
										}
									}
								} catch (CertificateParsingException e) {
									// A parse failure stops the loop, but the names collected so
									// far are still stored by the put below.
									Log.d("AjaxSDK", "Identities request ==> Exeption parsing certificate", e);
								}
								rscf.put("subjectAltNames", subjectAltNames);
							}
						} // finish returnCertFields
						// Attached even when no requested name matched, which gives an empty
						// object.
						i.put("returnCertFields", rscf);
					} // if cert != null
				}
				identitiesArr.put(i);
			}
			Log.d("AjaxSDK", "Identities request ==> adding identities obj to response");
			result.put("identities", identitiesArr);
		} else {
			// no identities
			result.put("error", "no matching identities available");
		}
		return result;
	}
	
	/**
	 * Steps run in this order: version, required dtbs and dtbsFmt, digest check, context, signer
	 * lookup, optional flags, includeCerts, decoding of dtbs, and then the CMS build, which only
	 * happens when final is true. Every early exit returns the result with a single "error" entry.
	 */
	public JSONObject doSignature(JSONObject jObject) throws JSONException {
		String dtbs;
		String dtbsFmt;
		String digestAlg = "SHA1";
		String signatureFmt = "PKCS7";
		String signerCertId;
		boolean validateSignerCert = false;
		String signingTime;
		boolean includeSignedData = true;
		// Default true: a request without the "final" key is signed. includeSignedData also
		// defaults to true, which gives an attached signature.
		boolean finalize = true;
		JSONArray signerCertChain = null;
		ASN1EncodableVector signedAttributes;
		signedAttributes = new ASN1EncodableVector();
		
		List<Certificate> certs = new ArrayList<Certificate>();
		
		// default signing time set here
		Date now = new Date();
		// The same formatter renders the default signing time now and later parses signingTime, so
		// a client-supplied value must match this pattern, with Z as a numeric zone such as +0100.
		// A mismatch throws ParseException inside the finalize block and is reported as "signature
		// failed:".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSZ");
		signingTime = sdf.format(now);
		
		JSONObject result = new JSONObject();
		try {
			result.put("version", sdk.getVersionNumber());
		} catch (JSONException e) {
			// The early return here carries no error key.
			return result;
		}
		
		// get required params
		try {
			// Both keys are required; if either is missing, the outer catch below returns the
			// missing-parameter error.
			dtbs = jObject.getString("dtbs");
			dtbsFmt = jObject.getString("dtbsFmt");
			try {
				signatureFmt = jObject.getString("signatureFmt");
			} catch (JSONException e) {
			}
			
			try {
				digestAlg = jObject.getString("digestAlg");
			} catch (JSONException e) {
				// assume the default
			}
		} catch (Exception e) {
			Log.d("AjaxSDK", "Sign request ==> missing required param");
			result.put("error", "invalid request: missing required parameter");
			return result;
		}
		
		PrivateKey key;
		X509Certificate pubKeyCert;
		byte[] dataToSign;
		try {
			// Upper-casing lets "sha256" match the whitelist entry "SHA256".
			digestAlg = digestAlg.toUpperCase();
			if (!digestAlgorithms.contains(digestAlg)) {
				Log.d("AjaxSDK", "Sign request ==> invalid value for digest algorithm");
				result.put("error", "invalid value for key: digestAlg");
				return result;
			}
			
			String context;
			// The context is put before the signer lookup, so every later error response still
			// carries it, whether echoed from the client or a fresh random UUID.
			try {
				// if client supplies a context we pass it back
				context = jObject.getString("context");
			} catch (JSONException e) {
				// otherwise we create a uuid
				context = UUID.randomUUID().toString();
			}
			result.put("context", context);
			
			// look up the signer's key and certificate
			KeyStore keystore = KeyStore.getInstance("PKardClient");
			keystore.load(null, null);
			{
				// signerCert is required; if it is absent, the JSONException falls to the outer
				// catch.
				JSONObject signerCert = jObject.getJSONObject("signerCert");
				{
					try {
						// An id reference takes priority. Only when "id" is missing does the code
						// read blob and fmt and ask the SDK which identity owns that DER
						// certificate.
						signerCertId = signerCert.getString("id");
					} catch (JSONException e) {
						String blob = signerCert.getString("blob");
						String certFmt = signerCert.getString("fmt");
						if (certFmt.equalsIgnoreCase("application/base64")) {
							byte[] derCert = Base64.decode(blob, Base64.DEFAULT);
							// A null identity from the SDK fails the existence check below and
							// yields the signerCert error.
							signerCertId = sdk.getIdentityForCertificate(derCert);
						} else if (certFmt.equalsIgnoreCase("application/x-pem-file")) {
							Log.d("AjaxSDK", "Sign request ==> unsupported encoding x-pem-file");
							result.put("error", "signerCert: unsupported encoding type, not yet implemented");
							return result;
						} else {
							Log.d("AjaxSDK", "Sign request ==> invalid value for signerCert fmt");
							result.put("error", "invalid value for signerCert key: fmt");
							return result;
						}
					}
				}
				
				// Both ways of naming the signer meet here: the id must be non-null and known to
				// the SDK. The key is read with a null password, and a non-X509 certificate leaves
				// pubKeyCert null, which makes getEncoded in the finalize block throw and report
				// "signature failed:".
				if (signerCertId != null && sdk.exist(signerCertId)) {
					Key tmpKey = keystore.getKey(signerCertId, null);
					if (tmpKey instanceof PrivateKey) {
						key = (PrivateKey)tmpKey;
					} else {
						key = null;
					}
					
					Certificate tmpCert = keystore.getCertificate(signerCertId);
					if (tmpCert instanceof X509Certificate) {
						pubKeyCert = (X509Certificate)tmpCert;
					} else {
						pubKeyCert = null;
					}
				} else {
					result.put("error", "invalid value for key: signerCert");
					Log.d("AjaxSDK", "Sign request ==> signerCert does not match an existing identity");
					return result;
				}

				try {
					validateSignerCert = jObject.getBoolean("validateSignerCert");
				} catch (JSONException e) {
				}
			}

			try {
				// An override must match the sdf pattern above, or parsing fails later during
				// finalization.
				signingTime = jObject.getString("signingTime");
			} catch (JSONException e) {
			}
			
			try {
				includeSignedData = jObject.getBoolean("includeSignedData");
			} catch (JSONException e) {
			}
			
			try {
				// The request key is "final", not "finalize".
				finalize = jObject.getBoolean("final");
			} catch (JSONException e) {
			}
			
			// cert chain
			{
				try {
					// Each entry is either {id}, resolved through the SDK, or {fmt, blob}.
					// Non-object entries and entries lacking the needed keys are skipped, and an
					// unparsable certificate is dropped. An unknown or PEM fmt aborts the whole
					// request, and a missing array adds no extra certificates.
					signerCertChain = jObject.getJSONArray("includeCerts");
					if (signerCertChain.length() > 0) {
						int size = signerCertChain.length();
						for (int i = 0; i < size; i++) {
							JSONObject incCert;
							try {
								incCert = signerCertChain.getJSONObject(i);
							} catch (JSONException e) {
								continue;
							}
							byte[] derBytes;
							try {
								String idRef = incCert.getString("id");
								X509Certificate tmpCert = PKardSDK.toCertificate(sdk.getCertificate(idRef));
								if (tmpCert != null) {
									certs.add(tmpCert);
								}
								// After an id entry, control goes to the next entry whether or not
								// the certificate resolved, so a blob in the same entry is never
								// read.
								continue;
							} catch (JSONException e) {
								// no id reference, use the encoded certificate
							}
							
							try {
								if (incCert.getString("fmt").equalsIgnoreCase("application/base64")) {
									derBytes = Base64.decode(incCert.getString("blob"), Base64.DEFAULT);
								} else {
									if (incCert.getString("fmt").equalsIgnoreCase("application/x-pem-file")) {
										Log.d("AjaxSDK", "Sign request ==> include cert, unsupported encoding x-pem-file");
										result.put("error", "signerCert: unsupported encoding type, not yet implemented");
										return result;
									} else {
										Log.d("AjaxSDK", "Sign request ==> include certs, invalid fmt");
										result.put("error", "includeCerts: invalid value for key: fmt");
										return result;
									}
								}
							} catch (JSONException e) {
								continue;
							}
							X509Certificate tmpCert = PKardSDK.toCertificate(derBytes);
							if (tmpCert != null) {
								certs.add(tmpCert);
							}
						}
					}
				} catch (JSONException e) {
				}
			}
			/**
			 * decode the data to be signed according to dtbsFmt
			 */
			if (dtbsFmt.equalsIgnoreCase("text/plain")) {
				// getBytes() with no argument uses the platform default charset, which is UTF-8 on
				// Android.
				dataToSign = dtbs.getBytes();
			} else if (dtbsFmt.equalsIgnoreCase("application/base64")) {
				dataToSign = Base64.decode(dtbs, Base64.DEFAULT);
			} else {
				Log.d("AjaxSDK", "Sign request ==> invalid dtbsFmt");
				result.put("error", "invalid value for key: dtbsFmt");
				return result;
			}
		} catch (Exception e) {
			// Any exception in the block above, keystore errors included, is reported with this
			// one generic message.
			Log.d("AjaxSDK", "Sign request ==> missing required param");
			result.put("error", "invalid request: missing required parameter");
			return result;
		}
		
		if (finalize) {
			/**
			 * FINALIZE
			 * 
			 * construct the cms based on the specified inputs
			 * 
			 * signatureFmt is ignored, a PKCS7 signature is always created
			 */
			Log.d("AjaxSDK", "Sign request ==> finalizing");
			try {
				JcaCertStore certCollection = null;
				// The store is created only when at least one certificate resolved, and is added
				// to the generator below only in that case.
				if (!certs.isEmpty()) { 
					certCollection = new JcaCertStore(certs);
				}
				
				Date st = sdf.parse(signingTime);
				
				// The signing time is encoded as a UTCTime signed attribute.
				// DefaultSignedAttributeTableGenerator keeps this supplied value and adds the
				// content-type and message-digest attributes.
				signedAttributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(st))));
				
				AttributeTable signedAttrTable = new AttributeTable(signedAttributes);
				
				signedAttrTable.toASN1EncodableVector();
								
				CMSAttributeTableGenerator signedAttrGen = new DefaultSignedAttributeTableGenerator(signedAttrTable);
				
				// The digest calculator and the content signer both use the SDK's provider name,
				// so the private key taken from the PKardClient keystore is handled by that
				// provider.
				SignerInfoGeneratorBuilder sigOpBuilder = new SignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(sdk.getProviderName()).build());
				
				// The algorithm is always RSA with the chosen digest, such as "SHA256WithRSA". The
				// signer certificate is re-wrapped from its DER encoding for the SignerInfo.
				SignerInfoGenerator signerInfoGen = sigOpBuilder.setSignedAttributeGenerator(signedAttrGen).build(
						new JcaContentSignerBuilder(digestAlg + "WithRSA").setProvider(sdk.getProviderName()).build(key),
						new X509CertificateHolder(pubKeyCert.getEncoded()));
				
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				gen.addSignerInfoGenerator(signerInfoGen);
				if (certCollection != null) {
					// add the requested certificates to the signature
					gen.addCertificates(certCollection);
				}

				CMSTypedData msg = new CMSProcessableByteArray(dataToSign);
				
				// With includeSignedData true the content is embedded in the SignedData. With
				// false the signature is detached, and a verifier must supply the original data.
				CMSSignedData sigData = gen.generate(msg, includeSignedData);
				
				String tmp;
				JSONObject sig;
				if (sigData != null && sigData.getEncoded() != null) {
					sig = new JSONObject();
					sig.put("fmt", "application/base64");
					// The whole DER-encoded SignedData is base64-encoded on one line.
					tmp = Base64.encodeToString(sigData.getEncoded(), Base64.NO_WRAP);
					sig.put("blob", tmp);
					
					result.put("signature", sig);
				} else {
					Log.d("AjaxSDK", "Sign request ==> signature operation failed, no signed data");
					result.put("error", "signature operation failed");
				}
			} catch (Exception e) {
				Log.e("AjaxSDK", "signature failed", e);
				// The exception message is appended directly to the error text, so the caller sees
				// the underlying cause.
				result.put("error", "signature failed:" + e.getMessage());
			}

		} else {
			/**
			 * signing without the final flag is not supported
			 */
			result.put("error", "unsupported value for key: final");
			// No partial or multi-step signing path exists, so final:false always ends with this
			// error.
			Log.d("AjaxSDK", "Sign request ==> unsupported value for key: final");
			return result;
		} // FINALIZE false
		
		return result;
	}

	/**
	 * Returns null when the request string is not valid JSON or getCertificate throws, because the
	 * return string is still unset when the exception is swallowed. When the response has no
	 * "error" key, getString throws after the string is assigned, so successful responses are
	 * still returned.
	 */
	@JavascriptInterface
	public String certificate(String certRequest) {
		JSONObject certObj;
		String certReturnString = null;
		try {
			Log.d("AjaxSDK", "getting certificate ==> " + certRequest);
			// parse the certificate request JSON object
			certObj = new JSONObject(certRequest);
			// ask the certificate operation execution
			certObj = getCertificate(certObj);
			if (certObj != null) {
				certReturnString = certObj.toString();
			} else {
				certObj = new JSONObject();
				certObj.put("error", "unable to process certificate request");
				certReturnString = certObj.toString();
			}
			if (certObj.getString("error") != null) {
				Log.d("AjaxSDK", "certificate error: " + certObj.getString("error"));
			}
		} catch (JSONException e) {
		}
		Log.d("AjaxSDK", "returning certificates ==> " + certReturnString);
		return certReturnString;
	}
	
	/**
	 * Uses the same wrapper pattern as certificate: a null return means parsing failed or
	 * getIdentities threw a JSONException, and a response with no "error" key is still returned.
	 */
	@JavascriptInterface
	public String identities(String identitiesRequest) {
		JSONObject identityObj;
		String identitiesReturnString = null;
		try {
			
			// parse the identities request JSON object
			Log.d("AjaxSDK", "getting identities ==> " + identitiesRequest);
			identityObj = new JSONObject(identitiesRequest);
			// ask the identities operation execution
			identityObj = getIdentities(identityObj);
			if (identityObj != null) {
				identitiesReturnString = identityObj.toString();
			} else {
				identityObj = new JSONObject();
				identityObj.put("error", "unable to process identities request");
				identitiesReturnString = identityObj.toString();
			}
			if (identityObj.getString("error") != null) {
				Log.d("AjaxSDK", "identities error: " + identityObj.getString("error"));
			}
		} catch (JSONException e) {
		}
		Log.d("AjaxSDK", "returning identities ==> " + identitiesReturnString);
		
		return identitiesReturnString;
	}
	
	/**
	 * Uses the same wrapper pattern: a null return means the request was not parseable JSON or
	 * doSignature threw. Most signing failures arrive instead as an "error" entry in the returned
	 * string.
	 */
	@JavascriptInterface
	public String sign(String signRequest) {
		JSONObject signObj;
		String signResultString = null;
		try {
			// parse the sign request JSON object
			Log.d("AjaxSDK", "doing signature ==> " + signRequest);
			signObj = new JSONObject(signRequest);
			// ask the signature operation execution
			signObj = doSignature(signObj);
			if (signObj != null) {
				signResultString = signObj.toString();
			} else {
				signObj = new JSONObject();
				signObj.put("error", "unable to process signature request");
				signResultString = signObj.toString();
			}
			
			if (signObj.getString("error") != null) {
				Log.d("AjaxSDK", "signature error: " + signObj.getString("error"));
			}
		} catch (JSONException e) {
		}

		Log.d("AjaxSDK", "returning signature ==> " + signResultString);
		return signResultString;
	}
}
