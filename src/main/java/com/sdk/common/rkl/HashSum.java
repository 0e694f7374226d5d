/*
 * Computes MD5 hex digests of bytes or strings and checks them against digests held in the
 * terminal's preference store under per-item keys. compare reads the stored string for a Key
 * through Preferences.get and recomputes the digest of the current data. When nothing is stored
 * yet, it treats the data as matching.
 */
package com.sdk.common.rkl;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;

import org.bouncycastle.jcajce.provider.digest.MD5;

public class HashSum {
    public static String calculate(byte[] data) {
        return ByteUtils.bytesToHexString(new MD5.Digest().digest(data));
    }

    public static String calculate(String data) {
        return calculate(toBytes(data));
    }

    /**
     * Returns true when no hash is stored or the hashes match exactly, otherwise false. On a
     * mismatch it logs the key and both hashes under "DEBUG__HASH_SUM".
     */
    public static boolean compare(Context context, Key key, byte[] data) {
        String hash = Preferences.get(context, key);
        if (hash == null) return true;
        String calculateHash = calculate(data);
        boolean result = calculateHash.equals(hash);
        if (!result) Logger.instance().d("DEBUG__HASH_SUM", "key: " + key.name() + "; preferenceHash = " + hash + "; targetHash = " + calculateHash);
        return result;
    }

    public static boolean compare(Context context, Key key, String data) {
        return compare(context, key, toBytes(data));
    }

    private static byte[] toBytes(String data) {
        // With no argument, getBytes uses the platform default charset, so saved and recomputed
        // hashes must come from the same charset; null data throws here.
        return data.getBytes();
    }

    public enum Key {
        /**
         * The preference key is value(), not name(), so renaming a constant keeps its stored hash,
         * while changing its string loses it.
         */
        TOKEN("t_hash"), HOST_URI("hu_hash"), VSN("vsn_hash"), ROOT_CERT("rc_hash"),
        CAD_CERT("cc_hash"), TERM_CERT("tc_hash"), ROOT_GENERIC_CERT("rc_g_hash"),
        CAD_GENERIC_CERT("cc_g_hash"), TERM_GENERIC_CERT("tc_g_hash"), PREFERENCES("pr_hash");

        private String value;

        Key(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * All three operations use the store returned by getEncryptPreferences on the current terminal
     * instance, keyed by Key.value().
     */
    public static class Preferences {
        public static void save(Context context, Key key, String data) {
            AbstractTerminal.getInstance().getEncryptPreferences().saveData(context, key.value(), data);
        }

        public static String get(Context context, Key key) {
            return AbstractTerminal.getInstance().getEncryptPreferences().getData(context, key.value());
        }

        public static void remove(Context context, Key key) {
            AbstractTerminal.getInstance().getEncryptPreferences().removeData(context, key.value());
        }
    }
}
