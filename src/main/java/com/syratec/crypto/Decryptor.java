/*
 * Decrypts one whole byte array and reports any failure as DecryptionException.
 */
package com.syratec.crypto;

public interface Decryptor {

    byte[] decrypt(byte[] data) throws DecryptionException;

}
