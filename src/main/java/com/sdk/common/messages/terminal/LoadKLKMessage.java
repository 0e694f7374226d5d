/*
 * Terminal message carrying one value of its own, the KLK key check value under the JSON key
 * KCV_KLK. The copy constructor copies it after the base copy, and a null source leaves it null.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoadKLKMessage extends Message {

    @Expose
    @SerializedName("KCV_KLK")
    private String klkKCV;

    public void setKlkKCV(final String klkKCV) {
        this.klkKCV = klkKCV;
    }

    @Override
    public String toString() {
        return "LoadKLKMessage(klkKCV=" + this.getKlkKCV() + ")";
    }

    public LoadKLKMessage() {
    }

    public String getKlkKCV() {
        return this.klkKCV;
    }

    public LoadKLKMessage(LoadKLKMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        this.klkKCV = message.klkKCV;
    }

    @Override
    public Message copy() {
        return new LoadKLKMessage(this);
    }
}
