package com.tormerix.packet8583.factory;

import static org.junit.Assert.assertEquals;

import com.tormerix.packet8583.model.IsoField;
import com.tormerix.packet8583.model.IsoPackage;
import com.tormerix.packet8583.model.IsoType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A message packed by the ISO 8583 factory unpacks to the same field values. */
@RunWith(RobolectricTestRunner.class)
public class AbstractIsoMsgFactoryTest {
    private final AbstractIsoMsgFactory factory = new AbstractIsoMsgFactory() {
        @Override
        protected byte[] msgLength(int len) {
            return new byte[0];
        }
    };

    private static IsoPackage config() {
        IsoPackage pkg = new IsoPackage();
        pkg.add(new IsoField("mti", IsoType.NUMERIC, 2, null));
        pkg.add(new IsoField("bitmap", IsoType.BINARY, 8, null));
        pkg.add(new IsoField("2", IsoType.LLVAR_NUMERIC, 0, "hex"));
        pkg.add(new IsoField("35", IsoType.LLTRACK, 0, "ascii"));
        return pkg;
    }

    @Test
    public void hexNumericAndAsciiTrackFieldsSurviveARoundTrip() throws Exception {
        IsoPackage sent = config();
        sent.getIsoField("mti").setValue("0200");
        sent.getIsoField("2").setValue("62220212345678901234567890");
        sent.getIsoField("35").setValue("6222021234567890D2512101");
        IsoPackage received = config();
        factory.unpack(factory.pack(sent), received);
        assertEquals("62220212345678901234567890", received.getIsoField("2").getValue());
        assertEquals("6222021234567890D2512101", received.getIsoField("35").getValue());
    }
}
