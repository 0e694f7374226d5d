/*
 * Holds a print command's copy count, receipt, template and a map of named fields, read by Gson
 * from COPIES, RECEIPT, TEMPLATE and FIELDS. Only the receipt can be replaced after construction.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.HashMap;
import java.util.Map;

public class PrintCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName(value = "COPIES")
    private final String copies;

    @Expose
    @SerializedName(value = "RECEIPT")
    private String receipt;

    @Expose
    @SerializedName(value = "FIELDS")
    private final Map<String, String> fields;

    public String getCopies() {
        return copies;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    /**
     * Builds a new HashMap with only the entries whose value passes neither ShieldHelper check.
     * For example, if havePercents is true for B's value in a map of A and B, the result holds
     * only A. A null map gives null, an empty map gives an empty result, and the stored map is
     * never changed.
     */
    public Map<String, String> getFieldsWithoutShield() {
        if (fields == null) {
            return null;
        }
        Map<String, String> cleanedFields = new HashMap<>();
        for(Map.Entry<String, String> field : fields.entrySet()){
            if(!ShieldHelper.havePercents(field.getValue()) && !ShieldHelper.haveSharp(field.getValue())){
                cleanedFields.put(field.getKey(), field.getValue());
            }
        }
        return cleanedFields;
    }

    public String getTemplate() {
        return template;
    }

    @Expose
    @SerializedName(value = "TEMPLATE")
    private final String template;

    public PrintCommandDetails(PrintCommandDetails commandDetails) {
        super(commandDetails);
        this.copies = commandDetails.copies;
        this.receipt = commandDetails.receipt;
        // The fields map is shared with the source, not copied.
        this.fields = commandDetails.fields;
        this.template = commandDetails.template;
    }

    @Override
    public BaseCommandDetails copy() {
        return new PrintCommandDetails(this);
    }
}
