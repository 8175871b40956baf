package com.vallenex.common.dao.entity;

/**
 * SQL representation used by an aggregate repository for temporal fields.
 */
public enum TemporalStorage {
    /** Native JDBC temporal objects. */
    NATIVE,

    /** Signed Unix epoch milliseconds stored as INTEGER. */
    EPOCH_MILLIS
}
