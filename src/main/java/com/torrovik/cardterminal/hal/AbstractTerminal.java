/*
 * Base for a terminal model. It holds a process-wide singleton slot, the two lists of files to
 * keep unencrypted, the shared preferences and the install state. Its public device getters
 * delegate to the model's abstract *Internal methods, so callers never see the model class. The
 * file-list init stores the lists in static fields before it calls the model's own init. format
 * wipes keys through the crypto device, and updateSoftware resets the install state before the
 * model installs.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.torrovik.common.BaseEncryptPreferences;
import com.torrovik.common.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of every terminal model. The model's own static getInstance() creates it and stores it in
 * {@link #ourInstance}; from then on {@link #getInstance()} here returns that one terminal,
 * whichever model it is. The public device getters hand out what the model's *Internal methods
 * return.
 */
public abstract class AbstractTerminal {

    /**
     * Simple name of this base class; a model that declares its own TAG hides this one in its
     * code.
     */
    protected static final String TAG = AbstractTerminal.class.getSimpleName();

    /**
     * The single terminal of the process, set by the model's getInstance().
     */
    protected static AbstractTerminal ourInstance;

    /**
     * Files kept plain (not encrypted) by the app and by the tap2phone keystore, given at init.
     */
    private static NotEncryptFilesList noEncFle_app;
    /**
     * Both lists are static, so a later init replaces them for the whole process, not just for one
     * terminal.
     */
    private static NotEncryptFilesList noEncFle_t2p;

    /**
     * Not assigned in this class; getContext is abstract, so what it returns is up to the model.
     */
    protected Context context;

    /**
     * Set by the model once all its devices are built.
     */
    protected boolean initialized;

    /**
     * Only setPreferences and setEncryptPreferences assign these two here, so the getters return
     * null until those are called.
     */
    private Preferences preferences;
    private BaseEncryptPreferences encryptPreferences;
    /**
     * Reset to INSTALL_NOT_STARTED by every updateSoftware call, before the model takes over.
     */
    private InstallPackageState installState = InstallPackageState.INSTALL_NOT_STARTED;

    /**
     * Names and paths of files that are not encrypted: absolute paths and paths relative to the
     * terminal's files directories.
     */
    public static class NotEncryptFilesList {
        /**
         * Empty arrays rather than null, so getNotEncryptFiles can loop without checks; the
         * setters keep that rule by turning null into an empty array. The arrays are stored as
         * given, so later changes to the caller's array show through.
         */
        private String[] absolutePathArray = new String[0];
        private String[] relativePathArray = new String[0];

        public void setAbsolutePathArray(String[] absolutePathArray) {
            this.absolutePathArray = absolutePathArray == null ? new String[0] : absolutePathArray;
        }

        public void setRelativePathArray(String[] relativePathArray) {
            this.relativePathArray = relativePathArray == null ? new String[0] : relativePathArray;
        }

        public String[] getAbsolutePathArray() {
            return absolutePathArray;
        }

        public String[] getRelativePathArray() {
            return relativePathArray;
        }
    }

    /**
     * @return the terminal created by the model's getInstance(), or null when none was created
     * (or it was cleared).
     */
    public static AbstractTerminal getInstance() {
        return ourInstance;
    }

    /**
     * Drops the current terminal, so that the next model's getInstance() creates a new one.
     */
    public static void clearTerminal() {
        // Only the reference is dropped; the old terminal and its devices are not shut down here.
        ourInstance = null;
    }

    /**
     * The file names the list names, as the copy and encrypt code compares them
     * (with {@link File#getName()}): a relative path gives its last part, an absolute path too.
     *
     * @return an empty list when no list was given.
     */
    public static ArrayList<String> getNotEncryptFiles(NotEncryptFilesList list) {
        // Relative names come first, then absolute ones. For example, "logs/app.txt" and
        // "/data/x/app.txt" both give "app.txt", which is added once, while null and empty paths
        // are skipped.
        ArrayList<String> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (String path : list.getRelativePathArray()) {
            addName(result, path);
        }
        for (String path : list.getAbsolutePathArray()) {
            addName(result, path);
        }
        return result;
    }

    private static void addName(ArrayList<String> result, String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        // getName keeps only the part after the last separator. The contains check keeps names
        // unique, at a cost linear in the list size for each path.
        String name = new File(path).getName();
        if (!result.contains(name)) {
            result.add(name);
        }
    }

