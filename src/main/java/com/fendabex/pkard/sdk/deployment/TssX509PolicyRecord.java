/*
 * Holds an X.509 certificate-checking policy as public fields and converts it to and from JSON
 * with keys such as "PerformCRLChecks". fromJson builds a new record and needs every key to be
 * present. updateWithJson patches an existing record and keeps the old value for any key that is
 * absent or cannot be read. toJson nests the fields under an "X509Policy" object, so callers must
 * unwrap that object before feeding the output back to either reader. certificate_policies has no
 * JSON key: both readers set it to null and toJson omits it.
 */
package com.fendabex.pkard.sdk.deployment;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TssX509PolicyRecord
{
	public boolean allow_proxy_certs;
	public int ocsp_mode;
	public String ocsp_responder;
	public boolean perform_revocation_crl_checks;
	public boolean perform_revocation_crl_checks_always;
	public boolean userMayApproveUnverifiedCerts;
	public int revocation_default_maximum_age;
	public int revocation_validity_period_allowance;
	public boolean trust_system_certs;
	public String certificate_policies;
	
	/**
	 * The parameter order differs from the field order; for example the validity period allowance
	 * comes before the default maximum age, so positional callers must follow this list and not
	 * the declarations.
	 */
	public TssX509PolicyRecord(boolean trust_system_certs, boolean perform_revocation_crl_checks,
			boolean perform_revocation_crl_checks_always, boolean allow_proxy_certs,
			boolean userMayApproveUnverifiedCerts, int ocsp_mode, String ocsp_responder,
			int revocation_validity_period_allowance, int revocation_default_maximum_age,
			String certificate_policies)
	{
		super();
		this.trust_system_certs = trust_system_certs;
		this.perform_revocation_crl_checks = perform_revocation_crl_checks;
		this.perform_revocation_crl_checks_always = perform_revocation_crl_checks_always;
		this.allow_proxy_certs = allow_proxy_certs;
		this.userMayApproveUnverifiedCerts = userMayApproveUnverifiedCerts;
		this.ocsp_mode = ocsp_mode;
		this.ocsp_responder = ocsp_responder;
		this.revocation_validity_period_allowance = revocation_validity_period_allowance;
		this.revocation_default_maximum_age = revocation_default_maximum_age;
		this.certificate_policies = certificate_policies;
	}
	
	/**
	 * Leaves booleans false, ints 0 and strings null until fromJson or a caller fills them.
	 */
	public TssX509PolicyRecord()
	{}
	
	/**
	 * Each get call throws JSONException when its key is missing or its value cannot be coerced to
	 * the type, so a single bad entry yields no record at all.
	 */
	public static TssX509PolicyRecord fromJson(JSONObject x509Policy) throws JSONException
	{
		TssX509PolicyRecord x509Rec = new TssX509PolicyRecord();
		x509Rec.perform_revocation_crl_checks = x509Policy.getBoolean("PerformCRLChecks");
		x509Rec.perform_revocation_crl_checks_always = x509Policy.getBoolean("PerformCRLChecksAlways");
		x509Rec.allow_proxy_certs =  x509Policy.getBoolean("AllowProxyCerts");
		x509Rec.userMayApproveUnverifiedCerts = x509Policy.getBoolean("UserMayApproveUntrustedCerts");
		x509Rec.ocsp_mode = x509Policy.getInt("OCSPMode");
		x509Rec.ocsp_responder = x509Policy.getString("OCSPResponder");
		x509Rec.revocation_validity_period_allowance = x509Policy.getInt("RevocationValidityPeriodAllowance");
		x509Rec.revocation_default_maximum_age = x509Policy.getInt("RevocationDefaultMaximumAge");
		x509Rec.trust_system_certs = x509Policy.getBoolean("TrustSystemCertificates");
		// No JSON key maps to this field, so a parsed record never carries certificate policies.
		x509Rec.certificate_policies = null;
        return x509Rec;		
	}
	
	/**
	 * If a put fails, the error is logged and the wrapper is returned possibly without the
	 * "X509Policy" entry, so callers never see an exception.
	 */
	public JSONObject toJson()
	{
		JSONObject policy = new JSONObject();
		JSONObject x509Policy = new JSONObject();

		try
		{
			// root of X509 policy
			policy.put("AllowProxyCerts", allow_proxy_certs);
			policy.put("OCSPMode", ocsp_mode);
			// With org.json, putting a null value removes the key, so a null responder produces no
			// "OCSPResponder" entry.
			policy.put("OCSPResponder", ocsp_responder);
			policy.put("PerformCRLChecks", perform_revocation_crl_checks);
			policy.put("PerformCRLChecksAlways", perform_revocation_crl_checks_always);
			policy.put("RevocationDefaultMaximumAge", revocation_default_maximum_age);
			policy.put("RevocationValidityPeriodAllowance", revocation_validity_period_allowance);
			policy.put("UserMayApproveUntrustedCerts", userMayApproveUnverifiedCerts);
			policy.put("TrustSystemCertificates", trust_system_certs);
	
			// embed it
			x509Policy.put("X509Policy", policy);
		}
		catch (JSONException e)
		{
			Log.e("X509PolicyRecord", "failed to convert to JSON", e);
		}

		return x509Policy;
	}
	
	/**
	 * Each key sits in its own try so one missing or mistyped key does not stop the remaining
	 * fields from updating; e.g. JSON holding only {"OCSPMode":2} changes ocsp_mode alone.
	 */
	public void updateWithJson(JSONObject policyJson) {
		try {
			this.perform_revocation_crl_checks = policyJson.getBoolean("PerformCRLChecks");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.perform_revocation_crl_checks_always = policyJson.getBoolean("PerformCRLChecksAlways");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.allow_proxy_certs = policyJson.getBoolean("AllowProxyCerts");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.userMayApproveUnverifiedCerts = policyJson.getBoolean("UserMayApproveUntrustedCerts");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.ocsp_mode = policyJson.getInt("OCSPMode");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.ocsp_responder = policyJson.getString("OCSPResponder");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.revocation_validity_period_allowance = policyJson.getInt("RevocationValidityPeriodAllowance");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.revocation_default_maximum_age = policyJson.getInt("RevocationDefaultMaximumAge");
		}
		catch (JSONException e) {/* ignore */};
		try {
			this.trust_system_certs = policyJson.getBoolean("TrustSystemCertificates");
		}
		catch (JSONException e) {/* ignore */};
		// Cleared on every update even though the input cannot supply it.
		this.certificate_policies = null;
	}
	
}
