/*
 * Drives EntityRepository against a live MariaDB, with both tables dropped and recreated before
 * each test so ids and counts start fresh. Widget has an assigned String id and Gadget a generated
 * Long id, covering both insert paths. The tests fix the contract: insert stamps the timestamps
 * and version 0, and update checks the stored version and raises it. Stale or foreign entities are
 * refused, bulk writes take a SQL predicate, and EntitySession writes on the caller's connection
 * and transaction.
 */
package com.vallenex.common.dao.entity;

import com.vallenex.common.dao.DataSourceWrapper;
import com.vallenex.common.dao.TestSources;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The repository's jobs on MariaDB. */
class EntityRepositoryTest {

    @Entity(table = "widget")
    static class Widget extends BaseEntity<String> {
        String name;
        Integer qty;

        Widget() {
        }

        Widget(String id, String name, Integer qty) {
            setId(id);
            this.name = name;
            this.qty = qty;
        }
    }

    @Entity(table = "gadget", generatedId = true)
    static class Gadget extends BaseEntity<Long> {
        String label;
    }

    private static DataSourceWrapper source;
    private EntityRepository<Widget, String> widgets;
    private EntityRepository<Gadget, Long> gadgets;

    @BeforeAll
    static void open() {
        source = TestSources.mariadb();
    }

    @BeforeEach
    void createTables() throws SQLException {
        // Dropping first keeps each test independent of rows left by others. The columns must
        // match the entity fields plus the four BaseEntity columns, and DATETIME(3) keeps
        // milliseconds.
        for (String sql : List.of("DROP TABLE IF EXISTS widget", "DROP TABLE IF EXISTS gadget",
                "CREATE TABLE widget (id VARCHAR(20) PRIMARY KEY, name VARCHAR(50), qty INT,"
                        + " createdAt DATETIME(3), updatedAt DATETIME(3), version BIGINT)",
                "CREATE TABLE gadget (id BIGINT AUTO_INCREMENT PRIMARY KEY, label VARCHAR(50),"
                        + " createdAt DATETIME(3), updatedAt DATETIME(3), version BIGINT)")) {
            source.getQueryRunner().update(sql);
        }
        widgets = new EntityRepository<>(Widget.class, source);
        gadgets = new EntityRepository<>(Gadget.class, source);
    }

    private static Gadget gadget(String label) {
        Gadget gadget = new Gadget();
        gadget.label = label;
        return gadget;
    }

    @Test
    void insertsAssignedAndGeneratedIds() throws SQLException {
        Widget widget = widgets.insert(new Widget("w1", "bolt", 3));
        // A new entity starts at version 0 with createdAt equal to updatedAt, and the stored
        // createdAt reads back unchanged.
        assertEquals(0L, widget.getVersion());
        assertNotNull(widget.getCreatedAt());
        assertEquals(widget.getCreatedAt(), widget.getUpdatedAt());
        assertEquals(widget.getCreatedAt(), widgets.findById("w1").orElseThrow().getCreatedAt());

        Gadget first = gadgets.insert(gadget("a"));
        Gadget second = gadgets.insert(gadget("b"));
        // AUTO_INCREMENT on a fresh table hands out consecutive ids, and the generated id is
        // written back into the inserted object.
        assertEquals(first.getId() + 1, second.getId());
        assertEquals("b", gadgets.findById(second.getId()).orElseThrow().label);
    }

    @Test
    void insertsOnlyWhenPredicateHolds() throws SQLException {
        // insertWhen takes a SQL predicate with its parameters and reports whether a row went in.
        // With NOT EXISTS, the second call finds bolt already stored and returns false.
        String absent = "NOT EXISTS (SELECT 1 FROM widget WHERE name = ?)";
        assertTrue(widgets.insertWhen(new Widget("w1", "bolt", 1), absent, "bolt"));
        assertFalse(widgets.insertWhen(new Widget("w2", "bolt", 2), absent, "bolt"));

        String none = "NOT EXISTS (SELECT 1 FROM gadget WHERE label = ?)";
        Gadget inserted = gadget("a");
        assertTrue(gadgets.insertWhen(inserted, none, "a"));
        assertNotNull(inserted.getId());
        Gadget refused = gadget("a");
        assertFalse(gadgets.insertWhen(refused, none, "a"));
        assertEquals(null, refused.getId());
        assertEquals(1, gadgets.findMatching(Map.of(), 10).size());
    }

