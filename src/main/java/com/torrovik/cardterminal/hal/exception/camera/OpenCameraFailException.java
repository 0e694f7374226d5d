/*
 * Checked exception whose only data is the message string handed to its constructor.
 */
package com.torrovik.cardterminal.hal.exception.camera;

public class OpenCameraFailException extends Exception{
    public OpenCameraFailException(String e){
        super(e);
    }
}
