/*
 * Waits in a polling loop for a command from the cash register and copies its fields into an
 * IdleMessage. Before waiting, it starts the cashbox service on a separate thread and, when a form
 * id is given, opens that form asynchronously. Each poll runs under AbstractLogic's lock and
 * either keeps waiting while no ECR command exists or fills the reply and stops. The wait ends
 * with ERROR_USER_TIMEOUT once the default timeout has passed, and at the end the command's
 * set-variables are replaced from the reply.
 */
package com.sdk.common.messages.aria.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.IdleCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

public class IdleCommand extends Command<IdleCommandDetails> {

    public IdleCommand(Command command) {
        super(command);
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        boolean idle = true;
        IdleMessage message = new IdleMessage();

        if (details != null) {
            message.setCommandId(details.getCommandId());
        }

        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        long startingTime = System.currentTimeMillis();

        startCashboxService(context);

        if (details.getFormId() != null) {
            // The form id must be a numeric string here, because Integer.parseInt throws on
            // anything else.
            AbstractLogic.getInstance().showFormAsync(Integer.parseInt(details.getFormId()), details.getCommandOptionList());
        }

        //Ожидание
        while (idle) {
            // The lambda's result becomes the next loop condition: true means keep polling, and
            // false means an ECR command has been copied into the reply.
            idle = AbstractLogic.getInstance().lockWithResult(() -> {
                EcrCommand command = AbstractLogic.getInstance().getEcrCommand();

                // A timed-out poll also returns true. The timeout itself is handled after the
                // lambda, where the loop breaks.
                if (command == null || isTimeout(startingTime, getDefaultTimeout())) {
                    AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                    return true;
                }

                if (command.getCurrency() != null)
                    message.setCurrency(String.valueOf(command.getCurrency()));
                if (command.getAmount() != null)
                    message.setAmount(String.valueOf(command.getAmount()));
                // The receipt number is skipped when empty as well as when null, whereas the other
                // fields are skipped only when null.
                if (command.getReceiptNum() != null && !command.getReceiptNum().isEmpty()) {
                    message.setReceiptNum(command.getReceiptNum());
                }
                if (command.getRrn() != null)
                    message.setRrn(command.getRrn());
                if (command.getMerchantId() != null)
                    message.setMerchantId(command.getMerchantId());
                if (command.getEcrParam() != null)
                    message.setEcrParam(String.valueOf(command.getEcrParam()));
                if (command.getToken() != null)
                    message.setToken(String.valueOf(command.getToken()));
                message.setOperation(String.valueOf(command.getOperation()));
                //Добавляем параметры локальной логики для SDK
                message.setLocalLogic(command.isLocalLogic());
                message.setCommandsOfLocalLogic(command.getCommandsOfLocalLogic());

                AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
                return false;
            });
            // Polls are spaced 50 ms apart. An interrupt during the sleep restores the thread's
            // interrupt flag, and the loop carries on.
            if (!isTimeout(startingTime, getDefaultTimeout())) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                message.setErrorCode(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code());
                break;
            }
        }
        // The set-variables are copied into a fresh list. A null or empty list in the reply leaves
        // the command with an empty list.
        List<CommandAction.SetVar> arr = new ArrayList<>();
        List<CommandAction.SetVar> message_setvars = message.getSetVars();
        if (message_setvars != null && !message_setvars.isEmpty()) {
            arr.addAll(message_setvars);
        }
        setSetVars(arr);
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return message;
    }

    @Override
    public IdleCommand copy() {
        return new IdleCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 300000;
    }

    /**
     * A negative timeout never expires. Otherwise 20 ms of slack is allowed: with the default of
     * 300000 ms, 300020 ms elapsed is still in time, and 300021 ms is a timeout.
     */
    private boolean isTimeout(long startingTime, long timeout) {
        if (timeout < 0) return false;
        return (System.currentTimeMillis() - startingTime) > (timeout + 20);
    }

    private void startCashboxService(Context context) {
        new Thread() {
            @Override
            public void run() {
                String PKG_CASHBOX_SERVICE = "com.sdk.common";
                String CLS_CASHBOX_SERVICE = PKG_CASHBOX_SERVICE + ".CashboxService";
                // The service is addressed by an explicit component in this app's own package,
                // with the class name fixed under com.sdk.common.
                ComponentName cn = new ComponentName(context.getPackageName(), CLS_CASHBOX_SERVICE);
                Intent intent = new Intent();

                intent.putExtra("CHECK_SETTINGS", "");
                intent.setComponent(cn);
                // From Android O on, the service is started with startForegroundService; earlier
                // versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            }
        }.start();
    }
}
