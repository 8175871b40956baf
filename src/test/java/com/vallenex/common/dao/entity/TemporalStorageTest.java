/*
 * Round-trips temporal fields through a SQLite table, then reads the raw row to check how each was
 * stored. A Timestamp is stored as text keeping all nine fraction digits, and a Date marked
 * EPOCH_MILLIS as an INTEGER of milliseconds. createdAt is also stored as milliseconds, because
 * the entity sets createdAtStorage to EPOCH_MILLIS.
 */
package com.vallenex.common.dao.entity;

import com.vallenex.common.dao.DataSourceWrapper;
import com.vallenex.common.dao.TestSources;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Temporal fields on SQLite: text for native temporals, INTEGER for EPOCH_MILLIS. */
class TemporalStorageTest {

    @Entity(table = "event", generatedId = true, createdAtStorage = TemporalStorage.EPOCH_MILLIS)
    static class Event extends BaseEntity<Long> {
        Timestamp startsAt;
        /**
         * The column name due_ms differs from the field, and the annotation's storage choice
         * applies to this field alone.
         */
        @Column(value = "due_ms", temporalStorage = TemporalStorage.EPOCH_MILLIS)
        Date due;
    }

    @Test
    void roundTripsTextAndEpochMillisOnSqlite(@TempDir Path dir) throws SQLException {
        DataSourceWrapper source = TestSources.sqlite(dir.resolve("temporal.db"));
        // Column types follow the storage choices: INTEGER for due_ms and createdAt, TEXT for
        // startsAt and updatedAt.
        source.getQueryRunner().update("CREATE TABLE event (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " startsAt TEXT, due_ms INTEGER, createdAt INTEGER, updatedAt TEXT, version INTEGER)");
        EntityRepository<Event, Long> events = new EntityRepository<>(Event.class, source);

        Event event = new Event();
        event.startsAt = Timestamp.valueOf("2026-03-01 10:15:30.123456789");
        event.due = new Date(1_700_000_000_123L);
        events.insert(event);

        Event read = events.findById(event.getId()).orElseThrow();
        assertEquals(event.startsAt, read.startsAt);
        assertEquals(event.due, read.due);
        assertEquals(event.getCreatedAt(), read.getCreatedAt());
        Map<String, Object> row = source.getQueryRunner().query("SELECT * FROM event", new MapHandler());
        assertEquals("2026-03-01 10:15:30.123456789", row.get("startsAt"));
        assertEquals(1_700_000_000_123L, ((Number) row.get("due_ms")).longValue());
        assertEquals(event.getCreatedAt().getTime(), ((Number) row.get("createdAt")).longValue());

        read.startsAt = Timestamp.valueOf("2026-03-02 08:00:00");
        events.update(read);
        // Filtering by a Timestamp must encode it the same way as the stored text, so the updated
        // row is found by its new startsAt.
        assertEquals(read.startsAt, events.findMatching(Map.of("startsAt", read.startsAt), 1).get(0).startsAt);
    }
}
