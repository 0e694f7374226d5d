/*
 * Loads a KLK key sent by the host into the terminal's crypto device and returns its check value.
 * The salt must be present and Base64-decodable, and its RSA signature must verify against the KDM
 * certificate. The encrypted KLK is then decoded and decrypted by the device's RKL before being
 * stored. Every failed check ends the command at once with its own LoadKLKErrors code and sets the
 * command state back to inactive. Tap2Phone devices derive the stored key with calcKLK, while
 * other devices store a 16-byte slice of the decrypted data.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.exception.rkl.DecryptException;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.RSAUtils;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LoadKLKCommandDetails;
import com.sdk.common.messages.terminal.LoadKLKMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.utils.ErrorForm;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

public class LoadKLKCommand extends Command<LoadKLKCommandDetails> {

    public LoadKLKCommand(LoadKLKCommand command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        LoadKLKMessage message = new LoadKLKMessage();
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setCommandId(details.getCommandId());

        if (details.getSalt() == null || details.getSalt().isEmpty()) {
            message.setErrorCode(LoadKLKErrors.RAND_EMPTY_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        byte[] salt = null;
        try {
            // A salt that is not valid Base64 is only logged here. The null check below then
            // reports it as RAND_EMPTY_ERROR, the same code as a missing salt.
            salt = Base64.decode(details.getSalt().getBytes());
        } catch (Exception e) {
            Logger.instance().e(TAG, "Base64 decode error " + Log.getStackTraceString(e));
        }

        if (salt == null) {
            message.setErrorCode(LoadKLKErrors.RAND_EMPTY_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        if (details.getSignature() == null || details.getSignature().isEmpty()) {
            message.setErrorCode(LoadKLKErrors.VERIFY_SIGNATURE_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        byte[] signature = null;
        boolean verify = true;
        try {
            // A signature that fails to decode is logged and left null, and the check after
            // verification reports a null signature as VERIFY_SIGNATURE_ERROR.
            signature = Base64.decode(details.getSignature());
        } catch (Exception e) {
            Logger.instance().e(TAG, "Base64 decode error " + Log.getStackTraceString(e));
        }

        try {
            // The salt's signature is checked with the public key of the KDM X.509 certificate. If
            // that certificate cannot be found, the command ends with LOAD_KDM_CRT_ERROR before
            // any KLK data is touched.
            verify = RSAUtils.checkSignature(RKLUtils.getKKDMCertX509(context).getSubjectPublicKeyInfo(), signature, salt);
        } catch (KDMCertificateNotExistsException e) {
            Logger.instance().e(TAG, "KDM Cert loading error: " + Log.getStackTraceString(e));
            message.setErrorCode(LoadKLKErrors.LOAD_KDM_CRT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        if (signature == null || !verify) {
            message.setErrorCode(LoadKLKErrors.VERIFY_SIGNATURE_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        if (details.getEncryptedKLK() == null || details.getEncryptedKLK().isEmpty()) {
            message.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        byte[] klk;
        try {
            byte[] encryptKLK = Base64.decode(details.getEncryptedKLK());
            // Base64 errors and RKL private-key or decryption failures all map to
            // DECODE_KLK_ERROR, as does an empty input or a null result.
            klk = AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptKLK);
        } catch (LoadPrivateKeyException | DecryptException | DecoderException e) {
            Logger.instance().e(TAG, "KLK decription error " + Log.getStackTraceString(e));
            message.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        if (klk == null) {
            message.setErrorCode(LoadKLKErrors.DECODE_KLK_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        // At least 20 bytes are required because the non-Tap2Phone branch copies 16 bytes starting
        // at offset 4, which reads up to byte 19.
        if (klk.length < 20) {
            message.setErrorCode(LoadKLKErrors.KLK_SIZE_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        if (AbstractLogic.isTap2Phone()) {
            // The cast relies on isTap2Phone meaning that the crypto device is a
            // BaseTap2PhoneCryptoDevice.
            BaseTap2PhoneCryptoDevice cryptoDevice = (BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice();
            try {
                byte[] calculatedKey = cryptoDevice.calcKLK(klk);
                cryptoDevice.saveKLK(calculatedKey);
            } catch (SaveKLKException e) {
                Logger.instance().e(TAG, "Save KLK in RKL error " + Log.getStackTraceString(e));
                message.setErrorCode(LoadKLKErrors.KLK_LOAD_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return message;
            }

            try {
                // If reading the check value fails after a successful save, the message is still
                // returned with the device error code, and an error form is shown for 5000.
                message.setKlkKCV(cryptoDevice.getHexKCVForKLK());
                message.setErrorCode(ErrorCode.success());
            } catch (CryptoDeviceException e) {
                message.setErrorCode(e.getErrorCode().code());
                ErrorForm ef = new ErrorForm(e, 5000);
                ef.show();
            }
        } else {
            byte[] key = new byte[16];
            // For a 24-byte KLK, bytes 4 through 19 become the key, and bytes 0 to 3 and 20 to 23
            // are not stored.
            System.arraycopy(klk, 4, key, 0, 16);
            try {
                AbstractTerminal.getInstance().getCryptoDevice().saveKLK(key);
            } catch (SaveKLKException e) {
                Logger.instance().e(TAG, "Save KLK in RKL error " + Log.getStackTraceString(e));
                message.setErrorCode(LoadKLKErrors.KLK_LOAD_ERROR.code());
                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return message;
            }

            try {
                message.setKlkKCV(AbstractTerminal.getInstance().getCryptoDevice().getKLKKcvStr());
                // Success here is the literal "0", while the Tap2Phone branch uses
                // ErrorCode.success().
                message.setErrorCode("0");
            } catch (CryptoDeviceException e) {
                message.setErrorCode(e.getErrorCode().code());
                ErrorForm ef = new ErrorForm(e, 5000);
                ef.show();
            }
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public Command copy() {
        return new LoadKLKCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    /**
     * Error codes for this command, each reported through code() as a number scoped to the
     * LOAD_KLK module.
     */
    enum LoadKLKErrors implements ErrorCode {

        /**
         * Пустое значение соли от ТПП
         */
        RAND_EMPTY_ERROR(1),
        /**
         * Ошибка загрузки KDM-сертификата
         */
        LOAD_KDM_CRT_ERROR(2),
        /**
         * Не удалось верифицировать подпись соли с помощью KDM-сертификата
         */
        VERIFY_SIGNATURE_ERROR(3),
        /**
         * Ошибка декодирования ключа KLK
         */
        DECODE_KLK_ERROR(4),
        /**
         * Ошибка размера ключа KLK
         */
        KLK_SIZE_ERROR(5),
        /**
         * Ошибка записи ключа KLK
         */
        KLK_LOAD_ERROR(6);
        private final int code;

        LoadKLKErrors(int code) {
            this.code = code;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_LOAD_KLK;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The module value is multiplied by 1000 and the local code is added. For example, a
            // module value of 7 with KLK_SIZE_ERROR would give "7005".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

}
