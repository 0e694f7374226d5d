/*
 * Validates and stores the VSN string. isNotValidVSN treats the last character as a Luhn check
 * digit over the digits before it. saveVSN encrypts the string with the KeyStoreEncrypter cipher
 * into the CONF_FILE_VSN file, the file name that Tap2PhoneTerminal.getSNInternal decrypts, and
 * then records a hash of the plain value.
 */
package com.torrovik.cardterminal.hal.util;

import android.content.Context;

import com.torrovik.common.Files;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.dexprotector.loader.ByteWriter;
import com.sdk.common.rkl.HashSum;
import com.sdk.common.rkl.KeyStoreEncrypter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.bouncycastle.crypto.io.CipherOutputStream;

public class VSNUtils {

    /**
     * Returns true when invalid. Non-digits before the last character are dropped, but the last
     * character must itself be a digit, or Byte.parseByte throws NumberFormatException. A null vsn
     * throws at isEmpty.
     */
    public static boolean isNotValidVSN(String vsn) {
        if (vsn.isEmpty() || vsn.length() <= 1) return true;
        String data = vsn.substring(0, vsn.length() - 1);
        byte parity = Byte.parseByte(String.valueOf(vsn.toCharArray()[vsn.length() - 1]));
        String digits = data.replaceAll("[^\\d]", "");
        char[] charArray = digits.toCharArray();
        int sum = 0;
        for (int i = 0; i < charArray.length; i++) {
            int digit;
            // Both branches double every second digit counting leftward from the rightmost data
            // digit, so that digit is always doubled.
            if (digits.length() % 2 == 0) {
                //Even number of digits: double the digits at odd zero-based indexes
                digit = i % 2 == 1 ? Byte.parseByte(String.valueOf(charArray[i])) << 1 :
                        Byte.parseByte(String.valueOf(charArray[i]));
            } else {
                //Odd number of digits: double the digits at even zero-based indexes
                digit = i % 2 == 0 ? Byte.parseByte(String.valueOf(charArray[i])) << 1
                        : Byte.parseByte(String.valueOf(charArray[i]));
            }
            //A two-digit product is replaced by the sum of its digits
            if (digit > 9) {
                // A doubled digit is at most 18, so subtracting 9 equals adding its two digits: 16
                // becomes 7.
                digit -= 9;
            }
            sum += digit;
        }
        //Multiply the result by 9 and get the last digit of the result
        byte crc = (byte) (sum * 9 % 10);
        // For "79927398713" the data digits give 7+9+9+4+7+6+9+7+7+2=67, and 67*9=603 ends in 3,
        // which matches the last character, so the result is false (valid). The multiply by 9
        // yields the digit that brings sum to a multiple of 10: 67+3=70.
        return crc != parity;
    }

    /**
     * An existing file is overwritten. If the file was missing but createNewFile finds it already
     * present and non-empty, the method returns without writing. Failures are printed, never
     * thrown.
     */
    public static void saveVSN(Context context, String data) {
        CipherOutputStream confFileCipherOutputStream = null;
        boolean written = false;
        try {
            File confFileVSN = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_VSN.fileName());
            if (!confFileVSN.exists()) {
                if (!confFileVSN.createNewFile()) {
                    if (confFileVSN.length() != 0) {
                        return;
                    }
                }
            }
            // BouncyCastle's CipherOutputStream emits its final cipher block on close, so the file
            // is complete only after the close in finally.
            confFileCipherOutputStream = new CipherOutputStream(new FileOutputStream(confFileVSN),
                    KeyStoreEncrypter.getInstance().encryptCipher());
            // getBytes uses the platform default charset, the same one new String uses when
            // getSNInternal reads the value back.
            confFileCipherOutputStream.write(data.getBytes());
            written = true;
        } catch (Exception ignore) {
            new ByteWriter().writeByte(Byte.SIZE, (byte) 0x80);
            ignore.printStackTrace();
        } finally {
            if (confFileCipherOutputStream != null) {
                try {
                    confFileCipherOutputStream.flush();
                    confFileCipherOutputStream.close();
                    // The hash is recorded only after the write, flush and close complete without
                    // an exception.
                    if (written) {
                        HashSum.Preferences.save(context, HashSum.Key.VSN, HashSum.calculate(data));
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }
}
