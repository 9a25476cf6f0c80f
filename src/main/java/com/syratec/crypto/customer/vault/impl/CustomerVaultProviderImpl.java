/*
 * Stores per-organisation secrets in SQL tables using envelope encryption: each secret is sealed
 * with AES-GCM under a random data key, and the data key is stored only in encrypted form under a
 * named master key. The organisation's domain_settings row points at its current data key. Adding
 * or updating a secret uses that key, while reading uses whichever key the secret row references,
 * so generateNewDataKey can rotate keys and older secrets stay readable. prepareDbSchema must run
 * first to create the tables, add the pointer column and create an initial data key. Each public
 * operation obtains its own connection from the supplier and closes it when done.
 */
package com.syratec.crypto.customer.vault.impl;

import com.syratec.crypto.CryptoFactory;
import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.DecryptorFactoryException;
import com.syratec.crypto.EncryptionException;
import com.syratec.crypto.EncryptorFactoryException;
import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.crypto.standard.DecodeKeyException;
import com.syratec.crypto.standard.DefaultAlgorithm;
import com.syratec.crypto.standard.DefaultMode;
import com.syratec.crypto.standard.DefaultPadding;
import com.syratec.crypto.standard.SecretCryptoFactory;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves a single organisation: every query filters or writes by orgId, and the
 * instance keeps no other mutable state.
 */
public class CustomerVaultProviderImpl implements CustomerVaultProvider {

    private final static Logger LOG = LoggerFactory.getLogger(CustomerVaultProviderImpl.class.getName());

    /**
     * AES data key length in bits, read once at class load; Integer.getInteger falls back to 256
     * when the property is missing or not a valid integer.
     */
    private final static int DATA_KEY_SIZE = Integer.getInteger(
            "five9.crypto.customer.vault.datakeySize",
            256  // Length of AES key in bits
    );

    /**
     * Nonce length written in front of every stored ciphertext; decryptSecret splits stored data
     * at exactly this many bytes, so changing the value breaks decryption of secrets stored under
     * the old value.
     */
    private final static int NONCE_LENGTH_BYTES = Integer.getInteger(
            "five9.crypto.customer.vault.nonceLengthBytes",
            12  // 12 bytes is recommended nonce length for AES GCM/CCM
    );

    /**
     * Used for both encryption and decryption, so it has to match the value in force when a secret
     * was stored.
     */
    private final static int GCM_TAG_LENGTH_BITS = Integer.getInteger(
            "five9.crypto.customer.vault.gcmTagLengthBits",
            128  // Bit length of the authentication tag
    );

    /**
     * The split regex also strips whitespace around each comma, so "a , b" yields [a, b], but
     * spaces at the very start or end of the whole value are kept.
     */
    private final static Collection<String> MASTER_KEY_DIRS = Arrays.asList(System.getProperty(
            "five9.crypto.customer.vault.masterKeyDirs",
            "/home/five9inf/ssl,/etc/vcc/ssl,/home/five9inf/vcc/ssl,resource://master-keys"
    ).split("\\s*,\\s*"));

    /**
     * Matched against domain_settings.id and data_key.domain_fk in every statement.
     */
    private final long orgId;

    /**
     * Called once per operation, and each returned connection is closed by try-with-resources, so
     * it must hand out a connection the caller may close.
     */
    private final Supplier<Connection> connectionProvider;

    /**
     * Pairs the id of the data key used with the Base64 ciphertext, so both are stored together
     * and the secret can later be decrypted with that same key.
     */
    static class EncryptedSecretInfo {
        final long dataKeyId;
        final String encryptedSecret;
        EncryptedSecretInfo(long dataKeyId, String encryptedSecret) {
            this.dataKeyId = dataKeyId;
            this.encryptedSecret = encryptedSecret;
        }
    }

