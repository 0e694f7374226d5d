package com.obtatec.cloudpos.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.obtatec.cloudpos.aidl.AidlDeviceService;
import com.obtatec.cloudpos.aidl.buzzer.AidlBuzzer;
import com.obtatec.cloudpos.aidl.iccard.AidlICCard;
import com.obtatec.cloudpos.aidl.led.AidlLed;
import com.obtatec.cloudpos.aidl.magcard.AidlMagCard;
import com.obtatec.cloudpos.aidl.magcard.MagCardListener;
import com.obtatec.cloudpos.aidl.magcard.TrackData;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.printer.AidlPrinterListener;
import com.obtatec.cloudpos.aidl.rfcard.AidlRFCard;
import com.obtatec.cloudpos.aidl.serialport.AidlSerialport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the T1 device service (the terminal's hardware), the service that
 * hal.t1.DeviceServiceManager binds to. Its binder is an AidlDeviceService that hands out one
 * binder per device. The hardware side is driven from outside, by a test or a run: swipe(),
 * insertCard(), tapCard(), getPinpad().press(), serialReceive(), setPaper(); what the terminal
 * sends out (beeps, LEDs, printed pages, serial bytes) is kept and can be read back.
 * Under Robolectric the binder from onBind is handed to bindService with
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
public class DeviceService extends Service {

    /** A card in a reader: its answer to reset and its answers to command APDUs. */
    public interface Card {
        byte[] answerToReset();

        byte[] exchange(byte[] apdu);
    }

    public static final int PRINTER_ERROR_NO_PAPER = 240;
    public static final int MAG_ERROR_NOT_OPEN = 1;

    private final List<int[]> beeps = new ArrayList<>();
    private final boolean[] leds = new boolean[5];
    private final List<List<Bitmap>> printed = new ArrayList<>();
    private final List<Bitmap> printQueue = new ArrayList<>();
    private boolean paper = true;
    private final Map<Integer, Ped> pinpads = new HashMap<>();
    private final Map<Integer, Serial> serialPorts = new HashMap<>();
    private final SystemManager system = new SystemManager();

    private boolean magOpen;
    private MagCardListener magListener;
    private TimerTask magTimeout;
    private final Timer timer = new Timer("T1 device service", true);

    private boolean iccOpen, iccPowered;
    private Card iccCard;
    private boolean rfOpen, rfActive;
    private Card rfCard;
    private int rfCardType;

    private final AidlDeviceService.Stub root = new AidlDeviceService.Stub() {
        @Override
        public IBinder getSystemManager() {
            return system;
        }

        @Override
        public IBinder getBuzzer() {
            return buzzer;
        }

        @Override
        public IBinder getLed() {
            return led;
        }

        @Override
        public IBinder getMagCardReader() {
            return magCard;
        }

        @Override
        public IBinder getICCardReader() {
            return icCard;
        }

        @Override
        public IBinder getRfCardReader() {
            return rfCard_;
        }

        @Override
        public IBinder getPrintManager() {
            return printer;
        }

        @Override
        public IBinder getPinpadManager(int devId) {
            return getPinpad(devId);
        }

        @Override
        public IBinder getSerialPort(int port) {
            return serial(port);
        }
    };

    private Serial serial(int port) {
        synchronized (serialPorts) {
            return serialPorts.computeIfAbsent(port, p -> new Serial());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return root;
    }

    // ---- buzzer and LEDs

    private final AidlBuzzer.Stub buzzer = new AidlBuzzer.Stub() {
        @Override
        public void beep(int mode, int timeMs) {
            synchronized (beeps) {
                beeps.add(new int[]{mode, timeMs});
            }
        }
    };

    /** Every beep so far as {mode, milliseconds}. */
    public List<int[]> getBeeps() {
        synchronized (beeps) {
            return new ArrayList<>(beeps);
        }
    }

    private final AidlLed.Stub led = new AidlLed.Stub() {
        @Override
        public void setLed(int number, boolean on) {
            if (number >= 1 && number < leds.length) leds[number] = on;
        }
    };

    public boolean isLedOn(int number) {
        return leds[number];
    }

    // ---- magnetic stripe

    private final AidlMagCard.Stub magCard = new AidlMagCard.Stub() {
        @Override
        public boolean open() {
            magOpen = true;
            return true;
        }

        @Override
        public void searchCard(int timeout, MagCardListener listener) throws RemoteException {
            if (!magOpen) {
                listener.onError(MAG_ERROR_NOT_OPEN);
                return;
            }
            synchronized (DeviceService.this) {
                magListener = listener;
                magTimeout = new TimerTask() {
                    @Override
                    public void run() {
                        MagCardListener expired = takeMagListener();
                        if (expired != null) {
                            try {
                                expired.onTimeout();
                            } catch (RemoteException ignored) {
                            }
                        }
                    }
                };
                timer.schedule(magTimeout, Math.max(timeout, 1));
            }
        }

        @Override
        public void stopSearch() throws RemoteException {
            MagCardListener listener = takeMagListener();
            if (listener != null) listener.onCanceled();
        }
    };

    private synchronized MagCardListener takeMagListener() {
        MagCardListener listener = magListener;
        magListener = null;
        if (magTimeout != null) magTimeout.cancel();
        return listener;
    }

    /** A card is swiped; a track that could not be read is null. No track read: the search fails. */
    public void swipe(String track1, String track2, String track3) throws RemoteException {
        MagCardListener listener = takeMagListener();
        if (listener == null) return;
        if (track1 == null && track2 == null && track3 == null) listener.onGetTrackFail();
        else listener.onSuccess(new TrackData(track1, track2, track3));
    }

    // ---- contact and contactless cards

    private final AidlICCard.Stub icCard = new AidlICCard.Stub() {
        @Override
        public boolean open() {
            iccOpen = true;
            return true;
        }

        @Override
        public boolean close() {
            iccOpen = iccPowered = false;
            return true;
        }

        @Override
        public boolean isExist() {
            return iccOpen && iccCard != null;
        }

        @Override
        public byte[] reset(int mode) {
            iccPowered = isExist();
            return iccPowered ? iccCard.answerToReset() : null;
        }

        @Override
        public byte[] apduComm(byte[] apdu) {
            return iccPowered && iccCard != null ? iccCard.exchange(apdu) : null;
        }
    };

    /** Inserts a card in the contact slot; null removes it. */
    public void insertCard(Card card) {
        iccCard = card;
        if (card == null) iccPowered = false;
    }

    private final AidlRFCard.Stub rfCard_ = new AidlRFCard.Stub() {
        @Override
        public boolean open() {
            rfOpen = true;
            return true;
        }

        @Override
        public boolean close() {
            rfOpen = rfActive = false;
            return true;
        }

        @Override
        public boolean isExist() {
            return rfOpen && rfCard != null;
        }

        @Override
        public int getCardType() {
            return rfCard != null ? rfCardType : -1;
        }

        @Override
        public byte[] reset(int cardType) {
            rfActive = isExist() && cardType == rfCardType;
            return rfActive ? rfCard.answerToReset() : null;
        }

        @Override
        public byte[] apduComm(byte[] apdu) {
            return rfActive && rfCard != null ? rfCard.exchange(apdu) : null;
        }
    };

    /** Puts a card of the given type in the contactless field; null takes it away. */
    public void tapCard(Card card, int cardType) {
        rfCard = card;
        rfCardType = cardType;
        if (card == null) rfActive = false;
    }

    // ---- printer

    private final AidlPrinter.Stub printer = new AidlPrinter.Stub() {
        @Override
        public void addRuiImage(Bitmap image, int offset) {
            if (image == null) return;
            Bitmap line = image;
            if (offset > 0) {
                line = Bitmap.createBitmap(image.getWidth() + offset, image.getHeight(), Bitmap.Config.ARGB_8888);
                line.eraseColor(android.graphics.Color.WHITE);
                new android.graphics.Canvas(line).drawBitmap(image, offset, 0, null);
            }
            synchronized (printQueue) {
                printQueue.add(line);
            }
        }

        @Override
        public void printRuiQueue(AidlPrinterListener listener) throws RemoteException {
            List<Bitmap> job;
            synchronized (printQueue) {
                if (!paper) {
                    printQueue.clear();
                    job = null;
                } else {
                    job = new ArrayList<>(printQueue);
                    printQueue.clear();
                    synchronized (printed) {
                        printed.add(job);
                    }
                }
            }
            if (listener == null) return;
            if (job == null) listener.onError(PRINTER_ERROR_NO_PAPER);
            else listener.onPrintFinish();
        }
    };

    /** The printed jobs, oldest first; each is its images top to bottom. */
    public List<List<Bitmap>> getPrintedJobs() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public void setPaper(boolean paper) {
        this.paper = paper;
    }

    // ---- PIN pad and serial ports

    public Ped getPinpad(int devId) {
        synchronized (pinpads) {
            return pinpads.computeIfAbsent(devId, d -> new Ped());
        }
    }

    /** Bytes arrive on a serial port from the other end of its cable. */
    public void serialReceive(int port, byte[] data) {
        serial(port).incoming.write(data, 0, data.length);
    }

    /** The bytes the terminal has sent on a serial port. */
    public byte[] serialSent(int port) {
        return serial(port).outgoing.toByteArray();
    }

    static final class Serial extends AidlSerialport.Stub {
        final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
        private boolean open, initialized;

        @Override
        public synchronized boolean open() {
            open = true;
            return true;
        }

        @Override
        public synchronized boolean close() {
            open = initialized = false;
            return true;
        }

        @Override
        public synchronized boolean init(int baudRate, byte dataBits, byte parity, byte stopBits) {
            initialized = open && baudRate > 0 && dataBits >= 5 && dataBits <= 8;
            return initialized;
        }

        @Override
        public synchronized boolean sendData(byte[] data, int timeout) {
            if (!initialized || data == null) return false;
            outgoing.write(data, 0, data.length);
            return true;
        }

        @Override
        public byte[] readData(int timeout) {
            long end = SystemClock.uptimeMillis() + Math.max(timeout, 0);
            while (true) {
                synchronized (this) {
                    if (!initialized) return null;
                    if (incoming.size() > 0) {
                        byte[] data = incoming.toByteArray();
                        incoming.reset();
                        return data;
                    }
                }
                if (SystemClock.uptimeMillis() >= end) return null;
                SystemClock.sleep(10);
            }
        }
    }

    // ---- system

    /** The device clock in epoch milliseconds, as updateSysTime set it. */
    public long getDeviceTime() {
        return System.currentTimeMillis() + system.clockOffset;
    }

    /** The device's identity; a run or test sets the serial number and the other values here. */
    public final Map<String, String> info = new HashMap<>();

    /** Values the device reports, with Build's where the framework has them. */
    private String info(String key, String fallback) {
        String value = info.get(key);
        return value != null ? value : fallback;
    }

    final class SystemManager extends com.obtatec.cloudpos.aidl.system.AidlSystem.Stub {
        private final List<com.obtatec.cloudpos.aidl.system.ApnInfo> apns = new ArrayList<>();
        private String selectedApn;
        private final Map<String, Boolean> switches = new HashMap<>();
        private final Map<String, String> firmware = new HashMap<>();
        private final java.util.Set<String> installed = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
        private long clockOffset;
        private int reboots;

        /** Installs the APK at apkPath: 0 and its package name, or -1 when it is no APK. */
        @Override
        public void installApp(String apkPath, com.obtatec.cloudpos.aidl.system.InstallAppObserver observer) throws RemoteException {
            android.content.pm.PackageInfo apk = apkPath == null ? null : getPackageManager().getPackageArchiveInfo(apkPath, 0);
            String packageName = apk != null ? apk.packageName : null;
            if (packageName != null) installed.add(packageName);
            if (observer != null) observer.onInstallFinished(packageName, packageName != null ? 0 : -1);
        }

        @Override
        public String getSerialNo() {
            return info("serialNo", Build.SERIAL);
        }

        /** Removes a package installApp installed: 0, or -1 when there is no such package. */
        @Override
        public void uninstallApp(String packageName, com.obtatec.cloudpos.aidl.system.UninstallAppObserver observer) throws RemoteException {
            boolean removed = installed.remove(packageName);
            if (observer != null) observer.onUninstallFinished(packageName, removed ? 0 : -1);
        }

        @Override
        public String getKsn() {
            return info("ksn", "");
        }

        @Override
        public String getDriverVersion() {
            return info("driverVersion", "");
        }

        @Override
        public String getCurSdkVersion() {
            return info("sdkVersion", "");
        }

        @Override
        public String getPinServiceVersion() {
            return info("pinServiceVersion", "");
        }

        /** time as yyyyMMddHHmmss; the device clock then runs from it. */
        @Override
        public boolean updateSysTime(String time) {
            try {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US);
                format.setLenient(false);
                clockOffset = format.parse(time).getTime() - System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                return false;
            }
        }


        @Override
        public String getStoragePath() {
            return getFilesDir().getAbsolutePath();
        }

        @Override
        public void update(int fileId) {
            firmware.put("update", String.valueOf(fileId));
        }

        @Override
        public String getIMSI() {
            return info("imsi", "");
        }

        @Override
        public String getIMEI() {
            return info("imei", "");
        }

        @Override
        public String getHardWireVersion() {
            return info("hardwareVersion", Build.HARDWARE);
        }

        @Override
        public String getSecurityDriverVersion() {
            return info("securityDriverVersion", "");
        }

        @Override
        public String getManufacture() {
            return info("manufacturer", Build.MANUFACTURER);
        }

        @Override
        public String getModel() {
            return info("model", Build.MODEL);
        }

        @Override
        public String getAndroidOsVersion() {
            return Build.VERSION.RELEASE;
        }

        @Override
        public String getRomVersion() {
            return info("romVersion", Build.DISPLAY);
        }

        @Override
        public String getAndroidKernelVersion() {
            return info("kernelVersion", System.getProperty("os.version"));
        }

        @Override
        public void reboot() {
            reboots++;
        }

        @Override
        public String getICCID() {
            return info("iccid", "");
        }

        @Override
        public String getLKLOSSpecsVersion() {
            return info("osSpecsVersion", "");
        }

        /** Takes the firmware file at path; getUpdateFirmwareState then gives 0 for its version. */
        @Override
        public String updateFirmware(int type, String path) {
            if (path == null || !new java.io.File(path).isFile()) return null;
            String version = new java.io.File(path).getName().replaceFirst("\\.[^.]*$", "");
            firmware.put(version, path);
            return version;
        }

        @Override
        public int getUpdateFirmwareState(String targetFirwareVersion) {
            return firmware.containsKey(targetFirwareVersion) ? 0 : -1;
        }

        @Override
        public boolean setAPN(String name, String apn, String mcc, String mnc) {
            if (name == null || apn == null) return false;
            synchronized (apns) {
                deleteAPN(name);
                apns.add(new com.obtatec.cloudpos.aidl.system.ApnInfo(name, apn, mcc, mnc));
            }
            return true;
        }

        @Override
        public List<com.obtatec.cloudpos.aidl.system.ApnInfo> getAPNList() {
            synchronized (apns) {
                return new ArrayList<>(apns);
            }
        }

        @Override
        public boolean selectAPN(String name) {
            synchronized (apns) {
                for (com.obtatec.cloudpos.aidl.system.ApnInfo info : apns)
                    if (info.getName().equals(name)) {
                        selectedApn = name;
                        return true;
                    }
            }
            return false;
        }

        @Override
        public boolean deleteAPN(String name) {
            synchronized (apns) {
                if (name != null && name.equals(selectedApn)) selectedApn = null;
                return apns.removeIf(info -> info.getName().equals(name));
            }
        }

        @Override
        public boolean enableHomeButton(boolean enable) {
            switches.put("home", enable);
            return true;
        }

        @Override
        public boolean enablePowerButton(boolean enable) {
            switches.put("power", enable);
            return true;
        }

        @Override
        public boolean enableDropDownMenu(boolean enable) {
            switches.put("dropDown", enable);
            return true;
        }

        @Override
        public boolean enableRecentAppButton(boolean enable) {
            switches.put("recent", enable);
            return true;
        }

        @Override
        public boolean getWifiDataEnabled() {
            return switches.getOrDefault("wifi", true);
        }

        @Override
        public void setWifiDataEnabled(boolean enabled) {
            switches.put("wifi", enabled);
        }

        @Override
        public boolean getMobileDataEnabled() {
            return switches.getOrDefault("mobile", true);
        }

        @Override
        public void setMobileDataEnabled(boolean enabled) {
            switches.put("mobile", enabled);
        }
    }
}
