/*
 * Wraps a list of id/value pairs received as a response.
 */
package com.sdk.common.cashbox.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.IdValueData;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ListDataResponse extends Response {
    @SerializedName("LIST_DATA")
    @Expose
    private List<IdValueData> data;
}
