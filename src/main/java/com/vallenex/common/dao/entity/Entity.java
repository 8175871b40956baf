/*
 * Runtime class annotation that EntityMapping requires on each concrete entity. It sets the table
 * name, the ID, createdAt and updatedAt column names, the timestamp storage and whether IDs are
 * generated. An empty table name is replaced by a snake-case form of the class name.
 */
package com.vallenex.common.dao.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
    String table() default "";

    String idColumn() default "id";

    boolean generatedId() default false;

    String createdAtColumn() default "createdAt";

    String updatedAtColumn() default "updatedAt";

    TemporalStorage createdAtStorage() default TemporalStorage.NATIVE;

    TemporalStorage updatedAtStorage() default TemporalStorage.NATIVE;
}
