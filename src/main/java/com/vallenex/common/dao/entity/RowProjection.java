/*
 * Builds a projection object from one query row by reflection. It creates the type through its
 * no-argument constructor, lowercases the row's keys, then walks the class and its superclasses
 * and assigns each instance field whose resolved name is among those keys. Entity and Map targets
 * are refused, a null row maps to null, and reflection or conversion failures become SQLException.
 */
package com.vallenex.common.dao.entity;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.vallenex.common.dao.ResultBeanUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps query rows to projection DTOs. Fields are matched to column aliases case-insensitively by
 * {@link Column}, {@link SerializedName} or field name.
 */
public final class RowProjection {

    private RowProjection() {
    }

    public static <T> T map(Map<String, Object> row, Class<T> type) throws SQLException {
        // Checked before the null-row test, so a wrong target type fails even when there is no
        // row.
        if (BaseEntity.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("A concrete projection DTO is required");
        }
        if (row == null) {
            return null;
        }
        try {
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T value = ctor.newInstance();
            Map<String, Object> columns = new HashMap<>();
            // Keys are lowercased with Locale.ROOT, so AbC and abc reach the same field; when two
            // keys differ only by case, the one iterated later wins.
            row.forEach((key, cell) -> columns.put(key.toLowerCase(Locale.ROOT), cell));
            for (Class<?> current = type; current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (field.isSynthetic() || Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                        continue;
                    }
                    Column explicit = field.getAnnotation(Column.class);
                    SerializedName json = field.getAnnotation(SerializedName.class);
                    // Name precedence: a non-empty @Column value, then @SerializedName, then the
                    // field name.
                    String name = explicit != null && !explicit.value().isEmpty() ? explicit.value()
                            : json == null ? field.getName() : json.value();
                    name = name.toLowerCase(Locale.ROOT);
                    // Fields without a matching key keep their constructor values; this includes
                    // final fields, which are only rejected when a column targets them.
                    if (!columns.containsKey(name)) {
                        continue;
                    }
                    if (Modifier.isFinal(modifiers)) {
                        throw new IllegalArgumentException("Projection field must be mutable: " + field);
                    }
                    Object cell = columns.get(name);
                    // A null cell leaves a primitive field at its default instead of failing.
                    if (cell == null && field.getType().isPrimitive()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object converted;
                    if (field.isAnnotationPresent(JsonAdapter.class)
                            || Collection.class.isAssignableFrom(field.getType())
                            || Map.class.isAssignableFrom(field.getType())) {
                        // Collections, maps and @JsonAdapter fields go through
                        // ResultBeanUtils.convert on a one-entry map keyed by the JSON name; the
                        // field is then read back from the object it returns.
                        converted = field.get(ResultBeanUtils.convert(
                                Collections.singletonMap(json == null ? field.getName() : json.value(), cell), type));
                    } else if (cell != null && field.getType() == String.class) {
                        converted = cell.toString();
                    } else {
                        // Other types go through EntityMapping.convert, which also receives null
                        // cells for non-primitive fields.
                        converted = EntityMapping.convert(cell, field.getType());
                    }
                    field.set(value, converted);
                }
            }
            return value;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SQLException("Cannot map projection " + type.getName(), e);
        }
    }
}
