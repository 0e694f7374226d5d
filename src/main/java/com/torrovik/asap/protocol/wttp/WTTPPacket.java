/*
 * Builds and parses the frames of a packet protocol used over a USB link. Each frame is STX, VER,
 * a little-endian length, a 16-byte exchange id, a packet number, a payload and a CRC16. The
 * constructor fixes the length and CRC from its arguments, and toBytes writes the frame. When
 * reading a frame, the setters decode raw byte fields and isCorrectCrc16 recomputes the CRC to
 * check it. getListPacket splits a large payload into numbered packets. ACK and NAK replies are
 * short 18-byte frames with no length or CRC.
 */
package com.torrovik.asap.protocol.wttp;

import com.torrovik.asap.exception.UsbPortException;
import com.torrovik.asap.utils.CRC16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/*
    Base class for a package
        STX (1)
        VER (1)
        Length (2)
        Transaction ID (16)
        PacNum (2)
        Data (0..1024)
        Crc (2)
 */
public class WTTPPacket {
    public static byte ENQ = 5;
    public static byte ACK = 6;
    public static byte NAK = 21;

    public static byte VER = 0x45;
    public static byte STX = 0x02;

    /**
     * Largest payload one packet carries; getListPacket cuts longer input at this boundary.
     */
    public static int MAX_LEN_DATA = 1024;

    /**
     * Counts the 16-byte exchange id, the 2-byte number, the payload and the 2-byte CRC, but not
     * STX, VER or the length field itself; a 100-byte payload gives 120.
     */
    public int length;
    public byte[] idExchange;
    public int number;
    public byte[] data;
    public int crc16;

    public byte[] getIdExchange() {
        return idExchange;
    }

    public void setIdExchange(byte[] idExchange) {
        this.idExchange = idExchange;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(byte[] num) throws UsbPortException {
        if (null == num) {
            throw new UsbPortException("Read bytes is null");
        }
        // Reads the first two bytes as a little-endian signed short, so the array must hold at
        // least two bytes.
        number = ByteBuffer.wrap(num).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    public void setLength(byte[] len) throws UsbPortException {
        if (null == len) {
            throw new UsbPortException("Read bytes is null");
        }
        length = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public int getCrc16() {
        return crc16;
    }

    public void setCrc16(byte[] crc) throws UsbPortException {
        if (null == crc) {
            throw new UsbPortException("Read bytes is null");
        }
        short sh = ByteBuffer.wrap(crc).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // Masks the signed short into 0..65535, so a wire value of 0xFFFF is stored as 65535
        // rather than -1.
        crc16 = (sh & 0xFFFF);
    }

    public WTTPPacket() {
    }

    /**
     * Length and CRC are computed once here, so changing fields afterwards leaves both out of
     * date; idExchange must be exactly 16 bytes for toBytes and toBytesForCRC to fill their
     * buffers exactly.
     */
    public WTTPPacket(byte[] idExchange, int number, byte[] data) {
        length = 16 + data.length + 2 + 2;
        this.idExchange = idExchange;
        this.number = number;
        this.data = data;
        crc16 = CRC16.crc16(toBytesForCRC());
    }

    public int getLengthData() {
        // Strips the id, number and CRC sizes from length; a length of 1044 gives 1024 payload
        // bytes.
        return this.length - 16 - 2 - 2;
    }

    public boolean isCorrectCrc16() {
        return CRC16.crc16(this.toBytesForCRC()) == crc16;
    }

    public byte[] toBytes() {
        // Four bytes longer than length, to hold STX, VER and the length field; with length 120
        // the frame is 124 bytes.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[length + 2 + 2]).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(STX);
        byteBuffer.put(VER);
        byteBuffer.putShort((short) length);
        byteBuffer.put(idExchange);
        byteBuffer.putShort((short) number);
        byteBuffer.put(data);
        byteBuffer.putShort((short) crc16);
        return byteBuffer.array();
    }

    public byte[] toBytesForCRC() {
        // The CRC covers the length field, exchange id, number and payload, which add up to
        // exactly length bytes; STX, VER and the CRC itself are left out.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[length + 2 - 2]).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putShort((short) length);
        byteBuffer.put(idExchange);
        byteBuffer.putShort((short) number);
        byteBuffer.put(data);
        return byteBuffer.array();
    }

    /**
     * Packet 0 carries the total size as a 4-byte little-endian int. Payload follows in packets
     * numbered from 1, each at most MAX_LEN_DATA bytes, so 2500 bytes become 1024, 1024 and 452 in
     * packets 1 to 3. Empty input yields only packet 0.
     */
    public static List<WTTPPacket> getListPacket(byte[] data, byte[] uid) {
        List<WTTPPacket> res = new ArrayList<>();
        int n = data.length;
        int k = 0;
        res.add(new WTTPPacket(uid, 0, ByteBuffer.wrap(new byte[4]).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()));
        for (int i = 1; k < n; i++) {
            if (n - k > MAX_LEN_DATA) {
                res.add(new WTTPPacket(uid, i, ByteBuffer.wrap(new byte[MAX_LEN_DATA]).put(data, k, MAX_LEN_DATA).array()));
                k += MAX_LEN_DATA;
            } else {
                res.add(new WTTPPacket(uid, i, ByteBuffer.wrap(new byte[n - k]).put(data, k, n - k).array()));
                k = n;
            }
        }
        return res;
    }

    public static ACKPacket createACK(byte[] idExchange) {
        return new ACKPacket(idExchange);
    }

    public static NAKPacket createNAK(byte[] idExchange) {
        return new NAKPacket(idExchange);
    }

    public static NAKPacket createNAK() {
        return new NAKPacket();
    }

    /**
     * An 18-byte reply made of ACK, VER and the 16-byte exchange id, with no length, number or
     * CRC, so its CRC check always passes.
     */
    public static class ACKPacket extends WTTPPacket {
        public ACKPacket(byte[] idExchange) {
            this.setIdExchange(idExchange);
        }

        @Override
        public byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.wrap(new byte[18]);
            buffer.put(ACK);
            buffer.put(VER);
            buffer.put(this.getIdExchange());
            return buffer.array();
        }

        @Override
        public boolean isCorrectCrc16() {
            return true;
        }
    }

    /**
     * Same 18-byte layout as ACKPacket, but led by the NAK byte; its CRC check also always passes.
     */
    public static class NAKPacket extends WTTPPacket {
        public NAKPacket(byte[] idExchange) {
            this.setIdExchange(idExchange);
        }

        public NAKPacket() {
            // With no id given, the reply carries 16 zero bytes in the id's place.
            this.setIdExchange(new byte[16]);
        }

        @Override
        public byte[] toBytes() {
            ByteBuffer buffer = ByteBuffer.wrap(new byte[18]);
            buffer.put(NAK);
            buffer.put(VER);
            buffer.put(this.getIdExchange());
            return buffer.array();
        }

        @Override
        public boolean isCorrectCrc16() {
            return true;
        }
    }
}
