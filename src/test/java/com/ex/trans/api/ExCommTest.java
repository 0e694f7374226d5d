package com.ex.trans.api;

import static org.junit.Assert.assertEquals;

import com.ex.trans.api.struct.DateUser;
import com.ex.trans.api.struct.TimeUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExCommTest {
    private int lastCmd;
    private byte[] reply;

    @Test
    public void commandsAreFramedAndRepliesRead() {
        ExComm.setRs232Oper(new SerialPinPad() {
            @Override
            protected byte[] answer(int cmd, byte[] data) {
                lastCmd = cmd;
                return reply;
            }
        });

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
    }
}
