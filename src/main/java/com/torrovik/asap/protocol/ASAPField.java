/*
 * Runtime annotation that binds a Java field to a protocol field code and format; FieldsSerializer
 * and FieldsDeserializer read it by reflection.
 */
package com.torrovik.asap.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ASAPField {
    int fieldCode();
    Format format();
    boolean isMandatory() default true;
}
