/*
 * Describes a control entry with an id, a type, an edit mask, a secure value and a list of
 * id/value parameters. Its Gson-annotated fields let it be read from JSON, and as a Parcelable it
 * can pass between Android components. The copy constructor and copy duplicate each Params.
 * Parcelling carries only the four string fields, so params is null in an Option rebuilt from a
 * Parcel.
 */
package com.sdk.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Option implements Parcelable {

    @Expose
    @SerializedName("CONTROL_ID")
    private String controlId;

    @Expose
    @SerializedName("CONTROL_TYPE")
    private String controlType;

    @Expose
    @SerializedName("PARAMS")
    private List<Params> params;

    @Expose
    @SerializedName("EDIT_MASK")
    private String editMask;

    @Expose
    @SerializedName("SECURE")
    private String secure;

    /**
     * Deep copy: the list and each Params are new objects, so editing the copy leaves the source
     * untouched. A null list stays null.
     */
    public Option(Option item) {
        this.controlId = item.controlId;
        this.controlType = item.controlType;
        this.editMask = item.editMask;
        this.secure = item.secure;
        if (item.params != null) {
            params = new ArrayList<>();
            for (Params param : item.params) {
                params.add(new Params(param));
            }
        }
    }

    /**
     * Reads the strings in the order writeToParcel writes them; changing one order without the
     * other shifts every field.
     */
    protected Option(Parcel in) {
        controlId = in.readString();
        controlType = in.readString();
        editMask = in.readString();
        secure = in.readString();
    }

    /**
     * Android uses this to rebuild Options, and arrays of them, from a Parcel.
     */
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    /**
     * Needed because the other constructors take arguments; callers and Gson create an empty
     * Option through it.
     */
    public Option() {

    }

    public Option copy() {
        return new Option(this);
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * Stores the number as text, so 7 becomes "7".
     */
    public void setControlId(int controlId) {
        this.controlId = String.valueOf(controlId);
    }

    public String getControlType() {
        return controlType;
    }

    public List<Params> getParams() {
        return params;
    }

    /**
     * Returns null when params is null. Otherwise it returns an array of the same length holding
     * the same Params objects, so a change to an element also shows in the list.
     */
    public Params[] getParamsMatrix() {
        Params[] matrix = null;
        if (params != null) {
            matrix = new Params[params.size()];
            params.toArray(matrix);
        }
        return matrix;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setParams(List<Params> params) {
        this.params = params;
    }

    public String getEditMask() {
        return editMask;
    }

    public String getSecure() {
        return this.secure;
    }

    @SuppressWarnings("unused")
    public void setSecure(String secure) {
        this.secure = secure;
    }

    public void setEditMask(String editMask) {
        this.editMask = editMask;
    }

    @SuppressWarnings("unused")
    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(controlId);
        parcel.writeString(controlType);
        parcel.writeString(editMask);
        parcel.writeString(secure);
    }

    /**
     * One parameter of an Option, read from JSON as a PARAM_ID and VALUE pair and parcelled on its
     * own.
     */
    public static class Params implements Parcelable {

        @Expose
        @SerializedName("PARAM_ID")
        private String paramId;

        @Expose
        @SerializedName("VALUE")
        private String value;

        @Override
        public String toString() {
            return "Option.Params(" + "paramId=" + this.getParamId() + ", value=" + this.getValue() + ")";
        }

        /**
         * Field-by-field copy used by Option's deep copy; both fields are immutable strings, so
         * nothing else is shared.
         */
        public Params(Params param) {
            this.paramId = param.paramId;
            this.value = param.value;
        }

        /**
         * Reads paramId then value, matching the order in writeToParcel below.
         */
        protected Params(Parcel in) {
            paramId = in.readString();
            value = in.readString();
        }

        public static final Creator<Params> CREATOR = new Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

        public Params() {
        }

        public String getParamId() {
            return paramId;
        }

        public void setParamId(String paramId) {
            this.paramId = paramId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(paramId);
            parcel.writeString(value);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
