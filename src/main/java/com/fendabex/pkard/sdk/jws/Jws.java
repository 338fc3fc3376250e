/*
 * Parses and verifies compact JWS text of the form "header.payload.signature", checking an RSA
 * signature over "header.payload" with the certificate from the header's x5c entry or one supplied
 * by the caller. verifyJws works on strings and returns the payload text. verifyJwsFile reads a
 * ".pkardmanagement" file, can also write its parts to disk, and copies the payload into a
 * caller's buffer; decodeJwsFile and savePKardManagementDoc are built on top of it. An optional
 * extended key usage requirement travels through the static requiredEku field, which the eku
 * overloads set before the call and clear after it, so this state is shared by all callers of
 * verify. Instances keep raw content and decode the payload lazily into nested maps and lists
 * through properties().
 */
package com.fendabex.pkard.sdk.jws;

import android.util.Base64;

import com.fendabex.pkard.util.Log;
import com.fendabex.pkard.util.MiscHelper;
import com.fendabex.pkard.util.PKBuffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Jws
{
	/**
	 * Within this class only properties() assigns the error field, and only to
	 * kJWSErrorInvalidPayload.
	 */
	public final static int TSSJwsErrSucceed = 0;
	public final static int TSSJwsErrFailedToVerify = 1;
	public final static int TSSJwsErrSucceedSaveFile = 9;
	public final static int TSSJwsErrSucceedRemoveFile = 10;
	public final static int TSSJwsErrFailed = 11;

	public final static int kJWSErrorInvalidFileStructure = 2;
	public final static int kJWSErrorInvalidHeader = 3;
	public final static int kJWSErrorHeaderCertificate = 4;
	public final static int kJWSErrorNotSigned = 5;
	public final static int kJWSErrorSignatureNotVerified = 6;
	public final static int kJWSErrorSignerCertificateInvalid = 7;
	public final static int kJWSErrorInvalidPayload = 8;

	public int error;
	public PKBuffer content;
	public PKBuffer payload;

	static String logTag = "Jws";
	/**
	 * An OID string that the signer certificate's extended key usage list must contain; null
	 * disables the check.
	 */
	private static String requiredEku;

	/**
	 * Returns null when the text is not a JSON object or when converting it to a map fails; a
	 * parse failure also logs the raw text.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> GetDictionaryFromData(PKBuffer jsonData)
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(jsonData.toString());
		}
		catch (JSONException e)
		{
			Log.d(logTag, "Failed to Parse JSON file", e);
			Log.d(logTag, jsonData.toString());
		}
		if (jsonObject == null)
			return null;
		Map<String, Object> map = null;
		try
		{
			map = toMap(jsonObject);
		}
		catch (JSONException e)
		{
		}
		return map;
	}

	public static JSONObject GetJsonFromData(PKBuffer jsonData)
	{
		JSONObject jsonObject = null;
		try
		{
			jsonObject = new JSONObject(jsonData.toString());
		}
		catch (JSONException e)
		{
			Log.d(logTag, "Failed to Parse JSON file", e);
			Log.d(logTag, jsonData.toString());
		}
		return jsonObject;
	}

	/**
	 * Maps JSONObject.NULL to Java null and recurses into objects and arrays, so the result holds
	 * only maps, lists and plain values.
	 */
	private static Object convertJsonValue(Object value) throws JSONException
	{
		if (value == JSONObject.NULL)
			return null;
		else if (value instanceof JSONObject)
			return toMap((JSONObject) value);
		else if (value instanceof JSONArray)
			return cvtToList((JSONArray) value);
		else
			return value;
	}

	/**
	 * Uses the URL-safe alphabet ('-' and '_'); Android's decoder treats the '=' padding as
	 * optional, which unpadded JWS segments need. It returns null if the text is not valid base64.
	 */
	public static PKBuffer base64urldecode(String data)
	{
		PKBuffer buffer = null;

		try
		{
			byte[] decodedBytes = Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
			buffer = new PKBuffer(decodedBytes);
		}
		catch (Exception e)
		{
			Log.d(logTag, "failed to base64url decode", e);
		}

		return buffer;
	}

	/**
	 * Padding is kept because NO_PADDING is not set, so the output can end in '=', unlike the
	 * segments of a compact JWS.
	 */
	public static String base64urlencode(PKBuffer data)
	{
		return Base64.encodeToString(data.readfrom(), Base64.URL_SAFE | Base64.NO_WRAP);
	}

	public static List<Object> cvtToList(JSONArray array) throws JSONException
	{
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(convertJsonValue(array.get(i)));
		}
		return list;
	}

	/**
	 * Passes false so no parts are written to disk, and returns the payload only when the
	 * signature verified and the payload is non-empty; otherwise it returns null.
	 */
	public static PKBuffer decodeJwsFile(String strPathFile, int saveOption)
	{
		PKBuffer contentData = new PKBuffer();

		boolean bRet;
		bRet = verifyJwsFile(strPathFile, contentData, false);
		if (bRet && contentData.length() != 0)
		{
			// only content with a verified signature is returned
			if (contentData.length() != 0)
				return contentData;
		}

		// nothing decoded or not verified
		return null;
	}

	/**
	 * The path must split on '/' into at least two parts, e.g. "dir/doc.pkardmanagement" gives 2
	 * while a bare "doc.pkardmanagement" gives 1 and is rejected. A file that exists but fails
	 * verification is deleted and false is returned.
	 */
	public static boolean savePKardManagementDoc(String strPathFile)
	{
		boolean bRet = true;
		try
		{
			if (strPathFile == null)
				throw new JwsException("JWS File Exception = FileName is NULL");

			String[] jwsComps = strPathFile.split(Pattern.quote("/"));
			if (jwsComps.length < 2)
			{
				throw new JwsException("JWS File Exception - File Format is not consistant with JWS.");
			}
			else
			{
				File file = new File(strPathFile);
				if (!file.exists() || !verifyJwsFile(strPathFile, null, false))
				{
					file.delete();
			        throw new JwsException("JWS File Exception - Could not verify JWS File.");
				}
			}
		}
		catch (Exception e)
		{
			bRet = false;
			Log.e("SavePKardManagementDoc exception - %s", e.getLocalizedMessage());
		}
		return bRet;
	}

	/**
	 * Entry order follows HashMap and not the JSON text, and every nested value goes through
	 * convertJsonValue.
	 */
	public static HashMap<String, Object> toMap(JSONObject object) throws JSONException
	{
		HashMap<String, Object> map = new HashMap<String, Object>();

		@SuppressWarnings("unchecked")
		Iterator<String> keysItr = object.keys();
		while (keysItr.hasNext())
		{
			String key = keysItr.next();
			Object value = object.get(key);

			map.put(key, convertJsonValue(value));
		}
		return map;
	}

	/**
	 * Only "RS256" or "sha256RSA" selects SHA256withRSA; any other alg value selects SHA1withRSA.
	 * Every failure returns false.
	 */
	public static boolean verify(String message, PKBuffer signature, PKBuffer certData, String alg)
	{
		boolean rc = false;
		
		String algString;
		if (alg.equals("RS256") || alg.equals("sha256RSA"))
		{
			algString = "SHA256WithRSA";
		}
		else
		{
			algString = "SHA1withRSA";
		}

		Signature verifySig;
		try
		{
			verifySig = Signature.getInstance(algString);
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.d(logTag, "algorithm for signature verify: " + algString);
			Log.d(logTag, "no algorithm found for verification", e);
			return rc;
		}

		X509Certificate cert = null;
		try
		{
			// certData must hold an encoded certificate that generateCertificate can parse; its
			// public key is what checks the signature.
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			byte[] certBytes = certData.copyData();
			cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
			Log.d(logTag, "verifying with cert issued by " + cert.getIssuerDN().getName());
			Log.d(logTag, "issued to " + cert.getSubjectDN().getName());
			Log.d(logTag, "using alg = " + algString + " from provider " + verifySig.getProvider());
		}
		catch (CertificateException e)
		{
			Log.e(logTag, "no good certificate from certData", e);
			return rc;
		}

		try
		{
			// Initialising with the certificate rather than a bare key also makes Java reject a
			// certificate whose critical key usage lacks digitalSignature.
			verifySig.initVerify(cert);
		}
		catch (InvalidKeyException e)
		{
			Log.e(logTag, "no good key from certData", e);
			return rc;
		}
		
		if (requiredEku != null)
		{
			try
			{
				// The list holds OID strings, so requiredEku must be given in dotted OID form to
				// match.
				List<String> extendedKeyUsage = cert.getExtendedKeyUsage();
				if (!extendedKeyUsage.contains(requiredEku))
				{
					Log.e(logTag, "cert does not contain EKU: " + requiredEku);
					return rc;
				}
			}
			catch (CertificateParsingException e)
			{
				Log.e(logTag, "could not verify EKU: " + requiredEku, e);
				return rc;
			}
		}

		try
		{
			// The signed bytes are the base64url text itself, which is ASCII, so its byte form is
			// the same under any ASCII-compatible default charset.
			byte[] msg = message.getBytes();
			byte[] sig = signature.copyData();
			verifySig.update(msg);
			rc = verifySig.verify(sig);
			Log.d(logTag, "verify operation complete ==> " + (rc ? "OK" : "failed"));
		}
		catch (SignatureException e)
		{
			Log.e(logTag, "no good signature from signature data", e);
		}

		return rc;
	}

	// use x5c key in header
	public static String verifyJws(String jwsString, String certb64, String eku)
	{
		requiredEku = eku;
		String rv = verifyJws(jwsString, certb64);
		requiredEku = null;
		return rv;
	}

	// use x5c key in header
	public static String verifyJws(String jwsString, String certb64)
	{
		String message;

		try
		{

			// Invoke split function
			String[] parts = jwsString.split(Pattern.quote("."));

			// JWS is "header.payload.signature"
			if (parts.length != 3)
			{
				throw new JwsException("JWS File Exception - Invalid File Structure");
			}

			PKBuffer header = base64urldecode(parts[0]);
			JSONObject headerDict = GetJsonFromData(header);
			String cert;
			// A certificate supplied by the caller takes priority over the one carried in the
			// header.
			if (certb64 != null)
				cert = certb64;
			else
			{
				cert = null;
				try {
					// When x5c is a JSON array, its first element is the signer certificate.
					JSONArray certs = headerDict.getJSONArray("x5c");
					cert = certs.getString(0);
				}
				catch (JSONException e) {
					// When x5c is a string, surrounding brackets are stripped, e.g. "[MIIB...]"
					// becomes "MIIB...".
					cert = headerDict.getString("x5c");
					if (cert.startsWith("["))
					{
						cert = cert.substring(1);
						if (cert.contains("]"))
						{
							cert = cert.substring(0, cert.indexOf("]"));
						}
					}
				}
			}
			// x5c uses standard base64, so it is decoded through PKBuffer rather than
			// base64urldecode.
			PKBuffer certData = new PKBuffer(cert).base64Decoded();

			PKBuffer payload = base64urldecode(parts[1]);
			PKBuffer signatureData = base64urldecode(parts[2]);
			// The signing input is the original encoded header and payload joined by '.', not
			// their decoded bytes.
			String signingData = String.format("%s.%s", parts[0], parts[1]);

			String alg = (String) headerDict.get("alg");
			if (alg == null) alg = "RS256";
			
			boolean verify = verify(signingData, signatureData, certData, alg);
			if (verify == true)
			{
				if (payload != null)
					return payload.toString();
				else
					return null;
			}
			else
			{
				Log.e(logTag, "JWS signature could not be verified");
				return null;
			}
		}
		catch (Exception e)
		{
			Log.d(logTag, "Error in VerifyJws", e);
			message = null;
		}
		return message;
	}

	/**
	 * Only a ".pkardmanagement" file is accepted; a missing file returns false at once. With
	 * saveJwsComponent set, the decoded header, certificate and payload are also written to a
	 * "verify" path under the file's absolute path.
	 */
	public static boolean verifyJwsFile(String strPathFile, PKBuffer pkCardManageDoc, boolean saveJwsComponent)
	{
		boolean ret = false;

		try
		{

			String strFileHeader = "header.json";
			String strFileCert = "jws.cer";
			String strContent = "content.data";
			String strFolderVerify = "verify";

			File file = new File(strPathFile);
			if (file.exists() == false)
				return ret;
			String fileExt = MiscHelper.pathExtension(strPathFile);
			if (fileExt == null)
				throw new JwsException("invalid file extension");
			if (fileExt.equals("pkardmanagement") == false)
				throw new JwsException("invalid file extension");
			String folderPathVerify = null;
			if (saveJwsComponent == true)
			{
				folderPathVerify = MiscHelper.stringByAppendingPathComponent(file.getAbsolutePath(), strFolderVerify);
				new File(folderPathVerify).mkdir();
			}

			// Checking whether input file exists or not
			if (!file.exists())
			{
				throw new JwsException("failed to open file");
			}
			// Reading input file and loading to PKBUffer.
			byte[] bitsinput = MiscHelper.readDataToEndOfFile(file);

			PKBuffer payload = new PKBuffer(bitsinput);

			String strContentToCheck = payload.toString();

			// Invoke split function
			String[] parts = strContentToCheck.split(Pattern.quote("."));

			Log.d(logTag, "file data: \n" + strContentToCheck);

			// Checking whether it is RFC 7515 or not.

			if (parts.length != 3)
			{
				throw new JwsException("invalid file structure: only " + parts.length + " components");
			}
			// Header contains the JWS header
			PKBuffer header = base64urldecode(parts[0]);
			if (saveJwsComponent == true)
			{
				String strFileNameHeader = MiscHelper.stringByAppendingPathComponent(folderPathVerify, strFileHeader);
				File filePathHeader = new File(strFileNameHeader);
				filePathHeader.createNewFile();
				MiscHelper.createFileAtPath(filePathHeader, header);
			}
			Map<String, Object> headerDict = GetDictionaryFromData(header);
			// Certificate contains certificate, used for the signing (x5c as a string or as a JSON array)
			Object x5c = headerDict.get("x5c");
			// Accepts x5c either as a list, taking its first entry, or as a plain string.
			String certStr = (String) (x5c instanceof List ? ((List<?>) x5c).get(0) : x5c);
			PKBuffer certData = new PKBuffer(certStr).base64Decoded();
			if (saveJwsComponent == true)
			{
				String strFileNameCert = MiscHelper.stringByAppendingPathComponent(folderPathVerify, strFileCert);
				File filePathCert = new File(strFileNameCert);
				filePathCert.createNewFile();
				MiscHelper.createFileAtPath(filePathCert, certData);
			}

			// Payload contains the content data.
			PKBuffer dataBuffer = base64urldecode(parts[1]);
			// The payload is copied before the signature is checked, so the caller's buffer can
			// hold content even when false is returned; decodeJwsFile therefore checks the result
			// first.
			if (pkCardManageDoc != null)
				pkCardManageDoc.setTo(dataBuffer);
			if (saveJwsComponent == true) {
				String dataFile = MiscHelper.stringByAppendingPathComponent(folderPathVerify, strContent);
				File filePathData = new File(dataFile);
				MiscHelper.createFileAtPath(filePathData, dataBuffer);
			}

			// signature over header and payload
			PKBuffer signatureData = base64urldecode(parts[2]);

			String signingData = String.format("%s.%s", parts[0], parts[1]);

			String alg = (String) headerDict.get("alg");
			// The header here is a Map, so a missing alg gives null and falls back to SHA1withRSA
			// through verify.
			if (alg == null) alg = "sha1RSA";
			
			ret = verify(signingData, signatureData, certData, alg);
		}
		catch (Exception e)
		{
			Log.d(logTag, "Error in VerifyJwsFile", e);
			ret = false;
		}

		return ret;
	}

	/**
	 * Only stores the raw JWS text; decoding waits until properties() is called. Returns this so
	 * calls can be chained.
	 */
	public Jws initWithData(PKBuffer fileContent)
	{
		content = fileContent;
		return this;
	}

	/**
	 * Verifies with the header's own certificate. If building the buffer throws, the failure is
	 * logged and payload keeps its previous value.
	 */
	private PKBuffer decodePayload()
	{
		String message = verifyJws(content.toString(), null);

		try
		{
			payload = new PKBuffer(message);
		}
		catch (Exception e)
		{
			Log.e(logTag, "failed to decode, signature invalid", e);
		}
		return payload;
	}

	/**
	 * Decodes at most once while payload is set. It returns null and sets error when the payload
	 * is not a JSON object.
	 */
	public Map<String, Object> properties()
	{
		if (payload == null)
			decodePayload();

		Map<String, Object> properties = null;
		if (payload != null)
		{
			properties = GetDictionaryFromData(payload);
			if (properties == null)
				error = Jws.kJWSErrorInvalidPayload;
		}
		return properties;
	}

	/**
	 * Sets the requirement only around this decode and resets it to null afterwards.
	 */
	public static PKBuffer decodeJwsFile(String strPathFile, String eku, int saveOption)
	{
		requiredEku = eku;
		PKBuffer cbuf = decodeJwsFile(strPathFile, saveOption);
		requiredEku = null;
		return cbuf;
	}
}
