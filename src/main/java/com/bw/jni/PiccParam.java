/*
 * Keeps the contactless parameters and turns them into the single block the kernel starts with.
 * PiccAddAid and PiccAddCapk convert the platform's AID and CA key structures into entity records
 * and merge them into the stored lists. The setters keep the force-online flag, the Mastercard
 * TRMD and the shared EMV parameters in memory. synchronParams reads every group, wraps each one
 * in its own tag and stores the result, which KernelApp.startTrans passes on. Changes reach a
 * transaction only after synchronParams has run again.
 */
package com.bw.jni;

import com.bw.jni.entity.AidKernel;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.CapkKernel;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.IKernel;
import com.bw.jni.entity.PiccAid;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.Arrays;

/**
 * The contactless kernel's parameters: the AIDs and CA keys given to it are kept in LoadParam's
 * files; synchronParams gathers every parameter group into the block each kernel transaction is
 * started with (see getParams).
 */
public class PiccParam {
    private static final PiccParam sInstance = new PiccParam();

    // Tags of the parameter block, one a group.
    private static final String TAG_TERMINAL_INFO = "DF01";
    private static final String TAG_CONFIG = "DF02";
    private static final String TAG_AID_LIST = "DF03";
    private static final String TAG_CAPK_LIST = "DF04";
    private static final String TAG_REVOCATION_LIST = "DF05";
    private static final String TAG_EXCEPTION_LIST = "DF06";
    private static final String TAG_QUICS = "DF07";
    private static final String TAG_QVSDC = "DF08";
    private static final String TAG_MASTRT = "DF09";
    private static final String TAG_AMEX = "DF0A";
    private static final String TAG_DISCOVER = "DF0B";
    private static final String TAG_MIR = "DF0C";
    private static final String TAG_RUPAY = "DF0D";
    private static final String TAG_PURE = "DF0E";
    /**
     * DF10 and DF11 carry single values rather than groups; 9F33, 9F40 and 9F4E pass the terminal
     * values under their own tag numbers.
     */
    private static final String TAG_FORCE_ONLINE = "DF10";
    private static final String TAG_MASTER_TRMD = "DF11";
    private static final String TAG_TERMINAL_CAPABILITIES = "9F33";
    private static final String TAG_ADDITIONAL_CAPABILITIES = "9F40";
    private static final String TAG_MERCHANT_NAME = "9F4E";

    /**
     * Volatile because the setters and synchronParams may run on different threads; synchronParams
     * reads each of these once.
     */
    private volatile boolean m_Force_Online;
    private volatile byte[] mMasterTRMD;
    private volatile PosEmvParam mEmvParam;
    private volatile byte[] mParams;

    public static PiccParam getInstance() {
        return sInstance;
    }

    public void setM_Force_Online(boolean forceOnline) {
        m_Force_Online = forceOnline;
    }

    /** Terminal risk management data of the Mastercard kernel (9F1D). */
    public void UpdateTRMD_Master(byte[] tmrd) {
        mMasterTRMD = tmrd;
    }

    /** The terminal's capabilities and merchant name, shared with the contact kernel. */
    public void PiccEmvParamHandle(PosEmvParam param) {
        mEmvParam = param;
    }

    /** Adds the AID, or replaces the one with the same AID, in the stored AID list. */
    public int PiccAddAid(PiccAid aid) {
        AidKernel kernel = new AidKernel();
        // Only the first AidLen bytes of the buffer are the AID; e.g. a 7-byte AID in a 16-byte
        // buffer keeps 7 bytes.
        kernel.setM_pAID(Arrays.copyOf(aid.AID, aid.AidLen));
        kernel.setM_pAppVer(aid.Version);
        // SelFlag 0 gives a true match flag; any other value gives false.
        kernel.setM_MatchFlag(aid.SelFlag == 0);
        // The platform DOLs carry their length in byte 0; e.g. {03, 9F, 37, 04, ...} yields 9F 37
        // 04. The & 0xff reads that length as 0 to 255 rather than as a negative byte.
        kernel.setM_Default_DDOL(Arrays.copyOfRange(aid.dDOL, 1, 1 + (aid.dDOL[0] & 0xff)));
        kernel.setM_Default_TDOL(Arrays.copyOfRange(aid.tDOL, 1, 1 + (aid.tDOL[0] & 0xff)));
        kernel.setM_TAC_Default(aid.TACDefault);
        kernel.setM_TAC_Denial(aid.TACDenial);
        kernel.setM_TAC_Online(aid.TACOnline);
        kernel.setM_TerminalFloorLimit(aid.FloorLimit);
        kernel.setM_TresholdValue(aid.Threshold);
        kernel.setM_TargetPercentage(aid.TargetPer);
        kernel.setM_MaxTargetPercentage(aid.MaxTargetPer);
        kernel.setM_EC_Trans_Limit(aid.ulECTTLVal);
        kernel.setM_ContactlessMaxTransAmount(aid.ContactlessTransMoneyLimit);
        kernel.setM_ContactlessFloorLimit(aid.ContactlessOfflineTransMoneyLimit);
        kernel.setM_ContactlessCVMAmount(aid.TermDoCvmMoneyLimit);
        AidListKernel list = LoadParam.getInstance().getAidLoadParam();
        // A non-zero updata result leads to add, so an AID already in the list is updated instead
        // of added twice.
        if (list.updata(kernel) != 0) {
            list.add(kernel);
        }
        return LoadParam.getInstance().SaveAidLoadParam(list);
    }

