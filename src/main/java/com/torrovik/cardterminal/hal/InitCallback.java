/*
 * Callback pair reporting whether initialization succeeded, with the cause passed on failure.
 */
package com.torrovik.cardterminal.hal;

public interface InitCallback {
    void wasInit();

    void wasNotInit(Throwable error);
}
