/*
 * Declares where each contactless parameter group lives on disk and how it is read and written.
 * Every group has its own file under EMV_PARAM_PATH, a get that rebuilds the group's object from
 * that file and a Save that writes it back. The list groups (AIDs, CA keys, revoked issuer keys,
 * exception file) also have a Delete. PiccParam uses the gets to gather the block the kernel
 * starts with, and the AID and CA key Saves to add entries.
 */
package com.bw.jni;

import com.tormerix.define.Property;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.PureParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.TerminalInfoKernel;

/**
 * The contactless kernel's parameter store: one file a parameter group, in the app's EmvParam
 * folder (where LoadParam.MoveParaFile puts the files it is given). The folder is taken when this
 * interface is first used, so the app path must be set by then.
 */
public interface ILoadParam {
    /**
     * Interface fields are constants fixed when the interface is initialised, so a later change of
     * the app path does not move the folder; e.g. an app path P gives P/EmvParam/Aid.txt.
     */
    String EMV_PARAM_PATH = Property.getInstance().getAppPath() + "/EmvParam/";

    String TERMINAL_INFO_FILE_PATH_NAME = EMV_PARAM_PATH + "TerminalInfo.txt";
    String CONFIG_FILE_PATH_NAME = EMV_PARAM_PATH + "Config.txt";
    String AID_FILE_PATH_NAME = EMV_PARAM_PATH + "Aid.txt";
    String CAPK_FILE_PATH_NAME = EMV_PARAM_PATH + "Capk.txt";
    String PKI_REVO_FILE_PATH_NAME = EMV_PARAM_PATH + "RevocationIPK.txt";
    String EXP_FILE_FILE_PATH_NAME = EMV_PARAM_PATH + "ExceptionFile.txt";
    String AMEX_FILE_PATH_NAME = EMV_PARAM_PATH + "Amex.txt";
    String QUICS_FILE_PATH_NAME = EMV_PARAM_PATH + "Quics.txt";
    String QVSDC_FILE_PATH_NAME = EMV_PARAM_PATH + "Qvsdc.txt";
    String MASTRT_FILE_PATH_NAME = EMV_PARAM_PATH + "Mastrt.txt";
    String DISCOVER_FILE_PATH_NAME = EMV_PARAM_PATH + "Discover.txt";
    String MIR_FILE_PATH_NAME = EMV_PARAM_PATH + "Mir.txt";
    String RUPAY_FILE_PATH_NAME = EMV_PARAM_PATH + "RuPay.txt";
    String PURE_FILE_PATH_NAME = EMV_PARAM_PATH + "Pure.txt";

    int SavePureParam(PureParameter pureParam);

    PureParameter getPureParameter();

    int SaveMirParam(MirParameter mirParam);

    MirParameter getMirParameter();

    int SaveRuPayParam(RuPayParameter ruPayParam);

    RuPayParameter getRuPayParameter();

    int SaveMastrtParam(MastrtParameter mastrtParam);

    MastrtParameter getMastrtParameter();

    int SaveDiscoverParam(DiscoverParameter discoverParam);

    DiscoverParameter getDiscoverParameter();

    int SaveQvsdcParam(QvsdcParameter qvsdcParam);

    QvsdcParameter getQvsdcParameter();

    int SaveQuicsParam(QuicsParameter quicsParam);

    QuicsParameter getQuicsParameter();

    int SaveAmexParam(AmexParameter amexParam);

    AmexParameter getAmexParameter();

    /**
     * Callers treat the result as non-null: PiccParam calls build and updata on it without a
     * check.
     */
    AidListKernel getAidLoadParam();

    int DeleteAidLoadParam();

    /**
     * Its int result is what PiccAddAid returns to its own caller; the list passed in is the one
     * read by getAidLoadParam, with the new entry merged in.
     */
    int SaveAidLoadParam(AidListKernel aidKernel);

    CapkListKernel getCapkLoadParam();

    int DeleteCapkLoadParam();

    int SaveCapkLoadParam(CapkListKernel capkListKernel);

    ExceptionFileListKernel getExceptionFileLoadParam();

    int DeleteExceptionFileParam();

    int SaveExceptionFileLoadParam(ExceptionFileListKernel exceptionKernel);

    RevocationIPKListKernel getRevocationIPKLoadParam();

    int DeleteRevocationIPKLoadParam();

    int SaveRevocationIPKLoadParam(RevocationIPKListKernel revocationListKernel);

    int SaveConfigKernel(ConfigKernel config);

    ConfigKernel getConfigKernel();

    int SaveTerminalInfo(TerminalInfoKernel terminalInfoKernel);

    TerminalInfoKernel getTerminalInfo();
}
