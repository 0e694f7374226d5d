/*
 * Parses TLV-encoded EMV terminal parameter records (application/AID entries and certification
 * authority public keys), plus length-prefixed BIN exception entries, and installs them into the
 * POS EMV core. When the overseas-card property is on, contactless AIDs and RSA keys also go to
 * the PiccParam kernel. getInstance creates the one shared instance and initializes the EMV core
 * environment once; every core-facing method then uses that static handle. The TLV loaders walk
 * the buffer one tag at a time and copy each recognized value into a fresh structure, returning -1
 * when a value overruns the data or its target array. Then they set the global AID or CAPK init
 * flag and hand the structure over; the AID loaders also fill fixed risk-management defaults
 * first. writeAid and writeCapk feed built-in hex strings through the same path, and the delete
 * methods remove entries by AID, by key index and RID, or all at once.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

public class LoadParamManage {
    /**
     * Shared EMV core handle, static so every instance sees the one set by getInstance. Each add
     * and delete call below goes through it, so getInstance must have run before any of them or
     * the handle is still null.
     */
    private static PosEmvCoreManager mPosEmv = null;
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static LoadParamManage   loadParam;

    /**
     * Creates the instance on first call and, as a separate check, fetches the default EMV core
     * and runs EmvEnvInit only while the handle is null, so the environment is initialized once
     * rather than on every call.
     */
    public static LoadParamManage getInstance() {
        if (loadParam == null) {
            loadParam = new LoadParamManage();
        }
        if (mPosEmv == null) {
            mPosEmv = PosEmvCoreManager.getDefault();
            mPosEmv.EmvEnvInit();
        }
        return loadParam;
    }

    /**
     * True when length bytes starting at offset lie inside field; a negative offset or length
     * fails. For a 16-byte field, offset 1 with length 15 passes (1 + 15 = 16) and length 16
     * fails. The length-prefixed DOL cases pass offset 1 to reserve their prefix byte.
     */
    private static boolean fitsIn(byte[] field, int offset, int length) {
        return length >= 0 && offset >= 0 && offset + length <= field.length;
    }

    /**
     * 导入aid参数
     */
    public int LoadAIDParam(byte[] data, int len, byte[] tags, byte[] contactlessTags, byte[] exCapabilityTags) {
        // Loads the same TLV record twice. It goes first to the contactless kernel with
        // contactlessTags as the 3-byte capability override, then to the EMV core with tags as
        // capability and exCapabilityTags as the 5-byte extended capability. The contactless
        // result is discarded, so a -1 there does not stop the contact load; only the contact
        // loader's result is returned.
        LogUtil.si(this.getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(data, len));
        LoadContactlessAIDParam(data, len, contactlessTags);
        return LoadContactAIDParam(data, len, tags, exCapabilityTags);

    }

    /**
     * 导入aid参数
     */
    public int LoadContactlessAIDParam(byte[] data, int len, byte[] tags) {
        // Builds a PiccAid from the TLV items and registers it with the contactless kernel only
        // when overseas cards are supported. Every path that passes the -1 checks returns 0,
        // including the one where nothing is registered.
        LogUtil.si(this.getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(data, len));
        PiccAid appParam = new PiccAid();
        int i = 0;
        int len1 = 0;
        int[] tagInfo = null;
        byte[] buffer = null;
        // Each pass reads one tag: TLVParse_new gives the tag, the value's start offset and its
        // length. The loop stops at len rather than data.length, so len bounds the walk while
        // data.length bounds each value.
        while (i < len) {
            tagInfo = AppUtil.TLVParse_new(data, i);
            // Rejects a missing or malformed parse and any value that would run past the end of
            // data, before the arraycopy below could throw.
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }
            i = tagInfo[1];
            len1 = tagInfo[2];

            buffer = new byte[len1];
            System.arraycopy(data, i, buffer, 0, len1);
            // Tags not listed, and listed tags with an empty case, are skipped; a later occurrence
            // of a tag overwrites what an earlier one wrote.
            switch (tagInfo[0]) {
                case 0xDF16://偏置随机选择的最大目标百分比
                    // The BCD digits are read as a decimal number, so a value byte 0x50 gives 50.
                    // Byte.parseByte throws NumberFormatException above 127, and nothing here
                    // catches it.
                    appParam.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    break;
                case 0xDF17://随机选择的目标百分比
                    appParam.TargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    break;
                case 0xDF8119://无CVM消费限额
                    // Only the first value byte is kept and longer values are truncated; the use
                    // flag below marks the field as present.
                    if (len1 > 1) {
                        System.arraycopy(buffer, 0, appParam.NoCVM, 0, 1);
                    } else {
                        System.arraycopy(buffer, 0, appParam.NoCVM, 0, len1);
                    }
                    appParam.useNoCVM = 1;
                    LogUtil.si(this.getClass(), "[0xDF8119]" + BCDHelper.bcdToString(buffer, 0, len1));
                    break;
                case 0xDF8B02://应用选择中的AID模糊匹配
                    // At most four bytes are copied (TTQ below works the same way). A shorter
                    // value fills only the leading bytes and leaves the rest as initialized.
                    if (len1 > 4) {
                        System.arraycopy(buffer, 0, appParam.DF8B02, 0, 4);
                    } else {
                        System.arraycopy(buffer, 0, appParam.DF8B02, 0, len1);
                    }
                    appParam.useDF8B02 = 1;
                    LogUtil.si(this.getClass(), "[0xDF8B02]" + BCDHelper.bcdToString(buffer, 0, len1));
                    break;
                case 0x9F66://终端交易属性
                    if (len1 > 4) {
                        System.arraycopy(buffer, 0, appParam.TTQ, 0, 4);
                    } else {
                        System.arraycopy(buffer, 0, appParam.TTQ, 0, len1);
                    }
                    appParam.useTTQ = 1;
                    LogUtil.si(this.getClass(), "[0x9F66]" + BCDHelper.bcdToString(buffer, 0, len1));
                    break;
                case 0x9F33://终端能力
                    // The record's capability is used only when the property allows it; otherwise
                    // the tag is ignored and useTC stays unset.
                    if (Property.getInstance().ifSupportSetAidCapability()) {
                        if (len1 > 3) {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
                        } else {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, len1);
                        }
                        appParam.useTC = 1;
                        LogUtil.si(this.getClass(), "[0x9F33]" + BCDHelper.bcdToString(buffer, 0, len1));
                    }
                    break;
                case 0x9F1B://终端准入为FloorLimit。
                    // The BCD digit string is read as base 16, unlike the decimal money limits
                    // below: value bytes 00 00 27 10 give "00002710", parsed as 0x2710 = 10000.
                    appParam.FloorLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 16);
                    LogUtil.si(this.getClass(), "[0x9F1B]" + appParam.FloorLimit);
                    break;
                case 0x9F1D://终端风险管理资料
                    // TMRD is capped at eight bytes.
                    if (len1 > 8) {
                        System.arraycopy(buffer, 0, appParam.TMRD, 0, 8);
                    } else {
                        System.arraycopy(buffer, 0, appParam.TMRD, 0, len1);
                    }
                    appParam.useTMRD = 1;
                    LogUtil.si(this.getClass(), "[0x9F1D]" + BCDHelper.bcdToString(buffer, 0, len1));
                    break;
                case 0x9F06://应用标识符 (AID)
                    // An AID longer than the structure's array fails the whole load instead of
                    // being truncated; AidLen records the actual length.
                    if (!fitsIn(appParam.AID, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.AID, 0, len1);
                    appParam.AidLen = (byte) (len1 & 0xFF);
                    break;
                case 0x9F09://应用版本号
                // Both version tags write the same field, so whichever appears later wins.
                case 0x9F08://应用版本号
                    if (!fitsIn(appParam.Version, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0, len1);
                    break;
                case 0xDF15://目标比例随 机选择阀值
                    // Threshold is also read as hex digits, like the floor limit.
                    appParam.Threshold = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 16);
                    LogUtil.si(this.getClass(), "[0xDF15]" + appParam.Threshold);
                    break;
                case 0xDF18://联机PIN 支持(Y/N)指示器
                    // Reads only the first value byte, so the value must be at least one byte long
                    // or the index throws.
                    appParam.OnlinePinSpt = buffer[0];
                    break;
                case 0xDF20://非接终端机器交易下限
                    // These limits are read as decimal: bytes 00 00 00 01 00 00 give
                    // "000000010000", i.e. 10000; the Exist flag marks the limit as configured.
                    appParam.IfContactlessTransMoneyLimitExist = 1;
                    appParam.ContactlessTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    LogUtil.si(this.getClass(), "[0xDF20]" + appParam.ContactlessTransMoneyLimit);
                    break;
                case 0xDF21://非接终端设施CVM界限
                    appParam.IfTermDoCvmMoneyLimitExist = 1;
                    appParam.TermDoCvmMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    LogUtil.si(this.getClass(), "[0xDF21]" + appParam.TermDoCvmMoneyLimit);
                    break;
                case 0xDF19://非接终端脱机交易下限
                    appParam.IfContactlessOfflineTransMoneyLimitExist = 1;
                    appParam.ContactlessOfflineTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    LogUtil.si(this.getClass(), "[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit);
                    break;
                case 0x9F1A:
                    break;
                case 0x9F3C:
                    break;
                case 0x9F3D:
                    break;
                case 0x5F2A:
                    break;
                case 0x9F7B:
                    String cOfflineTxnAmtLimits;
                    cOfflineTxnAmtLimits = BCDHelper.bcdToString(buffer, 0, len1);
                    // The presence of the tag alone turns on all three EC flags; the limit itself
                    // is parsed as decimal.
                    appParam.ucECTSIFlg = 0x01;
                    appParam.ucECTSIVal = 0x01;
                    appParam.ucECTTLFlg = 0x01;
                    appParam.ulECTTLVal = Long.parseLong(cOfflineTxnAmtLimits, 10);
                    LogUtil.si(this.getClass(), "[0x9F7B]" + appParam.ulECTTLVal);
                    break;
                case 0x9F01:
                    break;
                case 0x9F4E:
                    break;
                case 0xDF01://应用选择指示符
                    appParam.SelFlag = buffer[0];
                    break;
                case 0x9F5D:
                    break;
                case 0x9F7E:
                    break;
                case 0xDF11://终端行为代码 TAC 缺省
                    if (!fitsIn(appParam.TACDefault, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDefault, 0, len1);
                    break;
                case 0xDF12://终端行为代码 TAC 联机
                    if (!fitsIn(appParam.TACOnline, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACOnline, 0, len1);
                    break;
                case 0xDF13://终端行为代码 TAC 拒绝
                    if (!fitsIn(appParam.TACDenial, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDenial, 0, len1);
                    break;
                //DDOL
                case 0xDF14: {
                    // DOLs are stored length-prefixed: byte 0 holds the length and the list
                    // follows from byte 1. Checking at offset 1 keeps the prefix plus the list
                    // within the array, so a 4-byte DDOL occupies bytes 0 to 4.
                    if (!fitsIn(appParam.dDOL, 1, len1)) {
                        return -1;
                    }
                    appParam.dDOL[0] = (byte) (len1 & 0xFF);
                    System.arraycopy(buffer, 0, appParam.dDOL, 1, len1);
                    break;
                }
                //TDOL
                case 0x97: {
                    if (!fitsIn(appParam.tDOL, 1, len1)) {
                        return -1;
                    }
                    appParam.tDOL[0] = (byte) (len1 & 0xFF);
                    System.arraycopy(buffer, 0, appParam.tDOL, 1, len1);
                    break;
                }
            }
            // Advances to the byte just after this value, where the next tag starts.
            i = tagInfo[1] + tagInfo[2];
        }
        // Fixed defaults applied to every AID regardless of the record: random selection, velocity
        // and floor-limit checks on, and a least transaction limit of 10000.
        appParam.RandTransSel = 1;
        appParam.VelocityCheck = 1;
        appParam.FloorLimitCheck = 1;
        appParam.TermLeastTransLimit = 10000;
        // The global AID-loaded flag is set here even when the kernel registration below is
        // skipped.
        GlobalTransData.getInstance().setAidInit(true);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            // A caller-supplied capability of exactly 3 bytes overrides any 9F33 parsed above;
            // other lengths are ignored.
            if (tags != null && tags.length == 3 && Property.getInstance().ifSupportSetAidCapability()) {
                appParam.useTC = 1;
                System.arraycopy(tags, 0, appParam.Capability, 0, 3);
                LogUtil.si(this.getClass(), "appParam.useTC:" + appParam.useTC);
                LogUtil.si(this.getClass(), "appParam.Capability:" + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));
            }
            LogUtil.si(this.getClass(), "save aidParam");
            LogUtil.si(this.getClass(), "appParam contactless:" + appParam.toString());
            // The kernel's return value is not checked, and the method returns 0 afterwards.
            PiccParam.getInstance().PiccAddAid(appParam);
        }
        return 0;
    }

    /**
     * Contact counterpart of the contactless loader: same TLV walk and -1 rules, but it fills a
     * PosEmvAppList whose amount fields are int, always hands it to the EMV core, and returns the
     * core's result. Tags 9F1D and DF8130 are accepted here but not stored.
     */
    public int LoadContactAIDParam(byte[] data, int len, byte[] tags, byte[] capabilityTags) {
        LogUtil.si(this.getClass(), "AID[" + len + "]" + BCDHelper.hex2DebugHexString(data, len));
        PosEmvAppList appParam = new PosEmvAppList();
        int i = 0;
        int len1 = 0;
        int[] tagInfo = null;
        byte[] buffer = null;
        while (i < len) {
            tagInfo = AppUtil.TLVParse_new(data, i);
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }
            i = tagInfo[1];
            len1 = tagInfo[2];

            buffer = new byte[len1];
            System.arraycopy(data, i, buffer, 0, len1);
            switch (tagInfo[0]) {
                case 0x9F1D://终端风险管理资料
                    break;
                case 0x9F06://应用标识符 (AID)
                    if (!fitsIn(appParam.AID, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.AID, 0, len1);
                    appParam.AidLen = (byte) (len1 & 0xFF);
                    break;
                case 0x9F09://应用版本号
                case 0x9F08://应用版本号
                    if (!fitsIn(appParam.Version, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.Version, 0, len1);
                    break;
                case 0xDF15://目标比例随 机选择阀值
                    // Parsed as a long and clamped to Integer.MAX_VALUE before narrowing, so an
                    // oversize value saturates instead of wrapping negative: FF FF FF FF reads as
                    // 4294967295 and is stored as 2147483647.
                    long threshold = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 16);
                    if (threshold > Integer.MAX_VALUE) {
                        appParam.Threshold = Integer.MAX_VALUE;
                    } else {
                        appParam.Threshold = (int) threshold;
                    }
                    LogUtil.si(this.getClass(), "[0xDF15]" + appParam.Threshold);
                    break;
                case 0xDF18://联机PIN 支持(Y/N)指示器
                    appParam.OnlinePinSpt = buffer[0];
                    break;
                case 0xDF20://非接终端机器交易下限
                    appParam.IfContactlessTransMoneyLimitExist = 1;
                    // Decimal like the contactless limits, with the same clamp to int range.
                    long ContactlessTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    if (ContactlessTransMoneyLimit > Integer.MAX_VALUE) {
                        appParam.ContactlessTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessTransMoneyLimit = (int) ContactlessTransMoneyLimit;
                    }
                    LogUtil.si(this.getClass(), "[0xDF20]" + appParam.ContactlessTransMoneyLimit);
                    break;
                case 0xDF21://非接终端设施CVM界限
                    appParam.IfTermDoCvmMoneyLimitExist = 1;
                    long TermDoCvmMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    if (TermDoCvmMoneyLimit > Integer.MAX_VALUE) {
                        appParam.TermDoCvmMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.TermDoCvmMoneyLimit = (int) TermDoCvmMoneyLimit;
                    }
                    LogUtil.si(this.getClass(), "[0xDF21]" + appParam.TermDoCvmMoneyLimit);
                    break;
                case 0xDF19://非接终端脱机交易下限
                    appParam.IfContactlessOfflineTransMoneyLimitExist = 1;
                    long ContactlessOfflineTransMoneyLimit = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    if (ContactlessOfflineTransMoneyLimit > Integer.MAX_VALUE) {
                        appParam.ContactlessOfflineTransMoneyLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.ContactlessOfflineTransMoneyLimit = (int) ContactlessOfflineTransMoneyLimit;
                    }
                    LogUtil.si(this.getClass(), "[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit);
                    break;
                case 0x9F33://终端能力
                    if (Property.getInstance().ifSupportSetAidCapability()) {
                        if (len1 > 3) {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
                        } else {
                            System.arraycopy(buffer, 0, appParam.Capability, 0, len1);
                        }
                        appParam.useTC = 1;
                        LogUtil.si(this.getClass(), "[0x9F33]" + BCDHelper.bcdToString(buffer, 0, len1));
                    }
                    break;
                case 0x9F1B://终端准入为FloorLimit。
                    // The hex floor limit is clamped to int range, like the threshold.
                    long flm = Long.parseLong(BCDHelper.bcdToString(buffer, 0, len1), 16);
                    if (flm > Integer.MAX_VALUE) {
                        appParam.FloorLimit = Integer.MAX_VALUE;
                    } else {
                        appParam.FloorLimit = (int) flm;
                    }
                    LogUtil.si(this.getClass(), "[0x9F1B]" + appParam.FloorLimit);
                    break;
                case 0xDF16://偏置随机选择的最大目标百分比
                    appParam.MaxTargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    break;
                case 0xDF17://随机选择的目标百分比
                    appParam.TargetPer = Byte.parseByte(BCDHelper.bcdToString(buffer, 0, len1), 10);
                    break;
                case 0x9F1A:
                    break;
                case 0x9F3C:
                    break;
                case 0x9F3D:
                    break;
                case 0x5F2A:
                    break;
                case 0x9F7B://电子现金终端交易限额
                    String cOfflineTxnAmtLimits;
                    cOfflineTxnAmtLimits = BCDHelper.bcdToString(buffer, 0, len1);
                    appParam.ucECTSIFlg = 0x01;
                    appParam.ucECTSIVal = 0x01;
                    appParam.ucECTTLFlg = 0x01;
                    // The EC limit goes through the same decimal parse and int clamp.
                    long ecTlVal = Long.parseLong(cOfflineTxnAmtLimits, 10);
                    if (ecTlVal > Integer.MAX_VALUE) {
                        appParam.ulECTTLVal = Integer.MAX_VALUE;
                    } else {
                        appParam.ulECTTLVal = (int) ecTlVal;
                    }
                    LogUtil.si(this.getClass(), "[0x9F7B]" + appParam.ulECTTLVal);
                    break;
                case 0x9F01:
                    break;
                case 0x9F4E:
                    break;
                //TDOL
                case 0x97:
                    if (!fitsIn(appParam.tDOL, 1, len1)) {
                        return -1;
                    }
                    appParam.tDOL[0] = (byte) (len1 & 0xFF);
                    System.arraycopy(buffer, 0, appParam.tDOL, 1, len1);
                    break;
                //DDOL
                case 0xDF14:
                    if (!fitsIn(appParam.dDOL, 1, len1)) {
                        return -1;
                    }
                    appParam.dDOL[0] = (byte) (len1 & 0xFF);
                    System.arraycopy(buffer, 0, appParam.dDOL, 1, len1);
                    break;
                case 0xDF01: //应用选择指示符
                    appParam.SelFlag = buffer[0];
                    break;
                case 0xDF8130:
                    break;
                case 0xDF11://终端行为代码 TAC 缺省
                    if (!fitsIn(appParam.TACDefault, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDefault, 0, len1);
                    break;
                case 0xDF12://终端行为代码。TAC 联机
                    if (!fitsIn(appParam.TACOnline, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACOnline, 0, len1);
                    break;
                case 0xDF13://终端行为代码。TAC 拒 绝
                    if (!fitsIn(appParam.TACDenial, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, appParam.TACDenial, 0, len1);
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        appParam.RandTransSel = 1;
        appParam.VelocityCheck = 1;
        appParam.FloorLimitCheck = 1;
        appParam.TermLeastTransLimit = 10000;
        GlobalTransData.getInstance().setAidInit(true);
        // A 5-byte extended capability is applied only when the property allows it; useATC tells
        // the core to use it.
        if (capabilityTags != null && capabilityTags.length == 5 && Property.getInstance().ifSupportSetAidExCapability()) {
            appParam.useATC = 1;
            System.arraycopy(capabilityTags, 0, appParam.ExCapability, 0, 5);
            LogUtil.si(this.getClass(), "appParam.useATC:" + appParam.useATC);
            LogUtil.si(this.getClass(), "appParam.ExCapability:" + BCDHelper.bcdToString(appParam.ExCapability, 0, appParam.ExCapability.length));

        }
        // As in the contactless path, a 3-byte caller capability replaces any 9F33 from the
        // record; it wins because it is applied after the parse.
        if (tags != null && tags.length == 3 && Property.getInstance().ifSupportSetAidCapability()) {
            appParam.useTC = 1;
            System.arraycopy(tags, 0, appParam.Capability, 0, 3);
            LogUtil.si(this.getClass(), "appParam.useTC:" + appParam.useTC);
            LogUtil.si(this.getClass(), "appParam.Capability:" + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));

        }
        LogUtil.si(this.getClass(), "save aidParam");
        LogUtil.si(this.getClass(), "appParam contact:" + appParam.toString());
        return mPosEmv.EmvAddTermSptApp(appParam);
    }

    /**
     * 通过结构体导入aid
     */
    public int LoadAIDParam(PosEmvAppList appParam) {
        // Hands a prebuilt structure directly to the core, with no parsing, no defaults and no
        // init flag.
        int result;
        result = mPosEmv.EmvAddTermSptApp(appParam);
        return result;
    }

    /**
     * 导入CAPK参数
     */
    public int LoadCAPKParam(byte[] data, int len) {
        // Parses one CAPK record with TLVParse, which returns shorts, so tags, offsets and lengths
        // are short values here. A record whose algorithm indicator is 0x04 is handed off whole to
        // LoadSm4CAPKParam.
        LogUtil.si(this.getClass(), "CAPK[" + len + "]" + BCDHelper.hex2DebugHexString(data, len));
        PosEmvCapk capkParam = new PosEmvCapk();
        PosEmvCapk existcapkParam = new PosEmvCapk();
        int i = 0;
        short len1 = 0;
        short[] tagInfo = null;
        byte[] buffer = null;
        while (i < len) {
            tagInfo = AppUtil.TLVParse(data, i);
            LogUtil.si(this.getClass(), "tagInfo.length=" + tagInfo.length);
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }
            i = tagInfo[1];
            len1 = tagInfo[2];
            LogUtil.si(this.getClass(), "TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false)
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            buffer = new byte[len1];
            System.arraycopy(data, i, buffer, 0, len1);
            LogUtil.si(this.getClass(), "TLVParse buffer[" + StringUtil.toHexString(buffer) + "]");
            // Case labels are cast to short because tags above 0x7FFF are negative as a short;
            // 0x9F22 becomes -24798, which lets the labels match the parsed short tag.
            switch (tagInfo[0]) {
                case (short) 0x9F22://KEY INDEX
                    capkParam.KeyID = buffer[0];
                    break;
                case (short) 0xDF03://校验和
                    if (!fitsIn(capkParam.CheckSum, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capkParam.CheckSum, 0, len1);
                    break;
                case (short) 0xDF05://有效期
                    // An 8-byte value drops its first two bytes and packs the remaining six ASCII
                    // digits into BCD. A 4-byte value drops its first byte and copies the other
                    // three unchanged. Any other length leaves ExpDate as initialized.
                    if (tagInfo[2] == 8) {
                        byte[] tmpBuff = new byte[6];
                        System.arraycopy(buffer, 2, tmpBuff, 0, 6);
                        tmpBuff = BCDASCII.fromASCIIToBCD(tmpBuff, 0, 6, false);
                        System.arraycopy(tmpBuff, 0, capkParam.ExpDate, 0, tmpBuff.length);
                    } else if (tagInfo[2] == 4) {
                        byte[] tmpBuff = new byte[3];
                        System.arraycopy(buffer, 1, tmpBuff, 0, 3);
                        System.arraycopy(tmpBuff, 0, capkParam.ExpDate, 0, tmpBuff.length);
                    }
                    break;
                case (short) 0xDF07://加密算法指示器
                    capkParam.ArithInd = buffer[0];
                    // SM算法的公钥按国密结构导入
                    if (capkParam.ArithInd == (byte) 0x04) {
                        // The SM loader reparses the same buffer from its start, so tags seen
                        // before DF07 are not lost. For these keys the kernel registration and
                        // EmvAddCapk below are skipped.
                        return LoadSm4CAPKParam(data, len);
                    }
                    break;
                case (short) 0xDF06://HASH算法指示器
                    capkParam.HashInd = buffer[0];
                    break;
                case (short) 0xDF02: //模
                    // A modulus over 248 bytes aborts the load; ModulLen keeps the actual byte
                    // count.
                    if (len1 > 248) return -1;
                    capkParam.ModulLen = len1;
                    System.arraycopy(buffer, 0, capkParam.Modul, 0, len1);
                    break;
                case (short) 0xDF04://指数
                    if (!fitsIn(capkParam.Exponent, 0, len1)) {
                        return -1;
                    }
                    // ExponentLen keeps the value's length so the core knows how much of Exponent
                    // is used.
                    capkParam.ExponentLen = len1;
                    System.arraycopy(buffer, 0, capkParam.Exponent, 0, len1);
                    break;
                case (short) 0x9F06:
                    if (!fitsIn(capkParam.RID, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capkParam.RID, 0, len1);
                    break;
            }
            i = tagInfo[1] + tagInfo[2];
        }
        // Keys are marked as loaded before the core call, so the flag is set even when EmvAddCapk
        // fails.
        GlobalTransData.getInstance().setCapkInit(true);
        if (Property.getInstance().isIfSupportOverseaCards()) {
            LogUtil.si(this.getClass(), "capk结构数据:" + capkParam.toString());
            // The key is registered with the contactless kernel only when overseas cards are
            // supported, and that call's return is not checked.
            PiccParam.getInstance().PiccAddCapk(capkParam);
        }
        // A nonzero core result is logged together with the key index and returned as is.
        int result = mPosEmv.EmvAddCapk(capkParam);
        LogUtil.si(this.getClass(), "mPosEmv.EmvAddCapk ret:" + result);
        if (result != 0) {
            LogUtil.si(this.getClass(), "mPosEmv.EmvAddCapk index:" + capkParam.KeyID);
        }
        return result;
    }

    /**
     * 通过结构体导入capk
     */
    public int LoadCAPKParam(PosEmvCapk capkParam) {
        // Passes a prebuilt key straight to the core, with no parsing or init flag.
        int result;
        result = mPosEmv.EmvAddCapk(capkParam);
        return result;
    }

    /**
     * 导入SM4证书公钥
     */
    public int LoadSm4CAPKParam(byte[] data, int len) {
        // SM-algorithm variant, reached from LoadCAPKParam or called directly. The same short TLV
        // walk fills a PosEmvSmCapk, storing the public key as two coordinates instead of a
        // modulus. The key goes only to the EMV core, never to the contactless kernel.
        LogUtil.si(this.getClass(), "LoadSm4CAPKParam[" + len + "]" + BCDHelper.hex2DebugHexString(data, len));
        PosEmvSmCapk capkParam = new PosEmvSmCapk();
        PosEmvSmCapk existcapkParam = new PosEmvSmCapk();
        int i = 0;
        short len1 = 0;
        short[] tagInfo = null;
        byte[] buffer = null;
        while (i < len) {
            tagInfo = AppUtil.TLVParse(data, i);
            LogUtil.si(this.getClass(), "tagInfo.length=" + tagInfo.length);
            if (tagInfo == null || tagInfo.length != 3 || data.length < tagInfo[1] + tagInfo[2]) {
                return -1;
            }
            i = tagInfo[1];
            len1 = tagInfo[2];
            LogUtil.si(this.getClass(), "TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false)
                    + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);
            buffer = new byte[len1];
            System.arraycopy(data, i, buffer, 0, len1);
            LogUtil.si(this.getClass(), "TLVParse buffer[" + StringUtil.toHexString(buffer) + "]");
            switch (tagInfo[0]) {
                case (short) 0x9F22://KEY INDEX
                    capkParam.KeyID = buffer[0];
                    break;
                case (short) 0xDF03://校验和
                    if (!fitsIn(capkParam.checkSum, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capkParam.checkSum, 0, len1);
                    break;
                case (short) 0xDF05://有效期
                    if (tagInfo[2] == 8) {
                        byte[] tmpBuff = new byte[6];
                        System.arraycopy(buffer, 2, tmpBuff, 0, 6);
                        tmpBuff = BCDASCII.fromASCIIToBCD(tmpBuff, 0, 6, false);
                        System.arraycopy(tmpBuff, 0, capkParam.ExpDate, 0, tmpBuff.length);
                    } else if (tagInfo[2] == 4) {
                        byte[] tmpBuff = new byte[3];
                        System.arraycopy(buffer, 1, tmpBuff, 0, 3);
                        System.arraycopy(tmpBuff, 0, capkParam.ExpDate, 0, tmpBuff.length);
                    }
                    break;
                case (short) 0xDF07://加密算法指示器
                    capkParam.ArithInd = buffer[0];
                    break;
                case (short) 0xDF06://HASH算法指示器
                    capkParam.HashInd = buffer[0];
                    break;
                case (short) 0xDF02: //公钥
                    // The key must be exactly 64 bytes so it splits evenly into two 32-byte
                    // halves; any other size fails the load.
                    if (buffer.length != 64) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capkParam.Px, 0, 32);//px 由buffer中的前32字节组成
                    System.arraycopy(buffer, 32, capkParam.Py, 0, 32);//py 由buffer中的后32字节组成
                    break;
                case (short) 0xDF04://指数
                    if (!fitsIn(capkParam.Exponent, 0, len1)) {
                        return -1;
                    }
                    capkParam.ExponentLen = len1;
                    System.arraycopy(buffer, 0, capkParam.Exponent, 0, len1);
                    break;
                case (short) 0x9F06:
                    if (!fitsIn(capkParam.RID, 0, len1)) {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, capkParam.RID, 0, len1);
                    break;
            }
            // Same advance past the current value as in the RSA loader, written in two steps.
            i = tagInfo[1];
            i += tagInfo[2];
            LogUtil.si(this.getClass(), "TLVParse end i=" + i);
        }
        // The init flag is set before EmvAddSmCapk, whose result is returned.
        GlobalTransData.getInstance().setCapkInit(true);
        return mPosEmv.EmvAddSmCapk(capkParam);
    }

    /**
     * 导入BIN参数
     */
    public int LoadBINParam(byte[] data, int len, boolean flag) {
        // Input is a run of records, each made of two ASCII decimal digits giving a length,
        // followed by that many ASCII hex-digit characters. A true flag wipes all exception
        // entries first; false appends to the existing ones.
        if (flag)
            mPosEmv.EmvDelAllExceptionFile();
        int bin_len = 0;
        int rLen = 0;
        int tmp_len = 0;
        int index = 0;
        byte[] tmp_buf = null;
        byte[] bin_buf = null;
        byte[] tmp_buf2 = null;
        byte[] bcdRlt;
        while (index < len) {
            // Every read is bounds-checked first. A truncated record returns -1, but records
            // already added stay in the core.
            if (!fitsIn(data, index, 2)) {
                return -1;
            }
            tmp_buf2 = new byte[2];
            System.arraycopy(data, index, tmp_buf2, 0, 2);
            // Integer.parseInt throws NumberFormatException if the two length bytes are not
            // digits.
            rLen = Integer.parseInt(new String(tmp_buf2, 0, 2));
            index += 2;
            if (!fitsIn(data, index, rLen)) {
                return -1;
            }
            bin_buf = new byte[rLen];
            System.arraycopy(data, index, bin_buf, 0, rLen);
            LogUtil.si(this.getClass(), "binlen: "
                    + BCDHelper.hex2DebugHexString(tmp_buf2, 2));
            LogUtil.si(this.getClass(), "BIN[" + rLen + "]"
                    + BCDHelper.hex2DebugHexString(bin_buf, rLen));
            index += rLen;
            tmp_buf = new byte[12];
            String data_str = new String(bin_buf);
            // Only an even number of digits is packed: rLen 7 uses six characters, which become
            // three BCD bytes and a stored length of 3.
            bcdRlt = BCDHelper.stringToBcd(data_str, ((rLen / 2)) * 2);
            // The 12-byte entry needs room for the BCD bytes plus the trailing length byte, so the
            // packed BIN may take at most 11 bytes (22 digits); anything longer returns -1.
            if (!fitsIn(tmp_buf, 0, bcdRlt.length + 1)) {
                return -1;
            }
            System.arraycopy(bcdRlt, 0, tmp_buf, 0, bcdRlt.length);
            // The last byte of the zero-filled 12-byte entry carries the BIN length in bytes.
            tmp_buf[11] = (byte) (rLen / 2);
            // The core's result for each entry is ignored; the method returns 0 once all records
            // are consumed.
            mPosEmv.EmvAddExceptionFile(tmp_buf);
            bin_buf = null;
            LogUtil.si(this.getClass(), "index = " + index);
        }
        return 0;
    }

    /**
     * Removes every exception entry, the same call LoadBINParam makes when its flag is true.
     */
    public void DelExceptionFile() {
        mPosEmv.EmvDelAllExceptionFile();
    }

    /**
     * 删除所有的terminal parameter file
     * 包括aid及capk
     */
    public int DeleteAllTerParamFile() {
        // The CAPK deletion's result is discarded; only the application-list deletion's code is
        // returned.
        mPosEmv.EmvDelAllCapk();
        return mPosEmv.EmvDelAllTermSptApp();
    }

    /**
     * Loads each built-in AID hex string from CUPParam.aid_data. Odd-length strings round up, so 5
     * characters make a 3-byte buffer. Null tags mean no capability override on either path, and
     * each load's result is ignored.
     */
    public void writeAid() {
        LogUtil.si(this.getClass(), "writeAid() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        for (int index = 0; index < CUPParam.aid_data.length; index++) {
            String aidStr = CUPParam.aid_data[index];
            byte[] buf = new byte[aidStr.length() / 2 + aidStr.length() % 2];
            BCDASCII.fromASCIIToBCD(aidStr.getBytes(), 0, aidStr.length(), buf, 0, false);
            LogUtil.si(this.getClass(), "AID[" + index + "]" + BCDASCII.bytesToHexString(buf, buf.length));
            loadParamManage.LoadAIDParam(buf, buf.length, null, null, null);
        }
        LogUtil.si(this.getClass(), " END writeAid() %%%%%");
    }

    /**
     * Feeds each built-in key string from CUPParam.ca_data through LoadCAPKParam, so any SM keys
     * among them are diverted as usual; the results are ignored.
     */
    public void writeCapk() {
        LogUtil.si(this.getClass(), "writeCapk() >> ");
        LoadParamManage loadParamManage = LoadParamManage.getInstance();
        for (int index = 0; index < CUPParam.ca_data.length; index++) {
            String capkStr = CUPParam.ca_data[index];
            byte[] buf = new byte[capkStr.length() / 2 + capkStr.length() % 2];
            BCDASCII.fromASCIIToBCD(capkStr.getBytes(), 0, capkStr.length(), buf, 0, false);
            LogUtil.si(this.getClass(), "CAPK[" + index + "]" + BCDASCII.bytesToHexString(buf, buf.length));
            loadParamManage.LoadCAPKParam(buf, buf.length);
        }
        LogUtil.si(this.getClass(), " END writeCapk() %%%%%");
    }

    /**
     * Converts the hex AID string to bytes and deletes the matching application entry from the
     * core; the core's result is not returned.
     */
    public void DeleteAid(String aid) {
        LogUtil.si(this.getClass(), " DeleteAid " + aid);
        byte[] aid_byte = BCDHelper.stringToBcd(aid, aid.length());
        mPosEmv.EmvDelTermSptApp(aid_byte, aid_byte.length);
    }

    /**
     * Deletes the single key identified by its index and its hex RID converted to bytes; the
     * core's result is not returned.
     */
    public void DeleteCapk(byte keyIndex, String rid) {
        LogUtil.si(this.getClass(), " DeleteCapk " + keyIndex);
        LogUtil.si(this.getClass(), " DeleteCapk " + rid);
        byte[] rid_byte = BCDHelper.stringToBcd(rid, rid.length());
        mPosEmv.EmvDelCapk(keyIndex, rid_byte);
    }
}
