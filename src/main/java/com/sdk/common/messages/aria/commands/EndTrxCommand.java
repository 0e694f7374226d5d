/*
 * Finishes a transaction; every path returns null, so its effects are side effects only. With null
 * details, a null error code or any silent flag set, it just toggles the command state. Otherwise
 * it shows a result form laid out by the error code and, in ECR mode, passes an EcrData with
 * success flag, error code, a composed error message and the current receipt to setECRResult.
 * Control ids are instance fields reassigned before options are built, because
 * createOptionByControlId compares against them to pick each option's text.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class EndTrxCommand extends Command<EndTrxCommandDetails> {

    private int CODE_CONTROL_ID = 1;
    private int MESSAGE_CONTROL_ID = 2;
    private int CONTINUE_BUTTON_CONTROL_ID = 3;
    private boolean isError;

    public static final String REFUSED_BY_HOST = "2000001";
    public static final String CANCELLED_BY_USER_OR_USER_TIMEOUT = "2000";
    public static final String SUCCESS_CODE = "0";

    @Override
    public Message execute(Context context) {

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        // State is reset before each early return so the command is not left marked as running.
        if (details == null || details.getErrCode() == null) {
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return null;
        }

        // Any non-null silent value, whatever it holds, suppresses both the form and the ECR
        // result.
        if (details.getSilent() != null) {
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return null;
        }

        ArrayList<Option> options = null;
        int formId = 0;
        boolean isSkip = false;
        // The OK code shows form 115 with message and continue; the user-cancelled code shows
        // nothing; any other code shows form 106 with code, message and continue.
        if (details.getErrCode().equals(ErrorCode.CommonErrors.ERROR_OK.code())) {
            formId = 115;
            MESSAGE_CONTROL_ID = 1;
            // Moving the code id to 2 lets option 1 reach the message branch:
            // createOptionByControlId(1) fails 1 == 2, then matches MESSAGE_CONTROL_ID and shows
            // getErrMessage.
            CODE_CONTROL_ID = 2;
            CONTINUE_BUTTON_CONTROL_ID = 3;
            options = new ArrayList() {{
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
            }};
            isError = false;
        } else if (details.getErrCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code())) {
            isSkip = true;
        } else {
            formId = 106;
            // Resets the code id to 1, since an earlier OK run may have left it at 2.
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
            AbstractLogic.getInstance().lock(() -> {
                EcrData ecrData = new EcrData(details.getEcrData());
                ecrData.setSuccess(SUCCESS_CODE.equals(details.getErrCode()));
                ecrData.setAriaErrCode(details.getErrCode());
                // For example, message "Declined" and code "51" give "Error message:Declined.
                // ErrorCode:51"; a null message appears as "null".
                String msg = "Error message:" + details.getErrMessage() + ". ErrorCode:" + details.getErrCode();
                ecrData.setAriaErrMessage(msg);
                ecrData.setReceipt(AbstractLogic.getInstance().getReceipt());
                AbstractLogic.getInstance().setECRResult(ecrData);
                AbstractLogic.getInstance().clearReceipt();
            });
        }
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return null;
    }

    @Override
    public Command copy() {
        return new EndTrxCommand(this);
    }

    public EndTrxCommand(EndTrxCommand endTrxCommand) {
        super(endTrxCommand);
    }

    public EndTrxCommand() {
        super();
    }

    @Override
    public long getDefaultTimeout() {
        // 10000 ms after an error result, 1500 ms otherwise; isError starts false and the
        // cancelled branch leaves it unchanged.
        return isError ? 10000 : 1500;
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

                // Ids are tested in the order code, message, continue and the first match wins, so
                // with ids 1, 2, 3 option 2 shows the error message.
                if (controlId == CODE_CONTROL_ID) {
                    value = details.getErrCode();
                } else if (controlId == MESSAGE_CONTROL_ID) {
                    value = details.getErrMessage();
                } else if(controlId == CONTINUE_BUTTON_CONTROL_ID){
                    value = "";
                }

                setValue(value);
            }});
            setParams(list);
        }};
    }
}
