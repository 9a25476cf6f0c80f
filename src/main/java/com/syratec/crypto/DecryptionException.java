/*
 * Checked exception for a failed decryption, with or without an underlying cause.
 */
package com.syratec.crypto;

public class DecryptionException extends Exception {

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

}
