/*
 * Builds pooled DataSourceWrapper instances for the tests, each pool capped at two connections.
 * The MariaDB URL comes from the MARIADB_URL environment variable when it is set, and otherwise
 * the built-in default is used.
 */
package com.vallenex.common.dao;

import java.nio.file.Path;
import java.util.Properties;

/** Data sources for the tests: MariaDB at MARIADB_URL (default localhost:3306, database test, root) and SQLite files. */
public final class TestSources {

    private TestSources() {
    }

    public static DataSourceWrapper mariadb() {
        return pool(System.getenv().getOrDefault("MARIADB_URL",
                "jdbc:mariadb://localhost:3306/test?user=root&password="));
    }

    public static DataSourceWrapper sqlite(Path file) {
        return pool("jdbc:sqlite:" + file);
    }

    private static DataSourceWrapper pool(String jdbcUrl) {
        Properties properties = new Properties();
        properties.setProperty("jdbcUrl", jdbcUrl);
        properties.setProperty("maximumPoolSize", "2");
        return new DataSourceWrapper(properties);
    }
}
