/*
 * Lists the two priority values a CameraSettings can hold.
 */
package com.torrovik.cardterminal.hal.camera;

public enum Priority {
    INTERNAL, USB
}
