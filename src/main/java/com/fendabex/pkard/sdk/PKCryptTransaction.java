/*
 * Carries one private-key request to the card service and its answer back, serialized through
 * Parcel. The two Parcel paths write and read the same fields in the same order, so adding a field
 * means changing both at the same place. The length fields travel apart from the arrays and are
 * never checked against them.
 */
package com.fendabex.pkard.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One private-key operation sent to the card service: mode 0 works on clearText (private-key
 * operation), mode 1 decrypts cipherText. The service echoes serialNo and fills the output and
 * the error fields.
 */
public class PKCryptTransaction implements Parcelable {
    public int serialNo;
    public int mode;
    public int clearTextLength;
    public int cipherTextLength;
    public int errorCode;
    public String clientAuth;
    /**
     * Kept when the caller sets no alias.
     */
    public String keyAlias = "DNE";
    public String errorMessage;
    public byte[] clearText;
    public byte[] cipherText;

    public PKCryptTransaction() {
    }

    /**
     * Arrays written as null come back as null, since createByteArray returns null for them.
     */
    protected PKCryptTransaction(Parcel in) {
        serialNo = in.readInt();
        mode = in.readInt();
        clearTextLength = in.readInt();
        cipherTextLength = in.readInt();
        errorCode = in.readInt();
        clientAuth = in.readString();
        keyAlias = in.readString();
        errorMessage = in.readString();
        clearText = in.createByteArray();
        cipherText = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(serialNo);
        out.writeInt(mode);
        out.writeInt(clearTextLength);
        out.writeInt(cipherTextLength);
        out.writeInt(errorCode);
        out.writeString(clientAuth);
        out.writeString(keyAlias);
        out.writeString(errorMessage);
        out.writeByteArray(clearText);
        out.writeByteArray(cipherText);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents are reported.
        return 0;
    }

    public static final Creator<PKCryptTransaction> CREATOR = new Creator<PKCryptTransaction>() {
        @Override
        public PKCryptTransaction createFromParcel(Parcel in) {
            return new PKCryptTransaction(in);
        }

        @Override
        public PKCryptTransaction[] newArray(int size) {
            return new PKCryptTransaction[size];
        }
    };
}
