/*
 * Turns a parsed Wrapper body into an object of the requested class. It first creates the object
 * through its no-argument constructor, even a private one. Then, for each incoming field, it looks
 * among the class's and its direct superclass's ASAPField-annotated fields for one with the same
 * code. It converts the text data to that field's Java type and assigns it. Incoming codes with no
 * matching Java field are ignored, and Java fields with no incoming data keep their defaults.
 */
package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FieldsDeserializer {

    public <F extends IField, T> T deserialize(Wrapper<F> wrapper, Class<T> cls) throws ASAPException {
        // A null wrapper or body is rejected before any object is created.
        if (wrapper == null || wrapper.getBody() == null) {
            throw new ASAPException("Wrapper is null or body is null");
        }

        T result;
        try {
            // The class needs a no-argument constructor. A missing constructor, an abstract class
            // or a throwing constructor all surface as this ASAPException, with the original
            // exception not attached as the cause.
            Constructor<T> declaredConstructor = cls.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            result = declaredConstructor.newInstance();
        } catch (Exception ex) {
            throw new ASAPException("Cannot create object " + cls.getCanonicalName());
        }

        // A null list is an error, but an empty list returns the freshly built object with all
        // fields at their defaults.
        List<F> wrappedFields = wrapper.getBody().getFields();
        if (wrappedFields == null) {
            throw new ASAPException("Wrapper body fields empty");
        }
        try {
            // The IllegalAccessException from reflection, including the converted
            // NullPointerException case, becomes an ASAPException here.
            fillFields(wrappedFields, result);
        } catch (IllegalAccessException e) {
            throw new ASAPException("Cannot set value to field");
        }

        return result;
    }

    private <F extends IField, T> void fillFields(List<F> wrappedFields, T result) throws IllegalAccessException {

        // The order of incoming fields matters for duplicates: if code 13 arrives twice, the later
        // value overwrites the earlier one in the same Java field.
        for (F wrappedField : wrappedFields) {

            // The field list is rebuilt for each incoming field and covers only the class and its
            // immediate superclass, not more distant ancestors.
            ArrayList<Field> allFields = new ArrayList<>(Arrays.asList(result.getClass().getDeclaredFields()));

            if (result.getClass().getSuperclass() != null) {
                allFields.addAll(Arrays.asList(result.getClass().getSuperclass().getDeclaredFields()));
            }

            for (Field classField : allFields) {
                // Access is opened before the annotation check, so private annotated fields can be
                // written.
                classField.setAccessible(true);
                if (!classField.isAnnotationPresent(ASAPField.class)) {
                    continue;
                }
                try {
                    // An annotation code that differs from the incoming one moves on to the next
                    // Java field.
                    int code = Objects.requireNonNull(classField.getAnnotation(ASAPField.class)).fieldCode();
                    if (code != wrappedField.getCode()) {
                        continue;
                    }
                } catch (NullPointerException e) {
                    throw new IllegalAccessException("Get NullPointerException while classField.getAnnotation(ASAPField.class)");
                }

                validateAndSet(wrappedField, classField, result);
                // Stops at the first matching Java field, so if two share a code, only the first
                // in declaration-list order is set, with subclass fields listed before superclass
                // fields.
                break;
            }
        }
    }

    /**
     * Assigns by exact Java type. String takes the raw data, including null. Primitive double,
     * int/Integer and long/Long are parsed, but null or empty data leaves the field unchanged. A
     * parse failure such as "12a" for an int is caught and leaves the field at its default, for
     * example 0. Fields of any other type, such as a boxed Double, are left untouched.
     */
    private <F extends IField, T> void validateAndSet(F wrappedField, Field classField, T result) throws IllegalAccessException {
        // validate here !!!
        boolean validated = true;
        if (classField.getType() == String.class) {
            classField.set(result, wrappedField.getData());
        } else if (classField.getType() == double.class) {
            try {
                if (wrappedField.getData() != null && !wrappedField.getData().isEmpty()) {
                    classField.set(result, Double.parseDouble(wrappedField.getData()));
                }
            } catch (Exception ex) {
                validated = false;
            }
        } else if (classField.getType() == int.class || classField.getType() == Integer.class) {
            try {
                if (wrappedField.getData() != null && !wrappedField.getData().isEmpty()) {
                    classField.set(result, Integer.parseInt(wrappedField.getData()));
                }
            } catch (Exception ex) {
                validated = false;
            }
        } else if (classField.getType() == long.class || classField.getType() == Long.class) {
            try {
                if (wrappedField.getData() != null && !wrappedField.getData().isEmpty()) {
                    classField.set(result, Long.parseLong(wrappedField.getData()));
                }
            } catch (Exception ex) {
                validated = false;
            }
        }
    }
}
