/*
 * Holds a paper state and a list of results, each an id, value and secure string, mapped by Gson
 * to PAPER_STATE and RESULTS. The copy constructor makes a deep copy, so editing the copy's
 * results leaves the source unchanged.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class ExecFormMessage extends Message {

    @Getter @Setter @Expose @SerializedName("PAPER_STATE")
    private String paperState;

    @Getter @Setter @Expose @SerializedName("RESULTS")
    private List<Result> resultsList;

    @NoArgsConstructor
    @Data @ToString
    public static class Result {

        @Expose @SerializedName("RESULT_ID")    private String resultId;
        @Expose @SerializedName("RESULT_VALUE") private String resultValue;
        @Expose @SerializedName("RESULT_SECURE") private String resultSecure;

        /**
         * Dereferences its argument directly, so a null Result cannot be copied.
         */
        public Result(Result result) {
            this.resultId = result.resultId;
            this.resultValue = result.resultValue;
            this.resultSecure = result.resultSecure;
        }
    }

    public ExecFormMessage(ExecFormMessage message) {
        super(message);

        if (message == null) {
            return;
        }

        this.paperState = message.paperState;
        // A null list stays null rather than becoming empty. Each element is rebuilt through
        // Result(Result), so the list must not contain null elements.
        if (message.resultsList != null) {
            this.resultsList = new ArrayList<>();
            for (Result result : message.resultsList) {
                this.resultsList.add(new Result(result));
            }
        }
    }

    @Override
    public Message copy() {
        return new ExecFormMessage(this);
    }
}
