/*
 * Builds encryptors and decryptors over javax.crypto.Cipher from one symmetric key. The Builder
 * starts the transformation as the bare algorithm name, lets transformation() replace it with
 * algorithm/mode/padding, and build() wraps the raw key bytes in a SecretKeySpec. getEncryptor and
 * getDecryptor each run initCipher, so every returned Encryptor or Decryptor holds its own Cipher,
 * already set up with key, parameters and aad, and only calls doFinal on it.
 */
package com.syratec.crypto.standard;

import com.syratec.crypto.CryptoFactory;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.Decryptor;
import com.syratec.crypto.DecryptorFactoryException;
import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.Encryptor;
import com.syratec.crypto.EncryptorFactoryException;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption through javax.crypto.Cipher with one secret key, transformation,
 * parameter spec and optional aad; each encryptor or decryptor gets a freshly initialised Cipher.
 */
public class SecretCryptoFactory implements CryptoFactory {

    private final SecretKey key;
    private final String transformation;
    /**
     * Passed to Cipher.init unchanged, null included; for modes with an IV a decryptor only undoes
     * an encryptor built with the same spec.
     */
    private final AlgorithmParameterSpec parameterSpec;
    /**
     * Held as the array the builder received, not copied; null skips updateAAD. A decryptor must
     * use the same aad as the encryptor, or the GCM tag check fails.
     */
    private final byte[] aad;

    private SecretCryptoFactory(SecretKey key, String transformation, AlgorithmParameterSpec parameterSpec, byte[] aad) {
        this.key = key;
        this.transformation = transformation;
        this.parameterSpec = parameterSpec;
        this.aad = aad;
    }

    public static Builder builder(DefaultAlgorithm algorithm, byte[] key) {
        return new Builder(algorithm, key);
    }

    @Override
    public Encryptor getEncryptor() throws EncryptorFactoryException {
        try {
            // Setup errors such as an unknown transformation, a key of the wrong size or
            // unsuitable parameters surface here as EncryptorFactoryException; errors while
            // encrypting come later from the lambda.
            Cipher cipher = initCipher(Cipher.ENCRYPT_MODE);
            // The lambda captures this one Cipher and encrypts the whole array in a single
            // doFinal; with GCM the tag is appended to the ciphertext.
            return data -> {
                try {
                    return cipher.doFinal(data);
                } catch (GeneralSecurityException e) {
                    throw new EncryptionException("Unable to encrypt with " + transformation, e);
                }
            };
        } catch (GeneralSecurityException e) {
            throw new EncryptorFactoryException("Unable to set up " + transformation + " encryption", e);
        }
    }

    @Override
    public Decryptor getDecryptor() throws DecryptorFactoryException {
        try {
            Cipher cipher = initCipher(Cipher.DECRYPT_MODE);
            return data -> {
                try {
                    return cipher.doFinal(data);
                } catch (GeneralSecurityException e) {  // includes a failed GCM tag check
                    throw new DecryptionException("Unable to decrypt with " + transformation, e);
                }
            };
        } catch (GeneralSecurityException e) {
            throw new DecryptorFactoryException("Unable to set up " + transformation + " decryption", e);
        }
    }

    /**
     * Order matters: init comes first, and updateAAD must follow init and precede any data, which
     * holds because the returned lambdas only call doFinal afterwards.
     */
    private Cipher initCipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, parameterSpec);
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher;
    }

    public static class Builder {
        private final DefaultAlgorithm algorithm;
        private final byte[] key;
        private String transformation;
        private AlgorithmParameterSpec parameterSpec;
        private byte[] aad;

        private Builder(DefaultAlgorithm algorithm, byte[] key) {
            this.algorithm = algorithm;
            this.key = key;
            // Without a call to transformation(), this stays the bare name, e.g. "AES", and the
            // provider applies its default mode and padding.
            this.transformation = algorithm.name();
        }

        public Builder transformation(DefaultMode mode, DefaultPadding padding) {
            // GCM pads nothing (the JCE refuses GCM with PKCS5Padding), so it is given NoPadding.
            String jcePadding = mode == DefaultMode.GCM ? "NoPadding" : padding.jceName;
            // Example: transformation(GCM, PKCS5_PADDING) gives "AES/GCM/NoPadding"; each call
            // overwrites the previous setting.
            this.transformation = algorithm.name() + "/" + mode.name() + "/" + jcePadding;
            return this;
        }

        public Builder parameterSpec(AlgorithmParameterSpec parameterSpec) {
            this.parameterSpec = parameterSpec;
            return this;
        }

        /** A null aad means no aad. */
        public Builder aad(byte[] aad) {
            this.aad = aad;
            return this;
        }

        public CryptoFactory build() throws DecodeKeyException {
            try {
                // SecretKeySpec does not check key length, so a wrong-sized AES key passes here
                // and only fails in Cipher.init, reported as a factory exception.
                return new SecretCryptoFactory(new SecretKeySpec(key, algorithm.name()), transformation, parameterSpec, aad);
            } catch (IllegalArgumentException e) {  // null or empty key
                throw new DecodeKeyException("Unable to decode " + algorithm + " key", e);
            }
        }
    }

}
