/*
 * Keeps fourteen parameter sets, each in its own file, and hands them out as entity objects built
 * by parsing. The constructor reads each file into its own list of lines, or creates the file
 * empty, and every later read works from these lists. A getter parses each cached line into a new
 * object; when its list is empty it builds a default, appends the built form to the file and
 * caches it. Save methods replace file and cache with one line built from their argument, and
 * Delete methods reset a set to a small default or to nothing. MoveParaFile separately moves a
 * folder into the app path.
 */
package com.bw.jni;

import android.os.Environment;

import com.tormerix.define.Property;
import com.bw.jni.util.BCDHelper;
import com.tormerix.utils.FileOperate;
import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileKernel;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.PureDynamicTransParameter;
import com.bw.jni.entity.PureParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcDrlParam;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.QvsdcRiskParam;
import com.bw.jni.entity.RevocationIPKKernel;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RiskParam;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.tlv.HexUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ILoadParam. Every Save and Delete method here returns 0 on each path that reaches its
 * return, so the result carries no status; a failure can only surface as an exception from the
 * calls inside.
 */
public class LoadParam implements ILoadParam {

    /**
     * Each list caches the lines of one parameter file. They start as empty lists before the
     * constructor body runs, so a file that is missing at construction leaves its list empty, and
     * the matching getter then builds and stores a default instead of parsing.
     */
    private List<String> mTerminalFile = new ArrayList<>();
    private List<String> mConfigFile = new ArrayList<>();
    private List<String> mAidFile = new ArrayList<>();
    private List<String> mCapkFile = new ArrayList<>();
    private List<String> mPkiRevoFile = new ArrayList<>();
    private List<String> mExpFile = new ArrayList<>();

    /**
     * The remaining lists follow the same rule; after any Save call each holds exactly one line,
     * the string form of the built argument.
     */
    private List<String> mAmexFile = new ArrayList<>();

    private List<String> mQuicsFile = new ArrayList<>();

    private List<String> mQvsdcFile = new ArrayList<>();

    private List<String> mMastrtFile = new ArrayList<>();

    private List<String> mDiscoverFile = new ArrayList<>();

    private List<String> mMirFile = new ArrayList<>();

    private List<String> mRuPayFile = new ArrayList<>();

    private List<String> mPureFile = new ArrayList<>();


    /**
     * The shared instance. It stays null until the first getInstance call, which runs the
     * constructor and so reads every parameter file at that moment.
     */
    private static LoadParam loadParam = null;

    /**
     * Returns the shared instance, creating it on the first call. The constructor is public as
     * well, so a LoadParam made with new has its own caches and does not see Save calls made
     * through the shared one, nor they its.
     */
    public static LoadParam getInstance() {
        if (null == loadParam) {
            loadParam = new LoadParam();
        }
        return loadParam;
    }

