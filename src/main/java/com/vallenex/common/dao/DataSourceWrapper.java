/*
 * Builds either a HikariCP pool or an HTTP-backed runner from one Properties object, choosing by
 * whether webApiUrl is set, and hands out a QueryRunner over whichever it built. The pool field
 * doubles as the mode flag: a null pool means WebAPI. In that mode getConnection throws and the
 * two pool-size methods return null, so callers must check those Integers before unboxing.
 */
package com.vallenex.common.dao;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.apache.commons.dbutils.QueryRunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A data source built from properties: a HikariCP pool configured by HikariCP's own keys
 * ({@code jdbcUrl}, {@code username}, {@code password}, ...), or, when {@code webApiUrl} is set, a
 * WebAPI source that sends SQL over HTTP and has no pool or JDBC connection.
 */
public class DataSourceWrapper implements GetConnectPoolInfo {

    private final Properties properties;

    /** Null for a WebAPI source. */
    private final HikariDataSource pool;

    private final QueryRunner queryRunner;

    public DataSourceWrapper(Properties properties) {
        this.properties = properties;
        String webApiUrl = properties.getProperty("webApiUrl");
        if (webApiUrl != null) {
            pool = null;
            queryRunner = new WebApiQueryRunner(webApiUrl);
        } else {
            // Creating the HikariDataSource from a config opens the pool at once, so an
            // unreachable jdbcUrl fails here rather than at the first query.
            pool = new HikariDataSource(new HikariConfig(properties));
            queryRunner = new QueryRunner(pool);
        }
    }

    public boolean isWebApi() {
        return pool == null;
    }

    public QueryRunner getQueryRunner() {
        return queryRunner;
    }

    public Properties getDataSourceProperties() {
        return properties;
    }

    /**
     * The caller owns the returned connection and must close it to give it back to the pool.
     */
    public Connection getConnection() throws SQLException {
        if (pool == null) {
            throw new SQLException("WebAPI source has no JDBC connection");
        }
        return pool.getConnection();
    }

    @Override
    public Integer getConnectTotalSize() {
        return pool == null ? null : pool.getHikariPoolMXBean().getTotalConnections();
    }

    @Override
    public Integer getConnectActiveSize() {
        return pool == null ? null : pool.getHikariPoolMXBean().getActiveConnections();
    }
}
