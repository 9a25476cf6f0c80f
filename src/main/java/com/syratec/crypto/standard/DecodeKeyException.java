/*
 * Thrown when raw key bytes cannot be turned into a key object.
 */
package com.syratec.crypto.standard;

public class DecodeKeyException extends Exception {

    public DecodeKeyException(String message, Throwable cause) {
        super(message, cause);
    }

}