    public static NotEncryptFilesList getNoEncFle_app() {
        return noEncFle_app;
    }

    public static NotEncryptFilesList getNoEncFle_t2p() {
        return noEncFle_t2p;
    }

    /**
     * Keeps the not-encrypted file lists of the app and of tap2phone, then initializes the model.
     */
    public void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences,
                     NotEncryptFilesList noEncFleApp, NotEncryptFilesList noEncFleT2p, InitCallback callback) {
        // Stored before the model's init, so code that runs during it already sees the lists. A
        // null list makes getNotEncryptFiles return an empty list.
        noEncFle_app = noEncFleApp;
        noEncFle_t2p = noEncFleT2p;
        init(context, preferences, encryptPreferences, callback);
    }

    /**
     * Initializes the model's devices; the callback reports wasInit or wasNotInit.
     */
    public abstract void init(Context context, Preferences preferences, BaseEncryptPreferences encryptPreferences, InitCallback callback);

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public BaseEncryptPreferences getEncryptPreferences() {
        return encryptPreferences;
    }

    public void setEncryptPreferences(BaseEncryptPreferences encryptPreferences) {
        this.encryptPreferences = encryptPreferences;
    }

    public InstallPackageState getInstallState() {
        return installState;
    }

    public void setInstallState(InstallPackageState installState) {
        this.installState = installState;
    }

    /**
     * A content URI for the file through the app's FileProvider (authority: package name +
     * ".fileprovider"), for handing a file such as an update package to another app.
     */
    public Uri getUriFromFileProvider(Context context, File file) {
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths the provider declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Wipes the terminal's keys.
     *
     * @return false when there is no crypto device or its format fails.
     */
    public boolean format() {
        BaseCryptoDevice cryptoDevice = getCryptoDevice();
        // The short-circuit returns false for a null device without calling format.
        return cryptoDevice != null && cryptoDevice.format();
    }

    /**
     * Each getter asks the model again on every call; whether the same object comes back is the
     * model's choice.
     */
    public BaseBuzzer getBuzzer() {
        return getBuzzerInternal();
    }

    public BaseLED getLED() {
        return getLEDInternal();
    }

    public BaseCryptoDevice getCryptoDevice() {
        return getCryptoDeviceInternal();
    }

    public BaseCheckPrinter getPrinter() {
        return getPrinterInternal();
    }

    public BaseCardReader getCardReader() {
        return getCardReaderInternal();
    }

    public BaseSerial getSerial() {
        return getSerialInternal();
    }

    public BasePinPad getPinPad() {
        return getPinPadInternal();
    }

    public BaseCustomerScreen getCustomerScreen() {
        return getCustomerScreenInternal();
    }

    public String getModel() {
        return getModelInternal();
    }

    public String getSN() {
        return getSNInternal();
    }

    /**
     * Installs the update package; the install state starts again from INSTALL_NOT_STARTED and the
     * model sets it as the installer reports.
     */
    public void updateSoftware(Context context, File file) {
        // The reset comes first, so a state left over from an earlier install is not read as this
        // install's.
        setInstallState(InstallPackageState.INSTALL_NOT_STARTED);
        updateSoftwareInternal(context, file);
    }

    /**
     * @param date yyMMdd
     * @param time HHmmss
     */
    public void setDateTime(Context context, String date, String time) {
        // Both strings pass through unchanged; only the model parses them.
        setDateTimeInternal(context, date, time);
    }

    /**
     * The models implement these; within this class, only the public methods of the same name call
     * them.
     */
    protected abstract BaseBuzzer getBuzzerInternal();

    protected abstract BaseLED getLEDInternal();

    protected abstract BaseCryptoDevice getCryptoDeviceInternal();

    protected abstract BaseCheckPrinter getPrinterInternal();

    protected abstract BaseCardReader getCardReaderInternal();

    protected abstract BaseSerial getSerialInternal();

    protected abstract BasePinPad getPinPadInternal();

    protected abstract BaseCustomerScreen getCustomerScreenInternal();

    protected abstract String getModelInternal();

    protected abstract String getSNInternal();

    protected abstract void updateSoftwareInternal(Context context, File file);

    protected abstract void setDateTimeInternal(Context context, String date, String time);

    public abstract String getInfo();

    public abstract String getFirmware();

    public abstract String getVendor();

    public abstract String[] getPermissions();

    public abstract Context getContext();
}
