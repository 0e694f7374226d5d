package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

/**
 * Details information for stop list checking.
 */
@SuppressWarnings("ALL")
public class CheckStopListCommandDetails extends BaseCommandDetails {
    /**
     * Gson writes and reads an enum by its constant name. The value string matches the name, so
     * both forms are the same text.
     */
    public enum Method {
        SHA256("SHA256"),
        STR_PREFIX("STR_PREFIX");

        private final String value;

        Method(String value) {
            this.value = value;
        }

        /**
         * Method verbose value.
         */
        public String getValue() {
            return this.value;
        }
    }

    @SerializedName("LIST")
    @Expose
    private String list;

    @SerializedName("DATA")
    @Expose
    private String data;

    /**
     * With Gson's default enum handling, a METHOD value other than SHA256 or STR_PREFIX parses to
     * null.
     */
    @SerializedName("METHOD")
    @Expose
    private Method method;

    @SerializedName("ACTIONS")
    @Expose
    private List<CommandAction> actions;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public CheckStopListCommandDetails(CheckStopListCommandDetails source) {
        super(source);

        this.list = source.list;
        this.data = source.data;
        this.method = source.method;
        // The actions list is assigned by reference, so adding or removing items through either
        // object shows in both.
        this.actions = source.actions;
    }

    public BaseCommandDetails copy() {
        return new CheckStopListCommandDetails(this);
    }

    /**
     * Stop list.
     */
    public String getList() {
        return list;
    }

    /**
     * Data to check against the stop list.
     */
    public String getData() {
        return data;
    }

    /**
     * Stop list checking method: SHA256, STR_PREFIX.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Actions attached to the stop list check.
     */
    public List<CommandAction> getActions() {
        return actions;
    }

    public void setList(String list) {
        this.list = list;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setActions(List<CommandAction> actions) {
        this.actions = actions;
    }
}
