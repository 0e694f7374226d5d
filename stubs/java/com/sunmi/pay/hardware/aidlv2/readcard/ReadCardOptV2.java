package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the SUNMI pay SDK's card reader. checkCard waits for a card of the asked types; the
 * card is presented from outside (a test or a run) with swipe() or present(). A presented chip or
 * contactless card answers APDUs through transmitApdu until cardOff.
 */
public class ReadCardOptV2 {
    /** A chip or contactless card: its answer to reset and its answers to command APDUs. */
    public interface Card {
        byte[] answerToReset();

        byte[] exchange(byte[] apdu);
    }

    public static final int ERR_TIMEOUT = -30005, ERR_NO_CARD = -2001, ERR_BUFFER = -2002;

    private final Timer timer = new Timer("SUNMI card reader", true);
    private CheckCardCallbackV2 callback;
    private int wantedTypes;
    private TimerTask timeout;
    private Card card;
    private int cardType;

    /** Starts a detection of the card types in the mask, ending after timeoutSec seconds. */
    public synchronized void checkCard(int cardTypes, CheckCardCallbackV2 callback, int timeoutSec) throws RemoteException {
        cancelCheckCard();
        this.callback = callback;
        wantedTypes = cardTypes;
        timeout = new TimerTask() {
            @Override
            public void run() {
                CheckCardCallbackV2 expired = take();
                if (expired == null) return;
                Bundle error = new Bundle();
                error.putInt("code", ERR_TIMEOUT);
                error.putString("message", "check card timeout");
                try {
                    expired.onErrorEx(error);
                } catch (RemoteException ignored) {
                }
            }
        };
        timer.schedule(timeout, Math.max(timeoutSec, 1) * 1000L);
    }

    public synchronized void cancelCheckCard() throws RemoteException {
        take();
    }

    /** Powers the card of that type off; further APDUs fail. */
    public synchronized void cardOff(int cardTypes) throws RemoteException {
        if ((cardTypes & cardType) != 0) card = null;
    }

    /** Sends an APDU to the card of that type; the answer goes into recv, its length is returned. */
    public int transmitApdu(int cardType, byte[] send, byte[] recv) throws RemoteException {
        Card target;
        synchronized (this) {
            target = this.cardType == cardType ? card : null;
        }
        if (target == null) return ERR_NO_CARD;
        byte[] answer = target.exchange(send);
        if (answer == null) return ERR_NO_CARD;
        if (answer.length > recv.length) return ERR_BUFFER;
        System.arraycopy(answer, 0, recv, 0, answer.length);
        return answer.length;
    }

    /** A magnetic card is swiped; a track that could not be read is null. */
    public void swipe(String track1, String track2, String track3) throws RemoteException {
        CheckCardCallbackV2 listener = take(AidlConstants.CardType.MAGNETIC.getValue());
        if (listener == null) return;
        Bundle info = new Bundle();
        String[] tracks = {track1, track2, track3};
        for (int i = 0; i < 3; i++) {
            info.putString("TRACK" + (i + 1), tracks[i]);
            info.putInt("track" + (i + 1) + "ErrorCode", tracks[i] == null ? -1 : 0);
        }
        info.putInt("cardType", AidlConstants.CardType.MAGNETIC.getValue());
        listener.findMagCard(info);
    }

    /** A chip card is inserted or a contactless card tapped (by its type). */
    public void present(AidlConstants.CardType type, Card presented) throws RemoteException {
        CheckCardCallbackV2 listener = take(type.getValue());
        if (listener == null) return;
        synchronized (this) {
            card = presented;
            cardType = type.getValue();
        }
        Bundle info = new Bundle();
        info.putInt("cardType", type.getValue());
        info.putString("atr", hex(presented.answerToReset()));
        if (type == AidlConstants.CardType.IC || type == AidlConstants.CardType.PSAM0 || type == AidlConstants.CardType.SAM1) {
            listener.findICCardEx(info);
        } else {
            // The uuid repeats the answer to reset in this stub, where the SDK reports the card's
            // own UID.
            info.putString("uuid", hex(presented.answerToReset()));
            listener.findRFCardEx(info);
        }
    }

    private synchronized CheckCardCallbackV2 take(int type) {
        return callback != null && (wantedTypes & type) != 0 ? take() : null;
    }

    private synchronized CheckCardCallbackV2 take() {
        CheckCardCallbackV2 listener = callback;
        callback = null;
        if (timeout != null) timeout.cancel();
        return listener;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
