/*
 * Builds one framed command for the SP. Both public methods only call frame, so the gray command
 * and the data command differ just in the command byte and the data passed to them.
 */
package com.tormerix.printService;

/**
 * Frames of the printer commands sent to the SP: STX, length of what follows up to ETX
 * (2 bytes, big-endian), command, package number, data, ETX, then the LRC (XOR of the bytes
 * from the length to ETX).
 */
public class PrintCmd {
    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    /** A print-data command (0x32) carrying one package of rows. */
    public static byte[] getCmd(byte cmd, byte[] data, byte pkgNum) {
        return frame(cmd, data, pkgNum);
    }

    /** The print-gray command (0x31): data is 'A', 2, gray high byte, gray low byte. */
    public static byte[] getCmdGray(byte cmd, byte[] data, byte pkgNum) {
        return frame(cmd, data, pkgNum);
    }

    private static byte[] frame(byte cmd, byte[] data, byte pkgNum) {
        int dataLen = data == null ? 0 : data.length;
        // len counts the command and package bytes plus the data. With 4 data bytes, len is 6 and
        // the frame is 11 bytes long, with ETX at index 9 and the LRC at index 10.
        int len = dataLen + 2;
        byte[] out = new byte[len + 5];
        out[0] = STX;
        out[1] = (byte) (len >> 8);
        out[2] = (byte) len;
        out[3] = cmd;
        out[4] = pkgNum;
        if (dataLen > 0) {
            System.arraycopy(data, 0, out, 5, dataLen);
        }
        out[len + 3] = ETX;
        byte lrc = 0;
        for (int i = 1; i < len + 4; i++) {
            lrc ^= out[i];
        }
        out[len + 4] = lrc;
        return out;
    }
}
