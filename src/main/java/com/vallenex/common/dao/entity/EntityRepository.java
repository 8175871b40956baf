/*
 * Reads and writes one entity class through generated SQL, and tracks each loaded or written
 * entity with an EntityState snapshot that later updates and deletes use for ID-and-version
 * optimistic locking. Reads build a SELECT, hydrate each row and attach a snapshot. Writes compare
 * the entity's current values with that snapshot and bind every value as a parameter. On success
 * they copy the repository-managed ID, timestamps and version back into the entity; on failure
 * they mark the snapshot invalid, so the entity must be reloaded. Each statement runs on a session
 * connection, the WebAPI runner or the source's pooled runner.
 */
package com.vallenex.common.dao.entity;

import com.vallenex.common.dao.DataSourceWrapper;
import com.vallenex.common.dao.WebApiQueryRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;

/**
 * A column/value-safe aggregate repository for one explicit entity class.
 *
 * <p>The writable fields are all mapped fields except the ID, timestamp and version columns, which
 * the repository manages. Every generated SQL identifier is quoted and values are bound as
 * parameters. {@link #findMatching} is capped at 1000 rows; raw clauses passed to {@link #select}
 * are not bounded by the repository.</p>
 */
public class EntityRepository<E extends BaseEntity<ID>, ID> {

    /**
     * Supplies WebAPI detection, connection properties and fresh connections for generated-key
     * inserts outside a session, and is the snapshot owner when no session is bound.
     */
    private final DataSourceWrapper source;

    /** The source's runner, or a plain JDBC runner for session connections. */
    private final QueryRunner runner;

    /**
     * Column metadata for the entity: the property list plus the indexes of the ID, createdAt,
     * updatedAt and version properties, which also index every snapshot array used here.
     */
    private final EntityMapping mapping;

    /**
     * Only source of the createdAt/updatedAt values written here; a fixed clock yields fixed
     * timestamps.
     */
    private final Clock clock;

    /**
     * True for WebAPI sources and SQLite JDBC URLs; when set, parameters() passes every bound
     * value through TemporalValues.textValue before execution.
     */
    private final boolean textDates;

    // Non-null only when bound to a caller-owned transaction.
    private final EntitySession session;

    /**
     * Creates a UTC repository for one explicitly provided entity class.
     *
     * @param entityClass concrete entity class
     * @param source initialized data source
     */
    public EntityRepository(Class<E> entityClass, DataSourceWrapper source) {
        this(entityClass, source, Clock.systemUTC());
    }

    /**
     * Creates a repository using an injected clock.
     */
    public EntityRepository(Class<E> entityClass, DataSourceWrapper source, Clock clock) {
        this(entityClass, source, clock, null);
    }

    /**
     * Package-private constructor that EntitySession uses to bind a repository to its connection;
     * a null session gives a pooled repository.
     */
    EntityRepository(Class<E> entityClass, DataSourceWrapper source, Clock clock,
                     EntitySession session) {
        this.session = session;
        this.source = Objects.requireNonNull(source, "source");
        // Without a session the source's runner is required, because write and rows call it
        // without a connection argument; with a session a bare runner is enough, since each call
        // passes session.connection.
        runner = session == null
                ? Objects.requireNonNull(source.getQueryRunner(), "queryRunner") : new QueryRunner();
        mapping = EntityMapping.of(entityClass);
        this.clock = Objects.requireNonNull(clock, "clock");
        // A source without a jdbcUrl property is treated as not SQLite.
        textDates = source.isWebApi() || source.getDataSourceProperties()
                .getProperty("jdbcUrl", "").startsWith("jdbc:sqlite:");
        if (source.isWebApi()) {
            // write, rows and the generated-key paths cast the runner to WebApiQueryRunner for
            // WebAPI sources, so a mismatch is rejected here instead of at the first query.
            if (!(runner instanceof WebApiQueryRunner)) {
                throw new IllegalArgumentException("WebAPI entities require WebApiQueryRunner");
            }
            if (mapping.properties.stream().anyMatch(property -> property.type == byte[].class)) {
                throw new IllegalArgumentException("WebAPI entity binary fields require an explicit text encoding");
            }
        }
    }

