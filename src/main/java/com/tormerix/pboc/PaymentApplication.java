/*
 * Plain pair of public fields, set and read directly with no checks.
 */
package com.tormerix.pboc;

/**
 * An application on the card the holder can choose: its AID (hex) and label.
 */
public class PaymentApplication {
    public String AID;
    public String label;
}
