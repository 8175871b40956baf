/*
 * Runtime field annotation that renames a field's column, with an empty value keeping the field
 * name, and picks how a Date or Timestamp field is stored.
 */
package com.vallenex.common.dao.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value() default "";

    TemporalStorage temporalStorage() default TemporalStorage.NATIVE;
}