    public Optional<E> findById(ID id) throws SQLException {
        Objects.requireNonNull(id, "id");
        // Reuses findMatching with a filter on the field named id and limit 1, so the lookup
        // shares its field mapping and parameter conversion; no match gives an empty Optional.
        List<E> entities = findMatching(Collections.singletonMap("id", id), 1);
        return entities.isEmpty() ? Optional.empty() : Optional.of(entities.get(0));
    }

    /**
     * Reads entities matching field equality conditions, ordered by ID.
     *
     * @param filters field/value equality conditions; null values become {@code IS NULL}
     * @param limit row cap, 1..1000
     */
    public List<E> findMatching(Map<String, ?> filters, int limit) throws SQLException {
        if (limit < 1 || limit > 1000) {
            throw new IllegalArgumentException("limit must be 1..1000");
        }
        List<Object> params = new ArrayList<>();
        String predicate = conditions(filters, params);
        // The limit is bound last, after the filter values, matching the trailing LIMIT
        // placeholder.
        params.add(limit);
        // WHERE 1=1 lets conditions() prefix every filter with AND; an empty map yields only ORDER
        // BY and LIMIT. Example: filters {status="open", closedAt=null} with limit 20 give WHERE
        // 1=1 AND <status column>=? AND <closedAt column> IS NULL ... LIMIT ? with parameters
        // [open, 20].
        return select("WHERE 1=1" + predicate + " ORDER BY " + column(mapping.id) + " LIMIT ?",
                params.toArray());
    }

    /**
     * Reads entities through a preconstructed WHERE/GROUP/HAVING/ORDER/LIMIT/OFFSET clause. This
     * raw SQL is not bounded by the repository.
     */
    public List<E> select(String whereAndPagination, Object... params) throws SQLException {
        requireActive();
        Objects.requireNonNull(whereAndPagination, "clauses");
        // mapping.columns receives the WebAPI flag, so the select list can differ by source type;
        // the caller's clause text is appended verbatim after the table name.
        String sql = "SELECT " + mapping.columns(source.isWebApi())
                + " FROM " + table() + " " + whereAndPagination;
        List<E> entities = new ArrayList<>();
        for (Map<String, Object> row : rows(sql, params)) {
            // Each hydrated entity gets a snapshot owned by the current context (session or
            // source), which tracked() later compares against before authorizing an update or
            // delete.
            E entity = (E) mapping.hydrate(row);
            entity.persistenceState = new EntityState(context(), mapping.snapshot(entity));
            entities.add(entity);
        }
        return entities;
    }

    /**
     * Persists a new entity. CREATED_AT, UPDATED_AT and VERSION are repository-owned and initialized.
     * An assigned ID is required unless the ID is database generated, in which case it must be null.
     */
    public E insert(E entity) throws SQLException {
        // With a null predicate the VALUES form is used, and failure paths throw instead of
        // returning false, so the boolean result carries nothing here.
        insert(entity, null, new Object[0]);
        return entity;
    }

    /**
     * Inserts only when the given SQL predicate holds; returns false when no row was inserted.
     * A null or blank predicate is rejected.
     */
    public boolean insertWhen(E entity, String notExistsPredicate,
                              Object... predicateParams) throws SQLException {
        // predicate() rejects null or blank text before anything is written, so this path always
        // uses the INSERT ... SELECT ... WHERE form.
        return insert(entity, predicate(notExistsPredicate), predicateParams);
    }

