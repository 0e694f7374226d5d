/*
 * Stand-in for an EMV chip card (no class of the SDK): what a test inserts in the readers. It holds
 * one payment application (AID, label, the record data of SFI 1 as TLV, its PIN, its key) and
 * answers SELECT, GET PROCESSING OPTIONS, READ RECORD, GET DATA, VERIFY and GENERATE AC; the
 * application cryptogram is a 3DES CBC-MAC of the CDOL data under the card's key, with the
 * cryptogram type the terminal asked for (an ARQC when it asks for a TC above the card's own
 * offline limit; after an ARQC, the second GENERATE AC gives a TC only where the host's response
 * code is "00").
 */
package com.pos.sdk.cardreader;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EmvCard implements PosCardReaderManager.Card {
    private final byte[] aid;
    private final String label;
    private final byte[] record;
    private final String pin;
    private final byte[] key;
    private final long offlineLimit;
    private int atc = 0;
    private int pinTries = 3;
    private boolean selected;
    private boolean online;

    /**
     * @param aid          application identifier (hex)
     * @param label        application label
     * @param recordTlv    the record of SFI 1 (hex TLV: 5A, 57, 5F24, 5F34, 8C, 8E, ...)
     * @param pin          the offline PIN
     * @param key          the card's 16-byte cryptogram key (hex)
     * @param offlineLimit amount (minor unit) above which the card goes online
     */
    public EmvCard(String aid, String label, String recordTlv, String pin, String key, long offlineLimit) {
        this.aid = hex(aid);
        this.label = label;
        this.record = hex(recordTlv);
        this.pin = pin;
        this.key = hex(key);
        this.offlineLimit = offlineLimit;
    }

    @Override
    public byte[] atr() {
        return hex("3B6700002000006200");
    }

    @Override
    public byte[] serialNumber() {
        return Arrays.copyOfRange(key, 0, 4);
    }

    public int getAtc() {
        return atc;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        if (apdu == null || apdu.length < 4) {
            return sw(0x6700);
        }
        int cla = apdu[0] & 0xff;
        int ins = apdu[1] & 0xff;
        int p1 = apdu[2] & 0xff;
        int p2 = apdu[3] & 0xff;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff)) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            if (Arrays.equals(data, aid)) {
                selected = true;
                online = false;
                byte[] a5 = cat(tlv(0x50, label.getBytes()), tlv(0x87, new byte[]{1}));
                return ok(tlv(0x6F, cat(tlv(0x84, aid), tlv(0xA5, a5))));
            }
            if (Arrays.equals(data, "2PAY.SYS.DDF01".getBytes())) {
                // the contactless directory lists this card's one application
                byte[] entry = tlv(0x61, cat(tlv(0x4F, aid), tlv(0x50, label.getBytes()), tlv(0x87, new byte[]{1})));
                return ok(tlv(0x6F, cat(tlv(0x84, data), tlv(0xA5, tlv(0xBF0C, entry)))));
            }
            return sw(0x6A82);
        }
        if (!selected) {
            return sw(0x6985);
        }
        if (cla == 0x80 && ins == 0xA8) {
            // AIP: SDA not supported, cardholder verification and terminal risk management supported
            return ok(tlv(0x77, cat(tlv(0x82, new byte[]{0x18, 0x00}), tlv(0x94, new byte[]{0x08, 0x01, 0x01, 0x00}))));
        }
        if (cla == 0x00 && ins == 0xB2) {
            return p1 == 1 && (p2 >> 3) == 1 ? ok(tlv(0x70, record)) : sw(0x6A83);
        }
        if (cla == 0x80 && ins == 0xCA) {
            int tag = (p1 << 8) | p2;
            if (tag == 0x9F17) {
                return ok(tlv(tag, new byte[]{(byte) pinTries}));
            }
            if (tag == 0x9F36) {
                return ok(tlv(tag, new byte[]{(byte) (atc >> 8), (byte) atc}));
            }
            return sw(0x6A88);
        }
        if (cla == 0x00 && ins == 0x20) {
            if (pinTries == 0) {
                return sw(0x6983);
            }
            // P2 is never checked, so every VERIFY is read as a plaintext format-2 PIN block,
            // while an EMV card reads P2 80 as a plaintext PIN and 88 as an enciphered one.
            String entered = plainPin(data);
            if (pin.equals(entered)) {
                pinTries = 3;
                return sw(0x9000);
            }
            pinTries--;
            return sw(0x63C0 | pinTries);
        }
        if (cla == 0x80 && ins == 0xAE) {
            atc++;
            int cid = p1 & 0xC0;
            if (online) {
                // the second GENERATE AC: the host's response code is the first 2 bytes of the CDOL2 data (8A)
                if (cid == 0x40 && !"00".equals(new String(Arrays.copyOf(data, 2)))) {
                    cid = 0x00;
                }
            } else {
                // amount authorised: the first 6 bytes of the CDOL1 data (9F02)
                long amount = data.length >= 6 ? Long.parseLong(toHex(Arrays.copyOf(data, 6))) : 0;
                if (cid == 0x40 && amount > offlineLimit) {
                    cid = 0x80;
                }
            }
            online = cid == 0x80;
            byte[] atcBytes = {(byte) (atc >> 8), (byte) atc};
            byte[] ac = mac(cat(data, atcBytes));
            byte[] iad = {0x07, 0x01, 0x01, 0x03, (byte) 0xA0, 0x00, 0x00};
            return ok(tlv(0x77, cat(tlv(0x9F27, new byte[]{(byte) cid}), tlv(0x9F36, atcBytes), tlv(0x9F26, ac),
                    tlv(0x9F10, iad))));
        }
        return sw(0x6D00);
    }

    /** The PIN of a plaintext PIN block (format 2: 2N P..P F..F). */
    private static String plainPin(byte[] block) {
        if (block.length != 8) {
            return "";
        }
        int n = block[0] & 0x0f;
        String digits = toHex(block).substring(2);
        return n <= digits.length() ? digits.substring(0, n) : "";
    }

    private byte[] mac(byte[] data) {
        try {
            byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
            padded[data.length] = (byte) 0x80;
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            byte[] out = c.doFinal(padded);
            return Arrays.copyOfRange(out, out.length - 8, out.length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] ok(byte[] data) {
        return cat(data, new byte[]{(byte) 0x90, 0x00});
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xff) {
            out.write(tag >> 8);
        }
        out.write(tag);
        if (value.length > 0x7f) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }
}
