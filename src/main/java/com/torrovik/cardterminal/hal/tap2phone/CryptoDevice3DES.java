/*
 * Supplies the triple-DES parts that AndroidCryptoDevice calls: the DESede engine and its buffered
 * ciphers, an 8-byte zero block, key expansion, KLK extraction and MAC through X919MACCalculator.
 * createPinblock packs the PIN into an 8-byte field and XORs it with 8 bytes derived from the PAN.
 * It then encrypts the result under the SPIN key through the base class's encrypt and returns it.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.crypto.X919MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.services.aria.NativeHttpBridge;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

public class CryptoDevice3DES extends AndroidCryptoDevice{
    public CryptoDevice3DES(Context context) {
        super(context);
    }

    @Override
    BlockCipher cryptEngine() {
        return new DESedeEngine();
    }

    /**
     * Not padded, so input passed to this cipher must be a whole number of 8-byte blocks.
     */
    @Override
    BufferedBlockCipher cipherBlockBuffered() {
        return new BufferedBlockCipher(cryptEngine());
    }


    @Override
    BufferedBlockCipher cipherBlockBufferedPadded() {
        return new PaddedBufferedBlockCipher(cryptEngine());
    }

    @Override
    byte[] createPinblock(String pan) throws GeneralSecurityException {
        // Takes the 12 PAN digits before the last one. For example, "4111111111111111" (16
        // characters) gives substring(3, 15). A PAN shorter than 13 characters makes substring
        // throw.
        pan=pan.substring(pan.length()-12-1,pan.length()-1);
        // Four leading zeros make 16 hex digits, which is exactly 8 bytes to XOR with the PIN
        // field.
        pan = "0000"+pan;

        byte[] pan_pinblock = ByteUtils.hexStringToByteArray(pan);

        byte[] pinpin_pinblock = createPartPin();

        byte[] pinblock = new byte[8];
        for(int i = 0; i < 8; i++)
            pinblock[i] = (byte) (pinpin_pinblock[i] ^ pan_pinblock[i]);

        // Both intermediate arrays are overwritten with random bytes after the XOR, so the plain
        // PIN and PAN fields do not stay in them.
        rnd.nextBytes(pan_pinblock);
        rnd.nextBytes(pinpin_pinblock);

        // encrypt returns hex text, which is converted back to the 8-byte encrypted block.
        return ByteUtils.hexStringToByteArray(encrypt(pinblock, getSPINKeyStr(), true));
    }

    /**
     * Builds the PIN field with the BCD length in front, then the PIN digits packed two to a byte
     * with the high nibble first, then F in the remaining nibbles. With a one-byte BCD length, PIN
     * 1234 gives 04 12 34 FF FF FF FF FF. The loop only stays inside the 8 bytes for a pinLength
     * of at most 14.
     */
    private byte[] createPartPin(){
        byte[] pinblock = new byte[8];
        Arrays.fill(pinblock, (byte) 0xff);
        for(int i = 0; i < pinLength; i++){
            int shift = (i % 2 == 0) ? 4 : 0;
            // Clears the target nibble and writes the digit into it. Even i uses the high nibble
            // and odd i the low one, so i = 0 turns 0xFF into 0x1F and i = 1 turns that into 0x12.
            pinblock[1 + i / 2] = (byte) ((pinblock[1 + i / 2] & ~(0x0f << shift)) | ((hdg.get(i) & 0x0f) << shift));
        }
        byte[] pinLengthAsBCD = ByteUtils.decimalToBcd(pinLength & 0xff);
        System.arraycopy(pinLengthAsBCD, 0, pinblock, 0, pinLengthAsBCD.length);

        return pinblock;
    }

    byte[] emptyBytes(){
        return new byte[]{0,0,0,0,0,0,0,0};
    }

    /**
     * Decrypts the stored hex key through transformKey. On AndroidKeyStoreException it reports
     * code 13 through NativeHttpBridge, logs, and carries on with the empty array.
     */
    byte[] symmetricKey(String spinKeyStr) throws GeneralSecurityException{
        byte[] decryptedKey = new byte[0];
        try{
            decryptedKey = transformKey(ByteUtils.hexStringToByteArray(spinKeyStr), Mode.DECRYPT);
        }catch (AndroidKeyStoreException e){
            new NativeHttpBridge().setCode(13, (byte) -128);
            Logger.instance().d("TOKEN__KS", "get3DESKey");
            e.printStackTrace();
        }
        if(decryptedKey == null)
            return null;
        // Expands a double-length key K1||K2 into the 24-byte K1||K2||K1 that DESede uses, so the
        // decrypted key must hold at least 16 bytes.
        byte[] key = new byte[24];
        System.arraycopy(decryptedKey, 0, key, 0, 16);
        System.arraycopy(decryptedKey, 0, key, 16, 8);
        return key;
    }

    @Override
    byte[] calculateKLK(byte[] dukpt){
        byte[] klk = new byte[16];
        // The KLK is the 16 bytes at offset 4, so dukpt must hold at least 20 bytes.
        System.arraycopy(dukpt, 4, klk, 0, 16);
        return klk;
    }

    @Override
    byte[] calculateMAC(byte[] messageAsArray, byte[] keyAsArray) throws CryptoDeviceException {
        return X919MACCalculator.calculateMAC(messageAsArray, keyAsArray);
    }

    @Override
    public String algorithmName() {
        return ("DES_112");
    }
}
