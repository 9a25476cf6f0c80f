package com.syratec.crypto;

public interface Encryptor {

    /** Returns the cipher output for data. */
    byte[] encrypt(byte[] data) throws EncryptionException;

}
