/*
 * Holds the ID, creation and update timestamps and version that every class mapped by
 * EntityMapping must inherit. The timestamp getters return clones, so callers cannot change the
 * stored values through them, and only the ID has a public setter.
 */
package com.vallenex.common.dao.entity;

import java.sql.Timestamp;

public abstract class BaseEntity<ID> {
    private ID id;
    private Timestamp createdAt;
    private Timestamp updatedAt;
    private Long version;
    /**
     * Transient, so EntityMapping skips it and it is never read from or written to a column.
     */
    transient EntityState persistenceState;

    public ID getId() {
        return id;
    }

    public void setId(ID id) {
        this.id = id;
    }

    public Timestamp getCreatedAt() {
        return copy(createdAt);
    }

    public Timestamp getUpdatedAt() {
        return copy(updatedAt);
    }

    public Long getVersion() {
        return version;
    }

    private static Timestamp copy(Timestamp value) {
        return value == null ? null : (Timestamp) value.clone();
    }
}
