/*
 * Payment parameters that add an acquiring bank name and a payment system to the inherited private
 * parameters, both serialized under their annotated names.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PaymentPrivateParams extends PrivateParams {

    @Expose
    @SerializedName("bankaquirer")
    private String bankaquirer = "ПриватБанк";

    @Expose
    @SerializedName("paymentSystem")
    protected String paymentSystem = null;

    public String getBankaquirer() {
        return bankaquirer;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public void setBankaquirer(String bankaquirer) {
        this.bankaquirer = bankaquirer;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }
}
