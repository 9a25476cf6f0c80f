/*
 * Encrypts and decrypts small byte arrays with RSA-OAEP under a named master key whose PEM files
 * are looked up across several dirs. encryptBytes loads the public key via readPem and X.509
 * decoding and returns Base64 text; decryptBytes loads the private key via PKCS#8 decoding and
 * undoes the Base64 first. Nothing is cached, so each call reads the key file again.
 */
package com.syratec.crypto.util;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.EncryptionException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import javax.crypto.Cipher;

/**
 * RSA-OAEP encryption under a named master key: an RSA key pair kept as PEM files
 * {@code <name>.pub} (PUBLIC KEY) and {@code <name>.key} (PKCS#8 PRIVATE KEY). The dirs are
 * searched in order and the first that holds the file wins; {@code resource://X} is the classpath
 * folder X. Ciphertext is Base64.
 */
public class AsymmetricCryptor {

    /**
     * With a 2048-bit key, OAEP with SHA-256 leaves 256 - 2*32 - 2 = 190 bytes for data; longer
     * input fails in doFinal and is reported as EncryptionException.
     */
    private final static String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private final static String RESOURCE_PREFIX = "resource://";

    public static String encryptBytes(byte[] data, String masterKeyName, Collection<String> dirs) throws EncryptionException {
        try {
            byte[] der = readPem(masterKeyName + ".pub", dirs);
            if (der == null) {
                // Thrown inside the try but of none of the caught types, so it reaches the caller
                // unwrapped and without a cause.
                throw new EncryptionException("Public key of master key '" + masterKeyName + "' not found in " + dirs, null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
            // RSA output is the modulus length, e.g. 256 bytes for a 2048-bit key, which the
            // standard encoder turns into 344 characters.
            return Base64.getEncoder().encodeToString(cipher.doFinal(data));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers Base64 errors and InvalidPathException from
            // Paths.get, which extends it.
            throw new EncryptionException("Unable to encrypt with master key '" + masterKeyName + "'", e);
        }
    }

    public static byte[] decryptBytes(String base64, String masterKeyName, Collection<String> dirs) throws DecryptionException {
        try {
            byte[] der = readPem(masterKeyName + ".key", dirs);
            if (der == null) {
                throw new DecryptionException("Private key of master key '" + masterKeyName + "' not found in " + dirs);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
            // The basic decoder rejects line breaks and other non-alphabet characters, so the text
            // must be exactly what encryptBytes returned.
            return cipher.doFinal(Base64.getDecoder().decode(base64));
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            throw new DecryptionException("Unable to decrypt with master key '" + masterKeyName + "'", e);
        }
    }

    /** Returns the DER bytes of the first PEM file found, or null when no dir holds it. */
    private static byte[] readPem(String fileName, Collection<String> dirs) throws IOException {
        for (String dir : dirs) {
            InputStream in;
            if (dir.startsWith(RESOURCE_PREFIX)) {
                in = AsymmetricCryptor.class.getClassLoader()
                        .getResourceAsStream(dir.substring(RESOURCE_PREFIX.length()) + "/" + fileName);
            } else {
                // Relative dirs resolve against the working directory; a missing file or a
                // directory yields null rather than an exception.
                Path file = Paths.get(dir, fileName);
                in = Files.isRegularFile(file) ? Files.newInputStream(file) : null;
            }
            if (in != null) {
                try (InputStream pem = in) {
                    String text = new String(pem.readAllBytes(), StandardCharsets.US_ASCII);
                    // The regex drops the BEGIN and END lines and the MIME decoder skips the line
                    // breaks left behind. A file that is found but fails to decode throws here, so
                    // later dirs are not tried.
                    return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]+-----", ""));
                }
            }
        }
        return null;
    }

}
