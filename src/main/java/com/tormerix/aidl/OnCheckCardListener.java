package com.tormerix.aidl;

import android.content.Intent;

/**
 * Result of a card search (PBOCBinder.checkCard): the card found, or the error.
 */
public interface OnCheckCardListener {
    /** A card was found: card type (258 mag, 259 contact, 260 contactless, 261 M1) and its data. */
    void onFindingCard(int cardType, Intent data);

    /** The search ended without a card: the reason in "state" and "code". */
    void onError(Intent result);
}
