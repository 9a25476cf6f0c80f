/*
 * Integration tests for the vault provider against a live database, reached through one JDBC URL
 * both by the providers and by the sql helper that inspects tables directly. Each test starts from
 * dropped tables, domain_settings rows for two orgs and a call to org1.prepareDbSchema, then
 * checks data key setup and rotation, secret round trips with aad, isolation between orgs, the
 * stored value's layout, and failure as VaultException on bad input.
 */
package com.syratec.crypto.customer.vault;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomerVaultProviderTest {

    static final String URL = System.getenv().getOrDefault("VAULT_JDBC_URL",
            "jdbc:mariadb://127.0.0.1:3307/vault?user=vault&password=vault");
    static final String MASTER_KEY = "test-master";  // src/test/resources/master-keys

    /**
     * JUnit builds a new test instance per test method, so both providers are made afresh each
     * time; their suppliers open a new connection on each call.
     */
    final CustomerVaultProvider org1 = CustomerVaultProviderFactory.create(1, VaultExample.connections(URL));
    final CustomerVaultProvider org2 = CustomerVaultProviderFactory.create(2, VaultExample.connections(URL));

    @BeforeEach
    void cleanDatabase() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL); Statement stmt = conn.createStatement()) {
            // Only domain_settings is rebuilt; data_key and secret_vault must be created by
            // prepareDbSchema, which every test calls first.
            stmt.executeUpdate("DROP TABLE IF EXISTS secret_vault, data_key, domain_settings");
            VaultExample.createDomainSettings(conn, 1);
            VaultExample.createDomainSettings(conn, 2);
        }
    }

    /** Runs sql with params; returns the first column of the first row, if any. */
    static String sql(String sql, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(URL); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            // Parameters are bound from index 1. execute() is false for updates, so UPDATE calls
            // yield null; for queries the first column is read as text, so COUNT(*) comes back as
            // "1".
            if (!stmt.execute()) {
                return null;
            }
            try (ResultSet rs = stmt.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static byte[] b(String s) {
        return s.getBytes(UTF_8);
    }

    @Test
    void prepareDbSchemaGivesTheOrgOneKeyUnderTheMasterKey() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        String keyId = sql("SELECT data_key_fk FROM domain_settings WHERE id=1");
        assertEquals(MASTER_KEY, sql("SELECT master_key_name FROM data_key WHERE id=? AND domain_fk=1", keyId));
        // A second call must not add another data key: the count stays at 1.
        org1.prepareDbSchema(MASTER_KEY);
        assertEquals("1", sql("SELECT COUNT(*) FROM data_key"));
    }

    @Test
    void generateNewDataKeyBecomesCurrentAndOlderSecretsStillRead() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        String firstKeyId = sql("SELECT data_key_fk FROM domain_settings WHERE id=1");
        long before = org1.addNewSecret(b("old"), b("aad"));
        // Converted to text to compare with strings from sql; the new id must differ from the
        // first and become the org's current key.
        String keyId = String.valueOf(org1.generateNewDataKey(MASTER_KEY));
        assertNotEquals(firstKeyId, keyId);
        assertEquals(keyId, sql("SELECT data_key_fk FROM domain_settings WHERE id=1"));
        // The secret stored before rotation still decrypts, so the old key stays usable.
        assertArrayEquals(b("old"), org1.getSecret(before, b("aad")));
        long after = org1.addNewSecret(b("new"), b("aad"));
        assertEquals(keyId, sql("SELECT data_key_fk FROM secret_vault WHERE id=?", after));
    }

    @Test
    void addedSecretsReadBackWithTheirAad() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        byte[] binary = {0, -1, 7, -128};
        long first = org1.addNewSecret(b("password"), b("first"));
        // A null aad is accepted on write and read; the bytes include 0 and negative values, so
        // binary data must come back unchanged.
        long second = org1.addNewSecret(binary, null);
        assertArrayEquals(b("password"), org1.getSecret(first, b("first")));
        assertArrayEquals(binary, org1.getSecret(second, null));
    }

    @Test
    void updateSecretReplacesTheValue() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        long id = org1.addNewSecret(b("old"), b("aad"));
        org1.updateSecret(id, b("new"), b("aad2"));
        assertArrayEquals(b("new"), org1.getSecret(id, b("aad2")));
    }

    @Test
    void deletedSecretNoLongerReads() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        long id = org1.addNewSecret(b("secret"), b("aad"));
        org1.deleteSecret(id);
        assertThrows(VaultException.class, () -> org1.getSecret(id, b("aad")));
    }

    @Test
    void anotherOrgCannotReadChangeOrDeleteTheSecret() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        // org2 gets its own data key so that the failures below come from the secret belonging to
        // org1, not from org2 lacking a key.
        org2.generateNewDataKey(MASTER_KEY);
        long id = org1.addNewSecret(b("mine"), b("aad"));
        assertThrows(VaultException.class, () -> org2.getSecret(id, b("aad")));
        assertThrows(VaultException.class, () -> org2.updateSecret(id, b("theirs"), b("aad")));
        assertThrows(VaultException.class, () -> org2.deleteSecret(id));
        // org1's secret is still intact after org2's failed update and delete.
        assertArrayEquals(b("mine"), org1.getSecret(id, b("aad")));
    }

    @Test
    void storedValueIsNonceCiphertextAndTagWithAFreshNonce() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        String first = sql("SELECT ciphertext FROM secret_vault WHERE id=?", org1.addNewSecret(b("12345"), b("aad")));
        String second = sql("SELECT ciphertext FROM secret_vault WHERE id=?", org1.addNewSecret(b("12345"), b("aad")));
        // 44 Base64 characters encode 31 to 33 bytes; a 12-byte nonce, the 5 bytes of "12345" and
        // a 16-byte tag make 33 bytes, 11 groups of three, which encode to 44 characters with no
        // padding.
        assertEquals(44, first.length());
        // The same plaintext and aad stored twice must differ, which needs a fresh nonce per
        // secret.
        assertNotEquals(first, second);
    }

    @Test
    void readingFailsForWrongAadAlteredOrShortValueAndUnknownId() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        long id = org1.addNewSecret(b("secret"), b("aad"));
        assertThrows(VaultException.class, () -> org1.getSecret(id, b("other")));
        assertThrows(VaultException.class, () -> org1.getSecret(id + 1, b("aad")));

        byte[] stored = Base64.getDecoder().decode(sql("SELECT ciphertext FROM secret_vault WHERE id=?", id));
        // Flipping the lowest bit of the last byte alters the tag, so the tag check must fail.
        stored[stored.length - 1] ^= 1;
        sql("UPDATE secret_vault SET ciphertext=? WHERE id=?", Base64.getEncoder().encodeToString(stored), id);
        assertThrows(VaultException.class, () -> org1.getSecret(id, b("aad")));

        // Eleven zero bytes are shorter than a 12-byte nonce; the read must still fail as
        // VaultException, since assertThrows rejects any other exception type.
        sql("UPDATE secret_vault SET ciphertext=? WHERE id=?", Base64.getEncoder().encodeToString(new byte[11]), id);
        assertThrows(VaultException.class, () -> org1.getSecret(id, b("aad")));
    }

    @Test
    void addNewSecretFailsForAnOrgWithoutDataKey() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        // org2 has a domain_settings row but never got a data key.
        assertThrows(VaultException.class, () -> org2.addNewSecret(b("secret"), b("aad")));
    }

    @Test
    void generateNewDataKeyUnderAnUnknownMasterKeyFailsAndStoresNothing() throws Exception {
        org1.prepareDbSchema(MASTER_KEY);
        assertThrows(VaultException.class, () -> org1.generateNewDataKey("no-such-key"));
        // The count stays 1, so the failed rotation left no data_key row behind.
        assertEquals("1", sql("SELECT COUNT(*) FROM data_key"));
    }

}
