/*
 * Stores a KDM certificate sent in the request and replies with the CAD and terminal certificates
 * plus a random Base64 salt. The steps run in a fixed order, and the first failure returns at once
 * with a step-specific SendCertErrors code. On success the error code is "0". Each return path
 * clears the running-state flag that is set at the start.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.SendCertCommandDetails;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.SendCertMessage;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.CADCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateNotExistsException;
import com.sdk.common.rkl.exception.KDMCertificateSaveException;
import com.sdk.common.rkl.exception.KDMCertificateSignatureException;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.torrovik.asap.utils.RandomGenerator;

import org.bouncycastle.util.encoders.Base64;

public class SendCertCommand extends Command<SendCertCommandDetails> {

    /**
     * Codes are the module value × 1000 plus the entry value, so SAVE_KDM_CERT_ERROR is the module
     * value × 1000 + 5.
     */
    enum SendCertErrors implements ErrorCode {
        VERIFY_CERT_ERROR(1),
        LOAD_TERM_CERT_ERROR(2),
        LOAD_CAD_CERT_ERROR(3),
        GEN_RAND_ERROR(4),
        SAVE_KDM_CERT_ERROR(5),;

        private final int code;

        SendCertErrors(int i) {
            this.code = i;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_SEND_CERT;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    /**
     * Create from another command
     *
     * @param command command
     */
    public SendCertCommand(SendCertCommand command) {
        super(command);
    }


    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        Message message = new SendCertMessage();

        message.setCommandId(details.getCommandId());
        ((SendCertMessage) message).setTerminalSN(AbstractTerminal.getInstance().getSN());
        // A missing or empty certificate is reported as VERIFY_CERT_ERROR, the same code a failed
        // signature check gets, before RKLUtils is called at all.
        if (details.getCertificate() == null || details.getCertificate().isEmpty()) {
            ((SendCertMessage) message).setErrorCode(SendCertErrors.VERIFY_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        try {
            // Signature errors and missing KDM or root certificates all map to VERIFY_CERT_ERROR;
            // only a save failure gets SAVE_KDM_CERT_ERROR. Once this call succeeds, the
            // certificate stays stored even if a later step fails, since nothing below undoes it.
            RKLUtils.saveKDMCertificate(context, details.getCertificate());
        } catch (KDMCertificateSignatureException | KDMCertificateNotExistsException | RootCertificateNotExistsException e) {
            Logger.instance().e(TAG, "KDM Signature error " + Log.getStackTraceString(e));
            ((SendCertMessage) message).setErrorCode(SendCertErrors.VERIFY_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        } catch (KDMCertificateSaveException e) {
            Logger.instance().e(TAG, "Save KDM Cert error " + Log.getStackTraceString(e));
            ((SendCertMessage) message).setErrorCode(SendCertErrors.SAVE_KDM_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }
        // Reply fields are filled in step order. An early return can therefore leave the CAD
        // certificate set while the terminal certificate and salt stay empty.
        try {
            ((SendCertMessage) message).setCadCert(RKLUtils.getCADCert(context));
        } catch (CADCertificateNotExistsException e) {
            Logger.instance().e(TAG, "Load CAD Cert error " + Log.getStackTraceString(e));
            ((SendCertMessage) message).setErrorCode(SendCertErrors.LOAD_CAD_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }
        try {
                ((SendCertMessage) message).setDeviceCert(RKLUtils.getTerminalCert(context));
        } catch (TerminalCertificateNotExistsException e) {
            Logger.instance().e(TAG, "Load TERM Cert error " + Log.getStackTraceString(e));
            ((SendCertMessage) message).setErrorCode(SendCertErrors.LOAD_TERM_CERT_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }
        // 16 random bytes encode to 24 Base64 characters, including padding, and these become the
        // salt string.
        byte[] seed = RandomGenerator.generateRandom(16);
        try {

            // Any exception thrown while encoding or building the string is reported as
            // GEN_RAND_ERROR.
            seed = Base64.encode(seed);
            ((SendCertMessage) message).setSalt(new String(seed));
        } catch (Exception e) {
            Logger.instance().e(TAG, "Base64 encode error " + Log.getStackTraceString(e));
            ((SendCertMessage) message).setErrorCode(SendCertErrors.GEN_RAND_ERROR.code());
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }
        ((SendCertMessage) message).setErrorCode("0");
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Command copy() {
        return new SendCertCommand(this);

    }
}
