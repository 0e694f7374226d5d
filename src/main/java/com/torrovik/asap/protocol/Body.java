/*
 * Generic XML body holding a flat list of FLD elements, each carrying a code, format, name,
 * description and text data. The two field variants differ only in how the data is written: Field
 * puts it in a CDATA section and Field_V2 as plain escaped element text. For example, code 12 with
 * data x becomes a CDATA section inside FLD in the first case and the bare text x in the second.
 * Lookups by code are linear scans where the first match wins.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlCData;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;
import lombok.ToString;

import java.util.List;

@ToString
public class Body<T extends IField> {

    /**
     * Without wrapping, each field is its own FLD element directly under the body, with no extra
     * list element around them.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "FLD")
    private List<T> fields;

    public Body() {
    }

    public Body(List<T> fields) {
        this.fields = fields;
    }

    public List<T> getFields() {
        return fields;
    }

    /**
     * Returns the data of the first field with this code, or an empty string if none matches;
     * fields must be non-null or the loop throws.
     */
    public String getData(int fieldCode) {
        for (T field : fields) {
            if (field.getCode() == fieldCode) {
                return field.getData();
            }
        }
        return "";
    }

    /**
     * Package-private and uses the same linear scan as getData, but only reports whether a field
     * with this code exists.
     */
    boolean hasField(int fieldCode) {
        for (T field : fields) {
            if (field.getCode() == fieldCode) {
                return true;
            }
        }
        return false;
    }

    @ToString
    public static class Field implements IField {
        /**
         * code, fmt, name and desc are XML attributes; fmt is written as the lowercase token
         * defined in Format.
         */
        @JacksonXmlProperty(localName = "code", isAttribute = true)
        private int code;

        @JacksonXmlProperty(localName = "fmt", isAttribute = true)
        private Format format;

        @JacksonXmlProperty(localName = "name", isAttribute = true)
        private String name;

        @JacksonXmlProperty(localName = "desc", isAttribute = true)
        private String description;

        /**
         * Written as a CDATA section, so characters like < in the data are not escaped.
         */
        @JacksonXmlCData
        private String data;

        @Override
        public int getCode() {
            return code;
        }

        public Format getFormat() {
            return format;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getData() {
            return data;
        }

        public Field() {
        }

        public Field(int code, Format format, String name, String description, String data) {
            this.code = code;
            this.format = format;
            this.name = name;
            this.description = description;
            this.data = data;
        }
    }

    @ToString
    public static class Field_V2 implements IField {
        @JacksonXmlProperty(localName = "code", isAttribute = true)
        private int code;

        @JacksonXmlProperty(localName = "fmt", isAttribute = true)
        private Format format;

        @JacksonXmlProperty(localName = "name", isAttribute = true)
        private String name;

        @JacksonXmlProperty(localName = "desc", isAttribute = true)
        private String description;

        /**
         * Written as the element's text content, which Jackson escapes, unlike the CDATA in Field.
         */
        @JacksonXmlText
        private String data;

        @Override
        public int getCode() {
            return code;
        }

        public Format getFormat() {
            return format;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String getData() {
            return data;
        }

        public Field_V2() {
        }

        public Field_V2(int code, Format format, String name, String description, String data) {
            this.code = code;
            this.format = format;
            this.name = name;
            this.description = description;
            this.data = data;
        }
    }
}
