package com.p30;

import static com.sdk.pos.TerminalFactoryTest.DK;
import static com.sdk.pos.TerminalFactoryTest.MPIN;
import static com.sdk.pos.TerminalFactoryTest.SPIN;
import static com.sdk.pos.TerminalFactoryTest.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.ex.trans.api.SerialPinPad;
import com.sdk.pos.TerminalFactoryTest;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubs.serial.SerialLine;

@RunWith(RobolectricTestRunner.class)
public class PinPadP30Test {

    /**
     * The P30 on the USB line: master keys (type 1) and work keys (type 2) by index, loaded in
     * the clear or under the master key named; 3DES and X9.19 MACs with them.
     */
    private static class P30 extends SerialPinPad {
        final Map<Long, byte[]> keys = new HashMap<>();

        private byte[] key(long type, int idx) {
            return keys.get(type << 32 | idx);
        }

        @Override
        protected byte[] answer(int cmd, byte[] data) {
            try {
                ByteBuffer in = ByteBuffer.wrap(data);
                byte[] out = new byte[0];
                if (cmd == 17) { // master key in the clear: index, length code, key
                    int idx = in.getInt();
                    in.getInt();
                    keys.put(1L << 32 | idx, bytes(in));
                } else if (cmd == 43 || cmd == 18) { // master (43) or work key (18) under a master key
                    byte[] under = key(1, in.getInt());
                    int idx = in.getInt();
                    if (cmd == 18) in.getInt();
                    keys.put((cmd == 43 ? 1L : 2L) << 32 | idx, tdes(under, bytes(in), false));
                } else if (cmd == 21) { // DES: key index, operation, key type, data
                    int idx = in.getInt(), op = in.getInt();
                    out = tdes(key(in.getInt(), idx), bytes(in), op == 3);
                } else if (cmd == 19) { // MAC: work key index, operation, data (X9.19)
                    byte[] key = key(2, in.getInt()), left = Arrays.copyOf(key, 16), x = new byte[8];
                    in.getInt();
                    byte[] msg = bytes(in);
                    System.arraycopy(key, 0, left, 8, 8);
                    for (int i = 0; i < msg.length; i += 8) {
                        for (int j = 0; j < 8 && i + j < msg.length; j++) x[j] ^= msg[i + j];
                        x = tdes(i + 8 < msg.length ? left : key, x, true);
                    }
                    out = x;
                }
                return ByteBuffer.allocate(3 + out.length).put((byte) 0).putShort((short) out.length).put(out).array();
            } catch (Exception e) {
                return new byte[]{1};
            }
        }

        private static byte[] bytes(ByteBuffer in) {
            byte[] b = new byte[in.getShort()];
            in.get(b);
            return b;
        }
    }

    /** P2000L's init with the P30 on the USB line; its crypto device, with the keys loaded. */
    private static BaseCryptoDevice p2000lWith(P30 p30) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 259, 24673, 2, 0, 0, "P30", "P30",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        SerialLine.attach(device.getDeviceName()).setPeer(p30);

        BaseCryptoDevice crypto = TerminalFactoryTest.initP2000L().getCryptoDevice();
        assertTrue("the P30 is chosen", crypto instanceof CryptoDevice);
        TerminalFactoryTest.assertKeysWork(crypto);
        return crypto;
    }

    @Test
    public void p2000lPicksTheP30WhoseKeysWork() throws Exception {
        BaseCryptoDevice crypto = p2000lWith(new P30());
        byte[] data = "16 bytes of data".getBytes();
        assertArrayEquals(tdes(DK, data, true), crypto.encryptData(data));
    }

    /**
     * The cash register interrupts while the customer is at the keys: the poll does not wait for
     * the PIN, and the entry is quit on the P30 and ends cancelled.
     */
    @Test(timeout = 60000)
    public void pinEntryInterruptedOnThePinPad() throws Exception {
        CountDownLatch atTheKeys = new CountDownLatch(1);
        BaseCryptoDevice crypto = p2000lWith(new P30() {
            @Override
            public byte[] onData(byte[] buf) {
                return new String(buf).startsWith("CANCELTOQUIT") ? frame(15, new byte[]{2}) : super.onData(buf);
            }

            @Override
            protected byte[] answer(int cmd, byte[] data) {
                if (cmd != 15) return super.answer(cmd, data);
                atTheKeys.countDown(); // PIN entry: no answer until it ends
                return null;
            }
        });
        crypto.startOnlinePinEntry("6222021234567890123", tdes(MPIN, SPIN, true));
        atTheKeys.await();
        byte[] block = new byte[8];
        assertEquals(5, crypto.onlinePinEntered(block));
        crypto.cancel();
        assertEquals(11008, crypto.onlinePinEntered(block));
    }
}
