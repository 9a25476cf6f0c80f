/*
 * Checked exception for failing to set up a Decryptor, with its cause.
 */
package com.syratec.crypto;

public class DecryptorFactoryException extends Exception {

    public DecryptorFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

}
