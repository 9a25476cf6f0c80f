/*
 * Command-line example that drives the vault for one org. main ensures domain_settings exists with
 * the org's row, builds a provider for the org with a connection supplier, runs the command named
 * in the fourth argument and prints its result: a new id for add and rotate, the secret as UTF-8
 * text for get, or "done". The tests reuse createDomainSettings and connections to set up the same
 * database.
 */
package com.syratec.crypto.customer.vault;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

/**
 * Example that plays the calling program. Arguments: JDBC URL, org id, master key name, then one
 * of: prepare | rotate | add SECRET AAD | get ID AAD | update ID SECRET AAD | delete ID
 */
public class VaultExample {

    public static void main(String[] args) {
        try {
            // Missing or non-numeric arguments throw here and end in the catch below, which prints
            // the trace and exits with status 1.
            String url = args[0];
            long orgId = Long.parseLong(args[1]);
            String masterKeyName = args[2];
            // This connection only serves setup and is closed before the provider is built; the
            // provider opens its own through the supplier.
            try (Connection conn = DriverManager.getConnection(url)) {
                createDomainSettings(conn, orgId);
            }
            CustomerVaultProvider vault = CustomerVaultProviderFactory.create(orgId, connections(url));
            System.out.println(switch (args[3]) {
                case "prepare" -> {
                    vault.prepareDbSchema(masterKeyName);
                    yield "done";
                }
                case "rotate" -> vault.generateNewDataKey(masterKeyName);
                case "add" -> vault.addNewSecret(args[4].getBytes(UTF_8), args[5].getBytes(UTF_8));
                case "get" -> new String(vault.getSecret(Long.parseLong(args[4]), args[5].getBytes(UTF_8)), UTF_8);
                case "update" -> {
                    vault.updateSecret(Long.parseLong(args[4]), args[5].getBytes(UTF_8), args[6].getBytes(UTF_8));
                    yield "done";
                }
                case "delete" -> {
                    vault.deleteSecret(Long.parseLong(args[4]));
                    yield "done";
                }
                default -> throw new IllegalArgumentException("Unknown command " + args[3]);
            });
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Each call opens a new connection. */
    static Supplier<Connection> connections(String url) {
        // Supplier.get cannot throw SQLException, so a failed connect surfaces as an unchecked
        // IllegalStateException wrapping it.
        return () -> {
            try {
                return DriverManager.getConnection(url);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    /** Runs the domain_settings SQL file and inserts the org's row when missing. */
    static void createDomainSettings(Connection conn, long orgId) throws IOException, SQLException {
        try (InputStream sql = VaultExample.class.getResourceAsStream("/domain_settings.sql");
             Statement stmt = conn.createStatement()) {
            // The script runs on every call, twice per test setup, so it must succeed when the
            // table already exists.
            stmt.executeUpdate(new String(sql.readAllBytes(), UTF_8));
        }
        // INSERT IGNORE skips the row on a duplicate key instead of failing, so repeat runs for
        // the same org do no harm.
        try (PreparedStatement stmt = conn.prepareStatement("INSERT IGNORE INTO domain_settings (id) VALUES (?)")) {
            stmt.setLong(1, orgId);
            stmt.executeUpdate();
        }
    }

}
