/*
 * Enumerates the two sort directions: ascending and descending.
 */
package com.vallenex.common.dao.dto;

public enum Direction {
    ASC, DESC
}
