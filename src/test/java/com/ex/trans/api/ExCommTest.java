package com.ex.trans.api;

import static org.junit.Assert.assertEquals;

import com.ex.trans.api.struct.DateUser;
import com.ex.trans.api.struct.TimeUser;
import com.ex.utils.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExCommTest {

    /** A PIN pad on the serial hook: it answers each well-framed command with the reply given. */
    private static class PinPad implements ExComm.IRs232Oper {
        byte[] reply = new byte[0];
        byte[] pending = new byte[0];
        int lastCmd = -1;

        @Override
        public int portSends(byte[] buf, int len) {
            boolean framed = buf[0] == 0x02 && buf[len - 1] == 0x03
                    && ((buf[1] & 0xff) << 8 | (buf[2] & 0xff)) + 4 == len
                    && MathsApi.XorCalc_Api(buf, 1, len - 2) == 0;
            if (framed) {
                lastCmd = (int) MathsApi.BcdToLong_Api(ByteUtils.subBytes(buf, 3, 2), 2);
                byte[] frame = Arrays.copyOf(reply, reply.length + 7);
                pending = Arrays.copyOf(frame, ExComm.MakeRs232SendPack(lastCmd, frame, reply.length));
            }
            return 0;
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

    @Test
    public void commandsAreFramedAndRepliesRead() {
        PinPad pinPad = new PinPad();
        ExComm.setRs232Oper(pinPad);

        // status 0, year 2026 (little-endian), 12-14, Monday, pad, 10:32:05
        pinPad.reply = new byte[]{0, (byte) 0xEA, 0x07, 12, 14, 1, 0, 10, 32, 5};
        DateUser date = new DateUser();
        TimeUser time = new TimeUser();
        assertEquals(0, PinpadApi.GetTimeEx_Api(date, time));
        assertEquals(77, pinPad.lastCmd);
        assertEquals(2026, date.getYear());
        assertEquals(14, date.getDay());
        assertEquals(32, time.getMin());

        pinPad.reply = new byte[]{2};
        assertEquals(-2, PiccExApi.M1AuthorityEx_Api((byte) 4, (byte) 0x60, new byte[6]));
        assertEquals(0x3f, pinPad.lastCmd);
    }
}