    private boolean insert(E entity, String notExistsPredicate, Object[] predicateParams)
            throws SQLException {
        requireActive();
        // This snapshot's managed slots are overwritten below; it becomes the entity's new
        // snapshot on success or its invalidated one on failure.
        Object[] values = mapping.snapshot(entity);
        // Rejects tracked entities and those carrying version or timestamps; after a failed
        // attempt invalidate() leaves a non-null state, so that instance is rejected here too.
        if (entity.persistenceState != null || entity.getVersion() != null
                || entity.getCreatedAt() != null || entity.getUpdatedAt() != null) {
            throw new IllegalArgumentException(
                    "insert requires a new entity with no persisted metadata");
        }
        // A generated ID must be null because its column is left out of the INSERT; an assigned ID
        // must be present because it is written.
        if (mapping.generatedId ? entity.getId() != null : entity.getId() == null) {
            throw new IllegalArgumentException(mapping.generatedId
                    ? "Generated ID must be null" : "Assigned ID is required");
        }
        // createdAt and updatedAt share one clock reading, so a new row starts with equal
        // timestamps; parameter() turns the Timestamp into the property's bound form, and version
        // starts at 0.
        Timestamp now = new Timestamp(clock.millis());
        values[mapping.createdAt] = mapping.properties.get(mapping.createdAt).parameter(now);
        values[mapping.updatedAt] = mapping.properties.get(mapping.updatedAt).parameter(now);
        values[mapping.version] = 0L;

        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Columns and parameters are added in the same loop so their positions stay aligned; only
        // a generated ID is skipped.
        for (int i = 0; i < values.length; i++) {
            if (!(i == mapping.id && mapping.generatedId)) {
                columns.add(column(i));
                params.add(values[i]);
            }
        }
        String placeholders = columns.stream().map(column -> "?")
                .collect(Collectors.joining(", "));
        // Example with columns a, b, c: the plain form is INSERT INTO t (a, b, c) VALUES (?, ?,
        // ?); the conditional form is INSERT INTO t (a, b, c) SELECT ?, ?, ? WHERE (predicate),
        // which inserts nothing when the predicate is false.
        String sql = "INSERT INTO " + table() + " (" + String.join(", ", columns) + ")"
                + (notExistsPredicate == null
                ? " VALUES (" + placeholders + ")"
                : " SELECT " + placeholders + " WHERE (" + notExistsPredicate + ")");
        // Predicate parameters follow the column values because their placeholders come last in
        // the SQL.
        Collections.addAll(params, predicateParams);
        try {
            if (mapping.generatedId) {
                Object key = notExistsPredicate == null
                        ? insertGenerated(sql, params.toArray()) : insertGeneratedWhen(sql, params.toArray());
                // Only insertGeneratedWhen returns null, and only when the predicate blocked the
                // insert; generatedKey throws on a null database key.
                if (key == null) {
                    return false;
                }
                // The database key fills the null ID slot, so accept() writes it into the entity.
                values[mapping.id] = key;
            } else {
                int changes = write(sql, params.toArray());
                // A blocked conditional insert reports false rather than an optimistic-lock
                // failure; any other count must be exactly 1.
                if (notExistsPredicate != null && changes == 0) {
                    return false;
                }
                requireOne(changes);
            }
            // Only managed values (ID, timestamps, version) are copied back; the other fields
            // already hold what was written.
            accept(entity, values);
            return true;
        } catch (SQLException | RuntimeException failure) {
            // The invalid snapshot makes update and delete refuse the entity and insert reject it
            // as already tracked.
            invalidate(entity, values);
            throw failure;
        }
    }

    /**
     * Updates only changed writable fields, protected by the entity's persisted ID and version.
     * Without changed values this performs no database write and does not advance the version.
     */
    public boolean update(E entity) throws SQLException {
        return update(entity, Collections.emptyMap());
    }

