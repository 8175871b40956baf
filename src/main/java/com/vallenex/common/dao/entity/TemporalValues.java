/*
 * Converts date and time values between the JDK's date types and forms suitable for SQL columns.
 * convert builds a java.sql.Date, Timestamp or java.util.Date from a stored value, and every
 * non-DATE target goes through timestamp. jdbcValue and textValue prepare an outgoing value for a
 * JDBC parameter or a text column. The two formatters are immutable and no other state is kept.
 */
package com.vallenex.common.dao.entity;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Locale;

final class TemporalValues {

    /**
     * The fraction is optional with 0 to 9 digits after a point, so "12:30:05" and "12:30:05.5"
     * both parse. STRICT rejects impossible fields such as day 31 in a 30-day month.
     */
    private static final DateTimeFormatter SQL_TIMESTAMP = new DateTimeFormatterBuilder().appendPattern("uuuu-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).toFormatter(Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * Matches a SQL timestamp followed by a space and an offset such as "+0530".
     */
    private static final DateTimeFormatter LEGACY_OFFSET_TIMESTAMP = new DateTimeFormatterBuilder()
            .append(SQL_TIMESTAMP).appendLiteral(' ').appendOffset("+HHMM", "+0000")
            .toFormatter(Locale.ROOT).withResolverStyle(ResolverStyle.STRICT);

    private TemporalValues() {
    }

    /**
     * Uses == on the classes, so subclasses other than these three return false.
     */
    static boolean supports(Class<?> type) {
        return type == Date.class || type == Timestamp.class || type == java.sql.Date.class;
    }

    static Object convert(Object value, Class<?> type) {
        if (type == java.sql.Date.class) {
            // Rebuilding from the LocalDate returns a fresh instance at local midnight rather than
            // the caller's mutable object.
            if (value instanceof java.sql.Date) return java.sql.Date.valueOf(((java.sql.Date) value).toLocalDate());
            if (value instanceof LocalDate) return java.sql.Date.valueOf((LocalDate) value);
            if (value instanceof String) return java.sql.Date.valueOf(LocalDate.parse((String) value));
            throw new IllegalArgumentException("SQL DATE requires a calendar date, not a timestamp or number");
        }
        Timestamp t = timestamp(value);
        // A java.util.Date keeps only milliseconds, so nanoseconds beyond them are dropped.
        return type == Timestamp.class ? t : new Date(t.getTime());
    }

    private static Timestamp timestamp(Object value) {
        // The clone keeps nanoseconds without sharing the caller's mutable object.
        if (value instanceof Timestamp) return (Timestamp) ((Timestamp) value).clone();
        if (value instanceof Date) return new Timestamp(((Date) value).getTime());
        if (value instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime) value);
        if (value instanceof OffsetDateTime) return Timestamp.from(((OffsetDateTime) value).toInstant());
        if (value instanceof String) {
            String source = ((String) value).trim();
            // Try the legacy "date time +HHMM" form, then ISO offset form, then a plain local timestamp
            try {
                return Timestamp.from(OffsetDateTime.parse(source, LEGACY_OFFSET_TIMESTAMP).toInstant());
            } catch (DateTimeParseException ignored) {
            }
            try {
                return Timestamp.from(OffsetDateTime.parse(source.replace(' ', 'T')).toInstant());
            } catch (DateTimeParseException ignored) {
                // Turning 'T' into a space lets ISO local text match SQL_TIMESTAMP. A failure here
                // propagates DateTimeParseException.
                return Timestamp.valueOf(LocalDateTime.parse(source.replace('T', ' '), SQL_TIMESTAMP));
            }
        }
        throw new IllegalArgumentException("SQL date/time requires a temporal value; use EPOCH_MILLIS for integer storage");
    }

    static Object jdbcValue(Object value) {
        if (value instanceof Timestamp) return ((Timestamp) value).clone();
        // The java.sql.Date check must come before Date because it is a subclass.
        if (value instanceof java.sql.Date) return java.sql.Date.valueOf(((java.sql.Date) value).toLocalDate());
        if (value instanceof Date) return new Timestamp(((Date) value).getTime());
        return value;
    }

    static Object textValue(Object value) {
        if (value instanceof java.sql.Date) return value.toString();
        // A Timestamp with zero nanos formats without a fraction or point.
        if (value instanceof Date) return SQL_TIMESTAMP.format(timestamp(value).toLocalDateTime());
        return value;
    }
}
