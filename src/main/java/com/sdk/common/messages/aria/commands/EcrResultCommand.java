/*
 * Reports the outcome of an ECR step: it shows a result form laid out by the details' error code
 * and, when AbstractLogic reports ECR mode, passes an EcrData built from the details, the current
 * receipt and two values looked up in setVars to setECRResult. The returned message is OK unless
 * details or their error code are null, which returns early with this module's error. Control ids
 * are instance fields reassigned in execute before the options are built, because
 * createOptionByControlId compares against them to pick each option's text. isError, also set in
 * execute, is what getDefaultTimeout reads.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.EcrResultMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class EcrResultCommand extends Command<EcrResultCommandDetails> {

    /**
     * Only this exact string marks the ECR result as successful.
     */
    public static final String SUCCESS_CODE = "0";

    /**
     * Mutable, not constants: execute reassigns them per branch and createOptionByControlId reads
     * them.
     */
    private int CODE_CONTROL_ID = 1;
    private int MESSAGE_CONTROL_ID = 2;
    private int CONTINUE_BUTTON_CONTROL_ID = 3;
    private boolean isError;

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        EcrResultMessage message = new EcrResultMessage();
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        // Set before the null check so the failure message still carries the command id when
        // details exist.
        if (details != null) message.setCommandId(details.getCommandId());
        if (details == null || details.getErrorCode() == null) {
            message.setErrorCode(EcrResultErrors.ERROR_CODE_IS_NULL.code());
            // State is reset before the early return so the command is not left marked as running.
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return message;
        }

        ArrayList<Option> options = null;
        int formId = 0;
        boolean isSkip = false;
        // Three outcomes: the OK code shows form 115 with message and continue controls; the
        // user-cancelled code shows no form; any other code shows form 106 with code, message and
        // continue controls.
        if (details.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_OK.code())) {
            formId = 115;
            // CODE_CONTROL_ID is not reassigned here, so if it is still 1, option 1 matches the
            // code branch first; both branches read getRespCodeDesc, so the text is the same
            // either way.
            MESSAGE_CONTROL_ID = 1;
            CONTINUE_BUTTON_CONTROL_ID = 3;
            // The double-brace list calls createOptionByControlId while it is constructed, so the
            // ids above must already be set.
            options = new ArrayList() {{
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
            }};
            isError = false;
        } else if (details.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code())) {
            // Cancellation only skips the form; the ECR result below is still produced.
            isSkip = true;
        } else {
            formId = 106;
            CODE_CONTROL_ID = 1;
            MESSAGE_CONTROL_ID = 2;
            CONTINUE_BUTTON_CONTROL_ID = 3;
            options = new ArrayList() {{
                add(createOptionByControlId(CODE_CONTROL_ID));
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
            }};
            isError = true;
        }

        long timeout = getTimeout();
        // A zero or negative timeout suppresses the form even when a layout was chosen.
        if (!isSkip && timeout > 0) {
            AbstractLogic.getInstance().showForm(formId, options, timeout);
        }
        if (AbstractLogic.getInstance().isECR()) {
            AbstractLogic.getInstance().removeCard("");
            // The EcrData is built inside the runnable handed to lock, after removeCard has been
            // called.
            AbstractLogic.getInstance().lock(() -> {
                EcrData ecrData = new EcrData(details.getErc());
                ecrData.setSuccess(SUCCESS_CODE.equals(details.getErrorCode()));
                ecrData.setAriaErrCode(details.getErrorCode());
                ecrData.setReceipt(AbstractLogic.getInstance().getReceipt());
                // Both lookups scan setVars; either may be null when no matching entry exists.
                ecrData.setUUID(getTrxId());
                ecrData.setInvoice(getRecNo());
                AbstractLogic.getInstance().setECRResult(ecrData);
                AbstractLogic.getInstance().clearReceipt();
            });
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    /**
     * Returns the value of the first entry named BOT_RCPT_NO or LS_TR_RCPT_NO in list order, or
     * null when setVars is null or nothing matches.
     */
    private String getRecNo() {
        if(setVars == null){
            return null ;
        }
        for(CommandAction.SetVar setVar : setVars){
            if(setVar.getVar().equals("BOT_RCPT_NO") || setVar.getVar().equals("LS_TR_RCPT_NO")){
                return setVar.getValue();
            }
        }
        return null;
    }

    private String getTrxId() {
        if(setVars == null){
            return null ;
        }
        for(CommandAction.SetVar setVar : setVars){
            if(setVar.getVar().equals("BOT_TR_ID") || setVar.getVar().equals("LS_TR_ID")){
                return setVar.getValue();
            }
        }
        return null;
    }

    private Option createOptionByControlId(int controlId) {

        return new Option() {{
            setControlId(String.valueOf(controlId));
            // The continue button gets no control type; every other control is STATIC.
            if (controlId != CONTINUE_BUTTON_CONTROL_ID) {
                setControlType("STATIC");
            }

            List<Params> list = new ArrayList<>();
            list.add(new Params() {{
                setParamId("1");
                String value = "";

                // Ids are tested in the order code, message, continue and the first match wins; an
                // id matching none keeps "". details.getErc() must be non-null when the code or
                // message id is reached.
                if (controlId == CODE_CONTROL_ID) {
                    value = details.getErc().getRespCodeDesc();
                } else if (controlId == MESSAGE_CONTROL_ID) {
                    value = details.getErc().getRespCodeDesc();
                } else if(controlId == CONTINUE_BUTTON_CONTROL_ID){
                    value = "";
                }

                setValue(value);
            }});
            setParams(list);
        }};
    }

    @Override
    public Command copy() {
        return new EcrResultCommand(this);
    }

    public EcrResultCommand(EcrResultCommand command) {
        super(command);
    }

    public EcrResultCommand() {
        super();
    }

    @Override
    public long getDefaultTimeout() {
        // 10000 ms after an error result, 1500 ms otherwise; isError starts false and the
        // cancelled branch leaves it unchanged.
        return isError ? 10000 : 1500;
    }

    enum EcrResultErrors implements ErrorCode {

        ERROR_CODE_IS_NULL(1);

        private final int code;

        EcrResultErrors(int c) {
            code = c;
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_COMMAND_ECR_RESULT;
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
}
