/*
 * Supplies the AES-256 parts that AndroidCryptoDevice calls: the engine and cipher wrappers, a
 * 16-byte zero block, the decrypted key used as it is, KLK extraction and MAC through
 * MACCalculator. Two PIN-block builders share one layout. createPinblockSTD works on plain strings
 * and arrays, while the overriding createPinblock holds every intermediate value in HidingArray
 * containers and muddles each one once it is used. Both encrypt a 16-byte PIN field under the SPIN
 * key, XOR the result with a 16-byte PAN field, and encrypt that again.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.crypto.MACCalculator;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.util.AES;
import com.torrovik.cardterminal.hal.util.HidingAES;
import com.torrovik.cardterminal.hal.util.HidingArray;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.exception.AndroidKeyStoreException;
import com.sdk.common.services.aria.NativeHttpBridge;

import java.security.GeneralSecurityException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;

public class CryptoDeviceAES  extends AndroidCryptoDevice{

    /**
     * Used only by createPinblockSTD. createPinblock uses h_aes instead.
     */
    AES aes = new AES(256);

    public CryptoDeviceAES(Context context) {
        super(context);
    }

    @Override
    BlockCipher cryptEngine() {
        return new AESEngine();
    }

    @Override
    BufferedBlockCipher cipherBlockBuffered() {
        // Pads with zero bytes, while cipherBlockBufferedPadded uses BouncyCastle's default PKCS7
        // padding.
        return new PaddedBufferedBlockCipher(cryptEngine(), new ZeroBytePadding());
    }

    @Override
    BufferedBlockCipher cipherBlockBufferedPadded() {
        return new PaddedBufferedBlockCipher(cryptEngine());
    }

    @Override
    byte[] calculateKLK(byte[] dukpt){
        // The KLK is the 32 bytes at offset 4, so dukpt must hold at least 36 bytes.
        byte[] klk = new byte[32];
        System.arraycopy(dukpt, 4, klk, 0, 32);
        return klk;
    }

    @Override
    byte[] calculateMAC(byte[] messageAsArray, byte[] keyAsArray) throws CryptoDeviceException {
        return MACCalculator.calculateMac(messageAsArray, keyAsArray);
    }

    HidingAES h_aes = new HidingAES(256, rnd);

    @Override
    byte[] emptyBytes(){
        return new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    }

    /**
     * Unlike the DESede version, the decrypted key is returned without expansion. A key-store
     * failure reports code 13 and leaves the empty array.
     */
    @Override
    byte[] symmetricKey(String spinKeyStr) throws GeneralSecurityException{
        byte[] decryptedKey = new byte[0];
        try {
            decryptedKey = transformKey(ByteUtils.hexStringToByteArray(spinKeyStr), Mode.DECRYPT);
        }catch (AndroidKeyStoreException e){
            new NativeHttpBridge().setCode(13, (byte) -128);
            Logger.instance().d("TOKEN__KS", "getAESKey");
            e.printStackTrace();
        }
        if(decryptedKey == null)
            return null;
        return decryptedKey;
    }

    /**
     * The PIN field is 32 hex digits: '4', the length, the PIN digits, 'a' filler up to 16 digits,
     * then 16 random hex digits. PIN 1234 gives "441234aaaaaaaaaa" followed by random digits. The
     * decimal append of pinLength keeps this at 32 digits only for a single-digit length.
     */
    byte[] createPinblockSTD(String cardPAN) throws GeneralSecurityException{

        StringBuilder pinBlockStr = new StringBuilder();

        pinBlockStr.append('4');
        pinBlockStr.append(pinLength);
        for(int i = 0; i < pinLength; i++)
            pinBlockStr.append(hdg.get(i));
        for(int i = 0; i < 16 - (pinLength + 2); i++)
            pinBlockStr.append('a');
        byte[] someData = new byte[8];
        rnd.nextBytes(someData);
        pinBlockStr.append(ByteUtils.bytesToHexString(someData));
        rnd.nextBytes(someData);
        byte[] pinBlock = ByteUtils.hexStringToByteArray(pinBlockStr.toString());

        int correctPanLength = cardPAN.length();
        pinBlockStr.setLength(0);
        // The PAN field starts with one digit for the PAN length minus 12, then the PAN, then
        // zeros up to 32 digits. A 16-digit PAN gives "4", the PAN and 15 zeros. A PAN under 12
        // digits gets '0' and is left-padded with zeros to 12 digits.
        if(correctPanLength < 12) {
            pinBlockStr.append('0');
            pinBlockStr.append(FILL('0', 12 - correctPanLength));
            pinBlockStr.append(cardPAN);
            pinBlockStr.append(FILL('0', 19));
        }
        else{
            pinBlockStr.append(correctPanLength - 12);
            pinBlockStr.append(cardPAN);
            pinBlockStr.append(FILL('0', 32 - (1 + correctPanLength)));
        }

        byte[] panBlock = ByteUtils.hexStringToByteArray(pinBlockStr.toString());

        // The key is decrypted again for each of the two encryptions.
        byte[] encryptedPinBlock = aes.encryptECB(pinBlock, pinBlock.length,
                symmetricKey(getSPINKeyStr()), -1);
        rnd.nextBytes(pinBlock);

        // XORs the first ciphertext with the PAN field, which ties the PIN to the card before the
        // second encryption.
        byte[] xorPinBlockPan = new byte[16];
        for(int i = 0; i < 16; i++)
            xorPinBlockPan[i] = (byte) (encryptedPinBlock[i] ^ panBlock[i]);
        rnd.nextBytes(encryptedPinBlock);
        rnd.nextBytes(panBlock);

        return aes.encryptECB(xorPinBlockPan, xorPinBlockPan.length,
                symmetricKey(getSPINKeyStr()), -1);
    }

    @Override
    byte[] createPinblock(String pan) throws GeneralSecurityException{

        // Has the same layout as createPinblockSTD, but starts from 32 random characters and
        // writes each position with set.
        HidingArray<Character> pinBlockHideArr =
                HidingArray.instance(random->(char)random.nextInt(256), 32).
                        random(rnd).build()
                ;
        pinBlockHideArr
                .set(0, '4')
                .set(1, HidingArray.HEX(pinLength));
        for(int i = 0; i < pinLength; i++)
            pinBlockHideArr.set(2+i, (char) HidingArray.HEX(hdg.get(i)));
        for(int i = 0; i < 16 - (pinLength + 2); i++)
            pinBlockHideArr.set(pinLength+2+i, 'a');

        byte[] someData = new byte[16];
        // Each value is a random nibble from 0 to 15, so it becomes one hex digit of the random
        // half.
        for(int i = 0; i < 16; i++)
            someData[i] =(byte) rnd.nextInt(16);

        for(int i = 0; i < 16; i++)
            pinBlockHideArr.set(16+i, HidingArray.HEX(someData[i]));
        rnd.nextBytes(someData);

        HidingArray<Byte> pinBlock =  hexStrToByteArr(pinBlockHideArr);
        // Once converted to bytes, the character array is muddled and then reused for the PAN
        // field.
        pinBlockHideArr.muddle();

        int correctPanLength = pan.length();
        if(correctPanLength < 12) {
            pinBlockHideArr.set(0, '0');
            HidingArray.copy(FILL_0(12 - correctPanLength), 0, pinBlockHideArr, 1, 12-correctPanLength);
            HidingArray.copy(FILL_0(19), 0, pinBlockHideArr, 1+correctPanLength, 19);
        }
        else{
            // For a 16-digit PAN, position 0 gets HEX(4), positions 1 to 16 the digits, and
            // positions 17 to 31 fifteen '0' characters.
            pinBlockHideArr.set(0,HidingArray.HEX(correctPanLength - 12));
            for (int i = 0; i < correctPanLength; i++)
                pinBlockHideArr.set(1+i, pan.charAt(i));

            HidingArray.copy(FILL_0(32 - (1 + correctPanLength)), 0, pinBlockHideArr,
                    1+correctPanLength, 32 - (1 + correctPanLength));
        }

        HidingArray<Byte> panBlock = hexStrToByteArr(pinBlockHideArr);
        pinBlockHideArr.muddle();

        byte[] encryptedPinBlock = h_aes.encryptECB(pinBlock, pinBlock.size(),
                symmetricKey(getSPINKeyStr()), -1);
        pinBlock.muddle();

        // Starts with random bytes, and all 16 entries are then overwritten with the XOR of the
        // first ciphertext and the PAN field.
        HidingArray<Byte> xorPinBlockPan = HidingArray.instance(random->(byte)random.nextInt(256), 16).
                random(rnd).build();
        for(int i = 0; i < 16; i++)
            xorPinBlockPan.set(i, (byte) (encryptedPinBlock[i] ^ panBlock.get(i)));
        rnd.nextBytes(encryptedPinBlock);
        panBlock.muddle();


        byte[] xPBPAsArr = h_aes.encryptECB(xorPinBlockPan, xorPinBlockPan.size(),
                symmetricKey(getSPINKeyStr()), -1);
        xorPinBlockPan.muddle();

        return xPBPAsArr;
    }

    /**
     * Returns num copies of c. A num of zero or less gives an empty string.
     */
    private static String FILL(char c, int num){
        StringBuilder initializer = new StringBuilder();
        for(int i = 0; i < num; i++)
            initializer.append(c);
        return initializer.toString();
    }

    /**
     * Builds num '0' characters in a HidingArray that starts with random content.
     */
    private static HidingArray<Character> FILL_0(int num){
        HidingArray<Character> initializer = HidingArray.instance(
                random->(char)random.nextInt(256), num).
                random(rnd).build();
        for(int i = 0; i < num; i++)
            initializer.set(i, '0');
        return initializer;
    }

    /**
     * Turns each pair of hex characters into one byte, high nibble first, so '4','a' becomes 0x4A
     * and 32 characters become 16 bytes.
     */
    private static HidingArray<Byte> hexStrToByteArr(HidingArray<Character> hexStr) {
        int len = hexStr.size();

        HidingArray<Byte> data = HidingArray.instance(
                random->(byte)random.nextInt(256), len / 2).
                random(rnd).build();

        for (int i = 0; i < len; i += 2)
            data.set(i / 2, (byte) ((Character.digit(hexStr.get(i), 16) << 4)
                                        + Character.digit(hexStr.get(i+1), 16)));

        return data;
    }

    @Override
    String algorithmName() {
        return "AES_256";
    }
}
