/*
 * Runs the repository over the HTTP runner. Each test starts a local server on a free port over a
 * new SQLite file, points a DataSourceWrapper at it through webApiUrl and creates the note table.
 * The server is stopped after each test. One test does insert, read, update, conditional insert
 * and delete over HTTP; the other checks what a WebAPI source refuses.
 */
package com.vallenex.common.dao.entity;

import com.sun.net.httpserver.HttpServer;
import com.vallenex.common.dao.DataSourceWrapper;
import com.vallenex.common.dao.WebApiQueryRunner;
import com.vallenex.common.dao.stubs.WebApiStubServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The repository on a WebAPI source, against the stand-in server in stubs/. */
class WebApiRepositoryTest {

    @Entity(table = "note", generatedId = true)
    static class Note extends BaseEntity<Long> {
        String text;
        Long views;
    }

    @Entity(table = "note")
    static class BinaryNote extends BaseEntity<Long> {
        /**
         * A byte[] field, which makes the repository refuse this class on a WebAPI source as soon
         * as the repository is built.
         */
        byte[] data;
    }

    private HttpServer server;
    private DataSourceWrapper source;

    @BeforeEach
    void start(@TempDir Path dir) throws Exception {
        // Port 0 lets the server take a free port, which is read back through getAddress.
        server = WebApiStubServer.start(0, dir.resolve("webapi.db").toString());
        Properties properties = new Properties();
        properties.setProperty("webApiUrl", "http://localhost:" + server.getAddress().getPort() + "/");
        // With webApiUrl set, the wrapper builds no pool. The table is then created through
        // updateEntity, because the inherited QueryRunner methods are not overridden and this
        // runner has no DataSource.
        source = new DataSourceWrapper(properties);
        ((WebApiQueryRunner) source.getQueryRunner()).updateEntity("CREATE TABLE note (id INTEGER PRIMARY KEY"
                + " AUTOINCREMENT, text TEXT, views INTEGER, createdAt TEXT, updatedAt TEXT, version INTEGER)");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void runsRepositoryOverHttp() throws SQLException {
        EntityRepository<Note, Long> notes = new EntityRepository<>(Note.class, source);
        Note note = new Note();
        note.text = "hello";
        // This is 2^53 + 1, which a double cannot hold exactly, so reading it back equal shows the
        // number crossed JSON unchanged both ways.
        note.views = 9_007_199_254_740_993L;
        notes.insert(note);
        assertEquals(1L, note.getId());

        Note read = notes.findById(1L).orElseThrow();
        assertEquals(9_007_199_254_740_993L, read.views);
        assertEquals(note.getCreatedAt(), read.getCreatedAt());
        read.text = "bye";
        assertTrue(notes.update(read));
        assertEquals(1L, notes.findMatching(Map.of("text", "bye"), 1).get(0).getVersion());

        Note again = new Note();
        // The table already holds a note, so NOT EXISTS fails and the entity gets no id.
        assertFalse(notes.insertWhen(again, "NOT EXISTS (SELECT 1 FROM note)"));
        assertNull(again.getId());
        notes.delete(read);
        assertTrue(notes.findById(1L).isEmpty());
    }

    @Test
    void refusesWhatWebApiCannotDo() throws SQLException {
        assertThrows(IllegalArgumentException.class, () -> new EntityRepository<>(BinaryNote.class, source));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            connection.setAutoCommit(false);
            // A session on any JDBC connection is refused for a WebAPI source, even with
            // autocommit off.
            assertThrows(IllegalArgumentException.class, () -> new EntitySession(source, connection));
        }
        assertThrows(SQLException.class, source::getConnection);
        assertNull(source.getConnectTotalSize());
        SQLException error = assertThrows(SQLException.class,
                () -> new EntityRepository<>(Note.class, source).select("WHERE missing_column = ?", 1));
        // SQLite's error text comes back as the answer's error and becomes the SQLException
        // message.
        assertTrue(error.getMessage().contains("no such column: missing_column"), error.getMessage());
    }
}
