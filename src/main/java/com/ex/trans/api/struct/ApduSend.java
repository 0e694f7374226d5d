/*
 * Mirrors a native APDU command structure and converts it to and from a flat byte image. toBytes
 * lays out Command, Lc, DataIn, Le and EnableCancel in that order with no gaps and zero-pads the
 * end to a multiple of four. toBean reads the same offsets. Layout lengths come from the current
 * Command and DataIn arrays, so calling setCommand or setDataIn with a different length changes
 * size() and every later offset.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.utils.CommonConvert;

/**
 * 本结构用于IsoCommand Send结构体
 */
public class ApduSend implements StructInterface {

    public byte[] Command = new byte[4];   //命令
    public short Lc;                //数据长度
    public byte[] DataIn = new byte[300];  //数据输入区
    public short Le;                //表示期望数据长度

    public byte getEnableCancel() {
        return EnableCancel;
    }

    public void setEnableCancel(byte enableCancel) {
        EnableCancel = enableCancel;
    }

    /**
     * This field is declared after its accessors, but it is last in the byte image, because the
     * order comes from toBytes and toBean, not from the order of declaration.
     */
    public byte EnableCancel;        //取消键使能 为真时可跳出用户操作

    public byte[] getCommand() {
        return Command;
    }

    public void setCommand(byte[] command) {
        Command = command;
    }

    public short getLc() {
        return Lc;
    }

    public void setLc(short lc) {
        Lc = lc;
    }

    public byte[] getDataIn() {
        return DataIn;
    }

    public void setDataIn(byte[] dataIn) {
        DataIn = dataIn;
    }

    public short getLe() {
        return Le;
    }

    public void setLe(short le) {
        Le = le;
    }


    @Override
    public byte[] toBytes() {
        //声明一个byte数组来接传过来的数据
        byte a1[];
        byte[] result = new byte[this.size()];
        int offset = 0;

        //command
        a1 = new byte[this.Command.length];
        System.arraycopy(this.Command, 0, result, offset, a1.length);
        offset += a1.length;

        byte bytesToShort[] = CommonConvert.shortToBytes(this.Lc);
        System.arraycopy(bytesToShort, 0, result, offset, bytesToShort.length);
        offset += bytesToShort.length;

        //数据输入区
        a1 = new byte[this.DataIn.length];
        System.arraycopy(this.DataIn, 0, result, offset, a1.length);
        offset += a1.length;

        bytesToShort = CommonConvert.shortToBytes(this.Le);
        System.arraycopy(bytesToShort, 0, result, offset, bytesToShort.length);
        offset += bytesToShort.length;

        //取消键使能
        a1 = new byte[1];
        a1[0] = this.EnableCancel;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //这里是因为在c那边结构体是四字节标准的
        //因此我们也需要处理
        //计算出对应四字节标准的补0数量，然后取得二进制，再赋值
        if (offset % 4 != 0) {
            // In the default layout (Command 0-3, Lc 4-5, DataIn 6-305, Le 306-307, EnableCancel
            // 308), offset is 309. Since 309 % 4 = 1, dis is 3, and the zero-filled result ends at
            // 312.
            int dis = 4 - offset % 4;//差值部分
            //填补四字节标准部分0
            byte paddingTemp[] = new byte[dis];
            System.arraycopy(paddingTemp, 0, result, offset, dis);
        }

        //返回结果，转为c所需的结构体字节
        return result;
    }

    @Override
    public int size() {
        // The + 0 term adds nothing. For the default arrays this is 4 + 2 + 300 + 2 + 1 = 309
        // before rounding up to 312.
        int result = this.Command.length + 0 + 2 + this.DataIn.length + 2 + 1;
        //这里是因为在c那边结构体是四字节标准的
        //因此我们也需要处理
        //计算出对应四字节标准的补0数量
        if (result % 4 != 0) {
            int dis = 4 - result % 4;//差值部分
            //填补四字节标准部分
            result += dis;
        }
        return result;
    }

    /**
     * Reads 309 bytes at the same offsets that toBytes writes, and shorter input makes arraycopy
     * throw. Command and DataIn are replaced by fresh arrays sized from the current fields.
     */
    @Override
    public void toBean(byte[] data) {
        byte b1[];
        int offset = 0;
        b1 = new byte[this.Command.length];
        // offset is 0 here, so using it as the destination index as well copies into b1 from its
        // start.
        System.arraycopy(data, offset, b1, offset, b1.length);
        this.Command = b1;
        offset = offset + b1.length;

        byte b2[] = new byte[2];
        System.arraycopy(data, offset, b2, 0, b2.length);
        this.Lc = CommonConvert.bytesToShort(b2);
        offset += b2.length;

        //数据输入区
        b1 = new byte[this.DataIn.length];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.DataIn = b1;
        offset += b1.length;

        b2 = new byte[2];
        System.arraycopy(data, offset, b2, 0, b2.length);
        this.Le = CommonConvert.bytesToShort(b2);
        offset += b2.length;

        //取消键使能
        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.EnableCancel = b1[0];
    }
}