    public CustomerVaultProviderImpl(long orgId, Supplier<Connection> connectionProvider) {
        this.orgId = orgId;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Can run repeatedly: the CREATE TABLE IF NOT EXISTS statements and the column check make
     * later runs no-ops, and the initial data key is created only on the run that adds the column.
     */
    @Override
    public void prepareDbSchema(String masterKeyName) throws VaultException {
        LOG.debug("prepareDbSchema, orgId={}", orgId);

        try (Connection conn = connectionProvider.get()) {
            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS data_key (" +
                        "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                        "domain_fk BIGINT(20) NOT NULL," +
                        "key_ciphertext TEXT NOT NULL," +
                        "master_key_name VARCHAR(255) NOT NULL," +
                    "PRIMARY KEY (id)," +
                    "KEY domain_fk (domain_fk)" +
                ")");

                stmt.executeUpdate("CREATE TABLE IF NOT EXISTS secret_vault (" +
                        "id BIGINT(20) NOT NULL AUTO_INCREMENT," +
                        "ciphertext LONGTEXT NOT NULL," +
                        "data_key_fk BIGINT NOT NULL," +
                        "PRIMARY KEY (id)," +
                        "KEY data_key_fk (data_key_fk)" +
                ")");

                // The check is scoped to the connection's current catalog, so a domain_settings
                // table in another schema does not count.
                boolean hasColumn;
                try (ResultSet rs = stmt.executeQuery(
                        "SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE " +
                        "table_name='domain_settings' AND " +
                        "table_schema='"+conn.getCatalog()+"' AND " +
                        "column_name='data_key_fk'"
                )) {
                    hasColumn = rs.next();
                }

                if (!hasColumn) {
                    stmt.executeUpdate("ALTER TABLE domain_settings ADD COLUMN data_key_fk BIGINT(20) DEFAULT NULL");

                    // generateNewDataKey takes a second connection from the supplier while this
                    // one is still open, so the supplier must be able to provide two at once.
                    long dataKeyId = generateNewDataKey(masterKeyName);  // this method requires the table domain_settings to be upgraded

                    stmt.executeUpdate("UPDATE domain_settings SET data_key_fk=" + dataKeyId + " WHERE id=" + orgId);
                }
            }
        } catch (SQLException e) {
            String error = "Exception when creating tables for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    /**
     * Rotates the organisation's current data key: generates a fresh AES key, encrypts it under
     * masterKeyName, inserts it into data_key, then points domain_settings.data_key_fk at the new
     * id. Existing secrets keep referencing their old key rows, which this method does not remove.
     */
    @Override
    public long generateNewDataKey(String masterKeyName) throws VaultException {
        LOG.debug("generateNewDataKey, orgId={}, masterKeyName={}", orgId, masterKeyName);
        try {
            byte[] dataKey = generateAESKey();
            String encryptedDataKey = encryptDataKey(dataKey, masterKeyName);
            long dataKeyId;
            try (Connection conn = connectionProvider.get()) {
                try (PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO data_key (domain_fk, key_ciphertext, master_key_name) VALUES (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                    stmt.setLong(1, orgId);
                    stmt.setString(2, encryptedDataKey);
                    stmt.setString(3, masterKeyName);
                    stmt.executeUpdate();
                    // The auto-increment id is what secrets and domain_settings reference, so a
                    // missing generated key aborts the operation.
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            dataKeyId = rs.getLong(1);
                        } else {
                            throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                        }
                    }
                }
                LOG.debug("New data key has been successfully generated for org {}, master key is '{}', id is {}", orgId, masterKeyName, dataKeyId);
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("UPDATE domain_settings SET data_key_fk=" + dataKeyId + " WHERE id=" + orgId);
                }
            }
            return dataKeyId;
        } catch (Exception e) {
            String error = "Exception when generating data key for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    /**
     * The join and the domain_fk filter return no row when the secret belongs to another
     * organisation, which is reported the same way as a missing secret. The aad must equal the one
     * given when the secret was stored, or GCM authentication makes decryption fail.
     */
    @Override
    public byte[] getSecret(long secretId, byte[] aad) throws VaultException {
        LOG.debug("getSecret, orgId={}, secretId={}, aad={}", orgId, secretId, Arrays.toString(aad));
        String q = "SELECT dk.key_ciphertext, dk.master_key_name, sv.ciphertext " +
                "FROM data_key dk " +
                "INNER JOIN secret_vault sv ON sv.data_key_fk=dk.id " +
                "WHERE sv.id=" + secretId + " AND " +
                "dk.domain_fk=" + orgId;
        try {
            String encryptedDataKey, masterKeyName, encryptedSecret;
            try (Connection conn = connectionProvider.get()) {
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(q)) {
                        if (rs.next()) {
                            encryptedDataKey = rs.getString(1);
                            masterKeyName = rs.getString(2);
                            encryptedSecret = rs.getString(3);
                        } else {
                            throw new VaultException("Unable to find data key or secret in the vault with secretId " + secretId + " for org " + orgId);
                        }
                    }
                }
            }
            // The data key is decrypted with the master key recorded on its own row, so secrets
            // under older data keys or master keys still open after rotation.
            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);
            return decryptSecret(encryptedSecret, dataKey, aad);
        } catch (Exception e) {
            String error = "Exception when encrypting secret for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    /**
     * Encrypts with the current data key and inserts a new row, returning the generated id that
     * later reads, updates and deletes use.
     */
    @Override
    public long addNewSecret(byte[] secret, byte[] aad) throws VaultException {
        LOG.debug("addNewSecret, orgId={}, aad={}", orgId, Arrays.toString(aad));
        // Runs before a connection is opened; its VaultException, for example when no current key
        // has been set, propagates as is, because only SQLException is caught below.
        EncryptedSecretInfo esi = encryptSecret(secret, aad);
        long secretId;
        try (Connection conn = connectionProvider.get()) {
            try (PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO secret_vault (ciphertext, data_key_fk) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
                stmt.setString(1, esi.encryptedSecret);
                stmt.setLong(2, esi.dataKeyId);
                stmt.executeUpdate();
                try (ResultSet rs = stmt.getGeneratedKeys()) {
                    if (rs.next()) {
                        secretId = rs.getLong(1);
                        LOG.debug("New secret has been successfully added to the vault for org {}, data key id is '{}', id is {}", orgId, esi.dataKeyId, secretId);
                    } else {
                        throw new VaultException("Unable to get primary key (autoincrement) for just inserted row");
                    }
                }
            }
        } catch (SQLException e) {
            String error = "Exception when adding new secret to the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        return secretId;
    }

    @Override
    public void updateSecret(long secretId, byte[] newSecret, byte[] aad) throws VaultException {
        LOG.debug("updateSecret, orgId={}, secretId={}", orgId, secretId);
        // Always encrypts with the current data key, so an update also moves the secret off an
        // older key by rewriting data_key_fk.
        EncryptedSecretInfo esi = encryptSecret(newSecret, aad);
        try (Connection conn = connectionProvider.get()) {
            // The subquery requires the secret's existing key to belong to this organisation; zero
            // updated rows means the id is unknown or owned by another org.
            try (PreparedStatement stmt = conn.prepareStatement("UPDATE secret_vault SET ciphertext=?, data_key_fk=? WHERE id=? " +
                    "AND data_key_fk IN (SELECT id FROM data_key WHERE domain_fk=?)")) {
                stmt.setString(1, esi.encryptedSecret);
                stmt.setLong(2, esi.dataKeyId);
                stmt.setLong(3, secretId);
                stmt.setLong(4, orgId);
                if (stmt.executeUpdate() == 0) {
                    throw new VaultException("Unable to find secret in the vault with secretId " + secretId + " for org " + orgId);
                }
            }
        } catch (SQLException e) {
            String error = "Exception when updating secret in the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        LOG.debug("Secret has been successfully updated in the vault for org {}, data key id is '{}', id is {}", orgId, esi.dataKeyId, secretId);
    }

    /**
     * Only the secret row is removed; the data_key row it used is left in place.
     */
    @Override
    public void deleteSecret(long secretId) throws VaultException {
        LOG.debug("deleteSecret, orgId={}, secretId={}", orgId, secretId);
        try (Connection conn = connectionProvider.get()) {
            try (Statement stmt = conn.createStatement()) {
                // The join restricts the delete to secrets whose data key belongs to this
                // organisation, so a zero count covers both unknown ids and other orgs' secrets.
                if (stmt.executeUpdate(
                        "DELETE sv FROM secret_vault sv " +
                        "INNER JOIN data_key dk ON dk.id=sv.data_key_fk " +
                        "WHERE sv.id=" + secretId + " AND " +
                        "dk.domain_fk=" + orgId
                ) == 0) {
                    throw new VaultException("Unable to find secret in the vault with secretId " + secretId + " for org " + orgId);
                }
            }
        } catch (SQLException e) {
            String error = "Exception when deleting secret with id " + secretId + " in the vault for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
        LOG.debug("Secret has been successfully deleted in the vault for org {}", orgId);
    }

    /**
     * Returns the raw key bytes, for example 32 bytes for the default 256-bit size.
     */
    byte[] generateAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(DATA_KEY_SIZE, new SecureRandom());
        return keyGen.generateKey().getEncoded();
    }

    /**
     * Fresh random nonce for every encryption, since GCM must never reuse a nonce with the same
     * key.
     */
    byte[] generateNonce() {
        byte[] nonce = new byte[NONCE_LENGTH_BYTES];
        new SecureRandom().nextBytes(nonce);
        return nonce;
    }

    /**
     * Looks up the org's current key through domain_settings.data_key_fk, decrypts it with its
     * master key, then seals the secret. Any failure, including having no current key, becomes a
     * VaultException.
     */
    private EncryptedSecretInfo encryptSecret(byte[] secret, byte[] aad) throws VaultException {
        String q = "SELECT dk.id, dk.key_ciphertext, dk.master_key_name " +
                "FROM data_key dk " +
                "INNER JOIN domain_settings ds ON ds.data_key_fk=dk.id " +
                "WHERE ds.id=" + orgId;
        try {
            long dataKeyId;
            String encryptedDataKey, masterKeyName;
            try (Connection conn = connectionProvider.get()) {
                try (Statement stmt = conn.createStatement()) {
                    try (ResultSet rs = stmt.executeQuery(q)) {
                        if (rs.next()) {
                            dataKeyId = rs.getLong(1);
                            encryptedDataKey = rs.getString(2);
                            masterKeyName = rs.getString(3);
                        } else {
                            throw new VaultException("Unable to find current data key for org " + orgId);
                        }
                    }
                }
            }
            byte[] dataKey = decryptDataKey(encryptedDataKey, masterKeyName);
            return new EncryptedSecretInfo(dataKeyId, encryptSecret(secret, dataKey, aad));
        } catch (Exception e) {
            String error = "Exception when encrypting secret for org " + orgId;
            LOG.error(error, e);
            throw new VaultException(error, e);
        }
    }

    // Returns Base64 String
    private String encryptSecret(byte[] secret, byte[] dataKey, byte[] aad) throws DecodeKeyException, EncryptionException, EncryptorFactoryException {
        // Stored layout is the nonce followed by the encryptor's output, Base64 encoded. With the
        // defaults, if GCM output for a 10-byte secret carries a 16-byte tag, that gives 26 bytes,
        // then 38 with the nonce, and 52 Base64 characters.
        byte[] nonce = generateNonce();
        CryptoFactory factory = SecretCryptoFactory.builder(DefaultAlgorithm.AES, dataKey)
                .transformation(DefaultMode.GCM, DefaultPadding.PKCS5_PADDING)
                .parameterSpec(new GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
                .aad(aad)
                .build();
        byte[] encryptedBytes = factory.getEncryptor().encrypt(secret);
        // copyOf zero-pads to the full length, and the ciphertext then overwrites everything after
        // the nonce.
        byte[] result = Arrays.copyOf(nonce, nonce.length + encryptedBytes.length);
        System.arraycopy(encryptedBytes, 0, result, nonce.length, encryptedBytes.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * Reverses encryptSecret: Base64-decodes, takes the first NONCE_LENGTH_BYTES as the GCM nonce,
     * and decrypts the rest with the same tag length and aad.
     */
    private static byte[] decryptSecret(String encryptedSecret, byte[] dataKey, byte[] aad) throws DecodeKeyException, DecryptionException, DecryptorFactoryException {
        byte[] encrypted = Base64.getDecoder().decode(encryptedSecret);
        // Input of exactly NONCE_LENGTH_BYTES passes this check and leaves an empty remainder,
        // which is still handed to the decryptor.
        if (encrypted.length < NONCE_LENGTH_BYTES) {
            throw new DecryptionException("Encrypted data too short (must be at least " + NONCE_LENGTH_BYTES + " bytes)");
        }
        byte[] nonce = Arrays.copyOf(encrypted, NONCE_LENGTH_BYTES);
        byte[] rest = Arrays.copyOfRange(encrypted, nonce.length, encrypted.length);
        // Drops the reference to the combined buffer once nonce and ciphertext have been copied
        // out.
        encrypted = null;
        CryptoFactory factory = SecretCryptoFactory.builder(DefaultAlgorithm.AES, dataKey)
                .transformation(DefaultMode.GCM, DefaultPadding.PKCS5_PADDING)
                .parameterSpec(new GCMParameterSpec(GCM_TAG_LENGTH_BITS, nonce))
                .aad(aad)
                .build();
        return factory.getDecryptor().decrypt(rest);
    }

    /**
     * The returned string is what data_key.key_ciphertext stores; AsymmetricCryptor receives the
     * master key name and the MASTER_KEY_DIRS locations.
     */
    private static String encryptDataKey(byte[] dataKey, String masterKeyName) throws EncryptionException {
        return AsymmetricCryptor.encryptBytes(dataKey, masterKeyName, MASTER_KEY_DIRS);
    }

    /**
     * Needs the same master key name that was recorded when the data key was stored.
     */
    private static byte[] decryptDataKey(String encryptedKey, String masterKeyName) throws DecryptionException {
        return AsymmetricCryptor.decryptBytes(encryptedKey, masterKeyName, MASTER_KEY_DIRS);
    }

}
