package com.fendabex.pkard.sdk.tsspki;

import com.fendabex.pkard.sdk.PKardSDK;
import com.fendabex.pkard.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds recorded PKSignature data that will be verified by PKard device when user presents identity.
 */
public class PKSignatureRecord {
private static final String TAG = "PKSignatureRecord";

    /** Sign verification: signature and digest compare failed (key mismatch) */
static public final int kTSSPKISignatureVerifyCompareFailure = -2;
    /** Sign verification: failed to create signature */
static public final int kTSSPKISignatureVerifySignFailure = -1;
    /** Sign verification: signature saved but did not match, user should try again */
static public final int kTSSPKISignatureVerifyTryAgain = 0;
    /** Sign verification: ok */
static public final int kTSSPKISignatureVerifySuccess = 1;
    /** Sign verification: signature saved and not matched, user canceled presenting identity */
static public final int kTSSPKISignatureVerifyUserCancelled = 2;
    /** Sign verification: signature, digest, or both are null */
static public final int kTSSPKISignatureVerifySignatureNotSaved = 3;
    /** Sign verification: can't find identity with signature */
static public final int kTSSPKISignatureVerifyIdentityNotFound = -3;

/**
 * Every read and write goes through signatureLock, and every accessor waits at most 5 seconds for
 * it.
 */
private static PKSignature recordedSignature = null;
private static final ReentrantLock signatureLock = new ReentrantLock();

/**
 * PKSignature data (signature, digest, identity key alias)
 * @return current instance of PKSignature that was set
 */
public static PKSignature getRecordedSignature() {
    PKSignature result = null;
    boolean locked = false;
    try {
        // Waits at most 5 seconds. On timeout or interrupt, null is returned even if a signature
        // is recorded, so callers cannot tell a timeout from no signature.
        locked = signatureLock.tryLock(5, TimeUnit.SECONDS);
        if (locked) {
            result = recordedSignature;
        }
    } catch (InterruptedException | NullPointerException e) {
        e.printStackTrace();
    } finally {
        // Unlocks only when tryLock succeeded. ReentrantLock throws IllegalMonitorStateException
        // if the current thread does not hold the lock.
        if (locked) signatureLock.unlock();
    }

    return result;
}

/**
 * Removes (sets to null) the PKSignature not removing their individual members.
 */
public static void resetSignature()
{
    boolean locked = false;
    try {
        locked = signatureLock.tryLock(5, TimeUnit.SECONDS);
        if (locked) {
            // Only the reference is dropped. Any other holder of the same PKSignature still sees
            // its members unchanged.
            recordedSignature = null;
        }
    } catch (InterruptedException | NullPointerException e) {
        e.printStackTrace();
    } finally {
        if (locked) signatureLock.unlock();
    }
}

/**
 * PKSignature data (signature, digest, identity key alias)
 * @param signature internal signature set (signed cert stream, digest stream, identityKeyAlias)
 */
public static void setSignature(PKSignature signature) {
    boolean locked = false;

    try {
        locked = signatureLock.tryLock(5, TimeUnit.SECONDS);
        if (locked) {
            // If the lock is not acquired within 5 seconds, the new signature is silently not
            // stored, and the caller gets no indication.
            recordedSignature = signature;
        }
    } catch (InterruptedException | NullPointerException e) {
        e.printStackTrace();
    } finally {
        if (locked) signatureLock.unlock();
    }
}

/**
 * Indicates whether signature (and digest) were recorded
 * @return true if signature (and digest) were recorded
 */
public static boolean signatureRecorded() {
    boolean result = false;
    boolean locked = false;

    try {
        locked = signatureLock.tryLock(5, TimeUnit.SECONDS);
        if (locked) {
            // Reports only that a record exists. A record whose mSig or mDig is null still counts
            // as recorded here.
            if (recordedSignature != null)
            {
                result = true;
            }
        }
    } catch (InterruptedException | NullPointerException e) {
        e.printStackTrace();
    } finally {
        if (locked) signatureLock.unlock();
    }

    return result;
}