    @Test
    void readsByIdFiltersAndClause() throws SQLException {
        widgets.insert(new Widget("w1", "bolt", 1));
        widgets.insert(new Widget("w2", null, 2));
        widgets.insert(new Widget("w3", "nut", 3));

        assertEquals(2, widgets.findById("w2").orElseThrow().qty);
        assertTrue(widgets.findById("nope").isEmpty());
        // singletonMap is used because Map.of refuses null values. A null filter value selects
        // rows whose name is null, here only w2.
        List<Widget> unnamed = widgets.findMatching(Collections.singletonMap("name", null), 10);
        assertEquals(List.of("w2"), unnamed.stream().map(Widget::getId).toList());
        assertEquals(List.of("w1", "w2"), widgets.findMatching(Map.of(), 2).stream().map(Widget::getId).toList());
        // select takes a WHERE and ORDER BY clause with its parameters. qty > 1 keeps w2 and w3,
        // and DESC puts w3 first.
        assertEquals("w3", widgets.select("WHERE `qty` > ? ORDER BY `id` DESC", 1).get(0).getId());
    }

    @Test
    void updatesChangedFieldsUnderOptimisticLock() throws SQLException {
        widgets.insert(new Widget("w1", "bolt", 1));
        Widget mine = widgets.findById("w1").orElseThrow();
        Widget theirs = widgets.findById("w1").orElseThrow();

        assertFalse(widgets.update(mine));
        mine.qty = 5;
        // The map adds conditions the row must still meet. Name is still bolt, so the write goes
        // through and the version rises from 0 to 1 in both the object and the row.
        assertTrue(widgets.update(mine, Map.of("name", "bolt")));
        assertEquals(1L, mine.getVersion());
        Widget read = widgets.findById("w1").orElseThrow();
        assertEquals(5, read.qty);
        assertEquals(1L, read.getVersion());
        assertEquals(mine.getUpdatedAt(), read.getUpdatedAt());

        theirs.name = "nut";
        // theirs still carries version 0 while the row is at 1, so the write is refused with
        // SQLSTATE 40001, the standard serialization-failure code.
        OptimisticLockException stale = assertThrows(OptimisticLockException.class, () -> widgets.update(theirs));
        assertEquals("40001", stale.getSQLState());
        // A failed write leaves the entity unusable until it is reloaded.
        assertThrows(IllegalStateException.class, () -> widgets.update(theirs));

        read.qty = 6;
        // The extra condition name = nut is false because the row's name is bolt, and that also
        // ends in OptimisticLockException.
        assertThrows(OptimisticLockException.class, () -> widgets.update(read, Map.of("name", "nut")));
    }

    @Test
    void deletesTrackedVersion() throws SQLException {
        widgets.insert(new Widget("w1", "bolt", 1));
        widgets.insert(new Widget("w2", "nut", 2));
        Widget bolt = widgets.findById("w1").orElseThrow();
        Widget nut = widgets.findById("w2").orElseThrow();

        widgets.delete(bolt);
        assertTrue(widgets.findById("w1").isEmpty());
        assertThrows(IllegalStateException.class, () -> widgets.delete(bolt));

        // The row holds qty 2, so the condition qty = 3 fails and the delete is refused. nut is
        // unusable after that failure, so a freshly read copy is deleted with qty = 2.
        assertThrows(OptimisticLockException.class, () -> widgets.delete(nut, Map.of("qty", 3)));
        widgets.delete(widgets.findById("w2").orElseThrow(), Map.of("qty", 2));
        assertTrue(widgets.findById("w2").isEmpty());
    }

    @Test
    void bulkWritesByPredicate() throws SQLException {
        widgets.insert(new Widget("w1", "bolt", 1));
        widgets.insert(new Widget("w2", "bolt", 2));
        widgets.insert(new Widget("w3", "nut", 3));

        // Only the listed columns are copied from the template, so qty stays as stored. The
        // matched rows w1 and w2 reach version 1, while w3 stays at 0.
        Widget template = new Widget(null, "screw", null);
        assertEquals(2, widgets.updateWhere(template, List.of("name"), "`name` = ?", "bolt"));
        Widget updated = widgets.findById("w2").orElseThrow();
        assertEquals("screw", updated.name);
        assertEquals(2, updated.qty);
        assertEquals(1L, updated.getVersion());
        assertEquals(0L, widgets.findById("w3").orElseThrow().getVersion());

        assertEquals(1, widgets.deleteWhere("`qty` >= ?", 3));
        assertEquals(2, widgets.findMatching(Map.of(), 10).size());
    }

