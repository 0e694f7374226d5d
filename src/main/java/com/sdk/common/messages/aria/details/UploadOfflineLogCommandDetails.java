/*
 * Command details with no fields of their own; copy() duplicates only the state held by
 * BaseCommandDetails.
 */
package com.sdk.common.messages.aria.details;

public class UploadOfflineLogCommandDetails extends BaseCommandDetails {
    public UploadOfflineLogCommandDetails(UploadOfflineLogCommandDetails obj) {
        super(obj);
    }

    @Override
    public BaseCommandDetails copy() {
        return new UploadOfflineLogCommandDetails(this);
    }
}
