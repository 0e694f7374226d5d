/*
 * Plain holder of one printer's index, type, name and address, filled through its setters and read
 * through its getters; it checks none of its values, so an unset name or address stays null and
 * unset numbers stay 0.
 */
package com.tormerix.define;

/**
 * A printer as PrinterBinder reports it: index, type, name and address.
 */
public class PrinterInfo {
    private int id;
    private int type;
    private String name;
    private String mac;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
