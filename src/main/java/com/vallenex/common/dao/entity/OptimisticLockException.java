package com.vallenex.common.dao.entity;

import java.sql.SQLException;

/**
 * Signals that an entity write matched no row for its ID, version and conditions.
 *
 * <p>Callers should reload the entity.</p>
 */
public class OptimisticLockException extends SQLException {

    public OptimisticLockException(String table) {
        // SQLState "40001" is the standard serialization-failure code, so handlers keyed on it
        // treat this as retryable.
        super("Entity write did not match its original version or conditions: " + table, "40001");
    }
}
