/*
 * Lists the three quality levels a CameraSettings can hold.
 */
package com.torrovik.cardterminal.hal.camera;

public enum Quality {
    LOW, MEDIUM, HIGHT
}