    @Test
    void sessionWritesJoinCallerTransaction() throws SQLException {
        try (Connection connection = source.getConnection()) {
            // EntitySession is refused for a connection with autocommit on, as the last lines
            // show.
            connection.setAutoCommit(false);
            EntitySession session = new EntitySession(source, connection);
            EntityRepository<Gadget, Long> inSession = session.repository(Gadget.class);

            Long rolledBack = inSession.insert(gadget("a")).getId();
            assertEquals(1, inSession.findMatching(Map.of(), 10).size());
            // Rolling back the caller's connection removes the session's insert, which shows the
            // repository wrote on that connection and not on a pooled one.
            connection.rollback();
            assertTrue(gadgets.findById(rolledBack).isEmpty());

            Gadget kept = inSession.insert(gadget("b"));
            assertTrue(inSession.insertWhen(gadget("c"), "1=1"));
            connection.commit();
            assertEquals("b", gadgets.findById(kept.getId()).orElseThrow().label);
            assertEquals(2, gadgets.findMatching(Map.of(), 10).size());

            // An entity loaded through the session cannot be written outside it.
            Gadget loaded = inSession.findById(kept.getId()).orElseThrow();
            loaded.label = "z";
            // An entity read through the session is tied to it, and the pool-backed repository
            // refuses to update it.
            assertThrows(IllegalStateException.class, () -> gadgets.update(loaded));

            session.close();
            assertThrows(IllegalStateException.class, () -> inSession.findById(kept.getId()));
            assertThrows(IllegalStateException.class, () -> session.repository(Gadget.class));
            connection.setAutoCommit(true);
            assertThrows(IllegalArgumentException.class, () -> new EntitySession(source, connection));
        }
    }

    @Test
    void refusesInvalidInsertsAndReads() throws SQLException {
        Widget widget = widgets.insert(new Widget("w1", "bolt", 1));
        // An entity that was already inserted is refused. So are an assigned-id entity with a null
        // id and a generated-id entity that already has an id.
        assertThrows(IllegalArgumentException.class, () -> widgets.insert(widget));
        assertThrows(IllegalArgumentException.class, () -> widgets.insert(new Widget(null, "nut", 1)));
        Gadget assigned = gadget("a");
        assigned.setId(7L);
        assertThrows(IllegalArgumentException.class, () -> gadgets.insert(assigned));
        assertThrows(IllegalArgumentException.class, () -> widgets.insertWhen(new Widget("w2", "nut", 1), " "));

        // Limits of 0 and 1001 are refused, as is a filter on color, which Widget has no field
        // for.
        assertThrows(IllegalArgumentException.class, () -> widgets.findMatching(Map.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> widgets.findMatching(Map.of(), 1001));
        assertThrows(IllegalArgumentException.class, () -> widgets.findMatching(Map.of("color", "red"), 1));
        // A duplicate key fails the write, and the entity cannot be inserted again.
        Widget duplicate = new Widget("w1", "nut", 1);
        assertThrows(SQLException.class, () -> widgets.insert(duplicate));
        duplicate.setId("w9");
        assertThrows(IllegalArgumentException.class, () -> widgets.insert(duplicate));
    }

    @Test
    void refusesChangedMetadataAndInvalidBulkWrites() throws SQLException {
        widgets.insert(new Widget("w1", "bolt", 1));
        Widget loaded = widgets.findById("w1").orElseThrow();
        loaded.setId("w2");
        // Changing the id of a loaded entity makes its update refused. So does updating an entity
        // that was never loaded or inserted.
        assertThrows(IllegalStateException.class, () -> widgets.update(loaded));
        assertThrows(IllegalStateException.class, () -> widgets.update(new Widget("w1", "nut", 1)));

        Widget template = new Widget(null, "nut", null);
        // updateWhere refuses a column listed twice, the version column, and a template that was
        // itself loaded from the table.
        assertThrows(IllegalArgumentException.class, () -> widgets.updateWhere(template, List.of("name", "name"), "1=1"));
        assertThrows(IllegalArgumentException.class, () -> widgets.updateWhere(template, List.of("version"), "1=1"));
        assertThrows(IllegalArgumentException.class,
                () -> widgets.updateWhere(widgets.findById("w1").orElseThrow(), List.of("name"), "1=1"));
    }
}
