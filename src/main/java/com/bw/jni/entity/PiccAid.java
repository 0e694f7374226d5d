/*
 * Plain data holder with public fields and no behaviour; every array is allocated at its full size
 * up front, and amounts are long values, not BCD.
 */
package com.bw.jni.entity;

/**
 * One terminal-supported application as the EMV core takes it: fixed-size fields as in its C
 * structure, with a use/exist flag for each optional one. Amounts are in the currency's minor unit.
 */
public class PiccAid {
    public byte[] AID = new byte[16];               // 应用标识符 (9F06)
    public byte AidLen;
    public byte SelFlag;                            // 部分匹配标志
    public byte[] Version = new byte[2];            // 应用版本号 (9F09)
    public byte[] TACDefault = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDenial = new byte[5];
    /**
     * 256 bytes hold the length byte plus at most 255 DOL bytes; tDOL below is sized the same way.
     */
    public byte[] dDOL = new byte[256];             // 长度字节 + 缺省DDOL
    public byte[] tDOL = new byte[256];             // 长度字节 + 缺省TDOL
    /**
     * In the minor unit, a floor limit of 50.00 is stored as 5000.
     */
    public long FloorLimit;                         // 9F1B
    public long Threshold;                          // DF15
    public byte TargetPer;                          // DF17
    public byte MaxTargetPer;                       // DF16
    public byte OnlinePinSpt;                       // DF18
    public byte FloorLimitCheck;
    public byte RandTransSel;
    public byte VelocityCheck;
    public long TermLeastTransLimit;
    public byte[] TMRD = new byte[8];               // 终端风险管理数据 (9F1D)
    public byte useTMRD;
    public byte[] Capability = new byte[3];         // 终端性能 (9F33)
    /**
     * Each use flag comes right after the value it governs: useTC after Capability, and useATC
     * after ExCapability.
     */
    public byte useTC;
    public byte[] ExCapability = new byte[5];       // 附加终端性能 (9F40)
    public byte useATC;
    public byte[] TTQ = new byte[4];                // 终端交易属性 (9F66)
    public byte useTTQ;
    public byte[] NoCVM = new byte[1];              // DF8119
    public byte useNoCVM;
    public byte[] DF8B02 = new byte[4];             // 应用选择中的AID模糊匹配
    public byte useDF8B02;
    /**
     * Here the order reverses: each If...Exist flag comes before its amount.
     */
    public byte IfContactlessTransMoneyLimitExist;
    public long ContactlessTransMoneyLimit;         // DF20
    public byte IfTermDoCvmMoneyLimitExist;
    public long TermDoCvmMoneyLimit;                // DF21
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public long ContactlessOfflineTransMoneyLimit;  // DF19
    /**
     * The electronic cash fields pair the same way, with a ...Flg byte before its value.
     */
    public byte ucECTSIFlg;                         // 电子现金终端支持指示器
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public long ulECTTLVal;                         // 电子现金终端交易限额 (9F7B)
}
