/*
 * Copies each cell of a row into a Gson JsonObject and deserializes that into the bean. A String
 * cell whose trimmed text starts with [ or { is parsed as JSON, so '["a","b"]' fills a List field.
 * Every other cell goes through Gson as its plain value.
 */
package com.vallenex.common.dao;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * Builds beans from result rows with Gson, so {@code @SerializedName} and {@code @JsonAdapter}
 * apply. A String cell holding a JSON array or object is decoded as that JSON.
 */
public final class ResultBeanUtils {

    private static final Gson GSON = new Gson();

    private ResultBeanUtils() {
    }

    public static <T> T convert(Map<String, Object> row, Class<T> type) {
        JsonObject json = new JsonObject();
        row.forEach((key, cell) -> {
            String text = cell instanceof String s ? s.trim() : "";
            json.add(key, text.startsWith("[") || text.startsWith("{")
                    ? JsonParser.parseString(text) : GSON.toJsonTree(cell));
        });
        return GSON.fromJson(json, type);
    }
}
