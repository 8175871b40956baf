/*
 * Builds JSON reflection metadata for entity classes. For each declaring class it lists the
 * persistent field names that EntityMapping found, and for each requested entity class it adds the
 * no-argument constructor. Each mapping is built first, so an invalid entity throws
 * IllegalArgumentException before any JSON is produced.
 */
package com.vallenex.common.dao.entity;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EntityReflection {
    private EntityReflection() {
    }

    /**
     * Builds reflection configuration JSON for the persistent fields and no-argument
     * constructors used by the supplied entity hierarchies.
     */
    public static String configuration(Class<?>... entityTypes) {
        Map<Class<?>, Set<String>> fields = new LinkedHashMap<>();
        Set<Class<?>> constructors = new LinkedHashSet<>();
        for (Class<?> type : entityTypes) {
            EntityMapping mapping = EntityMapping.of(type);
            constructors.add(type);
            // Every class from the entity up to Object gets an entry, even one with no persistent
            // fields.
            for (Class<?> current = type; current != Object.class; current = current.getSuperclass()) {
                fields.computeIfAbsent(current, ignored -> new LinkedHashSet<>());
            }
            for (EntityMapping.Property property : mapping.properties) {
                // Fields are grouped by declaring class, and the set removes repeats when several
                // entities share BaseEntity or another superclass.
                fields.computeIfAbsent(property.field.getDeclaringClass(), ignored -> new LinkedHashSet<>())
                        .add(property.field.getName());
            }
        }

        List<Map<String, Object>> entries = new ArrayList<>();
        fields.forEach((declaringType, names) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", declaringType.getName());
            List<Map<String, String>> mappedFields = new ArrayList<>();
            names.forEach(name -> mappedFields.add(Map.of("name", name)));
            entry.put("fields", mappedFields);
            // Only the requested entity types get the "<init>" entry with empty parameter types,
            // which names the no-argument constructor. Their superclasses do not.
            if (constructors.contains(declaringType)) {
                entry.put("methods", List.of(Map.of("name", "<init>", "parameterTypes", List.of())));
            }
            entries.add(entry);
        });
        // The output is a pretty-printed array such as [{"name": "...BaseEntity", "fields":
        // [{"name": "id"}, ...]}], in insertion order.
        return new GsonBuilder().setPrettyPrinting().create().toJson(entries);
    }
}
