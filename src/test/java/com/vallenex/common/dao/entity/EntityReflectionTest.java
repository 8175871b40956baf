/*
 * Checks the JSON that EntityReflection.configuration builds for an entity class. It is an array
 * with one entry for the class itself and one for BaseEntity, each listing field names, with a
 * constructor entry only on the entity's own class. A class without @Entity is refused.
 */
package com.vallenex.common.dao.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class EntityReflectionTest {

    @Entity
    static class Part extends BaseEntity<Long> {
        String name;
        /**
         * The transient field is expected to be left out, so Part's fields list holds only name.
         */
        transient String cache;
    }

    static class NotAnEntity extends BaseEntity<Long> {
    }

    @Test
    void listsEntityFieldsAndConstructor() {
        JsonArray entries = JsonParser.parseString(EntityReflection.configuration(Part.class)).getAsJsonArray();
        assertEquals(2, entries.size());
        JsonObject part = entries.get(0).getAsJsonObject();
        assertEquals(Part.class.getName(), part.get("name").getAsString());
        assertEquals(List.of("name"), names(part.getAsJsonArray("fields")));
        // <init> is the JVM's name for a constructor, so the first method entry is Part's
        // constructor.
        assertEquals("<init>", part.getAsJsonArray("methods").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject base = entries.get(1).getAsJsonObject();
        assertEquals(BaseEntity.class.getName(), base.get("name").getAsString());
        // The base entry is expected to list exactly these four fields, in this order.
        assertEquals(List.of("id", "createdAt", "updatedAt", "version"), names(base.getAsJsonArray("fields")));
        assertFalse(base.has("methods"));

        assertThrows(IllegalArgumentException.class, () -> EntityReflection.configuration(NotAnEntity.class));
    }

    private static List<String> names(JsonArray array) {
        List<String> names = new ArrayList<>();
        for (JsonElement element : array) {
            names.add(element.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
