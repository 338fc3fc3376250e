/*
 * Produces an RSA signature over a digest, using a private key found by alias in the SDK
 * provider's keystore. The transaction constructor hashes the clear text with SHA256 and then
 * signs. The alias-only constructor signs a random 256-byte buffer. The three-argument constructor
 * only stores values. Only mSig, mDig and mAlias are serialized; the SDK, keystore and key are
 * transient.
 */
package com.fendabex.pkard.sdk.tsspki;

import com.fendabex.pkard.sdk.PKCryptTransaction;
import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

public class PKSignature implements Serializable
{
  private static final long serialVersionUID = -979381913183460708L;
  /**
   * Taken when the object is constructed. If it is null, signDigest skips signing and mSig stays
   * null.
   */
  private transient PKardSDK sdk = PKardSDK.getCurrentInstance();
  private transient KeyStore keyStore = null;
  private transient PrivateKey privateKey;

  public byte[] mSig;
  public byte[] mDig;
  public String mAlias;

  private static final String tag = PKSignature.class.getSimpleName();

  public PKSignature(){}

  /**
   * If the digest algorithm or provider is missing, the error is only printed, so the object is
   * left with mDig and mSig null.
   */
  public PKSignature( PKCryptTransaction transaction ) throws PKSignatureException
  {
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA256", PKardSDK.getCurrentInstance().getProviderName() );
      PKardSDK.finishedWithInstance();
      this.mDig = messageDigest.digest( transaction.clearText );
      this.mAlias = transaction.keyAlias;
      signDigest();
    }
    catch( NoSuchAlgorithmException e )
    {
      e.printStackTrace();
    }
    catch( NoSuchProviderException e )
    {
      e.printStackTrace();
    }
   }

  public PKSignature( byte[] mDig, byte[] mSig, String alias )
  {
    this.mSig = mSig;
    this.mDig = mDig;
    this.mAlias = alias;
  }
  
  public PKSignature( String alias ) throws PKSignatureException
  {
    this.mAlias = alias;
    signDigest();
  }

	/**
	 * Fills mDig with random bytes if it is empty, then finds the key and signs mDig with
	 * SHA256withRSA. Every checked failure is rethrown as PKSignatureException carrying only the
	 * message.
	 */
	private void signDigest() throws PKSignatureException
  {
    try
    {
      if( mDig == null || mDig.length < 1 )
      {
        setDigestLength();
      }

      if( sdk != null )
      {
        keyStore = KeyStore.getInstance ( "PKardClient", sdk.getProviderName() );
        // A KeyStore must be loaded before isKeyEntry or getKey can be used; passing null loads it
        // without an input stream.
        keyStore.load(null, null);
        if( !loadPrivateKeyEntry() )
        {
          // Retry with the alias under the user private key prefix
          mAlias = "USRPKEY_" + mAlias.substring( mAlias.indexOf("_") +1 );
          if( loadPrivateKeyEntry() )
          {
            privateKey = (PrivateKey) keyStore.getKey( mAlias, null );
          }
        }
        else privateKey = (PrivateKey) keyStore.getKey( mAlias, null );

        Signature signature = Signature.getInstance("SHA256withRSA", "PKard");
        signature.initSign( privateKey );
        // mDig is passed in as the message, so the provider hashes it again before signing.
        signature.update( mDig );
        this.mSig = signature.sign();
      }
    }
    catch( KeyStoreException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( NoSuchProviderException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( UnrecoverableKeyException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( NoSuchAlgorithmException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( InvalidKeyException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( SignatureException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( CertificateException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
    catch( IOException e )
    {
      throw new PKSignatureException( e.getMessage() );
    }
	}

  /**
   * Returns true and sets privateKey only when the alias names a key entry; otherwise nothing
   * changes.
   */
  private boolean loadPrivateKeyEntry() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
  {
    if( keyStore.isKeyEntry( mAlias ) )
    {
      Log.i(tag, "is a private key entry");
      privateKey = (PrivateKey) keyStore.getKey( mAlias, null );
      return true;
    }
    return false;
  }

  /**
   * Replaces mDig with digestLength random bytes from the PKard SHA1PRNG; zero or a negative
   * length becomes 256.
   */
  public void setDigestLength( int digestLength )
  {
    if( digestLength <= 0 )
    {
      digestLength=256;
    }
    SecureRandom sr = null;
    try
    {
      sr = SecureRandom.getInstance("SHA1PRNG","PKard");
    }
    catch( NoSuchAlgorithmException e )
    {
      e.printStackTrace();
    }
    catch( NoSuchProviderException e )
    {
      e.printStackTrace();
    }
    this.mDig = new byte[digestLength];
		sr.nextBytes(this.mDig);  
	}

  public void setDigestLength()
  {
    final int defaultDigestLength = 256;
    setDigestLength( defaultDigestLength );
	}
}
