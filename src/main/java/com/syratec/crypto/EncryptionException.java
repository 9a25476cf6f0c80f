/*
 * Checked exception for a failed encryption; its one constructor takes message and cause.
 */
package com.syratec.crypto;

public class EncryptionException extends Exception {

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }

}
