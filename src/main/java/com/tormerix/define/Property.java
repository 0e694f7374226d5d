/*
 * Keeps device capability flags and tuning values for the payment code in one lazily created
 * shared instance. init probes the POS SDK by reflection, with one try block per class, method or
 * field, so a missing item only clears its own flag and the later probes still run. It also tries
 * to load a native kernel library, reads the secure-processor count, writes a system property,
 * stores the app's external files path and logs a summary. Flags that init does not probe keep
 * their defaults until outside code sets them. The static beep fields are shared by the whole
 * class, not held per instance.
 */
package com.tormerix.define;

import android.content.Context;
import android.os.Build;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.pos.sdk.security.PedRsaPinKey;
import com.pos.sdk.servicemanager.PosServiceManager;

public class Property {
    /**
     * System property name that the constructor reads to set nopci.
     */
    private final static String NO_PCI = "ro.nopci";
    /**
     * Static, so setBeepFreq and setBeepTime change the value for every caller. The defaults are
     * 2000 and 100.
     */
    public static int BeepFreq = 2000;
    public static int BeepTime = 100;

    /**
     * Static flag reached through instance methods, so each reference to a Property sees the same
     * value.
     */
    public static boolean ifSupportEmvBeep = true;

    public void setIfSupportEmvBeep(boolean ifSupportEmvBeep) {
        Property.ifSupportEmvBeep = ifSupportEmvBeep;
    }

    public boolean isIfSupportEmvBeep() {
        return ifSupportEmvBeep;
    }

    /**
     * Writes the static field through this, so the value is class-wide, not stored on the
     * instance.
     */
    public void setBeepFreq(int beepFreq) {
        this.BeepFreq = beepFreq;
    }

    public void setBeepTime(int beepTime) {
        this.BeepTime = beepTime;
    }

    /**
     * Start false. init never probes isLibExist or isPrintLibExist, so only their setters change
     * them.
     */
    private boolean isLibExist = false;
    private boolean isPrintLibExist = false;
    private boolean isCardReaderExist = false;
    private boolean isPersistApiExist = false;
    private boolean ifGetSpNumApiExist = false;
    /**
     * Defaults to true, but init replaces it with the result of loading the native kernel library.
     */
    private boolean ifSupportOverseaCards = true;

    /**
     * Public fields, so callers may read or write them directly as well as through the accessors.
     * init never probes ifSupportCardType or ifSupportSetContactlessAmtNULL.
     */
    public boolean ifEmvParamSetBySdk = true;
    public boolean ifSupportEncPinVerify = false;
    public boolean ifSupportCardType = false;
    public boolean ifSupportSetAidCapability = false;
    public boolean ifSupportSetAidExCapability = false;
    public boolean ifSupportSetContactlessAmtNULL = false;
    /**
     * init replaces this with PosServiceManager.getNumberOfSp() when that method can be found and
     * called. Otherwise it stays 1.
     */
    public int spNum = 1;
    public boolean nopci = false;
    public boolean ifForceSupportPinByPass = true;
    public boolean eDataMode = false;
    /**
     * Empty until init reads the external files directory.
     */
    private String appPath = "";
    private int contatctlessLedDisplay = 0;

    private boolean ifSupportPrintOptimization = false;
    private boolean ifSupportPinPadCancleMode = false;
    private boolean ifSupportSetEmvTlv = false;
    private boolean ifSupportContactLessBeforCallBack = false;
    private boolean ifSupportContactBeforCallBack = false;
    private boolean isSupportContactlessSelectAid = false;
    private boolean isSupportSetContactlessCallBackType = false;
    private boolean isSupportContactCreateService = false;
    private boolean isSupportContactlessRefundNotForceAAC = false;

    /**
     * Only the exact string "true" sets nopci. "TRUE", "1" or a missing property give false,
     * because the default passed to getProp is "false".
     */
    private Property() {
        nopci = AppUtil.getProp(NO_PCI,"false").equals("true") ? true : false;
    }

    /**
     * Created on first use by getInstance or init.
     */
    private static Property instance;

