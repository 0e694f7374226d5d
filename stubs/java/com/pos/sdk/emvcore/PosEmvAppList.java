/*
 * Stand-in for the P2000L device SDK's PosEmvAppList: an EMV application the terminal supports
 * (AID and its parameters), and an entry of the candidate list of a card.
 */
package com.pos.sdk.emvcore;

public class PosEmvAppList {
    public byte[] AID = new byte[16];
    public byte AidLen;
    public byte[] AppName = new byte[33];
    public byte SelFlag;
    public byte[] Version = new byte[2];
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDefault = new byte[5];
    public int FloorLimit;
    public int Threshold;
    public byte MaxTargetPer;
    public byte TargetPer;
    public byte FloorLimitCheck;
    public byte RandTransSel;
    public byte VelocityCheck;
    public byte[] tDOL = new byte[256];
    public byte[] dDOL = new byte[256];
    public byte OnlinePinSpt;
    public int TermLeastTransLimit;
    public byte IfContactlessTransMoneyLimitExist;
    public int ContactlessTransMoneyLimit;
    public byte IfContactlessOfflineTransMoneyLimitExist;
    public int ContactlessOfflineTransMoneyLimit;
    public byte IfTermDoCvmMoneyLimitExist;
    public int TermDoCvmMoneyLimit;
    public byte ucECTSIFlg;
    public byte ucECTSIVal;
    public byte ucECTTLFlg;
    public int ulECTTLVal;
    public byte useTC;
    public byte[] Capability = new byte[3];
    public byte useATC;
    public byte[] ExCapability = new byte[5];
}
