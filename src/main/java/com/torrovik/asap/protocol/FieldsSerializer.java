package com.torrovik.asap.protocol;

import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns an object's ASAPField-annotated fields, from its class and direct superclass, into a list
 * of wire fields. For each annotated field, it checks the declared format against the
 * ASAPFieldConstants registry, skips null values, and stringifies the rest. The field variant,
 * Field or Field_V2, is whatever Wrapper.getFieldClass() currently reports, so that setting must
 * be in place before this is called. A null object yields an empty list.
 */
public class FieldsSerializer {

    public <T extends IField> List<T> serialize(Object object) throws ASAPException {
        if (object == null) {
            return new ArrayList<>();
        }
        Class<?> cls = object.getClass();
        List<T> fields = new ArrayList<>();

        try {
            ArrayList<Field> allFields = new ArrayList<>(Arrays.asList(cls.getDeclaredFields()));
            if (cls.getSuperclass() != null && cls.getSuperclass().getDeclaredFields() != null) {
                allFields.addAll(Arrays.asList(cls.getSuperclass().getDeclaredFields()));
            }

            // Output order follows the reflection order of the fields, with subclass fields first
            // and then superclass fields.
            for (Field field : allFields) {
                field.setAccessible(true);

                if (field.isAnnotationPresent(ASAPField.class)) {

                    int code = field.getAnnotation(ASAPField.class).fieldCode();
                    Format format = field.getAnnotation(ASAPField.class).format();
                    boolean isMandatory = field.getAnnotation(ASAPField.class).isMandatory();

                    // The format is checked before the null check, so a wrong annotation throws
                    // even when the field's value is null.
                    validateFormat(code, format);

                    final Object fieldValue = field.get(object);
                    // Null values are left out of the output entirely rather than sent as empty
                    // fields.
                    if (fieldValue == null) {
                        continue;
                    }
                    if (isMandatory) {
                        validateValue(code, format, fieldValue);
                    }
                    // String.valueOf gives "500" for an int 500 and "1.5" for a double 1.5, and a
                    // String passes through unchanged.
                    String data = String.valueOf(fieldValue);

                    // The Java field name becomes the name attribute and the description stays
                    // null; if getFieldClass returns neither class, nothing is added for this
                    // field.
                    if (Body.Field.class.equals(Wrapper.getFieldClass())) {
                        fields.add((T) new Body.Field(code, format, field.getName(), null, data));
                    } else if (Body.Field_V2.class.equals(Wrapper.getFieldClass())) {
                        fields.add((T) new Body.Field_V2(code, format, field.getName(), null, data));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new FieldFormatException("Cannot access to field");
        }
        return fields;
    }

    /**
     * For example, code 1001 annotated as STR fails against the registry's BIN and throws
     * "Incorrect format (STR) for field 1001"; an unregistered code always throws, since the
     * registry returns null.
     */
    private void validateFormat(int fieldCode, Format fmt) throws ASAPException {
        if (fmt != ASAPFieldConstants.getFormat(fieldCode)) {
            throw new FieldFormatException(String.format("Incorrect format (%s) for field %d", fmt.toString(), fieldCode));
        }
    }

    private void validateValue(int fieldCode, Format fmt, Object val) throws ASAPException {
    }

}
