/*
 * Integer flag constants that are combined into bit masks with OR and tested with AND.
 */
package com.fendabex.pkard.sdk.tsspki;

public class Assertion
{
  public final static int kAssertNone = 0;

  public final static int kAssertCertificateMatchAny = 0x0000001;
  public final static int kAssertCertificateExtendedUsageClientAuth = 0x0000002;
  public final static int kAssertCertificateExtendedUsageEmailProtection = 0x0000004;
  public final static int kAssertCertificateExtendedUsageSmartcardLogin = 0x0000008;

  public final static int kAssertCertificatePubKeyUsageVerify = 0x0000010;
  public final static int kAssertCertificateAltNameRFC822Name = 0x0000020;
  public final static int kAssertCertificateAltNameNTPrincipalName = 0x0000040;
  public final static int kAssertCertificateKeyUsageDigitalSignature = 0x0000080;

  public final static int kAssertCertificateKeyUsageNonRepudiation = 0x0000100;
  public final static int kAssertCertificateKeyUsageKeyEncipherment = 0x0000200;
  public final static int kAssertCertificateKeyUsageDataEncipherment = 0x0000400;
  public final static int kAssertCertificateKeyUsageKeyAgreement = 0x0000800;

  /**
   * 0xFFF is the OR of the twelve certificate flags from 0x1 through 0x800.
   */
  public final static int kAssertCertificateEverything = 0x0000FFF;
  public final static int kAssertCertificateRetired = 0x0008000;
  public final static int kAssertIdentity = 0x0001000;

  public final static int kAssertTokenDataObject = 0x0002000;
  public final static int kAssertTokenSmartCard = 0x0004000;
  public final static int kAssertTokenEverything = 0x0010000;

  /**
   * Has the same value as kAssertTokenSmartCard, so a mask cannot tell the two apart.
   */
  public final static int kAssertTokenLOA4 = 0x4000;

  public final static int kAssertTokenSoft = 0x40000000;
  /**
   * Covers the low 20 bits, so it includes the certificate, identity, retired and token flags up
   * to 0x80000, but not kAssertTokenSoft.
   */
  public final static int kAssertTokenAnything = 0x000FFFFF;



}
