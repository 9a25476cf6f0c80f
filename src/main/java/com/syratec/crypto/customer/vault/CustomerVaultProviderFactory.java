/*
 * Builds a CustomerVaultProvider for one organisation by handing the org id and connection
 * supplier to CustomerVaultProviderImpl.
 */
package com.syratec.crypto.customer.vault;

import com.syratec.crypto.customer.vault.impl.CustomerVaultProviderImpl;

import java.sql.Connection;
import java.util.function.Supplier;

public class CustomerVaultProviderFactory {

    public static CustomerVaultProvider create(long orgId, Supplier<Connection> connectionProvider) {
        return new CustomerVaultProviderImpl(orgId, connectionProvider);
    }

}
