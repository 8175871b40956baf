/*
 * Checks RowProjection.map, which fills a plain class from a row map. A @Column name picks the
 * cell, Gson adapters apply, JSON text cells become lists and maps, and a timestamp string becomes
 * a Timestamp. The second test pins down the null, target-type, case, final-field and bad-value
 * rules.
 */
package com.vallenex.common.dao.entity;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.vallenex.common.dao.TestSources;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RowProjectionTest {

    /**
     * Upper-cases whatever string it reads, so the cell 'abc' lands in code as ABC.
     */
    static class Upper extends TypeAdapter<String> {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            return in.nextString().toUpperCase();
        }
    }

    static class Summary {
        @Column("title")
        String name;
        int count;
        Timestamp seenAt;
        List<String> tags;
        Map<String, Integer> limits;
        @JsonAdapter(Upper.class)
        String code;
    }

    static class Frozen {
        final String name = "fixed";
    }

    @Test
    void mapsQueryRowToDto(@TempDir Path dir) throws SQLException {
        // The row comes from a literal SELECT on a new SQLite file, so every cell is text except
        // count, which is a number.
        Map<String, Object> row = TestSources.sqlite(dir.resolve("projection.db")).getQueryRunner().query(
                "SELECT 'Bolt' AS title, 3 AS count, '2026-01-02 03:04:05.5' AS seenAt,"
                        + " '[\"a\",\"b\"]' AS tags, '{\"k\":1}' AS limits, 'abc' AS code", new MapListHandler()).get(0);
        Summary summary = RowProjection.map(row, Summary.class);
        assertEquals("Bolt", summary.name);
        assertEquals(3, summary.count);
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05.5"), summary.seenAt);
        assertEquals(List.of("a", "b"), summary.tags);
        assertEquals(Map.of("k", 1), summary.limits);
        assertEquals("ABC", summary.code);
    }

    @Test
    void appliesProjectionRules() throws SQLException {
        // An @Entity class and Map as a target are both refused, even with a null row. For any
        // other class, a null row gives null.
        assertThrows(IllegalArgumentException.class, () -> RowProjection.map(null, EntityRepositoryTest.Widget.class));
        assertThrows(IllegalArgumentException.class, () -> RowProjection.map(Map.of(), Map.class));
        assertNull(RowProjection.map(null, Summary.class));
        assertEquals("fixed", RowProjection.map(Map.of("other", 1), Frozen.class).name);
        // A cell named NAME matches the field name regardless of case, and writing it into the
        // final field fails with SQLException. A cell with no matching field, like other above, is
        // ignored.
        assertThrows(SQLException.class, () -> RowProjection.map(Map.of("NAME", "x"), Frozen.class));
        // A null cell leaves the primitive count at 0, while text in count that is not a number
        // fails.
        Summary summary = RowProjection.map(Collections.singletonMap("COUNT", null), Summary.class);
        assertEquals(0, summary.count);
        assertThrows(SQLException.class, () -> RowProjection.map(Map.of("count", "many"), Summary.class));
    }
}
