/*
 * Prints the saved offline log entries by turning them into plain receipt text and running the
 * parent print flow on it. The text is stored in the details before the parent execute runs. The
 * parent's error code is then copied into a PrintOfflineLogMessage reply.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.entities.LogSaveData;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.messages.terminal.PrintOfflineLogMessage;
import com.sdk.common.services.DatabaseService;

import java.util.List;

//для функции "Печать логов"
public class PrintOfflineLogCommand extends PrintCommand {

    public PrintOfflineLogCommand(PrintCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        // This must come first, because the parent's getReceipt prefers the details' receipt over
        // a template.
        super.getDetails().setReceipt(getReceipt());
        Message messageSuper = super.execute(context);
        PrintMessage msgSuper = (PrintMessage)messageSuper;
        PrintOfflineLogMessage printOfflineLogMessage = new PrintOfflineLogMessage();
        printOfflineLogMessage.setCommandId(details.getCommandId());
        printOfflineLogMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // The cast holds because the parent execute always returns a PrintMessage.
        printOfflineLogMessage.setErrorCode(msgSuper.getErrorCode());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return printOfflineLogMessage;
    }

    @Override
    public PrintOfflineLogCommand copy() {
        return new PrintOfflineLogCommand(this);
    }

    /**
     * Adds a starred separator whenever a non-null transaction id differs from the previous one,
     * then one "name: value" line per entry, split once at 32 characters. For example, a
     * 40-character line prints as 32 then 8 characters, and a 70-character line as 32 then 38.
     */
    private String getReceipt() {
        List<LogSaveData> list = DatabaseService.getInstance().getService().logSaveDataDAO().getAll();
        StringBuilder receipt = new StringBuilder();
        String tmpTrxId = "";
        String fieldName;
        String fieldValue;
        int lineSize = 32;
        String fieldLine;
        for (LogSaveData data : list) {
            if(data.getTrxId() != null && !tmpTrxId.equals(data.getTrxId()))
            {
                tmpTrxId = data.getTrxId();
                receipt.append("\r\n");
                receipt.append("           **********           ");
                receipt.append("\r\n");
            }
            fieldName = data.getFieldName();
            fieldValue = data.getFieldValue();
           fieldLine = fieldName + ": " + fieldValue;
           if(fieldLine.length() <= lineSize){
               receipt.append(fieldLine);
               receipt.append("\r\n");
           }
           else{
               receipt.append(fieldLine.substring(0, lineSize));
               receipt.append("\r\n");
               receipt.append(fieldLine.substring(lineSize));
               receipt.append("\r\n");
           }
        }
        receipt.append("\r\n\r\n\r\n\r\n");
        return receipt.toString();
    }
}
