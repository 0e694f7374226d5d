package com.ex.trans.api;

import com.ex.utils.ByteUtils;

import java.util.Arrays;

import stubs.serial.SerialLine;

/**
 * A P30 PIN pad, on ExComm's serial hook or at the far end of a serial line: each well-framed
 * command is answered with the reply data of answer(cmd, data), framed the same way.
 */
public abstract class SerialPinPad implements ExComm.IRs232Oper, SerialLine.Peer {
    private byte[] pending = new byte[0];

    /** The reply data (status byte first) to a command with its request data; null: no reply yet. */
    protected abstract byte[] answer(int cmd, byte[] data);

    /** The reply frame of a command with its reply data. */
    public static byte[] frame(int cmd, byte[] reply) {
        byte[] frame = Arrays.copyOf(reply, reply.length + 7);
        return Arrays.copyOf(frame, ExComm.MakeRs232SendPack(cmd, frame, reply.length));
    }

    @Override
    public int portSends(byte[] buf, int len) {
        byte[] frame = onData(Arrays.copyOf(buf, len));
        if (frame != null) {
            pending = frame;
        }
        return 0;
    }

    /** The reply frame to a command frame; null when it is not well framed. */
    @Override
    public byte[] onData(byte[] buf) {
        int len = buf.length;
        boolean framed = buf[0] == 0x02 && buf[len - 1] == 0x03
                && ((buf[1] & 0xff) << 8 | (buf[2] & 0xff)) + 4 == len
                && MathsApi.XorCalc_Api(buf, 1, len - 2) == 0;
        if (framed) {
            int cmd = (int) MathsApi.BcdToLong_Api(ByteUtils.subBytes(buf, 3, 2), 2);
            byte[] reply = answer(cmd, Arrays.copyOfRange(buf, 5, len - 2));
            return reply == null ? null : frame(cmd, reply);
        }
        return null;
    }

    @Override
    public int portRecvs(byte[] buf, int len) {
        int n = Math.min(len, pending.length);
        System.arraycopy(pending, 0, buf, 0, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }

    @Override
    public int portSetBaud(int port, int baud, int bits, int stop) {
        return 0;
    }
}
