package com.sunmi.pay.hardware.aidlv2.system;

import android.os.Build;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SUNMI pay SDK's basic device options: system parameters (set by a run or test
 * with setSysParam; the model falls back to Build), the buzzer and the LEDs, whose use is kept.
 */
public class BasicOptV2 {
    private final Map<String, String> params = new HashMap<>();
    private final List<int[]> beeps = new ArrayList<>();
    private final Map<Integer, int[]> leds = new HashMap<>();

    public synchronized void setSysParam(String key, String value) {
        params.put(key, value);
    }

    /** The parameter's value, "" when the device has none. */
    public synchronized String getSysParam(String key) throws RemoteException {
        String value = params.get(key);
        if (value == null && key.equals("DeviceModel")) value = Build.MODEL;
        return value != null ? value : "";
    }

    /** Beeps count times at frequency Hz for duration ms, interval ms apart; 0 done. */
    public synchronized int buzzerOnDevice(int count, int frequency, int duration, int interval) throws RemoteException {
        if (count <= 0 || frequency <= 0 || duration <= 0) return -1;
        // Only recorded for getBeeps; no buzzer sounds.
        beeps.add(new int[]{count, frequency, duration, interval});
        return 0;
    }

    /** Sets LED ledIndex; status 0 on, 1 off. 0 done. */
    public int ledStatusOnDevice(int ledIndex, int status) throws RemoteException {
        return ledStatusOnDeviceEx(ledIndex, status, 255, 0);
    }

    public synchronized int ledStatusOnDeviceEx(int ledIndex, int status, int brightness, int duration) throws RemoteException {
        if (status != 0 && status != 1) return -1;
        // Only recorded for isLedOn; no LED changes.
        leds.put(ledIndex, new int[]{status, brightness, duration});
        return 0;
    }

    /** Beeps so far as {count, frequency, duration, interval}. */
    public synchronized List<int[]> getBeeps() {
        return new ArrayList<>(beeps);
    }

    public synchronized boolean isLedOn(int ledIndex) {
        int[] state = leds.get(ledIndex);
        return state != null && state[0] == 0;
    }
}
