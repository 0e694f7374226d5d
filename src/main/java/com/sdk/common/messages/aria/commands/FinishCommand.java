/*
 * Ends a flow by recording where it stopped. For any flow other than "LOCAL", it stores the flow
 * id, step id and set-variables in the endpoint preferences and marks them for sending. For the
 * "LOCAL" flow it instead deletes that flow's stored details. The command state is toggled around
 * this work.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.FinishCommandDetails;
import com.sdk.common.messages.terminal.FinishMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;

public class FinishCommand extends Command<FinishCommandDetails> {
    public FinishCommand() {
        super();
    }

    public FinishCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        EndpointDatabase endpointDatabase = EndpointDatabase.getInstance();
        // The flow id must be non-null, because equals is called on it directly.
        if (!getDetails().getFlowId().equals("LOCAL")) {
            endpointDatabase.setNeedSendEndpoint(context, true);
            endpointDatabase.setFlowId(context, getDetails().getFlowId());
            endpointDatabase.setStepId(context, getDetails().getStepId());
            endpointDatabase.setVariables(context, getSetVars());
        } else {
            // The LOCAL flow leaves no endpoint to send, so its saved details are removed through
            // the flow details DAO instead.
            DatabaseService.getInstance().getService().flowDetailsDAO().removeFlowById("LOCAL");
        }

        FinishMessage message = new FinishMessage();
        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return null;
    }

    @Override
    public FinishCommand copy() {
        return new FinishCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }
}
