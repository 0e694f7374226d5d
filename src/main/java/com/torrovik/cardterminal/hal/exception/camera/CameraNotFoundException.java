/*
 * Checked exception whose only data is the message string handed to its constructor.
 */
package com.torrovik.cardterminal.hal.exception.camera;

public class CameraNotFoundException extends Exception{
    public CameraNotFoundException(String e){
        super(e);
    }
}
