/*
 * Builds the reflective mapping between a concrete @Entity subclass of BaseEntity and its table,
 * once per class, through a ClassValue cache. The mapping holds validated identifiers, the ID
 * type, a no-argument constructor and an ordered Property list running from BaseEntity's fields
 * down to the subclass. snapshot turns an entity into JDBC-ready values, columns renders the
 * SELECT list, and hydrate builds an entity from a row keyed by column name. All values pass
 * through convert, which accepts only exact conversions. Invalid classes fail with
 * IllegalArgumentException while the mapping is built, and bad rows fail with SQLException.
 */
package com.vallenex.common.dao.entity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class EntityMapping {
    /**
     * If computeValue throws, ClassValue caches nothing, so every lookup of an invalid class
     * throws again instead of returning a half-built mapping.
     */
    private static final ClassValue<EntityMapping> CACHE = new ClassValue<>() {
        @Override
        protected EntityMapping computeValue(Class<?> type) {
            return new EntityMapping(type);
        }
    };

    final Class<?> type;
    final Constructor<?> constructor;
    final String table;
    final boolean generatedId;
    final List<Property> properties;
    /**
     * These four are positions in properties of BaseEntity's id, createdAt, updatedAt and version
     * fields. Those fields always have supported types and are never skipped, so index always
     * finds them.
     */
    final int id;
    final int createdAt;
    final int updatedAt;
    final int version;

    static EntityMapping of(Class<?> type) {
        return CACHE.get(type);
    }

    private EntityMapping(Class<?> type) {
        this.type = type;
        Entity annotation = type.getDeclaredAnnotation(Entity.class);
        // getDeclaredAnnotation only sees @Entity written on this exact class, never one inherited
        // from a superclass.
        if (annotation == null || !BaseEntity.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("A concrete @Entity extending BaseEntity is required: "
                    + type.getName());
        }
        // The table name is validated but stored without quotes. For example, class OrderItem with
        // no table set maps to order_item.
        table = identifier(annotation.table().isEmpty() ? snakeCase(type.getSimpleName()) : annotation.table());
        generatedId = annotation.generatedId();
        Class<?> idType = resolveIdType(type);
        // The ID type comes from the BaseEntity type argument, not from the field, because the
        // field's own type is the erased type variable.
        if (idType != String.class && idType != Integer.class && idType != Long.class) {
            throw new IllegalArgumentException("Entity ID must be String, Integer or Long");
        }
        if (generatedId && idType == String.class) {
            throw new IllegalArgumentException("Generated IDs require Integer or Long");
        }
        try {
            constructor = type.getDeclaredConstructor();
            // Makes a private no-argument constructor usable by hydrate.
            constructor.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Entity requires a no-argument constructor: " + type.getName(), exception);
        }

        // The hierarchy is collected from the entity upward, then reversed. BaseEntity's fields
        // therefore come first, and this order fixes the column order used by columns and
        // snapshot.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> current = type; current != Object.class; current = current.getSuperclass()) {
            hierarchy.add(current);
        }
        Collections.reverse(hierarchy);
        List<Property> fields = new ArrayList<>();
        Set<String> columns = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (Class<?> current : hierarchy) {
            for (Field field : current.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // persistenceState is skipped here because it is transient, as is any transient
                // field a subclass declares to keep it out of the table.
                if (field.isSynthetic() || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                if (Modifier.isFinal(modifiers)) {
                    throw new IllegalArgumentException("Persistent fields must be mutable: " + field);
                }
                Column column = field.getAnnotation(Column.class);
                // BaseEntity's id field always takes Entity.idColumn, and any @Column on it is
                // ignored for the name.
                boolean primaryKey = current == BaseEntity.class && field.getName().equals("id");
                String name = primaryKey ? annotation.idColumn()
                        : column == null || column.value().isEmpty() ? field.getName() : column.value();
                TemporalStorage storage = column == null ? TemporalStorage.NATIVE : column.temporalStorage();
                // For createdAt and updatedAt, the names and storage set on @Entity replace
                // whatever the @Column lookup produced.
                if (current == BaseEntity.class && field.getName().equals("createdAt")) {
                    name = annotation.createdAtColumn();
                    storage = annotation.createdAtStorage();
                } else if (current == BaseEntity.class && field.getName().equals("updatedAt")) {
                    name = annotation.updatedAtColumn();
                    storage = annotation.updatedAtStorage();
                }
                // The primary key uses the resolved ID type, because field.getType() would give
                // Object for the erased ID.
                Class<?> valueType = primaryKey ? idType : field.getType();
                if (!supported(valueType)) {
                    throw new IllegalArgumentException("Unsupported persistent field type: " + field
                            + "; encode structured values explicitly or mark them transient");
                }
                // Column names must be unique ignoring case, and field names must be unique across
                // the hierarchy. A subclass field named version therefore fails even if it maps to
                // another column.
                if (!columns.add(name.toLowerCase(Locale.ROOT)) || !names.add(field.getName())) {
                    throw new IllegalArgumentException("Duplicate persistent field/column: " + field);
                }
                field.setAccessible(true);
                // Property.parameter casts EPOCH_MILLIS values to java.util.Date. Restricting the
                // storage to Date and Timestamp here keeps that cast valid.
                if (storage == TemporalStorage.EPOCH_MILLIS && valueType != Date.class && valueType != Timestamp.class) {
                    throw new IllegalArgumentException("EPOCH_MILLIS requires java.util.Date or java.sql.Timestamp: " + field);
                }
                fields.add(new Property(field, identifier(name), valueType, storage));
            }
        }
        properties = Collections.unmodifiableList(fields);
        id = index("id");
        createdAt = index("createdAt");
        updatedAt = index("updatedAt");
        version = index("version");
    }

    /**
     * Matches on the Java field name, not the column name. Field names are unique, so the first
     * match is the only one.
     */
    int index(String name) {
        for (int i = 0; i < properties.size(); i++) {
            if (properties.get(i).field.getName().equals(name)) return i;
        }
        throw new IllegalArgumentException("Unknown entity field: " + name);
    }

    /**
     * With webApi, exact numeric and epoch-millis columns are selected as text; convert and
     * Property.write parse them back through BigDecimal without loss.
     */
    String columns(boolean webApi) {
        // Joins columns in property order. For example, a Long id and a String name give "`id`,
        // `name`", or with webApi "CAST(`id` AS TEXT) AS `id`, `name`".
        return properties.stream()
                .map(property -> selectColumn(property, webApi))
                .collect(Collectors.joining(", "));
    }

    String selectColumn(Property property, boolean webApi) {
        String column = quote(property.column);
        // Both primitive and boxed long count as exact, as does any EPOCH_MILLIS column, whatever
        // its Java type.
        boolean exactNumber = property.type == Long.class || property.type == long.class
                || property.type == BigInteger.class || property.type == BigDecimal.class
                || property.storage == TemporalStorage.EPOCH_MILLIS;
        return webApi && exactNumber ? "CAST(" + column + " AS TEXT) AS " + column : column;
    }

    Object[] snapshot(BaseEntity<?> entity) {
        // An exact class match is required, because a subclass instance could carry fields this
        // mapping does not describe.
        if (entity.getClass() != type) {
            throw new IllegalArgumentException("Expected exact entity type " + type.getName());
        }
        // Returns one value per property in properties order, each converted by Property.read into
        // the value bound as a parameter.
        return properties.stream().map(property -> property.read(entity)).toArray();
    }

    BaseEntity<?> hydrate(Map<String, Object> row) throws SQLException {
        try {
            BaseEntity<?> entity = (BaseEntity<?>) constructor.newInstance();
            Map<String, Object> normalized = new HashMap<>();
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // Keys are lowercased with Locale.ROOT to match case-insensitively. Two row keys
                // that differ only in case are rejected rather than letting one overwrite the
                // other.
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                if (normalized.containsKey(key)) throw new SQLException("Duplicate result column: " + key);
                normalized.put(key, entry.getValue());
            }
            for (Property property : properties) {
                String key = property.column.toLowerCase(Locale.ROOT);
                // Every mapped column must be present. Extra columns in the row are ignored.
                if (!normalized.containsKey(key)) {
                    throw new SQLException("Incomplete entity result; missing column: " + property.column);
                }
                property.write(entity, normalized.get(key));
            }
            // A row that maps to a null ID, a null version or a negative version is rejected, even
            // though each column converted on its own.
            if (entity.getId() == null || entity.getVersion() == null || entity.getVersion() < 0) {
                throw new SQLException("Entity requires a non-null ID and non-negative version: " + table);
            }
            return entity;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new SQLException("Cannot map entity " + type.getName(), exception);
        }
    }

    static String quote(String identifier) {
        // The identifier check allows only letters, digits and underscores, so the backticks need
        // no escaping.
        return "`" + identifier(identifier) + "`";
    }

    private static String identifier(String value) {
        // The name must start with a letter or underscore. For example, order_item passes, while
        // order-item and 2nd are rejected.
        if (!value.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid SQL identifier: " + value);
        }
        return value;
    }

    private static String snakeCase(String value) {
        // The first pass splits an acronym from the next word, and the second splits a lower-case
        // letter or digit from a capital. For example, HTTPRequest becomes HTTP_Request, then
        // http_request.
        return value.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Walks up the generic superclass chain and records what each type variable is bound to,
     * resolving each argument through the bindings found lower down. For Sub extends Base<Long>
     * and Base<K> extends BaseEntity<K>, K binds to Long and then ID binds to Long. If ID is still
     * a type variable or other non-class type, the loop breaks and the method throws.
     */
    private static Class<?> resolveIdType(Class<?> type) {
        Map<Type, Type> bindings = new HashMap<>();
        Class<?> raw;
        for (Type parent = type.getGenericSuperclass(); parent != null; parent = raw.getGenericSuperclass()) {
            if (parent instanceof ParameterizedType parameterized) {
                raw = (Class<?>) parameterized.getRawType();
                Type[] arguments = parameterized.getActualTypeArguments();
                Type[] variables = raw.getTypeParameters();
                for (int i = 0; i < variables.length; i++) {
                    bindings.put(variables[i], bindings.getOrDefault(arguments[i], arguments[i]));
                }
                if (raw == BaseEntity.class) {
                    Type idType = bindings.get(variables[0]);
                    if (idType instanceof Class<?> idClass) return idClass;
                    break;
                }
            } else {
                // A non-generic superclass contributes no bindings and only moves the walk one
                // level up.
                raw = (Class<?>) parent;
            }
        }
        throw new IllegalArgumentException("Entity must declare its concrete BaseEntity ID type");
    }

    /**
     * The check is by exact class, so a Date subclass other than Timestamp and java.sql.Date, and
     * every type not in the list, is rejected.
     */
    private static boolean supported(Class<?> type) {
        return Arrays.asList(String.class, Boolean.class, boolean.class, Byte.class, byte.class,
                Short.class, short.class, Integer.class, int.class, Long.class, long.class,
                Float.class, float.class, Double.class, double.class, BigDecimal.class,
                BigInteger.class, Date.class, Timestamp.class, java.sql.Date.class, byte[].class).contains(type);
    }

    /**
     * Turns a database or field value into the given Java type, allowing only lossless
     * conversions. Null passes through except for primitives. Strings and byte arrays must already
     * have that type, and arrays are cloned. Types that TemporalValues supports are handed to it.
     * Booleans accept a Boolean or a number equal to 0 or 1, so "1" gives true and 2 throws.
     */
    static Object convert(Object value, Class<?> type) {
        if (value == null) {
            if (type.isPrimitive()) throw new IllegalArgumentException("NULL cannot map to " + type);
            return null;
        }
        if (type == String.class && value instanceof String) return value;
        if (type == byte[].class && value instanceof byte[]) return ((byte[]) value).clone();
        if (TemporalValues.supports(type)) return TemporalValues.convert(value, type);
        if (type == Boolean.class || type == boolean.class) {
            if (value instanceof Boolean) return value;
            BigDecimal number = decimal(value);
            if (number.compareTo(BigDecimal.ZERO) == 0) return false;
            if (number.compareTo(BigDecimal.ONE) == 0) return true;
            throw new IllegalArgumentException("Boolean value must be 0 or 1");
        }
        // Reached only when the value is not already a String or byte array. Numbers are never
        // turned into text or bytes.
        if (type == String.class || type == byte[].class) {
            throw new IllegalArgumentException("Cannot map " + value.getClass().getName() + " to " + type.getName());
        }

        // Integral targets use the exact BigDecimal conversions, which throw ArithmeticException
        // on a fraction or overflow. For example, 3.5 to Integer fails, and 300 to Byte fails.
        BigDecimal number = decimal(value);
        if (type == Long.class || type == long.class) return number.longValueExact();
        if (type == Integer.class || type == int.class) return number.intValueExact();
        if (type == Short.class || type == short.class) return number.shortValueExact();
        if (type == Byte.class || type == byte.class) return number.byteValueExact();
        if (type == BigInteger.class) return number.toBigIntegerExact();
        if (type == BigDecimal.class) return number;
        // A non-finite double falls through to the float check, which does not match a double
        // type, and ends at the final throw. For example, "1E400" to Double throws.
        if (type == Double.class || type == double.class) {
            double result = number.doubleValue();
            if (Double.isFinite(result)) return result;
        }
        if (type == Float.class || type == float.class) {
            float result = number.floatValue();
            if (Float.isFinite(result)) return result;
        }
        throw new IllegalArgumentException("Cannot map " + value.getClass().getName() + " to " + type.getName());
    }

    private static BigDecimal decimal(Object value) {
        // Going through toString means a Double 0.1 becomes BigDecimal 0.1, not its full binary
        // expansion. Text that does not parse, such as "NaN", throws NumberFormatException.
        if (value instanceof Number || value instanceof String) return new BigDecimal(value.toString());
        throw new IllegalArgumentException("Expected a numeric value");
    }

    static Object databaseValue(Object value) {
        // Arrays are cloned so that later changes to the entity's array do not alter the bound
        // parameter. All other values go to TemporalValues.jdbcValue.
        if (value instanceof byte[]) return ((byte[]) value).clone();
        return TemporalValues.jdbcValue(value);
    }

    /**
     * Describes one persistent field: its Field, validated column name, mapped Java type and
     * temporal storage.
     */
    static final class Property {
        final Field field;
        final String column;
        final Class<?> type;
        final TemporalStorage storage;

        Property(Field field, String column, Class<?> type, TemporalStorage storage) {
            this.field = field;
            this.column = column;
            this.type = type;
            this.storage = storage;
        }

        Object parameter(Object value) {
            // Converting to the declared type first means a value of the wrong type is rejected
            // before any epoch encoding.
            Object converted = convert(value, type);
            if (converted != null && storage == TemporalStorage.EPOCH_MILLIS) {
                // A Timestamp whose nanos are not whole milliseconds would lose precision. For
                // example, nanos 123_456_789 leave 456_789 and are rejected, while 123_000_000
                // passes and is stored as a long millisecond count.
                if (converted instanceof Timestamp timestamp && timestamp.getNanos() % 1_000_000 != 0) {
                    throw new IllegalArgumentException("EPOCH_MILLIS cannot preserve sub-millisecond precision: "
                            + field);
                }
                return ((Date) converted).getTime();
            }
            return databaseValue(converted);
        }

        Object read(BaseEntity<?> entity) {
            try {
                // The raw field value is converted like any other parameter. The checked
                // reflection exception is rethrown unchecked, which lets snapshot call this from a
                // stream.
                return parameter(field.get(entity));
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }

        void write(BaseEntity<?> entity, Object value) {
            try {
                Object mapped = value;
                // EPOCH_MILLIS values arrive as numbers, or as text when selected with webApi.
                // They must be whole milliseconds: for example, 1500 becomes a Timestamp 1.5
                // seconds after the epoch, while "1500.5" throws ArithmeticException.
                if (value != null && storage == TemporalStorage.EPOCH_MILLIS) {
                    mapped = new Timestamp(decimal(value).longValueExact());
                }
                // convert then narrows the Timestamp to the field's declared Date or Timestamp
                // type before it is set.
                field.set(entity, convert(mapped, type));
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