    /**
     * Expects a non-null Context, which is used only for the files path at the end. Flags read
     * before this runs still hold their field defaults.
     */
    public void init(Context context) {
        if (instance == null) {
            instance = new Property();
        }
        // getMethod matches public methods only, inherited ones included, and needs the exact
        // (String, byte[]) parameter list. The three catches keep a missing class apart from a
        // missing method in the log.
        try {
            Class.forName("com.pos.sdk.security.PosSecurityManager")
                    .getMethod("PedSetKeyEntry", String.class, byte[].class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在persist安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "persist security class interface exist");
            isPersistApiExist = true;
        } catch (ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosSecurityManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosSecurityManager class");
            isPersistApiExist = false;
        } catch (NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PedSetKeyEntry方法");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyEntry method");
            isPersistApiExist = false;
        } catch (SecurityException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            isPersistApiExist = false;
        }

        try {
            // If the class loads, the card reader counts as present. The SDK version is then
            // checked, and if that check throws an Exception the catch below sets the flag back to
            // false. An SDK that fails validation is therefore handled like one with no card
            // reader.
            Class.forName("com.pos.sdk.cardreader.PosCardReaderManager");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "PosCardReaderManager exist");
            isCardReaderExist = true;
            // Below Android API 22 the plain validator is used with its own minimum version
            // string. At 22 and above the L variant is used with a different minimum.
            if (Build.VERSION.SDK_INT < 22) {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT < 22");
                AppTools.validateSdkVersion("2.0.38_20171204");
            } else {
                LogUtil.si(getClass(), LogUtil.LOG_INIT, "Build.VERSION.SDK_INT >= 22");
                AppTools.validateSdkVersionL("2.1.36_20171110");
            }
        } catch (Exception e) {
            isCardReaderExist = false;
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在PosCardReaderManager类");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosCardReaderManager class");
        }

        try {
            // Only sets ifGetSpNumApiExist. spNum itself comes from the separate getNumberOfSp
            // probe further down.
            Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
                    .getMethod("getNumOfSpCount");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "getNumOfSpCount interface exist");
            ifGetSpNumApiExist = true;
        } catch (ClassNotFoundException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PosServiceManager class");
            ifGetSpNumApiExist = false;
        } catch (NoSuchMethodException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumOfSpCount method");
            ifGetSpNumApiExist = false;
        } catch (SecurityException e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "Trigger a SecurityException");
            ifGetSpNumApiExist = false;
        }

        // Both branches write the same value to sys.pos.main_sdk_version, so the property is set
        // whether or not setProperty exists. The probe result only changes what is logged.
        try {
            Class<?> clz = Class.forName("com.pos.sdk.accessory.PosAccessoryManager");
            clz.getMethod("setProperty", String.class, String.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在setProperty安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a setProperty security class interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.37.20220511");
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在setProperty安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no setProperty security interface");
            AppUtil.setProp("sys.pos.main_sdk_version", "2.0.37.20220511");
        }

        try {
            // A missing native library throws UnsatisfiedLinkError, which is an Error rather than
            // an Exception. Catching Throwable is what lets init carry on and set the flag to
            // false.
            System.loadLibrary("BW_POS_Kernel_v1.0");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = true;
        } catch (Throwable e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在BW_POS_Kernel_v1.0");
            ifSupportOverseaCards = false;
        }

        try {
            // The method check and the real call share one try block. If getDefault() or
            // getNumberOfSp() throws an Exception, spNum falls back to 1 just as when the method
            // is absent.
            Class.forName("com.pos.sdk.servicemanager.PosServiceManager")
                    .getMethod("getNumberOfSp");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在getNumberOfSp安全类接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a getNumberOfSp class interface");
            spNum = PosServiceManager.getDefault().getNumberOfSp();
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在getNumberOfSp安全接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no getNumberOfSp interface");
            spNum = 1;
        }

        try {
            // The parameter type is named as PedRsaPinKey.class, so the signature match depends on
            // the class imported here.
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvGetIccRsaPinKey", PedRsaPinKey.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvGetIccRsaPinKey class interface");
            ifSupportEncPinVerify = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "不存在EmvGetIccRsaPinKey脱机密文PIN接口");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvGetIccRsaPinKey interface");
            ifSupportEncPinVerify = false;
        }

        try {
            // getField finds public fields only. A non-public Capability field would leave the
            // flag false.
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("Capability");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field Capability");
            ifSupportSetAidCapability = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field Capability");
            ifSupportSetAidCapability = false;
        }

        try {
            Class.forName("com.pos.sdk.emvcore.PosEmvAppList").getField("ExCapability");
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a field ExCapability");
            ifSupportSetAidExCapability = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no field ExCapability");
            ifSupportSetAidExCapability = false;
        }

        try {
            // Primitive parameters are matched as int.class and boolean.class. A method declared
            // with Integer or Boolean would not be found.
            Class.forName("com.pos.sdk.security.PosSecurityManager")
                    .getMethod("PedSetKeyLayoutEx", byte[].class, int.class, boolean.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a PedSetKeyLayoutEx class interface");
            ifSupportPinPadCancleMode = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no PedSetKeyLayoutEx interface");
            ifSupportPinPadCancleMode = false;
        }

        try {
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvSetTlvData", int.class, byte[].class, int.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a EmvSetTlvData class interface");
            ifSupportSetEmvTlv = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no EmvSetTlvData interface");
            ifSupportSetEmvTlv = false;
        }

        try {
            // Probes EmvSetRuPayServicesParam(byte[], int), and the result is stored in
            // isSupportContactCreateService.
            Class.forName("com.pos.sdk.emvcore.PosEmvCoreManager")
                    .getMethod("EmvSetRuPayServicesParam", byte[].class, int.class);
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is a isSupportContactCreateService class interface");
            isSupportContactCreateService = true;
        } catch (Exception e) {
            LogUtil.si(getClass(), LogUtil.LOG_INIT, "There is no isSupportContactCreateService interface");
            isSupportContactCreateService = false;
        }

        // Passing "" asks for the root of the app-specific external files directory, not a
        // subfolder.
        appPath = context.getExternalFilesDir("").getPath();

        // Logs a fixed subset of the flags. For example, isSupportContactCreateService and the
        // callback flags are not logged.
        LogUtil.si(getClass(), "isLibExist:" + isLibExist);
        LogUtil.si(getClass(), "isPrintLibExist:" + isPrintLibExist);
        LogUtil.si(getClass(), "isCardReaderExist:" + isCardReaderExist);
        LogUtil.si(getClass(), "isPersistApiExist:" + isPersistApiExist);
        LogUtil.si(getClass(), "ifGetSpNumApiExist:" + ifGetSpNumApiExist);
        LogUtil.si(getClass(), "ifSupportOverseaCards:" + ifSupportOverseaCards);
        LogUtil.si(getClass(), "ifEmvParamSetBySdk:" + ifEmvParamSetBySdk);
        LogUtil.si(getClass(), "ifSupportEncPinVerify:" + ifSupportEncPinVerify);
        LogUtil.si(getClass(), "spNum:" + spNum);
        LogUtil.si(getClass(), "nopci:" + nopci);
        LogUtil.si(getClass(), "ifSupportCardType:" + ifSupportCardType);
        LogUtil.si(getClass(), "ifSupportSetAidCapability:" + ifSupportSetAidCapability);
        LogUtil.si(getClass(), "ifSupportSetAidExCapability:" + ifSupportSetAidExCapability);
        LogUtil.si(getClass(), "appPath:" + appPath);
        LogUtil.si(getClass(), "ifSupportPinPadCancleMode:" + ifSupportPinPadCancleMode);
        LogUtil.si(getClass(), "ifSupportSetEmvTlv:" + ifSupportSetEmvTlv);
    }

    /**
     * Returns the shared instance and creates it on first call. The constructor reads nopci only
     * at that moment, so later changes to the system property are not seen.
     */
    public static Property getInstance() {
        if (instance == null) {
            instance = new Property();
        }
        return instance;
    }

    public void setIsLibExist(boolean isExist) {
        isLibExist = isExist;
    }

    public boolean getIsLibExist() {
        return isLibExist;
    }

    public boolean isPrintLibExist() {
        return isPrintLibExist;
    }

    public void setPrintLibExist(boolean isExist) {
        isPrintLibExist = isExist;
    }

    public boolean isCardReaderExist() {
        return isCardReaderExist;
    }

    public void setCardReaderExist(boolean isCardReaderExist) {
        this.isCardReaderExist = isCardReaderExist;
    }

    public boolean isPersistApiExist() {
        return isPersistApiExist;
    }

    public void setPersistApiExist(boolean isExist) {
        isPersistApiExist = isExist;
    }

    public boolean isGetSpNumApiExist() {
        return ifGetSpNumApiExist;
    }

    public void setGetSpNumApiExist(boolean isExist) {
        ifGetSpNumApiExist = isExist;
    }

    public boolean isIfSupportOverseaCards() {
        return ifSupportOverseaCards;
    }

    public void setIfSupportOverseaCards(boolean ifSupportOverseaCards) {
        this.ifSupportOverseaCards = ifSupportOverseaCards;
    }


    /**
     * Getter only. The value comes from init's PosEmvAppList field probes.
     */
    public boolean ifSupportSetAidCapability() {
        return ifSupportSetAidCapability;
    }

    public boolean ifSupportSetAidExCapability() {
        return ifSupportSetAidExCapability;
    }

    public boolean isIfForceSupportPinByPass() {
        return ifForceSupportPinByPass;
    }

    public void setIfForceSupportPinByPass(boolean ifForceSupportPinByPass) {
        this.ifForceSupportPinByPass = ifForceSupportPinByPass;
    }

    /**
     * Sets the public field eDataMode, which callers can also assign directly.
     */
    public void setPinPadEDataMode(boolean isEDataMode) {
        eDataMode = isEDataMode;
    }

    public boolean getPinPadEDataMode() {
        return eDataMode;
    }

    /**
     * Setter only. Callers read the public field ifSupportSetContactlessAmtNULL directly.
     */
    public void setIfSupportSetContactlessAmtNULL(boolean isSetContactlessAmtNULL) {
        ifSupportSetContactlessAmtNULL = isSetContactlessAmtNULL;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setContatctlessLedDisplayType(int type) {
        contatctlessLedDisplay = type;
    }

    public int getContatctlessLedDisplayType() {
        return contatctlessLedDisplay;
    }

    public boolean ifSupportPrintOptimization() {
        return ifSupportPrintOptimization;
    }

    public boolean ifSupportPinPadCancleMode() {
        return ifSupportPinPadCancleMode;
    }

    public boolean ifSupportSetEmvTlv() {
        return ifSupportSetEmvTlv;
    }

    public boolean isSupportContactlessSelectAid() {
        return isSupportContactlessSelectAid;
    }

    public void setSupportContactlessSelectAid(boolean isSupport) {
        isSupportContactlessSelectAid = isSupport;
    }

    public boolean isSupportSetContactlessCallBackType() {
        return isSupportSetContactlessCallBackType;
    }

    public void setSupportSetContactlessCallBackType(boolean isSupport) {
        isSupportSetContactlessCallBackType = isSupport;
    }

    public boolean isIfSupportContactLessBeforCallBack() {
        return ifSupportContactLessBeforCallBack;
    }

    public void setIfSupportContactLessBeforCallBack(boolean isSupport) {
        ifSupportContactLessBeforCallBack = isSupport;
    }

    public boolean isIfSupportContactBeforCallBack() {
        return ifSupportContactBeforCallBack;
    }

    public void setIfSupportContactBeforCallBack(boolean isSupport) {
        ifSupportContactBeforCallBack = isSupport;
    }

    /**
     * No setter. init's EmvSetRuPayServicesParam probe is the only place that assigns this value.
     */
    public boolean isSupportContactCreateService() {
        return isSupportContactCreateService;
    }

    public boolean isSupportContactlessRefundNotForceAAC() {
        return isSupportContactlessRefundNotForceAAC;
    }

    public void setSupportContactlessRefundNotForceAAC(boolean isSupport) {
        isSupportContactlessRefundNotForceAAC = isSupport;
    }
}