    /**
     * Updates with additional field equality conditions in the WHERE clause, for example a tenant
     * check or a state precondition.
     */
    public boolean update(E entity, Map<String, ?> expectedValues) throws SQLException {
        // tracked() returns the snapshot from the last load or write; this array is only read
        // here, so a failed update leaves it unchanged.
        Object[] old = tracked(entity);
        Object[] values = mapping.snapshot(entity);
        List<Object> filterParams = new ArrayList<>();
        // Condition parameters are collected separately because their placeholders come after the
        // ID and version placeholders.
        String filterSql = conditions(expectedValues, filterParams);
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // deepEquals compares arrays by content, so a byte[] field with equal bytes counts as
            // unchanged; managed fields never become caller assignments.
            if (!managed(i) && !Objects.deepEquals(values[i], old[i])) {
                assignments.add(column(i) + "=?");
                params.add(values[i]);
            }
        }
        // With nothing changed, nothing is written, and the snapshot, updatedAt and version stay
        // as they were.
        if (assignments.isEmpty()) {
            return false;
        }
        // The new version comes from the snapshot, not the entity field; addExact throws
        // ArithmeticException instead of wrapping at Long.MAX_VALUE.
        values[mapping.version] = Math.addExact((long) old[mapping.version], 1L);
        values[mapping.updatedAt] = mapping.properties.get(mapping.updatedAt)
                .parameter(new Timestamp(clock.millis()));
        assignments.add(column(mapping.updatedAt) + "=?");
        params.add(values[mapping.updatedAt]);
        assignments.add(column(mapping.version) + "=?");
        params.add(values[mapping.version]);
        // Parameter order follows the SQL: changed fields, updatedAt, new version, then the old ID
        // and old version for the WHERE, then the extra conditions.
        params.add(old[mapping.id]);
        params.add(old[mapping.version]);
        params.addAll(filterParams);
        // Example: renaming id 7 at version 3 gives UPDATE t SET name=?, updated_at=?, version=?
        // WHERE id=? AND version=? with parameters [newName, now, 4, 7, 3]; if another writer has
        // already bumped the version to 4, no row matches.
        String sql = "UPDATE " + table() + " SET " + String.join(", ", assignments)
                + " WHERE " + column(mapping.id) + "=? AND "
                + column(mapping.version) + "=?" + filterSql;
        try {
            // Zero rows raises OptimisticLockException; on success the written values become the
            // snapshot, so the next update compares against them.
            requireOne(write(sql, params.toArray()));
            accept(entity, values);
            return true;
        } catch (SQLException | RuntimeException failure) {
            // Any failure, a lock conflict included, invalidates the snapshot; the entity must be
            // reloaded before another update or delete.
            entity.persistenceState.valid = false;
            throw failure;
        }
    }

    /** Physically deletes only the current version of the tracked entity. */
    public void delete(E entity) throws SQLException {
        delete(entity, Collections.emptyMap());
    }

    /** Deletes the tracked entity with additional field equality conditions. */
    public void delete(E entity, Map<String, ?> expectedValues) throws SQLException {
        // ID and version go into params before conditions() appends its values, matching the
        // placeholder order in the WHERE.
        Object[] old = tracked(entity);
        List<Object> params = new ArrayList<>();
        params.add(old[mapping.id]);
        params.add(old[mapping.version]);
        String filterSql = conditions(expectedValues, params);
        try {
            // requireOne turns a zero count into OptimisticLockException, which covers a changed
            // version, a missing row and unmet conditions alike.
            requireOne(write("DELETE FROM " + table() + " WHERE " + column(mapping.id) + "=? AND "
                    + column(mapping.version) + "=?" + filterSql, params.toArray()));
        } finally {
            // The snapshot is invalidated on success too, so a deleted entity cannot be updated or
            // deleted again.
            entity.persistenceState.valid = false;
        }
    }

    /**
     * Updates every row matching the predicate. {@code template} must be a fresh new-entity
     * snapshot; only values from writable properties listed in {@code setFields} become
     * assignments. UPDATED_AT is set and VERSION incremented on each matched row.
     *
     * @return updated row count
     */
    public int updateWhere(E template, List<String> setFields, String predicate,
                           Object... predicateParams) throws SQLException {
        requireActive();
        predicate = predicate(predicate);
        Objects.requireNonNull(setFields, "fields");
        // Empty lists and duplicate names are rejected; a duplicate would assign the same column
        // twice.
        if (setFields.isEmpty() || new HashSet<>(setFields).size() != setFields.size()) {
            throw new IllegalArgumentException("Select distinct fields for a conditional update");
        }
        Object[] snapshot = mapping.snapshot(template);
        // Only the template's field values are used; any loaded or previously written object is
        // refused.
        if (template.persistenceState != null || template.getId() != null
                || template.getVersion() != null || template.getCreatedAt() != null
                || template.getUpdatedAt() != null) {
            throw new IllegalArgumentException(
                    "Conditional update requires a fresh template without persisted metadata");
        }
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String field : setFields) {
            // Managed fields are refused because updatedAt and version are assigned by the
            // repository below, and ID and createdAt are never reassigned.
            int index = mapping.index(field);
            if (managed(index)) {
                throw new IllegalArgumentException("Cannot assign managed field: " + field);
            }
            assignments.add(column(index) + "=?");
            params.add(snapshot[index]);
        }
        assignments.add(column(mapping.updatedAt) + "=?");
        params.add(mapping.properties.get(mapping.updatedAt).parameter(new Timestamp(clock.millis())));
        // The version is incremented in SQL for each row, since matched rows may hold different
        // versions.
        assignments.add(column(mapping.version) + "=" + column(mapping.version) + "+1");
        Collections.addAll(params, predicateParams);
        try {
            // The range guard skips rows whose version is negative or already Long.MAX_VALUE, so
            // the +1 cannot overflow, and skipped rows are not counted. Example: setFields
            // [status] with predicate status=? and parameter open binds [template status, now,
            // open].
            return write("UPDATE " + table() + " SET " + String.join(", ", assignments)
                    + " WHERE (" + predicate + ") AND "
                    + column(mapping.version) + ">=0 AND "
                    + column(mapping.version) + "<" + Long.MAX_VALUE, params.toArray());
        } catch (SQLException | RuntimeException failure) {
            // A failure marks the template invalid, so neither insert nor this method accepts it
            // again; success leaves it untracked.
            invalidate(template, snapshot);
            throw failure;
        }
    }

    /**
     * Deletes rows matching the given SQL predicate.
     */
    public int deleteWhere(String predicate, Object... predicateParams) throws SQLException {
        requireActive();
        // Returns the raw row count; no version is checked and no tracked entity's snapshot
        // changes.
        return write("DELETE FROM " + table() + " WHERE (" + predicate(predicate) + ")", predicateParams);
    }

    private String predicate(String predicate) {
        // trim() makes whitespace-only text count as blank.
        if (predicate == null || predicate.trim().isEmpty()) {
            throw new IllegalArgumentException("A repository-owned SQL predicate is required");
        }
        return predicate;
    }

    /**
     * Appends AND column=? per entry and adds its value to params in map iteration order, keeping
     * SQL and parameters aligned; an empty map yields an empty string.
     */
    private String conditions(Map<String, ?> expectedValues, List<Object> params) {
        Objects.requireNonNull(expectedValues, "conditions");
        StringBuilder sql = new StringBuilder();
        for (Map.Entry<String, ?> filter : expectedValues.entrySet()) {
            int index = mapping.index(filter.getKey());
            // The value is converted first, so the IS NULL choice depends on the converted value
            // and adds no parameter.
            Object value = mapping.properties.get(index).parameter(filter.getValue());
            sql.append(" AND ").append(column(index));
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append("=?");
                params.add(value);
            }
        }
        return sql.toString();
    }

    /**
     * Returns the stored snapshot rather than the current values, so WHERE clauses use what was
     * last read or written.
     */
    private Object[] tracked(E entity) {
        requireActive();
        Object[] current = mapping.snapshot(entity);
        EntityState state = entity.persistenceState;
        // The reference check on context() rejects an entity loaded by the pooled source or by
        // another session.
        if (state == null || !state.valid || state.source != context()) {
            throw new IllegalStateException(
                    "Entity must be loaded from this data source; reload after a failed write");
        }
        for (int i = 0; i < current.length; i++) {
            // Metadata is database/repository authored; a modified snapshot cannot authorize a write.
            if (managed(i) && !Objects.deepEquals(current[i], state.values[i])) {
                throw new IllegalStateException(
                        "Persisted ID/timestamps/version cannot be changed by callers");
            }
        }
        return state.values;
    }

    /**
     * Indexes the repository owns; update and updateWhere never turn them into caller assignments.
     */
    private boolean managed(int index) {
        return index == mapping.id || index == mapping.createdAt || index == mapping.updatedAt
                || index == mapping.version;
    }

    /**
     * Only managed slots are written back, because the other values came from the entity's own
     * fields.
     */
    private void accept(E entity, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            if (managed(i)) {
                mapping.properties.get(i).write(entity, values[i]);
            }
        }
        entity.persistenceState = new EntityState(context(), values);
    }

    /**
     * Keeps the attempted values but marks them invalid, so tracked() rejects the entity.
     */
    private void invalidate(E entity, Object[] values) {
        entity.persistenceState = new EntityState(context(), values);
        entity.persistenceState.valid = false;
    }

    /**
     * Zero means the WHERE matched nothing; any other count except 1 is reported as a plain
     * SQLException.
     */
    private void requireOne(int changes) throws SQLException {
        if (changes == 0) {
            throw new OptimisticLockException(mapping.table);
        }
        if (changes != 1) {
            throw new SQLException("Entity write affected an unexpected number of rows: " + changes);
        }
    }

    private String table() {
        return EntityMapping.quote(mapping.table);
    }

    private String column(int index) {
        return EntityMapping.quote(mapping.properties.get(index).column);
    }

    /**
     * Ownership token stored in each EntityState and compared by reference in tracked().
     */
    private Object context() {
        return session == null ? source : session;
    }

    /**
     * Only session-bound repositories can become inactive; pooled ones always pass.
     */
    private void requireActive() {
        if (session != null) {
            session.requireActive();
        }
    }

    /**
     * Runs on the session connection, the WebAPI entity endpoint or the pooled runner, with
     * parameters converted first in every case.
     */
    private int write(String sql, Object[] params) throws SQLException {
        params = parameters(params);
        if (session != null) {
            return runner.update(session.connection, sql, params);
        }
        return source.isWebApi()
                ? ((WebApiQueryRunner) runner).updateEntity(sql, params)
                : runner.update(sql, params);
    }

    private List<Map<String, Object>> rows(String sql, Object[] params) throws SQLException {
        params = parameters(params);
        if (session != null) {
            return runner.query(session.connection, sql, new MapListHandler(), params);
        }
        return source.isWebApi()
                ? ((WebApiQueryRunner) runner).queryEntityRows(sql, params)
                : runner.query(sql, new MapListHandler(), params);
    }

    /**
     * Both JDBC key handlers require exactly one generated key and convert it to the ID's Java
     * type.
     */
    private Object insertGenerated(String sql, Object[] params) throws SQLException {
        params = parameters(params);
        EntityMapping.Property identity = mapping.properties.get(mapping.id);
        if (session != null) {
            return runner.insert(session.connection, sql, rs -> {
                if (!rs.next()) {
                    throw new SQLException("JDBC did not return a generated key");
                }
                Object key = generatedKey(rs.getObject(1), identity.type);
                if (rs.next()) {
                    throw new SQLException("JDBC returned multiple generated keys");
                }
                return key;
            }, params);
        }
        // WebAPI reads the key by appending a RETURNING clause and taking the identity column from
        // the single returned row.
        if (source.isWebApi()) {
            List<Map<String, Object>> rows =
                    rows(sql + " RETURNING " + mapping.selectColumn(identity, true), params);
            if (rows.size() != 1) {
                throw new SQLException("Generated insert requires exactly one returned key");
            }
            return generatedKey(rows.get(0).get(identity.column), identity.type);
        }
        // Keep the INSERT and its generated-key read in one transaction on one connection.
        try (Connection connection = source.getConnection()) {
            // With autocommit off, the commit happens only after the key has been read and
            // validated, and any failure rolls the insert back.
            connection.setAutoCommit(false);
            try {
                Object key = runner.insert(connection, sql, rs -> {
                    if (!rs.next()) {
                        throw new SQLException("JDBC did not return a generated key");
                    }
                    Object generated = generatedKey(rs.getObject(1), identity.type);
                    if (rs.next()) {
                        throw new SQLException("JDBC returned multiple generated keys");
                    }
                    return generated;
                }, params);
                connection.commit();
                return key;
            } catch (SQLException | RuntimeException failure) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    // A rollback failure is attached to the original error, which is then
                    // rethrown.
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            }
        }
    }

    /**
     * Returns null when the predicate blocked the insert and otherwise the single generated key;
     * the JDBC paths use the statement helper below, which checks the update count before reading
     * keys.
     */
    private Object insertGeneratedWhen(String sql, Object[] params) throws SQLException {
        params = parameters(params);
        EntityMapping.Property identity = mapping.properties.get(mapping.id);
        if (source.isWebApi()) {
            List<Map<String, Object>> rows =
                    rows(sql + " RETURNING " + mapping.selectColumn(identity, true), params);
            // No returned row means the predicate stopped the insert.
            if (rows.isEmpty()) {
                return null;
            }
            if (rows.size() != 1) {
                throw new SQLException("Conditional insert returned multiple keys");
            }
            return generatedKey(rows.get(0).get(identity.column), identity.type);
        }
        // A session connection is already inside the caller's transaction, so no commit or
        // rollback happens here.
        if (session != null) {
            return insertGeneratedWhen(session.connection, sql, params, identity.type);
        }
        // Run on a dedicated connection so the insert and its key read commit together.
        try (Connection connection = source.getConnection()) {
            connection.setAutoCommit(false);
            try {
                Object key = insertGeneratedWhen(connection, sql, params, identity.type);
                connection.commit();
                return key;
            } catch (SQLException | RuntimeException failure) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
                throw failure;
            }
        }
    }

    private Object insertGeneratedWhen(Connection connection, String sql, Object[] params,
                                       Class<?> keyType) throws SQLException {
        try (PreparedStatement statement =
                     connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            runner.fillStatement(statement, params);
            int changes = statement.executeUpdate();
            // The count is checked before the keys, so a blocked insert returns null without
            // calling getGeneratedKeys.
            if (changes == 0) {
                return null;
            }
            requireOne(changes);
            try (ResultSet keys = statement.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("JDBC did not return a generated key");
                }
                Object key = generatedKey(keys.getObject(1), keyType);
                if (keys.next()) {
                    throw new SQLException("JDBC returned multiple generated keys");
                }
                return key;
            }
        }
    }

    /**
     * Clones before converting, so the caller's array is not modified; with textDates off the same
     * array is returned.
     */
    private Object[] parameters(Object[] params) {
        if (!textDates) {
            return params;
        }
        Object[] converted = params.clone();
        for (int i = 0; i < converted.length; i++) {
            converted[i] = TemporalValues.textValue(converted[i]);
        }
        return converted;
    }

    private Object generatedKey(Object raw, Class<?> type) throws SQLException {
        // Treating a null key as an error keeps null returns reserved for a blocked conditional
        // insert.
        if (raw == null) {
            throw new SQLException("Generated insert returned a null key");
        }
        try {
            // Conversion errors are rethrown as SQLException with the original error as the cause.
            return EntityMapping.convert(raw, type);
        } catch (RuntimeException error) {
            throw new SQLException("Generated key cannot be represented by the entity ID type",
                    error);
        }
    }
}
