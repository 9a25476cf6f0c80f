package com.syratec.crypto.customer.vault;

/**
 * An org's secret vault: secrets are encrypted with the org's current data key, which is itself
 * stored encrypted under a named master key. Every operation is bound to the provider's org.
 */
public interface CustomerVaultProvider {

    void prepareDbSchema(String masterKeyName) throws VaultException;

    long generateNewDataKey(String masterKeyName) throws VaultException;

    byte[] getSecret(long secretId, byte[] aad) throws VaultException;

    long addNewSecret(byte[] secret, byte[] aad) throws VaultException;

    void updateSecret(long secretId, byte[] newSecret, byte[] aad) throws VaultException;

    void deleteSecret(long secretId) throws VaultException;

}