    /** Adds the CA key, or replaces the one with the same RID and index, in the stored key list. */
    public int PiccAddCapk(PosEmvCapk capk) {
        // KeyID is a single byte, e.g. 0x80 becomes "80". The modulus and exponent keep only their
        // first ModulLen and ExponentLen bytes, while the RID and CheckSum are taken whole. The
        // CapkKernel constructor turns the hex text back into bytes.
        CapkKernel kernel = new CapkKernel(HexUtil.toHexString(capk.RID),
                HexUtil.toHexString(new byte[]{capk.KeyID}),
                HexUtil.toHexString(capk.Modul, 0, capk.ModulLen),
                HexUtil.toHexString(capk.Exponent, 0, capk.ExponentLen),
                HexUtil.toHexString(capk.CheckSum));
        CapkListKernel list = LoadParam.getInstance().getCapkLoadParam();
        if (list.updata(kernel) != 0) {
            list.add(kernel);
        }
        return LoadParam.getInstance().SaveCapkLoadParam(list);
    }

    /**
     * Brings in the parameter files put on external storage (once), then gathers every group
     * into the parameter block.
     */
    public void synchronParams() {
        // Runs before any read, so files just moved in are part of this block.
        LoadParam.MoveParaFile();
        LoadParam load = LoadParam.getInstance();
        BerTlvBuilder builder = new BerTlvBuilder(1024 * 200);
        // Groups are added in tag order, DF01 to DF0E, and a group whose get returns null is left
        // out. The four lists are built directly, so their getters must not return null.
        add(builder, TAG_TERMINAL_INFO, load.getTerminalInfo());
        add(builder, TAG_CONFIG, load.getConfigKernel());
        add(builder, TAG_AID_LIST, load.getAidLoadParam().build());
        add(builder, TAG_CAPK_LIST, load.getCapkLoadParam().build());
        add(builder, TAG_REVOCATION_LIST, load.getRevocationIPKLoadParam().build());
        add(builder, TAG_EXCEPTION_LIST, load.getExceptionFileLoadParam().build());
        add(builder, TAG_QUICS, load.getQuicsParameter());
        add(builder, TAG_QVSDC, load.getQvsdcParameter());
        add(builder, TAG_MASTRT, load.getMastrtParameter());
        add(builder, TAG_AMEX, load.getAmexParameter());
        add(builder, TAG_DISCOVER, load.getDiscoverParameter());
        add(builder, TAG_MIR, load.getMirParameter());
        add(builder, TAG_RUPAY, load.getRuPayParameter());
        add(builder, TAG_PURE, load.getPureParameter());
        // Always present as one byte: 1 when online is forced, otherwise 0.
        add(builder, TAG_FORCE_ONLINE, new byte[]{(byte) (m_Force_Online ? 1 : 0)});
        // Left out until UpdateTRMD_Master has been given a value.
        add(builder, TAG_MASTER_TRMD, mMasterTRMD);
        // Read into a local once, so all three tags come from the same PosEmvParam even if
        // PiccEmvParamHandle runs meanwhile. The three tags are left out until it is first called.
        PosEmvParam emvParam = mEmvParam;
        if (emvParam != null) {
            add(builder, TAG_TERMINAL_CAPABILITIES, emvParam.Capability);
            add(builder, TAG_ADDITIONAL_CAPABILITIES, emvParam.ExCapability);
            add(builder, TAG_MERCHANT_NAME, emvParam.MerchName);
        }
        // Replaced as a whole, so getParams returns either the previous block or this one, never a
        // partial one.
        mParams = builder.buildArray();
    }

    /** The block of the last synchronParams, a TLV a group (null before the first). */
    public byte[] getParams() {
        return mParams;
    }

    /**
     * Skips a missing group, so the block carries only the tags that have data.
     */
    private static void add(BerTlvBuilder builder, String tag, IKernel record) {
        if (record != null) {
            add(builder, tag, record.build());
        }
    }

    private static void add(BerTlvBuilder builder, String tag, byte[] value) {
        if (value != null) {
            builder.addBerTlv(new BerTlv(new BerTag(tag), value));
        }
    }
}
