/*
 * Checks a MariaDB pool end to end. A query runs through the pooled QueryRunner, and while one
 * connection is borrowed the active count is 1. The count drops to 0 once try-with-resources
 * closes that connection and returns it to the pool.
 */
package com.vallenex.common.dao;

import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.Test;

import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataSourceWrapperTest {

    @Test
    void opensPoolAndReportsConnectionCounts() throws Exception {
        DataSourceWrapper source = TestSources.mariadb();
        assertFalse(source.isWebApi());
        assertEquals(2, source.getQueryRunner().query("SELECT 1 + 1", new ScalarHandler<Number>()).intValue());
        try (Connection connection = source.getConnection()) {
            assertTrue(connection.isValid(1));
            assertEquals(1, source.getConnectActiveSize());
            assertTrue(source.getConnectTotalSize() >= 1);
        }
        assertEquals(0, source.getConnectActiveSize());
    }
}
