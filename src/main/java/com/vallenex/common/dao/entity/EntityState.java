package com.vallenex.common.dao.entity;

final class EntityState {

    /** Data source or session that produced this snapshot. */
    final Object source;

    final Object[] values;

    /**
     * Cleared after a failed write or a delete; tracked() then refuses the entity.
     */
    boolean valid = true;

    EntityState(Object source, Object[] values) {
        this.source = source;
        this.values = values;
    }
}
