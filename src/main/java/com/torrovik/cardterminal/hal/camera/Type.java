/*
 * Selects the lens; Camera2 matches FRONT to id "1" and BACK to "0".
 */
package com.torrovik.cardterminal.hal.camera;

public enum Type {
    FRONT, BACK
}
