/*
 * Carries the supplier and the stop lists for an update-stop-lists command. Gson writes the two
 * fields under the keys SUPPLIER and LISTS, and copy() builds a new instance through the copy
 * constructor so that the base class state goes along.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.StopList;

import java.util.List;

public class UpdateStopListsCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("SUPPLIER")
    private String supplier;
    @Expose
    @SerializedName("LISTS")
    private List<StopList> lists;

    public UpdateStopListsCommandDetails() {

    }

    /**
     * Copy constructor used by copy(); the supplier and the stop lists are passed on with the base
     * class state.
     */
    public UpdateStopListsCommandDetails(UpdateStopListsCommandDetails obj) {
        super(obj);
        this.supplier = obj.supplier;
        // Only the reference is copied, so the copy and the original share one list object and its
        // StopList entries.
        this.lists = obj.lists;
    }

    @Override
    public BaseCommandDetails copy() {
        return new UpdateStopListsCommandDetails(this);
    }

    public String getSupplier() {
        return supplier;
    }

    public List<StopList> getLists() {
        return lists;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setLists(List<StopList> lists) {
        this.lists = lists;
    }
}
