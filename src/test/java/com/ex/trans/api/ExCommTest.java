package com.ex.trans.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.jni.JCallback;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.trans.api.struct.DateUser;
import com.ex.trans.api.struct.TimeUser;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExCommTest {
    private int lastCmd;
    private byte[] reply;

    @Test
    public void commandsAreFramedAndRepliesRead() {
        answerWithReply();

        // status 0, year 2026 (little-endian), 12-14, Monday, pad, 10:32:05
        reply = new byte[]{0, (byte) 0xEA, 0x07, 12, 14, 1, 0, 10, 32, 5};
        DateUser date = new DateUser();
        TimeUser time = new TimeUser();
        assertEquals(0, PinpadApi.GetTimeEx_Api(date, time));
        assertEquals(77, lastCmd);
        assertEquals(2026, date.getYear());
        assertEquals(14, date.getDay());
        assertEquals(32, time.getMin());

        reply = new byte[]{2};
        assertEquals(-2, PiccExApi.M1AuthorityEx_Api((byte) 4, (byte) 0x60, new byte[6]));
        assertEquals(0x3f, lastCmd);

        // status 0, then the key entered
        reply = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        byte[] key = new byte[16];
        assertEquals(0, PinpadApi.PPGetScanfEx_Api(1, 1, 16, key, 0, 0, 0, 0, 0));
        assertEquals(44, lastCmd);
        assertArrayEquals(Arrays.copyOfRange(reply, 1, 17), key);
    }

    /** A signature pad command goes out whole, beyond 64 bytes: STX, length, command, data, ETX, LRC. */
    @Test
    public void sigPadCommandSendsItsWholeData() {
        byte[][] sent = new byte[1][];
        ExComm.setRs232Oper(new ExComm.IRs232Oper() {
            @Override
            public int portSends(byte[] buf, int len) {
                sent[0] = Arrays.copyOf(buf, len);
                return 0;
            }

            @Override
            public int portRecvs(byte[] buf, int len) { // the pad's answer: command C1, one byte 00
                byte[] answer = {0x02, 0, 3, (byte) 0xC1, 0, 0x03, (byte) 0xC1};
                System.arraycopy(answer, 0, buf, 0, answer.length);
                return answer.length;
            }

            @Override
            public int portSetBaud(int port, int baud, int bits, int stop) {
                return 0;
            }
        });
        byte[] data = new byte[200];
        Arrays.fill(data, 0, 100, (byte) 'd');
        byte[] len = new byte[4];
        ByteArrayCodec.int2lArry(len, 100);
        assertEquals(0, ExComm.SigPadCommand(0x42, data, len, 1));
        assertEquals(106, sent[0].length);
        assertEquals(102, sent[0][2]);
        assertEquals('d', sent[0][103]);
        assertEquals(0x03, sent[0][104]);
    }

    /** The library's card callbacks send the APDU and hand back the card's answer. */
    @Test
    public void cardCommandsOfTheLibraryReachTheCard() {
        ApduResp card = new ApduResp();
        card.dataOut[0] = 0x6F;
        card.setLenOut((short) 1);
        card.setsWA((byte) 0x90);
        byte[] resp = card.toBytes();
        reply = new byte[3 + resp.length];
        reply[1] = (byte) (resp.length >> 8);
        reply[2] = (byte) resp.length;
        System.arraycopy(resp, 0, reply, 3, resp.length);
        answerWithReply();
        ApduSend select = new ApduSend();
        select.Command = new byte[]{0x00, (byte) 0xA4, 0x04, 0x00};

        for (int slot = -1; slot <= 0; slot++) {
            byte[] out = new byte[resp.length];
            if (slot < 0) {
                JCallback.PiccIsoCommand_Api(select.toBytes(), out);
            } else {
                JCallback.IccIsoCommand_Api((byte) slot, select.toBytes(), out);
            }
            ApduResp answer = new ApduResp();
            answer.toBean(out);
            assertEquals(slot < 0 ? ExComm.PICCISOCOMMANDEX_API : ExComm.ICCISOCOMMANDEX_API, lastCmd);
            assertEquals(0x6F, answer.getDataOut()[0]);
            assertEquals((byte) 0x90, answer.getsWA());
        }
    }

    /** DUKPT commands go out as whole frames; a PIN entry's reply holds the KSN, then the PIN block. */
    @Test(timeout = 20000)
    public void dukptKsnAndPinEntry() {
        answerWithReply();
        byte[] ksn = new byte[10];
        byte[] pinBlock = new byte[8];
        reply = new byte[19];
        Arrays.fill(reply, 1, 11, (byte) 0x11);
        Arrays.fill(reply, 11, 19, (byte) 0x22);

        assertEquals(0, PinpadApi.PPGetDukptKSN_Api(1, ksn));
        assertEquals(101, lastCmd);
        assertEquals(0x11, ksn[9]);

        ksn = new byte[10];
        assertEquals(0, PinpadApi.PPGetPinDukpt_Api(0, 30, 0, 10, "PIN".getBytes(), pinBlock, ksn));
        assertEquals(103, lastCmd);
        assertEquals(0x11, ksn[9]);
        assertEquals(0x22, pinBlock[7]);
    }

    /** The PIN pad answers every command with reply and records the command in lastCmd. */
    private void answerWithReply() {
        ExComm.setRs232Oper(new SerialPinPad() {
            @Override
            protected byte[] answer(int cmd, byte[] data) {
                lastCmd = cmd;
                return reply;
            }
        });
    }
}
