/*
 * Listener through which a caller follows an EMV card transaction step by step: card found,
 * application choice, confirmations, PIN and amount requests, online authorisation and the final
 * result. The onContact* and onContactless* calls mark points around GPO, read record and GAC in
 * the contact and contactless paths. Most data arrives as Intent extras.
 */
package com.tormerix.aidl;

import android.content.Intent;

import java.util.List;

/**
 * Callbacks of a PBOC/EMV transaction run by PBOCBinder (delivered by PbocCallbackHandler on
 * the main thread).
 */
public interface OnPBOCListener {
    void onError(Intent result);

    /** A card was found: card type (258 mag, 259 contact, 260 contactless, 261 M1) and its data. */
    void onFindingCard(int cardType, Intent data);

    void onStartPBOC();

    /** The card holds several applications: their names, one to be chosen. */
    void onSelectApplication(List<String> applications);

    void onConfirmCertInfo(String certType, String certNo);

    void onConfirmCardInfo(Intent cardInfo);

    void onRequestInputPIN(boolean isOnlinePin, int retryTimes);

    void onAARequestOnlineProcess(Intent aaData);

    /**
     * result is the outcome code; data carries its details as extras.
     */
    void onTransactionResult(int result, Intent data);

    void onRequestAmount();

    void onReadECBalance(Intent balance);

    void onReadCardOfflineRecord(Intent records);

    void onRequestSinature();

    void onContactlessCardType(int type);

    void onFindSelectAid(String aid);

    void onRupayContactlessSecondTapCard();

    void onContactBeforeGPO();

    void onContactBeforeGAC1();

    void onContactBeforeGAC2();

    void onContactBeforeReadRecord();

    void onContactAfterReadRecord();

    void onContactlessBeforeGPO(Intent data);

    void onContactlessBeforeGAC(Intent data);

    void onContactlessAfterReadRecord(Intent data);
}