    /**
     * verify recorded signature and digest
     *  with what is on the PKard device
     * @return
     * 					kTSSPKISignatureVerifySignFailure (-1); failed to create signature
     * 	 kTSSPKISignatureVerifyCompareFailure (-2): signature and digest compare failed (key mismatch)
     *   kTSSPKISignatureVerifyIdentityNotFound (-3): key store, identity key or signature engine not available
     *
     *  kTSSPKISignatureVerifyTryAgain (0): lock not acquired, no signature recorded, or signature
     *  saved but did not match, user should be asked to try again
     * 	kTSSPKISignatureVerifySuccess (1): signature saved and match
     * 	kTSSPKISignatureVerifyUserCancelled (2): signature saved and not matched,
     *  user canceled presenting identity
     * 	kTSSPKISignatureVerifySignatureNotSaved (3): signature, digest, or both are null
     */
    public static int verifyRecordedSignature() {
        // Starts at TryAgain so that a lock timeout, an interrupt, or no recorded signature (null)
        // all report 0 without taking any branch below.
        int result = kTSSPKISignatureVerifyTryAgain;
        boolean locked = false;

        try {
            locked = signatureLock.tryLock(5, TimeUnit.SECONDS);
            // Both the lock and a recorded signature are needed. Otherwise the result stays
            // TryAgain.
            if (locked && recordedSignature != null) {
                // A record that exists but lacks a digest or a signature is reported as NotSaved,
                // and the key store is never touched.
                if ((recordedSignature.mDig == null) || (recordedSignature.mSig == null)) {
                    result = kTSSPKISignatureVerifySignatureNotSaved;
                } else {
                    // result reported if an exception interrupts the following steps
                    result = kTSSPKISignatureVerifyIdentityNotFound;
                    KeyStore ks = null;
                    try {
                        ks = KeyStore.getInstance("PKardClient", "PKard");
                        // With a null stream and null password, the provider's key store is loaded
                        // without a file, so keys are looked up on the device.
                        ks.load(null,null);
                    } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
                        Log.e(TAG, "failed to prepare key store", e);
                        return kTSSPKISignatureVerifyIdentityNotFound;
                    }

                    PrivateKey idKey = null;
                    try {
                        // A null password is passed. If the alias is missing, getKey returns null
                        // and initSign then fails, which reports SignFailure rather than
                        // IdentityNotFound.
                        idKey = (PrivateKey) ks.getKey(recordedSignature.mAlias, null);
                    } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
                        Log.e(TAG, "can't get key", e);
                        return kTSSPKISignatureVerifyIdentityNotFound;
                    }

                    Signature signature = null;
                    try {
                        signature = Signature.getInstance("SHA256withRSA", "PKard");
                    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                        Log.e(TAG, "failed to prepare Signature", e);
                        return kTSSPKISignatureVerifyIdentityNotFound;
                    }
                    // From here on, any early return reports SignFailure instead of
                    // IdentityNotFound, so init and update errors are told apart from key store,
                    // key or engine lookup errors.
                    result = kTSSPKISignatureVerifySignFailure;
                    try {
                        signature.initSign(idKey);
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                        return kTSSPKISignatureVerifySignFailure;
                    }
                    // Sized to the recorded signature, but never filled or read. The comparison
                    // uses the array that sign() returns.
                    byte[] signBytes = new byte[recordedSignature.mSig.length];
                    try {
                        signature.update(recordedSignature.mDig);
                    } catch (SignatureException e) {
                        e.printStackTrace();
                        return kTSSPKISignatureVerifySignFailure;
                    }
                    PKardSDK  pKard = PKardSDK.getCurrentInstance();
                    // The result before sign() runs. If pKard is null, the NullPointerException is
                    // caught by the outer handler and this value is returned.
                    result = kTSSPKISignatureVerifyCompareFailure;
                    try {
                        // Runs before sign() so the device lock state for this alias is cleared
                        // before the device is asked to sign.
                        pKard.clearLockState(recordedSignature.mAlias, 0);
                        // Success means re-signing the recorded digest with the identity key gives
                        // exactly the recorded signature bytes. Arrays.equals also compares
                        // lengths, so a signature of a different length always counts as a
                        // mismatch.
                        if (Arrays.equals(signature.sign(), recordedSignature.mSig)) {
                            result = kTSSPKISignatureVerifySuccess;
                        } else {
                            // On a mismatch the SDK's last error code picks the result. Codes not
                            // listed, and 0, stay CompareFailure. The code is read with peek, so
                            // this call does not consume it.
                            int err = pKard.peekLastErrorCode(-1);
                            Log.d(TAG, "SIGN: " + pKard.peekLastErrorMessage(-1));
                            switch (err) {
                                case 3:
                                case 4:
                                case 10:
                                    result = kTSSPKISignatureVerifyTryAgain;
                                    break;
                                case 13:
                                case 2:
                                case 11:
                                    result = kTSSPKISignatureVerifySignFailure;
                                    break;
                                case 12:
                                    result = kTSSPKISignatureVerifyUserCancelled;
                                    break;
                                case 7:
                                case 8:
                                    result = kTSSPKISignatureVerifyIdentityNotFound;
                                    break;
                                case 0:
                                default:
                                    result = kTSSPKISignatureVerifyCompareFailure;
                                    break;
                            }
                        }
                    } catch (SignatureException e) {
                        Log.d(TAG, "verifying signature failed", e);
                        result = kTSSPKISignatureVerifySignFailure;
                    } finally {
                        // Called whenever the block after getCurrentInstance is entered, including
                        // on SignatureException, so each getCurrentInstance is paired with one
                        // finishedWithInstance.
                        PKardSDK.finishedWithInstance();
                    }
                }
            }
        } catch (InterruptedException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (locked) signatureLock.unlock();
        }
        Log.d(TAG, "verifyRecordedSignature ==> " + result);
        return result;
    }
}
