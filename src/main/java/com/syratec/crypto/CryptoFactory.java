package com.syratec.crypto;

/**
 * Gives an encryptor and a decryptor set up with one key, transformation and parameters.
 */
public interface CryptoFactory {

    Encryptor getEncryptor() throws EncryptorFactoryException;

    Decryptor getDecryptor() throws DecryptorFactoryException;

}
