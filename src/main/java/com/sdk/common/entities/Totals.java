/*
 * Holds a running total for one currency as strings mapped to the JSON keys CURR, COUNT and
 * AMOUNT. Besides a plain constructor and a copy constructor, a third constructor builds the next
 * total from a previous one by adding a single amount.
 */
package com.sdk.common.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Totals {

    @Expose
    @SerializedName("CURR")
    private String curr;

    @Expose
    @SerializedName("COUNT")
    private String count;

    @Expose
    @SerializedName("AMOUNT")
    private String amount;

    public Totals(String curr, String count, String amount) {
        this.curr = curr;
        this.count = count;
        this.amount = amount;
    }

    /**
     * Copies the three field references; the source must not be null.
     */
    public Totals(Totals totals) {
        this.curr = totals.curr;
        this.count = totals.count;
        this.amount = totals.amount;
    }

    /**
     * Parses the previous count and amount and the new amount as integers, so a non-numeric string
     * throws NumberFormatException. For example, COUNT "2" and AMOUNT "1500" with cntrData "250"
     * give COUNT "3" and AMOUNT "1750", with the same currency; preTotals is left unchanged.
     */
    public Totals(String cntrData, Totals preTotals) {
        int totalCnt = Integer.parseInt(preTotals.getCount()) + 1;
        long totalAmount = Long.parseLong(preTotals.getAmount()) + Long.parseLong(cntrData);
        this.curr = preTotals.getCurr();
        this.count = String.valueOf(totalCnt);
        this.amount = String.valueOf(totalAmount);
    }

    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