    /**
     * Moves the EmvParam folder from external storage into the app path. The only guard is whether
     * the target folder exists: if it does, nothing happens; if it does not, the target is created
     * first and only then is the source checked.
     */
    public static void MoveParaFile() {
        String TargetPath = Property.getInstance().getAppPath() + "/EmvParam/";
        String SourcePath = Environment.getExternalStorageDirectory() + "/EmvParam/";
        File tar = new File(TargetPath);
        // An existing target, even an empty one, ends the method here, so the move is not
        // attempted while that folder is present.
        if (tar.exists())
            return;
        // Created before the source check, so even when there is no source folder the target now
        // exists and every later call returns at the check above.
        tar.mkdirs();
        File sor = new File(SourcePath);
        if (!sor.exists())
            return;

        // Any exception from FileOperate.MoveFolder is printed and swallowed. The caller gets no
        // sign of it, and because the target was already created, later calls will not try the
        // move again.
        try {
            FileOperate.MoveFolder(SourcePath, TargetPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every parameter file into its cache list, or creates an empty file when it is missing.
     * The files are read only here; afterwards the cache changes only through the Save and Delete
     * methods and when a getter stores its default.
     */
    public LoadParam() {
        // Every block below follows one pattern: an existing file replaces the empty list with the
        // lines RWIniFile.getFileData returns, while a missing file is created empty and its list
        // stays empty. No block depends on another, so their order does not matter.
        if (RWIniFile.FileIsExit(QVSDC_FILE_PATH_NAME)) {
            mQvsdcFile = RWIniFile.getFileData(QVSDC_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(QVSDC_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(QUICS_FILE_PATH_NAME)) {
            mQuicsFile = RWIniFile.getFileData(QUICS_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(QUICS_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(AMEX_FILE_PATH_NAME)) {
            mAmexFile = RWIniFile.getFileData(AMEX_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(AMEX_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(MASTRT_FILE_PATH_NAME)) {
            mMastrtFile = RWIniFile.getFileData(MASTRT_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(MASTRT_FILE_PATH_NAME);
        }


        if (RWIniFile.FileIsExit(DISCOVER_FILE_PATH_NAME)) {
            mDiscoverFile = RWIniFile.getFileData(DISCOVER_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(DISCOVER_FILE_PATH_NAME);
        }


        if (RWIniFile.FileIsExit(MIR_FILE_PATH_NAME)) {
            mMirFile = RWIniFile.getFileData(MIR_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(MIR_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(RUPAY_FILE_PATH_NAME)) {
            mRuPayFile = RWIniFile.getFileData(RUPAY_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(RUPAY_FILE_PATH_NAME);
        }

        // The terminal, config, AID, key, revocation and exception files use the same
        // read-or-create pattern as the per-parameter files above.
        if (RWIniFile.FileIsExit(TERMINAL_INFO_FILE_PATH_NAME)) {
            mTerminalFile = RWIniFile.getFileData(TERMINAL_INFO_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(TERMINAL_INFO_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(CONFIG_FILE_PATH_NAME)) {
            mConfigFile = RWIniFile.getFileData(CONFIG_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(CONFIG_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(AID_FILE_PATH_NAME)) {
            mAidFile = RWIniFile.getFileData(AID_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(AID_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(CAPK_FILE_PATH_NAME)) {
            mCapkFile = RWIniFile.getFileData(CAPK_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(CAPK_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(PKI_REVO_FILE_PATH_NAME)) {
            mPkiRevoFile = RWIniFile.getFileData(PKI_REVO_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(PKI_REVO_FILE_PATH_NAME);
        }


        if (RWIniFile.FileIsExit(EXP_FILE_FILE_PATH_NAME)) {
            mExpFile = RWIniFile.getFileData(EXP_FILE_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(EXP_FILE_FILE_PATH_NAME);
        }

        if (RWIniFile.FileIsExit(PURE_FILE_PATH_NAME)) {
            mPureFile = RWIniFile.getFileData(PURE_FILE_PATH_NAME);
        } else {
            RWIniFile.createFile(PURE_FILE_PATH_NAME);
        }

    }

    /**
     * Replaces the stored Pure record with the argument: the cache is emptied, the argument is
     * built into bytes, the file is emptied, and the bytes' string form is appended as the only
     * line and cached. Afterwards file and cache hold that one line, so the next getPureParameter
     * call parses exactly what was saved.
     */
    @Override
    public int SavePureParam(PureParameter pureParam) {
        mPureFile.clear();
        byte[] sSrc = pureParam.build();
        // Emptying the file before appending is what makes this a replace; the getters only ever
        // append to it.
        RWIniFile.clearInfoForFile(PURE_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), PURE_FILE_PATH_NAME);
        mPureFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Returns the stored Pure record, or builds, stores and returns the defaults when nothing is
     * cached. Each cached line is passed to parser on the same object in list order. A line equal
     * to "null" ends the method with null at once, discarding anything parsed from earlier lines,
     * so callers must handle a null result.
     */
    @Override
    public PureParameter getPureParameter() {
        PureParameter pureParam = new PureParameter();
        if (mPureFile.size() != 0) {
            // After any Save call the cache holds one line, so this loop normally runs once;
            // several lines can only come from a file that already had them at construction.
            for (String str : mPureFile) {
                if (str.equals("null")) {
                    return null;
                }
                pureParam.parser(str);
            }
            return pureParam;

        } else {
            // Defaults used when no record is stored. They are built, appended to the file and
            // added to the cache, so later calls parse the cached line instead of appending again.
            pureParam.setM_SupportContactLess(true);
            pureParam.setM_SupportContact(true);

            pureParam.setM_OfflineOnly(false);
            pureParam.setM_OnlineOnly(false);
            pureParam.setM_SupportOnlinePIN(true);

            pureParam.setM_SupportSignature(true);
            pureParam.setM_SupportOnlineTap(false);
            pureParam.setM_SupportCDCVM(true);

            pureParam.setM_SupportRecoverECHO(true);
            pureParam.setM_SupportLongTap(false);
            pureParam.setM_SupportAuthApp(true);

            pureParam.setM_SupportBalance(false);
            pureParam.setM_SupportDecline(true);

            pureParam.setM_SupportOfflineCAM(true);
            pureParam.setM_SupportReliableTIP(true);
            pureParam.setM_SupportSDA(true);
            pureParam.setM_SupportDDA(true);
            pureParam.setM_SupportCVM(true);
            pureParam.setM_SupportTRM(true);

            pureParam.setM_SupportCDA(true);
            pureParam.setM_SetRfuBits(false);
            pureParam.setM_ImpOptions(HexUtil.parseHex("C0"));
            pureParam.setM_AATTransType(HexUtil.parseHex("90"));
            pureParam.setM_AbsentTag(HexUtil.parseHex("00"));
            // This RiskParam becomes the record's default risk settings. Its contactless limits
            // rise in order, CVM 2500, floor 5000 and transaction 10000, with a separate
            // FloorLimit of 6000; all its check flags are set on.
            RiskParam item = new RiskParam();
            item.setM_ActiveCFLCheck(true);
            item.setM_ContactlessFloorLimitExist(true);
            item.setM_ActiveCTLCheck(true);
            item.setM_ActiveCVMCheck(true);
            item.setM_FloorLimitCheck(true);
            item.setM_ContactlessCVMLimit(2500);
            item.setM_ContactlessFloorLimit(5000);
            item.setM_ContactlessTransLimit(10000);
            item.setM_FloorLimit(6000);
            item.setM_ActiveStatusCheck(true);
            item.setM_ActiveZeroAmtCheck(true);
            item.setM_ZeroAmtPath(true);
            pureParam.setM_RiskParamDefault(item);

            // An array of 10 slots of which only slot 0 is filled; slots 1 to 9 stay null and
            // reach build that way.
            PureDynamicTransParameter[] dynamics = new PureDynamicTransParameter[10];
            dynamics[0] = new PureDynamicTransParameter();
            // In each conversion call the length argument equals the character count of its
            // string: 14, 80, 4 and 10 here, and 18 in the StrToBCD call below.
            dynamics[0].setM_AID(BCDHelper.stringToBcd("D9999999991010", 14));
            dynamics[0].setM_ATOL(BCDHelper.stringToBcd("9F029F039F26829F369F279F109F1A955F2A9A9C9F379F35579F34845F345AC79F339F739F779F45", 80));
            dynamics[0].setM_MTOL(BCDHelper.stringToBcd("8C57", 4));
            dynamics[0].setM_ATDTOL(BCDHelper.stringToBcd("82959F7784", 10));
            dynamics[0].setM_TerminalTransData(BCDHelper.StrToBCD("010203040506070809",18));


            pureParam.setM_DynTransParamList(dynamics);

            // The cache is empty on this path, so appending leaves this default as the one line
            // that later calls find and parse instead of rebuilding.
            byte[] sSrc = pureParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), PURE_FILE_PATH_NAME);
            mPureFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return pureParam;
        }
    }

    /**
     * Same replace sequence as SavePureParam, for the Mir file and cache; returns 0.
     */
    @Override
    public int SaveMirParam(MirParameter mirParam) {
        mMirFile.clear();
        byte[] sSrc = mirParam.build();
        RWIniFile.clearInfoForFile(MIR_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), MIR_FILE_PATH_NAME);
        mMirFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Parses cached lines like getPureParameter, returning null as soon as a line reads "null";
     * only when nothing is cached does it store a default.
     */
    @Override
    public MirParameter getMirParameter() {
        MirParameter mirParam = new MirParameter();
        if (mMirFile.size() != 0) {
            for (String str : mMirFile) {
                if (str.equals("null")) {
                    return null;
                }
                mirParam.parser(str);
            }
            return mirParam;

        } else {


            // With no stored record, the default is whatever MirParameter's constructor sets. It
            // is written to the file and to the cache, so the next call parses it.
            byte[] sSrc = mirParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), MIR_FILE_PATH_NAME);
            mMirFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return mirParam;
        }
    }

    /**
     * Replaces the RuPay file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveRuPayParam(RuPayParameter ruPayParam) {
        mRuPayFile.clear();
        byte[] sSrc = ruPayParam.build();
        RWIniFile.clearInfoForFile(RUPAY_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), RUPAY_FILE_PATH_NAME);
        mRuPayFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same cache, "null" and default rules as getPureParameter: null on a "null" line, otherwise
     * the parsed record, or a stored default when nothing is cached.
     */
    @Override
    public RuPayParameter getRuPayParameter() {
        RuPayParameter ruPayParam = new RuPayParameter();
        if (mRuPayFile.size() != 0) {
            for (String str : mRuPayFile) {
                if (str.equals("null")) {
                    return null;
                }
                ruPayParam.parser(str);
            }
            return ruPayParam;

        } else {
            // 20 service slots with only slot 0 set, inactive and with service ID "FFFF"; slots 1
            // to 19 stay null and are passed to setM_RuPayServicesParams that way.
            RuPayServicesParam[] ruPayServicesParam = new RuPayServicesParam[20];
            ruPayServicesParam[0] = new RuPayServicesParam();
            ruPayServicesParam[0].setM_Active(false);
            ruPayServicesParam[0].setM_ServiceID("FFFF");
            ruPayParam.setM_RuPayServicesParams(ruPayServicesParam);
            ruPayParam.setM_ActiveCFLCheck(true);
            ruPayParam.setM_ActiveCTLCheck(true);
            ruPayParam.setM_ActiveCVMCheck(true);
            // Default limits: contactless CVM 800, contactless floor 1000 and floor 1000; the
            // recovery time limit is set to 30.
            ruPayParam.setM_ContactlessCVMLimit(800);
            ruPayParam.setM_ContactlessFloorLimit(1000);
            ruPayParam.setM_FloorLimit(1000);
            ruPayParam.setM_RecoveryTimelimit(30);


            byte[] sSrc = ruPayParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), RUPAY_FILE_PATH_NAME);
            mRuPayFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return ruPayParam;
        }
    }

    /**
     * Replaces the Mastrt file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveMastrtParam(MastrtParameter mastrtParam) {
        mMastrtFile.clear();
        byte[] sSrc = mastrtParam.build();
        RWIniFile.clearInfoForFile(MASTRT_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), MASTRT_FILE_PATH_NAME);
        mMastrtFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Returns null if any cached line reads "null", the parsed record otherwise, or a stored
     * default when the cache is empty.
     */
    @Override
    public MastrtParameter getMastrtParameter() {
        MastrtParameter mastrtParam = new MastrtParameter();
        if (mMastrtFile.size() != 0) {
            for (String str : mMastrtFile) {
                if (str.equals("null")) {
                    return null;
                }
                mastrtParam.parser(str);
            }
            return mastrtParam;

        } else {


            // Default comes only from the MastrtParameter constructor. It is appended to the file
            // and to the cache.
            byte[] sSrc = mastrtParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), MASTRT_FILE_PATH_NAME);
            mMastrtFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return mastrtParam;
        }
    }

    /**
     * Replaces the Discover file and cache with the single line built from the argument; returns
     * 0.
     */
    @Override
    public int SaveDiscoverParam(DiscoverParameter discoverParam) {
        mDiscoverFile.clear();
        byte[] sSrc = discoverParam.build();
        RWIniFile.clearInfoForFile(DISCOVER_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), DISCOVER_FILE_PATH_NAME);
        mDiscoverFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same cache, "null" and default rules as the other single-record getters; the default only
     * fills the default risk settings.
     */
    @Override
    public DiscoverParameter getDiscoverParameter() {
        DiscoverParameter discoverParam = new DiscoverParameter();
        if (mDiscoverFile.size() != 0) {
            for (String str : mDiscoverFile) {
                if (str.equals("null")) {
                    return null;
                }
                discoverParam.parser(str);
            }
            return discoverParam;

        } else {
            // Default risk settings: contactless CVM limit 3000, contactless floor 1200 with its
            // exist flag set, transaction limit 4000 and floor 1200. The Qvsdc, Quics and Amex
            // defaults below use these same values.
            QvsdcRiskParam riskParam = new QvsdcRiskParam();
            riskParam.setM_ActiveCFLCheck(true);
            riskParam.setM_ActiveCTLCheck(true);
            riskParam.setM_ActiveCVMCheck(true);

            riskParam.setM_ActiveStatusCheck(true);
            riskParam.setM_ActiveZeroAmtCheck(true);

            riskParam.setM_ContactlessCVMLimit(3000);
            riskParam.setM_ContactlessFloorLimit(1200);
            riskParam.setM_ContactlessFloorLimitExist(true);
            riskParam.setM_ContactlessTransLimit(4000);
            riskParam.setM_ZeroAmtPath(true);
            riskParam.setM_FloorLimit(1200);

            discoverParam.setM_RiskParam_Default(riskParam);


            byte[] sSrc = discoverParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), DISCOVER_FILE_PATH_NAME);
            mDiscoverFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return discoverParam;
        }
    }


    /**
     * Replaces the Qvsdc file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveQvsdcParam(QvsdcParameter qvsdcParam) {
        mQvsdcFile.clear();
        byte[] sSrc = qvsdcParam.build();
        RWIniFile.clearInfoForFile(QVSDC_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), QVSDC_FILE_PATH_NAME);
        mQvsdcFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same "null" rule as the other single-record getters. The default here fills four risk slots
     * and a DRL list, so it is the largest of the single-record defaults.
     */
    @Override
    public QvsdcParameter getQvsdcParameter() {
        QvsdcParameter qvsdcParam = new QvsdcParameter();
        if (mQvsdcFile.size() != 0) {
            for (String str : mQvsdcFile) {
                if (str.equals("null")) {
                    return null;
                }
                qvsdcParam.parser(str);
            }
            return qvsdcParam;

        } else {
            // Four separate QvsdcRiskParam objects are made even though their values are
            // identical, so no two of the cash, cashback, default and purchase slots are handed
            // the same instance.
            QvsdcRiskParam riskParamCash = new QvsdcRiskParam();
            QvsdcRiskParam riskParamCashback = new QvsdcRiskParam();
            QvsdcRiskParam riskParamDefault = new QvsdcRiskParam();
            QvsdcRiskParam riskParamPurchase = new QvsdcRiskParam();
            riskParamCash.setM_ActiveCFLCheck(true);
            riskParamCash.setM_ActiveCTLCheck(true);
            riskParamCash.setM_ActiveCVMCheck(true);

            riskParamCash.setM_ActiveStatusCheck(true);

            riskParamCash.setM_ActiveZeroAmtCheck(true);
            riskParamCash.setM_ContactlessCVMLimit(3000);
            riskParamCash.setM_ContactlessFloorLimit(1200);
            riskParamCash.setM_ContactlessFloorLimitExist(true);
            riskParamCash.setM_ContactlessTransLimit(4000);
            riskParamCash.setM_ZeroAmtPath(true);
            riskParamCash.setM_FloorLimit(1200);


            riskParamCashback.setM_ActiveCFLCheck(true);
            riskParamCashback.setM_ActiveCTLCheck(true);
            riskParamCashback.setM_ActiveCVMCheck(true);

            riskParamCashback.setM_ActiveStatusCheck(true);

            riskParamCashback.setM_ActiveZeroAmtCheck(true);
            riskParamCashback.setM_ContactlessCVMLimit(3000);
            riskParamCashback.setM_ContactlessFloorLimit(1200);
            riskParamCashback.setM_ContactlessFloorLimitExist(true);
            riskParamCashback.setM_ContactlessTransLimit(4000);
            riskParamCashback.setM_ZeroAmtPath(true);
            riskParamCashback.setM_FloorLimit(1200);

            riskParamDefault.setM_ActiveCFLCheck(true);
            riskParamDefault.setM_ActiveCTLCheck(true);
            riskParamDefault.setM_ActiveCVMCheck(true);

            riskParamDefault.setM_ActiveStatusCheck(true);

            riskParamDefault.setM_ActiveZeroAmtCheck(true);
            riskParamDefault.setM_ContactlessCVMLimit(3000);
            riskParamDefault.setM_ContactlessFloorLimit(1200);
            riskParamDefault.setM_ContactlessFloorLimitExist(true);
            riskParamDefault.setM_ContactlessTransLimit(4000);
            riskParamDefault.setM_ZeroAmtPath(true);
            riskParamDefault.setM_FloorLimit(1200);

            riskParamPurchase.setM_ActiveCFLCheck(true);
            riskParamPurchase.setM_ActiveCTLCheck(true);
            riskParamPurchase.setM_ActiveCVMCheck(true);

            riskParamPurchase.setM_ActiveStatusCheck(true);

            riskParamPurchase.setM_ActiveZeroAmtCheck(true);
            riskParamPurchase.setM_ContactlessCVMLimit(3000);
            riskParamPurchase.setM_ContactlessFloorLimit(1200);
            riskParamPurchase.setM_ContactlessFloorLimitExist(true);
            riskParamPurchase.setM_ContactlessTransLimit(4000);
            riskParamPurchase.setM_ZeroAmtPath(true);
            riskParamPurchase.setM_FloorLimit(1200);


            qvsdcParam.setM_RiskParam_Cash(riskParamCash);
            qvsdcParam.setM_RiskParam_Cashback(riskParamCashback);
            qvsdcParam.setM_RiskParam_Default(riskParamDefault);
            qvsdcParam.setM_RiskParam_Purchase(riskParamPurchase);

            // The loop runs i from 1 to 16 and writes index i - 1, so indexes 0 to 15 are all
            // filled. Each entry is inactive, with CVM limit 12000, floor 10000 and transaction
            // limit 20000; a change to the array size needs the same change to the loop bound.
            QvsdcDrlParam[] drlParams = new QvsdcDrlParam[16];
            for (int i = 1; i <= 16; i++) {
                drlParams[i - 1] = new QvsdcDrlParam();
                drlParams[i - 1].setM_Active(false);
                drlParams[i - 1].setM_ContactlessCVMLimit(12000);
                drlParams[i - 1].setM_ContactlessFloorLimit(10000);
                drlParams[i - 1].setM_ContactlessTransLimit(20000);
            }
            qvsdcParam.setDrlParams(drlParams);

            byte[] sSrc = qvsdcParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), QVSDC_FILE_PATH_NAME);
            mQvsdcFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return qvsdcParam;
        }
    }


    /**
     * Replaces the Quics file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveQuicsParam(QuicsParameter quicsParam) {
        mQuicsFile.clear();
        byte[] sSrc = quicsParam.build();
        RWIniFile.clearInfoForFile(QUICS_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), QUICS_FILE_PATH_NAME);
        mQuicsFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same cache, "null" and default rules as the other single-record getters; the default sets
     * only the default risk slot.
     */
    @Override
    public QuicsParameter getQuicsParameter() {
        QuicsParameter quicsParam = new QuicsParameter();
        if (mQuicsFile.size() != 0) {
            for (String str : mQuicsFile) {
                if (str.equals("null")) {
                    return null;
                }
                quicsParam.parser(str);
            }
            return quicsParam;

        } else {
            // Uses the same limits as the Discover and Qvsdc defaults: CVM 3000, contactless floor
            // 1200, transaction 4000, floor 1200.
            QvsdcRiskParam riskParamDefault = new QvsdcRiskParam();
            riskParamDefault.setM_ActiveCFLCheck(true);
            riskParamDefault.setM_ActiveCTLCheck(true);
            riskParamDefault.setM_ActiveCVMCheck(true);

            riskParamDefault.setM_ActiveStatusCheck(true);

            riskParamDefault.setM_ActiveZeroAmtCheck(true);
            riskParamDefault.setM_ContactlessCVMLimit(3000);
            riskParamDefault.setM_ContactlessFloorLimit(1200);
            riskParamDefault.setM_ContactlessFloorLimitExist(true);
            riskParamDefault.setM_ContactlessTransLimit(4000);
            riskParamDefault.setM_ZeroAmtPath(true);
            riskParamDefault.setM_FloorLimit(1200);

            quicsParam.setM_RiskParam_Default(riskParamDefault);

            byte[] sSrc = quicsParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), QUICS_FILE_PATH_NAME);
            mQuicsFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return quicsParam;
        }
    }

    /**
     * Replaces the Amex file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveAmexParam(AmexParameter amexParam) {
        mAmexFile.clear();
        byte[] sSrc = amexParam.build();
        RWIniFile.clearInfoForFile(AMEX_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), AMEX_FILE_PATH_NAME);
        mAmexFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same contract as the other single-record getters with the branches in reverse order: the
     * empty-cache default comes first, and parsing, with its null on a "null" line, comes second.
     */
    @Override
    public AmexParameter getAmexParameter() {
        AmexParameter amexParam = new AmexParameter();
        if (mAmexFile.size() == 0) {
            QvsdcRiskParam riskParamDefault = new QvsdcRiskParam();
            riskParamDefault.setM_ActiveCFLCheck(true);
            riskParamDefault.setM_ActiveCTLCheck(true);
            riskParamDefault.setM_ActiveCVMCheck(true);

            riskParamDefault.setM_ActiveStatusCheck(true);

            riskParamDefault.setM_ActiveZeroAmtCheck(true);
            riskParamDefault.setM_ContactlessCVMLimit(3000);
            riskParamDefault.setM_ContactlessFloorLimit(1200);
            riskParamDefault.setM_ContactlessFloorLimitExist(true);
            riskParamDefault.setM_ContactlessTransLimit(4000);
            riskParamDefault.setM_ZeroAmtPath(true);
            riskParamDefault.setM_FloorLimit(1200);

            amexParam.setM_RiskParam_Default(riskParamDefault);

            // 17 entries, indexes 0 to 16, all filled by the loop. Unlike the Qvsdc default these
            // are set active, with the same 12000, 10000 and 20000 limits.
            QvsdcDrlParam[] drlParams = new QvsdcDrlParam[17];
            for (int i = 1; i <= 17; i++) {
                drlParams[i - 1] = new QvsdcDrlParam();
                drlParams[i - 1].setM_Active(true);
                drlParams[i - 1].setM_ContactlessCVMLimit(12000);
                drlParams[i - 1].setM_ContactlessFloorLimit(10000);
                drlParams[i - 1].setM_ContactlessTransLimit(20000);
            }

            amexParam.setmDrlParams(drlParams);

            byte[] sSrc = amexParam.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), AMEX_FILE_PATH_NAME);
            mAmexFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return amexParam;
        } else {
            for (String str : mAmexFile) {
                if (str.equals("null")) {
                    return null;
                }
                amexParam.parser(str);
            }
            return amexParam;
        }
    }

    /**
     * Returns the AID list. Unlike the single-record getters, a "null" line does not yield null:
     * the list parsed so far is returned, which is the new empty list when the first line is
     * "null".
     */
    @Override
    public AidListKernel getAidLoadParam() {
        AidListKernel aidLoadKernel = new AidListKernel();
        if (mAidFile.size() != 0) {
            for (String str : mAidFile) {
                if (str.equals("null")) {
                    return aidLoadKernel;
                }
                aidLoadKernel.parser(str);
            }
            return aidLoadKernel;

        } else {
            // The default list holds one AID with version "0030" and matching enabled. It is
            // written to the file and cached.
            AidKernel aidParam = initAidParam(BCDHelper.StrToBCD("B0000003330101"), BCDHelper.StrToBCD("0030"), true);
            aidLoadKernel.add(aidParam);

            byte[] sSrc = aidLoadKernel.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), AID_FILE_PATH_NAME);
            mAidFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return aidLoadKernel;
        }
    }


    /**
     * Does not empty the AID store. It saves the same one-entry list that getAidLoadParam uses as
     * its default, through SaveAidLoadParam, and only after that calls BwKernel.ClearAidFun. Both
     * paths build their entry with initAidParam, so a change there changes both. Returns 0.
     */
    @Override
    public int DeleteAidLoadParam() {
        AidListKernel aidListKeranl = new AidListKernel();
        AidKernel aidParam = initAidParam(BCDHelper.StrToBCD("B0000003330101"), BCDHelper.StrToBCD("0030"), true);
        aidListKeranl.add(aidParam);
        SaveAidLoadParam(aidListKeranl);
        BwKernel.ClearAidFun();
        return 0;

    }

    /**
     * Replaces file and cache with one line built from the whole list. Here the file is emptied
     * before build runs, the reverse of the single-record Save methods; after a normal return both
     * hold only the new line.
     */
    @Override
    public int SaveAidLoadParam(AidListKernel aidKernel) {
        mAidFile.clear();
        RWIniFile.clearInfoForFile(AID_FILE_PATH_NAME);
        byte[] sSrc = aidKernel.build();
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), AID_FILE_PATH_NAME);
        mAidFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Returns the key list from the cache, with the same "null" rule as getAidLoadParam: the list
     * parsed so far is returned. With nothing cached it builds a fixed default list of 35 entries,
     * stores it as one line and returns it.
     */
    @Override
    public CapkListKernel getCapkLoadParam() {
        CapkListKernel capkListKeranl = new CapkListKernel();
        if (mCapkFile.size() != 0) {
            for (String str : mCapkFile) {
                if (str.equals("null")) {
                    return capkListKeranl;
                }
                capkListKeranl.parser(str);
            }

            return capkListKeranl;

        } else {
            //A000000333
            CapkKernel capkParam = new CapkKernel("A000000333", "80",
                    "CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156" +
                            "CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6" +
                            "CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B" +
                            "513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85",
                    "010001",
                    "A5E44BB0E1FA4F96A11709186670D0835057D35E" );
            // Each entry is added before capkParam is reassigned, so every list element is its own
            // CapkKernel. Every entry takes five string arguments, and the fourth is always either
            // "03" or "010001".
            capkListKeranl.add(capkParam);


            //A000000333
            capkParam = new CapkKernel("A000000333", "61",
                    "834D2A387C5A5F176EF3E66CAAF83F194B15AAD2470C78C77D6EB38EDAE3A2F9" +
                            "BA1623F6A58C892CC925632DFF48CE954B21A53E1F1E4366BE403C279B90027C" +
                            "BC72605DB6C79049B8992CB4912EFA270BECAB3A7CEFE05BFA46E4C7BBCF7C7A" +
                            "173BD988D989B32CB79FAC8E35FBE1860E7EA9F238A92A3593552D03D1E38601",
                    "03",
                    "5CBB74A5926138A5E2CA0CDA5C45643581953FFF");
            capkListKeranl.add(capkParam);

            //A000000333
            capkParam = new CapkKernel("A000000333", "62",
                    "B5CDD1E5368819FC3EA65B80C68117BBC29F9096EBD217269B583B0745E0C164" +
                            "33D54B8EF387B1E6CDDAED4923C39E370E5CADFE041773023A6BC0A033B0031B" +
                            "0048F18AC159773CB6695EE99F551F414883FB05E52640E893F4816082241D7B" +
                            "FA3640960003AD7517895C50E184AA956367B7BFFC6D8616A7B57E2D447AB3E1",
                    "010001",
                    "AE65CF80C86DF61D0694E6B51575566F0348FE12");
            capkListKeranl.add(capkParam);

            //A000000333
            capkParam = new CapkKernel("A000000333", "64",
                    "91123ECF0230E3CB245C88DDFA3EE57BC58ED00B367B3875FCB79548872680F6" +
                            "01E8C839AC0721BAB3B89ED21607281C8919BF726266EAB848502AD874B5107A" +
                            "4E654EF6D37773343F461435C86E4A8F866FB18C7CBA497B426290C38D196E2A" +
                            "FF33C0906F9296F297E156DC602A5E653CA1168F1109261114BF7BE8127A3E80" +
                            "07191830134299395CE2B322228667B76E072EB7FD5D0FB3A83E8AD1D7F6FD81",
                    "03",
                    "FF9CA54E62BDF1A3A127AD8B02FD7964A58F02BA");
            capkListKeranl.add(capkParam);

            //A000000333
            capkParam = new CapkKernel("A000000333", "C0",
                    "C7CDB6F2A3FE80A8834CDDDD326E1082AA2288F47C464D57B34718193431711A" +
                            "44119148055044CFE3313708BED0C98E1C589B0F53CF6D7E829FCD906D21A90F" +
                            "D4CB6BAF13110C4685107C27E00981DB29DC0AC186E6D701577F23865626244E" +
                            "1F9B2CD1DDFCB9E899B41F5084D8CCC178A7C3F4546CF93187106FAB055A7AC6" +
                            "7DF62E778CB88823BA58CF7546C2B09F",
                    "010001",
                    "8B094D260BDF8BFC8B9A88B0C177A43FE2FAE765");
            capkListKeranl.add(capkParam);


            //A000000025
            capkParam = new CapkKernel("A000000025", "01",
                    "A20DAAD5D5F62E40852521DC9D5AB9F87C610888A32367601E27311D6D3DFB5BB" +
                            "6142DB4004651A09C8B3ED229A97200B383689AFB2E55A3F0C16D033A60A1438" +
                            "C7C5D08E4967D2953301D32DFE07999039FFE12202491CEEFCC4D014AF2A385B" +
                            "3EAE2ADA0134A7642B513A7330879F46035E20F27578D233ECF35E6CE9B17D9",
                    "03",
                    "4C3681CD1D207B2BDC6E4DD5E33657F356496994");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "02",
                    "94EA62F6D58320E354C022ADDCF0559D8CF206CD92E869564905CE21D720F971" +
                            "B7AEA374830EBE1757115A85E088D41C6B77CF5EC821F30B1D890417BF2FA31E" +
                            "5908DED5FA677F8C7B184AD09028FDDE96B6A6109850AA800175EABCDBBB684A" +
                            "96C2EB6379DFEA08D32FE2331FE103233AD58DCDB1E6E077CB9F24EAEC5C25AF",
                    "010001",
                    "AECCAD45A2E189E30CB3CAE8FFEEB3432C23D5AC");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "03",
                    "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6" +
                            "D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD710030C" +
                            "2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D0B" +
                            "8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B4879B2" +
                            "826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399",
                    "03",
                    "5479CA9E9A89EB4815F348C487553C1F45AB7AC1");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "04",
                    "A99A6D3E071889ED9E3A0C391C69B0B804FC160B2B4BDD570C92DD5A0F45F53E" +
                    "8621F7C96C40224266735E1EE1B3C06238AE35046320FD8E81F8CEB3F8B4C97B" +
                    "940930A3AC5E790086DAD41A6A4F5117BA1CE2438A51AC053EB002AED866D2C4" +
                    "58FD73359021A12029A0C043045C11664FE0219EC63C10BF2155BB2784609A10" +
                    "6421D45163799738C1C30909BB6C6FE52BBB76397B9740CE064A613FF8411185" +
                    "F08842A423EAD20EDFFBFF1CD6C3FE0C9821479199C26D8572CC8AFFF087A9C3",
                    "03",
                    "A8E8D35474958BB57CD9E0DCEEFF381F0B7E0AB3");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "05",
                    "A25A6BD783A5EF6B8FB6F83055C260F5F99EA16678F3B9053E0F6498E82C3F5D" +
                            "1E8C38F13588017E2B12B3D8FF6F50167F46442910729E9E4D1B3739E5067C0A" +
                            "C7A1F4487E35F675BC16E233315165CB142BFDB25E301A632A54A3371EBAB657" +
                            "2DEEBAF370F337F057EE73B4AE46D1A8BC4DA853EC3CC12C8CBC2DA18322D685" +
                            "30C70B22BDAC351DD36068AE321E11ABF264F4D3569BB71214545005558DE260" +
                            "83C735DB776368172FE8C2F5C85E8B5B890CC682911D2DE71FA626B8817FCCC0" +
                            "8922B703869F3BAEAC1459D77CD85376BC36182F4238314D6C4212FBDD7F23D3",
                    "03",
                    "B43A837DD523785CEA963195CA8A58D1FD70D32D");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "06",
                    "A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F8" +
                            "99EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539" +
                            "544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23D" +
                            "CF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE" +
                            "00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22F" +
                            "F7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651" +
                            "AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFF" +
                            "DA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B",
                    "03",
                    "5EDE89510DED5FCC1824A08438327066B519FCF3");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "07",
                    "A20DAAD5D5F62E40852521DC9D5AB9F87C610888A32367601E27311D6D3DFB5B" +
                            "B6142DB4004651A09C8B3ED229A97200B383689AFB2E55A3F0C16D033A60A143" +
                            "8C7C5D08E4967D2953301D32DFE07999039FFE12202491CEEFCC4D014AF2A385" +
                            "B3EAE2ADA0134A7642B513A7330879F46035E20F27578D233ECF35E6CE9B",
                    "03",
                    "4C3681CD1D207B2BDC6E4DD5E33657F356496994");
            capkListKeranl.add(capkParam);

            //A000000025
            capkParam = new CapkKernel("A000000025", "09",
                    "A3834CB1D190545D22F0EBE2FFF75E5BE5755A169A7FE42D0A2EC166965A27B0" +
                            "4378CEA5A3839A4327B5E68F23DD98E9497BC8DBADC04E7F86E8FF1C2313D709" +
                            "47BEB7AB7C9FC44FD6AF43272F29B90D658C0F77273A20E70CD857E7684596D5" +
                            "694CA7BA50DBAAF40CB4BB39FE0EA0C9441399D72A351F38801074866F37D48A" +
                            "4F156F9CAD6F10DD644649A20DBF5923743F578F146AF8C4BA2FBBD41FAA0486A" +
                            "559E07DF5D3A4BF85F55459986FC345",
                    "03",
                    "79896BD7B076C4F94AFF0B063A73861A593413F5");
            capkListKeranl.add(capkParam);


            //A000000003
            capkParam = new CapkKernel("A000000003", "50",
                    "D11197590057B84196C2F4D11A8F3C05408F422A35D702F90106EA5B019BB28AE" +
                            "607AA9CDEBCD0D81A38D48C7EBB0062D287369EC0C42124246AC30D80CD602AB" +
                            "7238D51084DED4698162C59D25EAC1E66255B4DB2352526EF0982C3B8AD3D1CC" +
                            "E85B01DB5788E75E09F44BE7361366DEF9D1E1317B05E5D0FF5290F88A0DB47",
                    "010001",
                    "B769775668CACB5D22A647D1D993141EDAB7237B");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "51",
                    "DB5FA29D1FDA8C1634B04DCCFF148ABEE63C772035C79851D3512107586E02" +
                            "A917F7C7E885E7C4A7D529710A145334CE67DC412CB1597B77AA2543B98D19CF" +
                            "2CB80C522BDBEA0F1B113FA2C86216C8C610A2D58F29CF3355CEB1BD3EF410D1" +
                            "EDD1F7AE0F16897979DE28C6EF293E0A19282BD1D793F1331523FC71A22880046" +
                            "8C01A3653D14C6B4851A5C029478E757F",
                    "03",
                    "B9D248075A3F23B522FE45573E04374DC4995D71");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "52",
                    "AFF740F8DBE763F333A1013A43722055C8E22F41779E219B0E1C409D60AFD45C" +
                            "8789C57EECD71EA4A269A675916CC1C5E1A05A35BD745A79F94555CE29612AC9" +
                            "338769665B87C3CA8E1AC4957F9F61FA7BFFE4E17631E937837CABF43DD6183D" +
                            "6360A228A3EBC73A1D1CDC72BF09953C81203AB7E492148E4CB774CDDFAAC354" +
                            "4D0DD4F8C8A0E9C70B877EA79F2C22E4CE52C69F3EF376F61B0F43A540FE96C6" +
                            "3F586310C3B6E39C78C4D647CADB5933",
                    "03",
                    "42D96E6E1217E5B59CC2079CE50C3D9F55B6FC1D");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "53",
                    "BCD83721BE52CCCC4B6457321F22A7DC769F54EB8025913BE804D9EABBFA19B" +
                            "3D7C5D3CA658D768CAF57067EEC83C7E6E9F81D0586703ED9DDDADD20675D634" +
                            "24980B10EB364E81EB37DB40ED100344C928886FF4CCC37203EE6106D5B59D1A" +
                            "C102E2CD2D7AC17F4D96C398E5FD993ECB4FFDF79B17547FF9FA2AA8EEFD6CB" +
                            "DA124CBB17A0F8528146387135E226B005A474B9062FF264D2FF8EFA36814AA2" +
                            "950065B1B04C0A1AE9B2F69D4A4AA979D6CE95FEE9485ED0A03AEE9BD953E81C" +
                            "FD1EF6E814DFD3C2CE37AEFA38C1F9877371E91D6A5EB59FDEDF75D3325FA3CA" +
                            "66CDFBA0E57146CC789818FF06BE5FCC50ABD362AE4B80996D",
                    "03",
                    "AC213A2E0D2C0CA35AD0201323536D58097E4E57");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "54",
                    "C6DDC0B7645F7F16286AB7E4116655F56DD0C944766040DC68664DD973BD3BF" +
                            "D4C525BCBB95272B6B3AD9BA8860303AD08D9E8CC344A4070F4CFB9EEAF29C8A" +
                            "3460850C264CDA39BBE3A7E7D08A69C31B5C8DD9F94DDBC9265758C0E7399ADC" +
                            "F4362CAEE458D414C52B498274881B196DACCA7273F687F2A65FAEB809D4B2AC" +
                            "1D3D1EFB4F6490322318BD296D153B307A3283AB4E5BE6EBD910359A8565EB9C" +
                            "4360D24BAACA3DBFE393F3D6C830D603C6FC1E83409DFCD80D3A33BA243813BB" +
                            "B4CEAF9CBAB6B74B00116F72AB278A88A011D70071E06CAB140646438D986D48" +
                            "281624B85B3B2EBB9A6AB3BF2178FCC3011E7CAF24897AE7D",
                    "010001",
                    "06960618791A86D387301EDD4A3BAF2D34FEF1B4");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "57",
                    "942B7F2BA5EA307312B63DF77C5243618ACC2002BD7ECB74D821FE7BDC78BF2" +
                            "8F49F74190AD9B23B9713B140FFEC1FB429D93F56BDC7ADE4AC075D75532C1E" +
                            "590B21874C7952F29B8C0F0C1CE3AEEDC8DA25343123E71DCF86C6998E15F75" +
                            "6E3",
                    "010001",
                    "251A5F5DE61CF28B5C6E2B5807C0644A01D46FF5");
            capkListKeranl.add(capkParam);

            //A000000003
            capkParam = new CapkKernel("A000000003", "58",
                    "99552C4A1ECD68A0260157FC4151B5992837445D3FC57365CA5692C87BE358CD" +
                            "CDF2C92FB6837522842A48EB11CDFFE2FD91770C7221E4AF6207C2DE4004C7DE" +
                            "E1B6276DC62D52A87D2CD01FBF2DC4065DB52824D2A2167A06D19E6A0F781071" +
                            "CDB2DD314CB94441D8DC0E936317B77BF06F5177F6C5ABA3A3BC6AA30209C972" +
                            "60B7A1AD3A192C9B8CD1D153570AFCC87C3CD681D13E997FE33B3963A0A1C797" +
                            "72ACF991033E1B8397AD0341500E48A24770BC4CBE19D2CCF419504FDBF0389B" +
                            "C2F2FDCD4D44E61F",
                    "010001",
                    "753ED0AA23E4CD5ABD69EAE7904B684A34A57C22");
            capkListKeranl.add(capkParam);


            //A000000003
            capkParam = new CapkKernel("A000000003", "96",
                    "B74586D19A207BE6627C5B0AAFBC44A2ECF5A2942D3A26CE19C4FFAEEE920521" +
                            "868922E893E7838225A3947A2614796FB2C0628CE8C11E3825A56D3B1BBAEF78" +
                            "3A5C6A81F36F8625395126FA983C5216D3166D48ACDE8A431212FF763A7F79D9E" +
                            "DB7FED76B485DE45BEB829A3D4730848A366D3324C3027032FF8D16A1E44D8D",
                    "03",
                    "7616E9AC8BE014AF88CA11A8FB17967B7394030E");
            capkListKeranl.add(capkParam);


            //A000009999
            capkParam = new CapkKernel("A000009999", "E1",
                    "99C5B70AA61B4F4C51B6F90B0E3BFB7A3EE0E7DB41BC466888B3EC8E" +
                            "9977C76240" +
                            "7EF1D79E0AFB2823100A020C3E8020593DB50E90DBEAC18B78D13F" +
                            "96BB2F57EE" +
                            "DDC30F256592417CDF739CA6804A10A29D2806E774BFA751F22CF3B" +
                            "65B38F37F91B4DAF8AEC9B803F7610E06AC9E6B",
                    "03",
                    "F8707B9BEDF031E58A9F843631B90C90D80ED695");
            capkListKeranl.add(capkParam);

            //A000009999
            capkParam = new CapkKernel("A000009999", "E2",
                    "BD232E348B118EB3F6446EF4DA6C3BAC9B2AE510C5AD107D38343255D21C4BDF" +
                            "4952A42E92C633B1CE4BFEC39AFB6DFE147ECBB91D681DAC15FB0E198E9A7E46" +
                            "36BDCA107BCDA3384FCB28B06AFEF90F099E7084511F3CC010D4343503E1E5A6" +
                            "7264B4367DAA9A3949499272E9B5022F",
                    "03",
                    "C1056ADCE9E6F76EA77C89CB832F5A4817907A1A");
            capkListKeranl.add(capkParam);

            //A000009999
            capkParam = new CapkKernel("A000009999", "E3",
                    "BC01E12223E1A41E88BFFA801093C5F8CEC5CD05DBBDBB787CE87249E8808327" +
                            "C2D218991F97A1131E8A25B0122ED11E709C533E8886A1259ADDFDCBB39660" +
                            "4D24E505A2D0B5DD0384FB0002A7A1EB39BC8A11339C7A9433A94" +
                            "8337761BE73BC497B8E58736DA4636538AD282D3CD3DB",
                    "010001",
                    "1B795CBB0830E2C5231704FA57424D1C4E50F3E4");
            capkListKeranl.add(capkParam);

            //A000009999
            capkParam = new CapkKernel("A000009999", "E4",
                    "CBF2E40F0836C9A5E390A37BE3B809BDF5D740CB1DA38CFC05D5F8D6B7745B5" +
                            "E9A3FA6961E55FF20412108525E66B970F902F7FF4305DD832CD0763E3AA8B8" +
                            "173F84777100B1047BD1D744509312A0932ED25FED52A959430768CCD902FD8" +
                            "C8AD9123E6ADDB3F34B92E7924D729CB6473533AE2B2B55BF0E44964FD" +
                            "EA8440117",
                    "03",
                    "AC8DA3E12324D719C1D5C9E6E8580157196EFEB9");
            capkListKeranl.add(capkParam);

            //A000009999
            capkParam = new CapkKernel("A000009999", "E5",
                    "D4FDAE94DEDBECC6D20D38B01E91826DC6954338379917B2BB8A6B36B5D3B0C" +
                            "5EDA60B337448BAFFEBCC3ABDBA869E8DADEC6C870110C42F5AAB90A18F4F8" +
                            "67F72E3386FFC7E67E7FF94EBA079E531B3CF329517E81C5DD9B3DC65DB5F9" +
                            "043190BE0BE897E5FE48ADF5D3BFA0585E076E554F26EC69814797F15669F4A255C13",
                    "03",
                    "ADA2349AFD118D55AF782D37B64651AF1CA61EE5");
            capkListKeranl.add(capkParam);

            //A000009999
            capkParam = new CapkKernel("A000009999", "E6",
                    "EBF9FAECC3E5C315709694664775D3FBDA5A504D89344DD920C55696E891D9AB" +
                            "622598A9D6AB8FBF35E4599CAB7EB22F956992F8AB2E6535DECB6B576FA06" +
                            "75F97C23DD4C374A66E6AF419C9D204D0B9F93C08D789D63805660FBB629DF1" +
                            "B488CFA1D7A13E9B729437EEAFE718EFA859348BA0D76812A99F31CD364F2" +
                            "A4FD42F",
                    "010001",
                    "8AA4F4648F0DC62AB6AED92554AD1A831BAFC9E4");
            capkListKeranl.add(capkParam);

            //A000000004
            capkParam = new CapkKernel("A000000004", "00",
                    "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6" +
                            "D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD71003" +
                            "0C2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D" +
                            "0B8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B487" +
                            "9B2826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399",
                    "03",
                    "EC0A59D35D19F031E9E8CBEC56DB80E22B1DE130");
            capkListKeranl.add(capkParam);

            //A000000004
            capkParam = new CapkKernel("A000000004", "05",
                    "A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6D" +
                            "B1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5" +
                            "551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290" +
                            "579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826" +
                            "E1",
                    "03",
                    "53D04903B496F59544A84309AF169251F2896874");
            capkListKeranl.add(capkParam);

            //A000000004
            capkParam = new CapkKernel("A000000004", "F1",
                    "A0DCF4BDE19C3546B4B6F0414D174DDE294AABBB828C5A834D73AAE27C99B0B0" +
                            "53A90278007239B6459FF0BBCD7B4B9C6C50AC02CE91368DA1BD21AAEADBC65" +
                            "347337D89B68F5C99A09D05BE02DD1F8C5BA20E2F13FB2A27C41D3F85CAD5CF6" +
                            "668E75851EC66EDBF98851FD4E42C44C1D59F5984703B27D5B9F21B8FA0D9327" +
                            "9FBBF69E090642909C9EA27F898959541AA6757F5F624104F6E1D3A9532F2A6E" +
                            "51515AEAD1B43B3D7835088A2FAFA7BE7",
                    "03",
                    "D8E68DA167AB5A85D8C3D55ECB9B0517A1A5B4BB");
            capkListKeranl.add(capkParam);

            //A000000004
            capkParam = new CapkKernel("A000000004", "F5",
                    "A6E6FB72179506F860CCCA8C27F99CECD94C7D4F3191D303BBEE37481C7AA15F" +
                            "233BA755E9E4376345A9A67E7994BDC1C680BB3522D8C93EB0CCC91AD31AD450" +
                            "DA30D337662D19AC03E2B4EF5F6EC18282D491E19767D7B24542DFDEFF6F6218" +
                            "5503532069BBB369E3BB9FB19AC6F1C30B97D249EEE764E0BAC97F25C873D973" +
                            "953E5153A42064BBFABFD06A4BB486860BF6637406C9FC36813A4A75F75C31CC" +
                            "A9F69F8DE59ADECEF6BDE7E07800FCBE035D3176AF8473E23E9AA3DFEE221196" +
                            "D1148302677C720CFE2544A03DB553E7F1B8427BA1CC72B0F29B12DFEF4C081D" +
                            "076D353E71880AADFF386352AF0AB7B28ED49E1E672D11F9",
                    "010001",
                    "C2239804C8098170BE52D6D5D4159E81CE8466BF");
            capkListKeranl.add(capkParam);

            //A000000004
            capkParam = new CapkKernel("A000000004", "F6",
                    "A25A6BD783A5EF6B8FB6F83055C260F5F99EA16678F3B9053E0F6498E82C3F5D" +
                            "1E8C38F13588017E2B12B3D8FF6F50167F46442910729E9E4D1B3739E5067C0A" +
                            "C7A1F4487E35F675BC16E233315165CB142BFDB25E301A632A54A3371EBAB657" +
                            "2DEEBAF370F337F057EE73B4AE46D1A8BC4DA853EC3CC12C8CBC2DA18322D685" +
                            "30C70B22BDAC351DD36068AE321E11ABF264F4D3569BB71214545005558DE260" +
                            "83C735DB776368172FE8C2F5C85E8B5B890CC682911D2DE71FA626B8817FCCC0" +
                            "8922B703869F3BAEAC1459D77CD85376BC36182F4238314D6C4212FBDD7F23D3",
                    "03",
                    "502909ED545E3C8DBD00EA582D0617FEE9F6F684");
            capkListKeranl.add(capkParam);

            //B012345678
            capkParam = new CapkKernel("B012345678", "00",
                    "9C6BE5ADB10B4BE3DCE2099B4B210672B89656EBA091204F613ECC623BEDC9C6" +
                            "D77B660E8BAEEA7F7CE30F1B153879A4E36459343D1FE47ACDBD41FCD71003" +
                            "0C2BA1D9461597982C6E1BDD08554B726F5EFF7913CE59E79E357295C321E26D" +
                            "0B8BE270A9442345C753E2AA2ACFC9D30850602FE6CAC00C6DDF6B8D9D9B487" +
                            "9B2826B042A07F0E5AE526A3D3C4D22C72B9EAA52EED8893866F866387AC05A1399",
                    "03",
                    "5D2970E64675727E60460765A8DB75342AE14783");
            capkListKeranl.add(capkParam);

            //B012345678
            capkParam = new CapkKernel("B012345678", "02",
                    "A99A6D3E071889ED9E3A0C391C69B0B804FC160B2B4BDD570C92DD5A0F45F53E" +
                            "8621F7C96C40224266735E1EE1B3C06238AE35046320FD8E81F8CEB3F8B4C97B" +
                            "940930A3AC5E790086DAD41A6A4F5117BA1CE2438A51AC053EB002AED866D2C4" +
                            "58FD73359021A12029A0C043045C11664FE0219EC63C10BF2155BB2784609A10" +
                            "6421D45163799738C1C30909BB6C6FE52BBB76397B9740CE064A613FF8411185" +
                            "F08842A423EAD20EDFFBFF1CD6C3FE0C9821479199C26D8572CC8AFFF087A9C3",
                    "03",
                    "294BE20239AB15245A63BEA46CC6C175A25562D1");
            capkListKeranl.add(capkParam);

            //B012345678
            capkParam = new CapkKernel("B012345678", "05",
                    "A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6D" +
                            "B1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5" +
                            "551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290" +
                            "579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826" +
                            "E1",
                    "03",
                    "B9A1D65CAFE06B054EDD7EA82597AB85F130E663");
            capkListKeranl.add(capkParam);


            // The whole key list is written as one line. It is also cached, so later calls parse
            // it instead of rebuilding it.
            byte[] sSrc = capkListKeranl.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), CAPK_FILE_PATH_NAME);
            mCapkFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return capkListKeranl;
        }
    }

    /**
     * Does not empty the key store. It saves a one-entry list whose entry repeats the arguments of
     * the first entry in getCapkLoadParam's default, then calls BwKernel.ClearCapkFun. The
     * arguments are written out twice, so editing that default entry leaves this one unchanged.
     * Returns 0.
     */
    @Override
    public int DeleteCapkLoadParam() {

        CapkListKernel capkListKeranl = new CapkListKernel();
        CapkKernel capkParam = new CapkKernel("A000000333", "80",
                "CCDBA686E2EFB84CE2EA01209EEB53BEF21AB6D353274FF8391D7035D76E2156" +
                        "CAEDD07510E07DAFCACABB7CCB0950BA2F0A3CEC313C52EE6CD09EF00401A3D6" +
                        "CC5F68CA5FCD0AC6132141FAFD1CFA36A2692D02DDC27EDA4CD5BEA6FF21913B" +
                        "513CE78BF33E6877AA5B605BC69A534F3777CBED6376BA649C72516A7E16AF85",
                "010001",
                "A5E44BB0E1FA4F96A11709186670D0835057D35E" );

        capkListKeranl.add(capkParam);
        SaveCapkLoadParam(capkListKeranl);

        BwKernel.ClearCapkFun();
        return 0;
    }

    /**
     * Same replace order as SaveAidLoadParam: cache and file are emptied first, then the built
     * list is written and cached as the only line.
     */
    @Override
    public int SaveCapkLoadParam(CapkListKernel capkListKernel) {
        mCapkFile.clear();
        RWIniFile.clearInfoForFile(CAPK_FILE_PATH_NAME);
        byte[] sSrc = capkListKernel.build();
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), CAPK_FILE_PATH_NAME);
        mCapkFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same list-getter rules as getAidLoadParam: a "null" line returns what was parsed so far.
     * With nothing cached the default list comes from initExceptionFile.
     */
    @Override
    public ExceptionFileListKernel getExceptionFileLoadParam() {
        ExceptionFileListKernel exceptionListKeranl = new ExceptionFileListKernel();
        if (mExpFile.size() != 0) {
            for (String str : mExpFile) {
                if (str.equals("null")) {
                    return exceptionListKeranl;
                }
                exceptionListKeranl.parser(str);
            }
            return exceptionListKeranl;

        } else {
            // The empty list made above is discarded and replaced by the default list.
            exceptionListKeranl = initExceptionFile();

            byte[] sSrc = exceptionListKeranl.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), EXP_FILE_FILE_PATH_NAME);
            mExpFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return exceptionListKeranl;
        }
    }

    /**
     * Clears the file and the cached exception entries.
     */
    @Override
    public int DeleteExceptionFileParam() {
        // The cache ends empty, so the next getExceptionFileLoadParam call writes
        // initExceptionFile's default back into the file; the deletion lasts only until the next
        // read.
        RWIniFile.clearInfoForFile(EXP_FILE_FILE_PATH_NAME);
        mExpFile.clear();
        return 0;
    }

    /**
     * Replaces the exception file and cache with one line built from the list, emptying the file
     * before build runs; returns 0.
     */
    @Override
    public int SaveExceptionFileLoadParam(ExceptionFileListKernel exceptionKernel) {
        mExpFile.clear();
        RWIniFile.clearInfoForFile(EXP_FILE_FILE_PATH_NAME);
        byte[] sSrc = exceptionKernel.build();
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), EXP_FILE_FILE_PATH_NAME);
        mExpFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * Same list-getter rules as getAidLoadParam: a "null" line returns what was parsed so far.
     * With nothing cached the default list comes from initRevocationIPK.
     */
    @Override
    public RevocationIPKListKernel getRevocationIPKLoadParam() {
        RevocationIPKListKernel revocationListKeranl = new RevocationIPKListKernel();
        if (mPkiRevoFile.size() != 0) {
            for (String str : mPkiRevoFile) {
                if (str.equals("null")) {
                    return revocationListKeranl;
                }
                revocationListKeranl.parser(str);
            }
            return revocationListKeranl;

        } else {
            // The empty list made above is discarded and replaced by the default list.
            revocationListKeranl = initRevocationIPK();

            byte[] sSrc = revocationListKeranl.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), PKI_REVO_FILE_PATH_NAME);
            mPkiRevoFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return revocationListKeranl;
        }
    }

    /**
     * Clears the file and the cached revocation entries.
     */
    @Override
    public int DeleteRevocationIPKLoadParam() {
        // The cache ends empty, so the next getRevocationIPKLoadParam call writes
        // initRevocationIPK's default back into the file; the deletion lasts only until the next
        // read.
        RWIniFile.clearInfoForFile(PKI_REVO_FILE_PATH_NAME);
        mPkiRevoFile.clear();
        return 0;
    }

    /**
     * Replaces the revocation file and cache with one line built from the list, emptying the file
     * before build runs; returns 0.
     */
    @Override
    public int SaveRevocationIPKLoadParam(RevocationIPKListKernel revocationListKernel) {
        mPkiRevoFile.clear();
        RWIniFile.clearInfoForFile(PKI_REVO_FILE_PATH_NAME);
        byte[] sSrc = revocationListKernel.build();
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), PKI_REVO_FILE_PATH_NAME);
        mPkiRevoFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }


    /**
     * Builds the default revocation list with two entries that share the same M_pRID bytes and
     * differ in key index and serial number. All values come from HexUtil.parseHex of the shown
     * strings.
     */
    private RevocationIPKListKernel initRevocationIPK() {
        RevocationIPKListKernel revocationListKeranl = new RevocationIPKListKernel();
        RevocationIPKKernel revocationIPKParam = new RevocationIPKKernel();
        revocationIPKParam.setM_pRID(HexUtil.parseHex("A000000003"));
        revocationIPKParam.setM_pCapkIndex(HexUtil.parseHex("F1"));
        revocationIPKParam.setM_pSerialNo(HexUtil.parseHex("022644"));
        revocationListKeranl.add(revocationIPKParam);

        RevocationIPKKernel revocationIPKParam2 = new RevocationIPKKernel();
        revocationIPKParam2.setM_pRID(HexUtil.parseHex("A000000003"));
        revocationIPKParam2.setM_pCapkIndex(HexUtil.parseHex("F2"));
        revocationIPKParam2.setM_pSerialNo(HexUtil.parseHex("122644"));
        revocationListKeranl.add(revocationIPKParam2);

        return revocationListKeranl;
    }

    /**
     * Builds the default exception list with one entry, whose M_pPan and M_pSerialNo come from
     * HexUtil.parseHex of the shown strings.
     */
    private ExceptionFileListKernel initExceptionFile() {
        ExceptionFileListKernel exceptionListKeranl = new ExceptionFileListKernel();
        ExceptionFileKernel exceptionFile = new ExceptionFileKernel();
        exceptionFile.setM_pPan(HexUtil.parseHex("373737345678904F"));
        exceptionFile.setM_pSerialNo(HexUtil.parseHex("00"));
        exceptionListKeranl.add(exceptionFile);
        return exceptionListKeranl;
    }

    /**
     * Builds one AID entry from the given AID, version and match flag, with every other field
     * fixed. Both getAidLoadParam and DeleteAidLoadParam call it, so these fixed values are the
     * stored defaults on both paths.
     */
    private AidKernel initAidParam(byte[] aid, byte[] ver, boolean matchFlag) {
        AidKernel aidParam = new AidKernel();

        aidParam.setM_pAID(aid);
        aidParam.setM_pAppVer(ver);
        aidParam.setM_MatchFlag(matchFlag);

        // The DDOL and TDOL defaults are set from the same string.
        aidParam.setM_Default_DDOL(BCDHelper.StrToBCD("9F3704"));
        aidParam.setM_Default_TDOL(BCDHelper.StrToBCD("9F3704"));

        // All three TAC fields are set from the same string, each through its own StrToBCD call,
        // so the fields do not share one array.
        aidParam.setM_TAC_Default(BCDHelper.StrToBCD("0000000000"));
        aidParam.setM_TAC_Denial(BCDHelper.StrToBCD("0000000000"));
        aidParam.setM_TAC_Online(BCDHelper.StrToBCD("0000000000"));

        // The floor limit 15000 is above the threshold 10000, and both target percentages are 0.
        aidParam.setM_TerminalFloorLimit(15000L);
        aidParam.setM_TresholdValue(10000L);
        aidParam.setM_TargetPercentage(0);
        aidParam.setM_MaxTargetPercentage(0);
        aidParam.setM_EC_Trans_Limit(6000L);

        // The contactless amounts rise in order: CVM 5000, floor 10000 and maximum 20000.
        aidParam.setM_ContactlessMaxTransAmount(20000L);
        aidParam.setM_ContactlessFloorLimit(10000L);
        aidParam.setM_ContactlessCVMAmount(5000L);

        return aidParam;
    }

    /**
     * Replaces the config file and cache with the single line built from the argument; returns 0.
     */
    @Override
    public int SaveConfigKernel(ConfigKernel config) {
        mConfigFile.clear();
        byte[] sSrc = config.build();
        RWIniFile.clearInfoForFile(CONFIG_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), CONFIG_FILE_PATH_NAME);
        mConfigFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * A "null" line returns the config parsed so far rather than null. The local variable is named
     * like its type, so from its declaration on, ConfigKernel in this method refers to the
     * instance, not the class.
     */
    @Override
    public ConfigKernel getConfigKernel() {
        ConfigKernel ConfigKernel = new ConfigKernel();
        if (mConfigFile.size() != 0) {
            for (String str : mConfigFile) {
                if (str.equals("null")) {
                    return ConfigKernel;
                }
                ConfigKernel.parser(str);
            }
            return ConfigKernel;

        } else {

            // Default config is whatever the ConfigKernel constructor sets. It is written to the
            // file and cached.
            byte[] sSrc = ConfigKernel.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), CONFIG_FILE_PATH_NAME);
            mConfigFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return ConfigKernel;
        }
    }

    /**
     * Replaces the terminal info file and cache with the single line built from the argument;
     * returns 0.
     */
    @Override
    public int SaveTerminalInfo(TerminalInfoKernel terminalInfoKernel) {
        mTerminalFile.clear();
        byte[] sSrc = terminalInfoKernel.build();
        RWIniFile.clearInfoForFile(TERMINAL_INFO_FILE_PATH_NAME);
        RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), TERMINAL_INFO_FILE_PATH_NAME);
        mTerminalFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));
        return 0;
    }

    /**
     * There is no "null" check here: every cached line, including one that reads "null", is passed
     * to parser, so this getter always returns an object.
     */
    @Override
    public TerminalInfoKernel getTerminalInfo() {
        TerminalInfoKernel terminalInfoKernel = new TerminalInfoKernel();
        if (mTerminalFile.size() != 0) {
            for (String str : mTerminalFile) {
                terminalInfoKernel.parser(str);
            }

            return terminalInfoKernel;

        } else {
            // String.getBytes() uses the platform default charset; for these ASCII literals that
            // gives one byte per character, so "0840" yields 4 bytes. These fields therefore hold
            // the characters' own bytes, not the StrToBCD form used for the AID values.
            terminalInfoKernel.setM_TerminalID("Terminal".getBytes());
            terminalInfoKernel.setM_TerminalCountryCode("0840".getBytes());
            terminalInfoKernel.setM_TerminalEntryMode("07".getBytes());
            terminalInfoKernel.setM_Merchant_ID("000000000000000".getBytes());
            terminalInfoKernel.setM_Merchant_Category_Code("4112".getBytes());
            terminalInfoKernel.setM_Merchant_Location("Railway Operator".getBytes());
            terminalInfoKernel.setM_Trans_Currency_Code("0840".getBytes());
            terminalInfoKernel.setM_Trans_Currency_Exp("02".getBytes());
            terminalInfoKernel.setM_Trans_Ref_Currency_Code("0840".getBytes());
            terminalInfoKernel.setM_Trans_Ref_Currency_Exp("02".getBytes());


            // The cache is empty on this path, so the appended line becomes the one that later
            // getTerminalInfo calls parse.
            byte[] sSrc = terminalInfoKernel.build();
            RWIniFile.AddItemToFile(BCDHelper.bcdToString(sSrc, 0, sSrc.length), TERMINAL_INFO_FILE_PATH_NAME);
            mTerminalFile.add(BCDHelper.bcdToString(sSrc, 0, sSrc.length));

            return terminalInfoKernel;
        }
    }


}
