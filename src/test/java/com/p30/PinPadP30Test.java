package com.p30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.ex.trans.api.SerialPinPad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.serial.SerialLine;

@RunWith(RobolectricTestRunner.class)
public class PinPadP30Test {

    /** The P30 on the USB line: keeps the keys written to it and 3DES-encrypts with them. */
    private static class P30 extends SerialPinPad {
        final Map<Long, byte[]> keys = new HashMap<>();

        @Override
        protected byte[] answer(int cmd, byte[] data) {
            ByteBuffer in = ByteBuffer.wrap(data);
            if (cmd == 18) { // work key: flag, key type, mode, key
                int flag = in.getInt(), type = in.getInt();
                in.getInt();
                keys.put((long) flag << 32 | type, bytes(in));
                return new byte[]{0};
            }
            if (cmd == 21) { // DES: key, operation, index, data
                int flag = in.getInt();
                in.getInt();
                byte[] out = des(keys.get((long) flag << 32 | in.getInt()), bytes(in));
                return ByteBuffer.allocate(3 + out.length).put((byte) 0).putShort((short) out.length).put(out).array();
            }
            return new byte[]{0};
        }

        private static byte[] bytes(ByteBuffer in) {
            byte[] b = new byte[in.getShort()];
            in.get(b);
            return b;
        }
    }

    static byte[] des(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            byte[] k24 = ByteBuffer.allocate(24).put(key).put(key, 0, 8).array();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void keyLoadedOverUsbEncrypts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 259, 24673, 2, 0, 0, "P30", "P30",
                "1.0", new UsbConfiguration[0], "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        SerialLine.attach(device.getDeviceName()).setPeer(new P30());

        PinPadP30 pinPad = new PinPadP30(null, null, context);
        boolean[] opened = new boolean[1];
        pinPad.open(status -> opened[0] = status);
        assertTrue(opened[0]);

        byte[] dk = ByteBuffer.allocate(16).putLong(0x0123456789ABCDEFL).putLong(0xFEDCBA9876543210L).array();
        byte[] data = "16 bytes of data".getBytes();
        pinPad.getCryptoDevice().saveDK(dk);
        assertArrayEquals(des(dk, data), pinPad.getCryptoDevice().encryptData(data));
    }
}
