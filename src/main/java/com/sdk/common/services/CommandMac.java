/*
 * Mutable holder pairing a JSON string with a MAC string. No code here checks or derives either
 * value from the other, and toString prints both as they stand.
 */
package com.sdk.common.services;

public class CommandMac {

    private String json;
    private String mac;

    @Override
    public String toString() {
        return "CommandMac(json=" + this.getJson() + ", mac=" + this.getMac() + ")";
    }

    public void setJson(final String json) {
        this.json = json;
    }

    public void setMac(final String mac) {
        this.mac = mac;
    }

    public CommandMac(final String json, final String mac) {
        this.json = json;
        this.mac = mac;
    }

    public String getJson() {
        return this.json;
    }

    public String getMac() {
        return this.mac;
    }
}
