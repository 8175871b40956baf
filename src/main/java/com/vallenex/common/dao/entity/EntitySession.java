package com.vallenex.common.dao.entity;

import com.vallenex.common.dao.DataSourceWrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.util.Objects;

/**
 * Caller-owned JDBC transaction shared by entity repositories. It never creates, commits or rolls
 * back the transaction.
 */
public final class EntitySession implements AutoCloseable {

    final DataSourceWrapper source;
    final Connection connection;

    private boolean active = true;

    /**
     * @param dataSource initialized JDBC database wrapper
     * @param connection already started caller-owned transaction
     */
    public EntitySession(DataSourceWrapper dataSource, Connection connection) throws SQLException {
        source = Objects.requireNonNull(dataSource, "source");
        this.connection = Objects.requireNonNull(connection, "connection");
        // WebAPI sources are rejected because they have no JDBC connection to share.
        if (dataSource.isWebApi()) {
            throw new IllegalArgumentException("WebAPI has no JDBC transaction");
        }
        // Autocommit must be off so every repository write joins the caller's transaction and
        // commits or rolls back with it.
        if (connection.isClosed() || connection.getAutoCommit()) {
            throw new IllegalArgumentException(
                    "An open, caller-owned transaction is required");
        }
    }

    /** Creates a UTC repository inside this transaction for an explicit entity class. */
    public <E extends BaseEntity<ID>, ID> EntityRepository<E, ID> repository(Class<E> entityClass) {
        requireActive();
        return new EntityRepository<>(entityClass, source, Clock.systemUTC(), this);
    }

    void requireActive() {
        if (!active) {
            throw new IllegalStateException(
                    "Entity session is closed; reload in the current transaction");
        }
    }

    @Override
    public void close() {
        // Closing only marks the session inactive; the connection is neither committed nor closed,
        // and its repositories then refuse every operation.
        active = false;
    }
}
