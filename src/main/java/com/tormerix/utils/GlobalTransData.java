/*
 * Shares process-wide transaction state through one lazily created instance. Public fields carry
 * the context, the current transaction and the card session values. The pinpad mode, key area and
 * index, EMV IFD and key set are kept both in fields and in the app's private preferences, and
 * prefs() returns those preferences only once mContext is set. Until then the values live only in
 * the fields and are lost with the process. Once a context exists, a stored preference value wins
 * over the field, which only serves as the default. The verify type, contactless count and
 * AID/CAPK flags are held in memory only.
 */
package com.tormerix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerix.define.CurrTranParam;
import com.pos.sdk.security.PedRsaPinKey;

import java.util.HashSet;
import java.util.Set;

/**
 * State shared by the binders: the app context and package, the current transaction, the
 * terminal's merchant data, and the settings that outlive the process (key area and index
 * loaded, PIN pad mode, EMV IFD serial number, the extra pinpad key set), kept in the app's
 * preferences once mContext is set.
 */
public class GlobalTransData {
    private static final String PREFS = "tormerix_global";
    private static GlobalTransData instance;

    /** Merchant data of the terminal set by PBOCBinder and printed on receipts. */
    public static class TermInfo {
        private String merchantName;
        private String merchantId;
        private String termId;

        public String getMerchantName() {
            return merchantName;
        }

        public void setMerchantName(String merchantName) {
            this.merchantName = merchantName;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }

        public void setTermId(String termId) {
            this.termId = termId;
        }
    }

    public Context mContext;
    public String appPackageName;
    public CurrTranParam mCurrTran;
    /**
     * Created with the singleton and never replaced, so setters on it change the data every reader
     * sees.
     */
    public TermInfo mTerm = new TermInfo();
    public int CardType;
    public PedRsaPinKey pinKey;
    public String spVersion;
    public int SearchCardTimeout;
    public boolean ifQSupport;
    public boolean ifEMV_LOAD_SPEC;
    public boolean ifEMV_LOAD_UNSPEC;

    private int pinVerifyType;
    private int rfCount;
    private boolean aidInit;
    private boolean capkInit;
    // used while no context is set
    private int pinpadMode = 1;
    private String keyAreaIndex = "";
    private String emvIFD;
    private final Set<String> keySet = new HashSet<>();

    public static synchronized GlobalTransData getInstance() {
        if (instance == null) {
            instance = new GlobalTransData();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return mContext == null ? null : mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 1: enciphered offline PIN, else plain. */
    public int getPinVerifyType() {
        return pinVerifyType;
    }

    public void setPinVerifyType(int pinVerifyType) {
        this.pinVerifyType = pinVerifyType;
    }

    public int getPinpadMode() {
        SharedPreferences p = prefs();
        // This pattern holds for all the persisted settings: the stored value is used if there is
        // one, and the field is the fallback. For example, with no context yet, setPinpadMode(2)
        // followed by getPinpadMode() returns 2.
        return p == null ? pinpadMode : p.getInt("pinpadMode", pinpadMode);
    }

    public void setPinpadMode(int mode) {
        pinpadMode = mode;
        SharedPreferences p = prefs();
        if (p != null) {
            // apply() writes in the background; the value can be read back from the preferences at
            // once.
            p.edit().putInt("pinpadMode", mode).apply();
        }
    }

    /** Area (2 digits) and master key index (4 digits) of the keys loaded last. */
    public String getKeyAreaIndex() {
        SharedPreferences p = prefs();
        return p == null ? keyAreaIndex : p.getString("keyAreaIndex", keyAreaIndex);
    }

    public void setKeyAreaIndex(String areaIndex) {
        keyAreaIndex = areaIndex;
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString("keyAreaIndex", areaIndex).apply();
        }
    }

    public String getEmvIFD() {
        SharedPreferences p = prefs();
        return p == null ? emvIFD : p.getString("emvIFD", emvIFD);
    }

    public void setEmvIFD(String ifd) {
        emvIFD = ifd;
        SharedPreferences p = prefs();
        if (p != null) {
            p.edit().putString("emvIFD", ifd).apply();
        }
    }

    public void setAidInit(boolean init) {
        aidInit = init;
    }

    public void setCapkInit(boolean init) {
        capkInit = init;
    }

    /** Counts the contactless transactions (the kernel's transaction counter). */
    public void addRfCount() {
        // The count is kept in memory only, so it starts again at 0 in each process.
        rfCount++;
    }

    public int getRfcount() {
        return rfCount;
    }

    public synchronized Set<String> getKeySet() {
        SharedPreferences p = prefs();
        if (p != null) {
            // The caller gets its own copy, so changing it does not touch the stored set; add,
            // remove and clear are the only ways to change that.
            return new HashSet<>(p.getStringSet("keySet", keySet));
        }
        return new HashSet<>(keySet);
    }

    private void saveKeySet(Set<String> set) {
        // The field mirrors the saved set so that it is still current while no context is set.
        keySet.clear();
        keySet.addAll(set);
        SharedPreferences p = prefs();
        if (p != null) {
            // A new set is stored, not the caller's, so later changes to the caller's set are not
            // saved.
            p.edit().putStringSet("keySet", new HashSet<>(set)).apply();
        }
    }

    public synchronized void addKeySet(String key) {
        // The read, change and save run under the instance lock, so two concurrent adds cannot
        // lose each other's key.
        Set<String> set = getKeySet();
        set.add(key);
        saveKeySet(set);
    }

    public synchronized void removeKeySet(String key) {
        Set<String> set = getKeySet();
        set.remove(key);
        saveKeySet(set);
    }

    public synchronized void clearKeySet() {
        saveKeySet(new HashSet<>());
    }
}
