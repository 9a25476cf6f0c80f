/*
 * Checked exception for a failed vault operation, with or without an underlying cause.
 */
package com.syratec.crypto.customer.vault;

public class VaultException extends Exception {

    public VaultException(String message) {
        super(message);
    }

    public VaultException(String message, Throwable cause) {
        super(message, cause);
    }

}
