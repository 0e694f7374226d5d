package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;

public class IcExApi {
    /**
     * @param pnSlot        卡槽
     * @return 0：无IC卡 1：有IC卡
     * @Description IC卡检查
     */
    public static int IccDetectEx_Api(int pnSlot) {
        return JFun.IccDetectEx_jni(pnSlot);
    }

    /**
     * @param pnSlot        卡槽
     * @param pnVoltage     电压1：5V
     * @param szAtr         已接触方式IC卡输出复位信息，非接触IC卡输出激活Aid
     * @param szAtrLen      复位信息长度
     * @return 0：成功
     * @Description IC卡初始化
     */
    public static int IccInitEx_Api(int pnSlot, int pnVoltage, byte[] szAtr, byte[] szAtrLen) {
        return JFun.IccInitEx_jni(pnSlot, pnVoltage, szAtr, szAtrLen);
    }

    /**
     * @param pnSlot     卡槽
     * @Description IC卡下电
     */
    public static void IccPowerOffEx_Api(int pnSlot) {
        JFun.IccPowerOffEx_jni(pnSlot);
    }

    /**
     * @param pnSlot          卡槽
     * @param pApduSend       IC卡指令
     * @param pApduRecv      IC卡回复指令
     * @Description IC卡操作
     */
    public static void IccIsoCommandEx_Api(int pnSlot, ApduSend pApduSend, ApduResp pApduRecv) {
        byte[] szRecvBuffer = new byte[pApduRecv.size()];
        JFun.IccIsoCommandEx_jni(pnSlot, pApduSend.toBytes(), szRecvBuffer);
        pApduRecv.toBean(szRecvBuffer);
    }
}
