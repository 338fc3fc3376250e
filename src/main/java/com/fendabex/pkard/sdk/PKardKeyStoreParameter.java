/*
 * KeyStore protection parameter that carries an int bit set of flags, built through the nested
 * Builder. FLAG_ENCRYPTED is bit 1, and FLAG_NONE means no bits are set.
 */
package com.fendabex.pkard.sdk;

import android.content.Context;

import java.security.KeyStore;

public final class PKardKeyStoreParameter implements KeyStore.ProtectionParameter {
    public static final int FLAG_ENCRYPTED = 1;
    public static final int FLAG_NONE = 0;
    private int flags;

    private PKardKeyStoreParameter(int flags) {
        this.flags = flags;
    }

    public static final class Builder {
        private int flags;

        /**
         * The context is only checked for null and is never stored.
         */
        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context == null");
            }
        }

        public PKardKeyStoreParameter build() {
            return new PKardKeyStoreParameter(this.flags);
        }

        /**
         * Sets or clears only the encryption bit and leaves other bits alone, so repeating a call
         * changes nothing.
         */
        public Builder setEncryptionRequired(boolean required) {
            if (required) {
                this.flags |= FLAG_ENCRYPTED;
            } else {
                this.flags &= ~FLAG_ENCRYPTED;
            }
            return this;
        }
    }

    public int getFlags() {
        return this.flags;
    }

    public boolean isEncryptionRequired() {
        return (this.flags & FLAG_ENCRYPTED) != 0;
    }
}
