/*
 * Checked exception for failing to set up an Encryptor, with its cause.
 */
package com.syratec.crypto;

public class EncryptorFactoryException extends Exception {

    public EncryptorFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

}
