/*
 * Holds one X509Certificate, which may be null, and answers questions about it. There are three
 * ways to get an instance: parse DER bytes, wrap a certificate that already exists, or build a new
 * certificate from a public key, a name and a serial number. A built certificate uses the same
 * name as issuer and subject. It is signed with a class-wide RSA key pair that is created once
 * when the class loads. hasExtendedKeyUsage and isEqual both read the stored certificate and
 * return false instead of throwing when it is missing or unreadable.
 */
package com.fendabex.pkard.sdk.rfc3280_x509;

import android.util.Log;

import com.fendabex.pkard.util.PKBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;

/**
 * Wraps an X509Certificate and its related operations
 */

public class TssPkiCertificate
{
  /**
   * Generated once, in the static block below, with the provider's default RSA size; it stays null
   * if RSA is unavailable. Every certificate built by initWithPublicKey is signed with its private
   * key.
   */
  static KeyPair keyPair = null;
  static
  {
    try
    {
      keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }
    catch( NoSuchAlgorithmException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * hasExtendedKeyUsage checks for null and returns false. In isEqual, a null here causes an
   * exception that is caught and gives false.
   */
  private X509Certificate certificate;

  static String tag = TssPkiCertificate.class.getSimpleName();

  private TssPkiCertificate()
  {
  }

  /**
   * Re-parses the key's encoded bytes into a lightweight key parameter, then builds a SHA1withRSA
   * signer with the digest identifier that matches it. If parsing or building fails, the exception
   * is swallowed and null is returned.
   */
  private static ContentSigner createContentSigner( PrivateKey key )
  {
    AsymmetricKeyParameter keyPara = null;
    ContentSigner sigGen = null;
    try
    {
      keyPara = PrivateKeyFactory.createKey( key.getEncoded() );
    	AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
    	AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
			sigGen = new BcRSAContentSignerBuilder( sigAlgId, digAlgId ).build(keyPara);
    }
    catch( IOException | OperatorCreationException e )
    {
    }
    return sigGen;
  }

  /**
   * Never returns null. When the bytes do not parse as an X.509 certificate, the failure is logged
   * and the returned wrapper holds a null certificate.
   */
  public static TssPkiCertificate generateTssPkiCertificate( byte[] derEncodedCert )
  {
    X509Certificate cert = null;
    try
    {
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream is = new ByteArrayInputStream( derEncodedCert );
      cert = (X509Certificate) certFactory.generateCertificate(is);
    }
    catch( CertificateException e )
    {
      Log.d( tag,"Signer Certificate is invalid - " + e.getLocalizedMessage());
    }

    TssPkiCertificate tssPkiCert = new TssPkiCertificate();
    tssPkiCert.setCert( cert );
    return tssPkiCert;
  }

  /**
   * The assert only runs when assertions are enabled. Without them, a null certificate is wrapped
   * as is.
   */
  public static TssPkiCertificate initWithCertificate( X509Certificate cert )
  {
    TssPkiCertificate tssPkiCertificate;

    assert( cert != null );
    tssPkiCertificate = new TssPkiCertificate();
    tssPkiCertificate.setCert( cert );
    return tssPkiCertificate;
  }

  /**
   * Returns a wrapper for a new certificate that is valid from now for 31 days, or null if any
   * step throws.
   */
  public static TssPkiCertificate initWithPublicKey
      ( PKBuffer publicKey, PKBuffer subjectName, PKBuffer serialNumber )
  {
    X509Certificate cert = null;

    try
    {
      // subjectName must hold a DER-encoded name; the same X500Name becomes both issuer and
      // subject below.
      X500Name issuerName = X500Name.getInstance( subjectName.copyData() );
      Date now = new Date();
      // Valid at 31 days ahead
      long thirtyOneDays = ((long)(1000*60*60*24)) * 31;
      Date after31Days = new Date( now.getTime() + thirtyOneDays );
      SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance( publicKey.copyData() );
      // Reverse the byte order of the serial number
      byte[] serialNumberBytes = serialNumber.copyData();
      // For example, the bytes {0x01, 0x02, 0x03} become {0x03, 0x02, 0x01}, so the first input
      // byte ends up least significant.
      byte[] swappedSerial = new byte[serialNumberBytes.length];
      int index = 0;
      for( int i = serialNumberBytes.length - 1; i >= 0; i-- )
      {
        swappedSerial[ index ] = serialNumberBytes[ i ];
        index++;
      }
      // Unsigned conversion: a top byte of 0x80 or more after the swap stays a positive serial.
      BigInteger bigIntegerSerial = new BigInteger( 1, swappedSerial );
      X509v3CertificateBuilder certBuilder =
          new X509v3CertificateBuilder
              ( issuerName, bigIntegerSerial, now, after31Days, issuerName, keyInfo );
      // A null keyPair or any failure in building or converting reaches the catch blocks below,
      // and the method then returns null.
      X509CertificateHolder holder = certBuilder.build( createContentSigner( keyPair.getPrivate() ) );
      cert = new JcaX509CertificateConverter().getCertificate( holder );
      TssPkiCertificate tssPkiCert = new TssPkiCertificate();
      tssPkiCert.setCert( cert ) ;
      return tssPkiCert;
    }
    catch( CertificateException e )
    {
      e.printStackTrace();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    return null;
  }
  public X509Certificate getCert()
  {
    return certificate;
  }

  /**
   * Compares each OID string from the extended key usage extension, ignoring case. Returns false
   * when there is no certificate, the extension cannot be parsed, or the extension is absent.
   */
  public boolean hasExtendedKeyUsage( String extendedKeyUseage )
  {
    if( certificate == null ) return false;

    List<String> extendedKeyUsages = null;
    try
    {
      extendedKeyUsages = certificate.getExtendedKeyUsage();
    }
    catch( CertificateParsingException e )
    {
      e.printStackTrace();
      return false;
    }
    if( extendedKeyUsages == null ) return false;

    boolean foundIt = false;
    for( String key : extendedKeyUsages )
    {
      if( key.equalsIgnoreCase( extendedKeyUseage ) )
      {
        foundIt = true;
        break;
      }
    }
    return foundIt;
  }

  /**
   * Compares only the DER-encoded TBS part through PKBuffer.equals, so the signatures are not
   * compared. Any exception, including a null certificate on either side, gives false.
   */
  public boolean isEqual( Object otherCert )
  {
    if( !(otherCert instanceof TssPkiCertificate) ) return false;

    try
    {
      PKBuffer other = new PKBuffer( ((TssPkiCertificate) otherCert).certificate.getTBSCertificate() );
      PKBuffer thisCert = new PKBuffer( certificate.getTBSCertificate() );
      return thisCert.equals( other );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Store a reference to the x509 certificate
   * <p/>
   * NOTE: the certificate may be null
   */
  public void setCert( X509Certificate x509 )
  {
    certificate = x509;
  }
}
