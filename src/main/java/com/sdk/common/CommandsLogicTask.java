/*
 * Runs a background loop that trades terminal messages for batches of commands and executes those
 * commands until it is stopped. Each outer cycle starts from a fresh init message. The inner loop
 * sends the pending messages, either online through CommandsFactory or from a stored flow or
 * offline source. It then runs every returned command and feeds the resulting messages back as the
 * next request. The running flag drives cancellation everywhere. asyncCommand and asyncResult link
 * a refreshed card read on the executor to later loop passes, and savedRKLSalt carries a salt from
 * a SendCertMessage to the next LoadKLKCommand. One shared instance exists at a time: stop clears
 * it so the next INSTANCE call builds a new one, and the EndWith callback runs on the worker
 * thread after the loop ends.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.preferences.SharedPreferencesStorage;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.exception.MacException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.LoadKLKCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.ReinitCommand;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.IdleMessage;
import com.sdk.common.messages.terminal.InitMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.messages.terminal.SendCertMessage;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.database.preferences.endpoint.EndpointDatabase;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandsLogicTask implements Runnable {
    private static final String TAG = CommandsLogicTask.class.getName();
    /**
     * Error code of the ReadCardMessage built when a refreshed read gets no result in time;
     * processMessage does not remove the card for this code.
     */
    public static final String REFRESH_READ_CARD_ERROR_CODE = "2004";

    /**
     * Set true inside run, cleared by stop or by a fatal send error; every loop checks it through
     * isCancelled.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Salt from the last SendCertMessage, written into the details of each later LoadKLKCommand;
     * empty until a SendCertMessage arrives.
     */
    private String savedRKLSalt = "";
    /**
     * Weak references; INSTANCE replaces the whole task once either of them has been cleared.
     */
    private WeakReference<Activity> activity;
    private WeakReference<Context> context;

    private PowerManager.WakeLock wakeLock;
    private EndWith endWith;

    private Thread worker;

    /**
     * Two-thread pool used only to run refreshed ReadCardCommands so their results can be polled
     * for.
     */
    private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    /**
     * Non-null while a refresh-mode card read is still pending across loop passes; the please-wait
     * form is then skipped so the card form stays on screen.
     */
    private Command asyncCommand = null;
    /**
     * Written by the executor thread and read by the polling loop in processReadCard, hence
     * volatile.
     */
    private volatile Message asyncResult = null;

    private static CommandsLogicTask commandsLogicTask;

    private CommandsLogicTask(Context contextApp, Activity activity) {
        this.context = new WeakReference<>(contextApp);
        this.activity = new WeakReference<>(activity);
    }

    public WeakReference<Context> getContext() {
        return context;
    }

    public WeakReference<Activity> getActivity() {
        return activity;
    }

    /**
     * Returns the shared task. It builds one when none exists, and it stops the old one without
     * its callback and replaces it when its context or activity is gone. Otherwise the arguments
     * are ignored and the existing references stay.
     */
    public static CommandsLogicTask INSTANCE(Context contextApp, Activity activity) {
        if (commandsLogicTask == null) {
            commandsLogicTask = new CommandsLogicTask(contextApp, activity);
        } else if (commandsLogicTask.getContext().get() == null || commandsLogicTask.getActivity().get() == null) {
            commandsLogicTask.stop(true);
            commandsLogicTask = new CommandsLogicTask(contextApp, activity);
        }
        return commandsLogicTask;
    }

    @Override
    public void run() {
        // EndWith runs after processCommands returns for any reason, including after stop(false)
        // or stop(EndWith), but not after stop(true).
        running.set(true);
        showPleaseWait();
        processCommands();
        if (endWith != null) {
            endWith.execute();
        }
    }

    /**
     * The callback is always replaced, but a new worker thread starts only when the task is not
     * already running, so a second call during a run only swaps the callback.
     */
    public void start(final EndWith endWith) {
        Logger.instance().d(TAG, "start " + endWith);
        this.endWith = endWith;
        if (!running.get()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    /**
     * With true the callback is dropped, so the worker ends without calling anything; with false
     * the current callback still runs.
     */
    public void stop(boolean dropCallbackAtFinish) {
        Logger.instance().d(TAG, "stop " + dropCallbackAtFinish);
        if (dropCallbackAtFinish) {
            endWith = null;
        }
        running.set(false);
        commandsLogicTask = null;
    }

    /**
     * Same as stop(false), except that the given callback replaces the stored one and is run when
     * the loop ends.
     */
    public void stop(final EndWith endWith) {
        Logger.instance().d(TAG, "stop " + endWith);
        this.endWith = endWith;
        running.set(false);
        commandsLogicTask = null;
    }

    private boolean isCancelled() {
        return !running.get();
    }

    private void processCommands() {
        String terminalSN = "";

        while(!isCancelled()) {
            InitMessage initMessage = InitMessage.createInitMessage(context.get());
            List<Message> terminalMessages = new ArrayList<>();
            terminalMessages.add(initMessage);

            boolean beginTransaction = true;

            ResponseMessage responseMessage = null;
            boolean isOfflineResponse;
            Command currentCommand = null;
            do {
                if (isCancelled()) {
                    break;
                }

                // While a refreshed read is pending, the please-wait form is not shown, so it does
                // not cover the card-read form.
                if (asyncCommand == null) showPleaseWait();

                Message currentMessage = getCurrentMessage(terminalMessages);
                isOfflineResponse = (currentMessage instanceof IdleMessage) && ((IdleMessage) currentMessage).isLocalLogic();
                boolean isFlow = ExecFlowPrefDatabase.getInstance().getIsFlow(context.get());
                // Flow mode, or an idle message marked for local logic, takes the response from
                // ExecFlowDatabase instead of the network.
                if (isFlow || ((currentMessage instanceof IdleMessage) && ((IdleMessage) currentMessage).isLocalLogic())) {
                    responseMessage = ExecFlowDatabase.getInstance().getResponseMessage(context.get(), currentMessage, currentCommand, isOfflineResponse);
                } else {
                    if (AbstractLogic.getInstance().isECR()) {
                        // In ECR mode, failures are retried with error forms; after the retries
                        // run out or the user cancels, a cancel result goes to the ECR and null
                        // comes back, which ends this exchange.
                        responseMessage = ecrSendCommandSync(() -> CommandsFactory.execute(terminalMessages), this::sendECRResult);
                    } else {
                        try {
                            responseMessage = CommandsFactory.execute(terminalMessages);
                        } catch (CryptoDeviceException | MacException | NotInitializedException errorData) {
                            showNetworkErrorForm(errorData);
                            running.set(false);
                            return;
                        } catch (NetworkException errorData) {
                            // A network failure on the first send of a cycle falls back to a
                            // stored offline flow if one exists; otherwise the null response makes
                            // processMessage return false and the cycle restarts.
                            if (beginTransaction && ExecFlowDatabase.getInstance().haveOfflineFlow()) {
                                responseMessage = ExecFlowDatabase.getInstance().getResponseMessage(context.get(), currentMessage, currentCommand, isOfflineResponse);
                            } else {
                                showNetworkErrorForm(errorData);
                                responseMessage = null;
                            }
                        }

                    }
                }

                // Only the first exchange of a cycle: a successful reply to an init message that
                // carried an endpoint clears the stored endpoints.
                if (beginTransaction) {
                    if (initMessage.getEndpoint() != null && responseMessage != null && responseMessage.isSuccess()) {
                        EndpointDatabase.getInstance().clearAll(context.get());
                    }
                    beginTransaction = false;
                }

                // In flow mode the last command of the response is kept, so the next
                // ExecFlowDatabase lookup knows which command produced the message.
                if (ExecFlowPrefDatabase.getInstance().getIsFlow(context.get())) {
                    currentCommand = getCurrentCommand(responseMessage);
                }

                // False ends this exchange. If it ended through cancellation with messages already
                // collected, they are sent online once more and any error is ignored, so the
                // server still receives them.
                if (!processMessage(responseMessage, terminalMessages)) {
                    if (isCancelled() && !terminalMessages.isEmpty()) {
                        try {
                            isFlow = ExecFlowPrefDatabase.getInstance().getIsFlow(context.get());
                            if (!isFlow) {
                                showPleaseWait();
                                CommandsFactory.execute(terminalMessages);
                            }
                        } catch(Exception error) {/*nothing to do*/}
                    }
                    break;
                }
            } while (true);

            // Runs after each cycle; the outer loop then starts over with a new init message
            // unless the task was cancelled.
            AbstractLogic.getInstance().removeCard(terminalSN);
        }
    }

    /**
     * The last message is the one the next response answers; null for a null or empty list.
     */
    private Message getCurrentMessage(List<Message> messages) {
        Message currentMessage = null;

        if (messages != null && !messages.isEmpty()) {
            currentMessage = messages.get(messages.size()-1);
        }

        return currentMessage;
    }

    /**
     * Last command of the response, or null when there is no response or no commands.
     */
    private Command getCurrentCommand(ResponseMessage responseMessage) {
        if (responseMessage == null || responseMessage.getCommandsList() == null || responseMessage.getCommandsList().isEmpty())
            return null;

        return responseMessage.getCommandsList().get(responseMessage.getCommandsList().size()-1);
    }

    /**
     * Pre-decrement from 3 gives 2, 1, 0, so there are at most three attempts. After each failure,
     * form 303 is shown with a 10000 ms timeout, and a user-cancelled result stops retrying at
     * once. On exhaustion or cancel, cancelAction gets the user-cancelled code and null is
     * returned.
     */
    private ResponseMessage ecrSendCommandSync(NetworkRepeatAction doAction, NetworkCancelAction cancelAction) {
        ResponseMessage responseMessage;
        int numRetries = 3;
        while ((--numRetries) >= 0) {
            try {
                responseMessage = doAction.doAction();
                return responseMessage;
            } catch (NetworkException | NotInitializedException | CryptoDeviceException | MacException errorData) {
                FormResult formResult = AbstractLogic.getInstance().showForm(303, createNetworkErrorFormOptions(errorData), 10000);
                if (ErrorCode.CommonErrors.ERROR_USER_CANCELLED.getStringValue().equals(formResult.getErrorCode())) {
                    break;
                }
            }
        }

        cancelAction.doAction(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.getStringValue());
        return  null;
    }

    /**
     * Removes the card, then builds the ECR result under the lock: success only for code "0", with
     * the current receipt attached and then cleared.
     */
    private void sendECRResult(String erroCode) {
        AbstractLogic.getInstance().removeCard("");
        AbstractLogic.getInstance().lock(() -> {
            final EcrData ecrData = new EcrData(null);
            ecrData.setSuccess("0".equals(erroCode));
            ecrData.setAriaErrCode(erroCode);
            ecrData.setReceipt(AbstractLogic.getInstance().getReceipt());
            AbstractLogic.getInstance().setECRResult(ecrData);
            AbstractLogic.getInstance().clearReceipt();
        });
    }

    /**
     * Shows form 302 with a 10000 ms timeout.
     */
    private void showNetworkErrorForm(BaseCodeException errorData) {
        AbstractLogic.getInstance().showForm(302, createNetworkErrorFormOptions(errorData), 10000);
    }

    /**
     * Builds one option (control "2", param "1") whose text is the translated ERROR template with
     * %1 replaced; an HTTP error with message "404" gives "HTTP 404", and any other error gives
     * its error code's code().
     */
    private ArrayList<Option> createNetworkErrorFormOptions(BaseCodeException errorData) {
        String errorStr;
        if (errorData.getErrorCode() == NetworkErrors.HTTP_ERROR) {
            errorStr = Translator.getInstance().get("ERROR").replace("%1", "HTTP " + errorData.getMessage());
        } else {
            errorStr = Translator.getInstance().get("ERROR").replace("%1", errorData.getErrorCode().code());
        }

        final String text = errorStr;
        Option option = new Option() {
            {
                setControlId("2");
                setParams(new ArrayList<Option.Params>() {
                    {
                        add(new Params() {
                            {
                                setParamId("1");
                                setValue(text);
                            }
                        });
                    }
                });
            }
        };
        return new ArrayList<Option>(){
            {
                add(option);
            }
        };
    }

    /**
     * Consumes the sent messages by clearing the list, then runs the response's commands in order,
     * collecting one message per command. It stops at a null command, a ReinitCommand, a null
     * message or an error message (which is still kept). It returns true only when there is
     * something to send next: not reset, not cancelled and at least one message collected.
     */
    private boolean processMessage(ResponseMessage responseMessage, List<Message> terminalMessages) {
        terminalMessages.clear();

        if (!checkResponse(responseMessage)) return false;

        for (final Command command : responseMessage.getCommandsList()) {
            // A ReinitCommand ends the batch; if it comes first the list stays empty, false is
            // returned and the outer loop restarts with an init message.
            if (command == null || command instanceof ReinitCommand) break;
            Logger.instance().i(TAG, "BEGIN Proccess " + command.getCommand());

            if (command instanceof LoadKLKCommand) {
                ((LoadKLKCommand)command).getDetails().setSalt(savedRKLSalt);
            }

            if (isCancelled()) return false;

            // A card read takes the wake lock and an end-of-transaction releases it.
            workWithWakeLock(command);

            // The command ID is stored so the message this command produces can be stamped with it
            // below.
            if (command.getDetails() != null && command.getDetails().getCommandId() != null) {
                SharedPreferencesStorage.getInstance().saveSharedPrefString("COMMAND_ID", command.getDetails().getCommandId(), context.get(), "COMMAND_ID");
            }

            Message message;
            if (command instanceof ReadCardCommand) {
                // A card read needs a live activity, so this polls every 500 ms until setActivity
                // supplies one or the task is cancelled.
                while (activity.get() == null || activity.get().isDestroyed()){
                    if (isCancelled()) return false;

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                message = processReadCard((ReadCardCommand) command);
            } else {
                // Any other command clears the pending async read, so the next refreshed read
                // starts a new executor job.
                asyncResult = null;
                asyncCommand = null;
                message = command.execute(context.get());
            }

            if (message == null) break;

            String commandID = SharedPreferencesStorage.getInstance().getSharedPrefString("COMMAND_ID", context.get(), "COMMAND_ID");
            String messageCommandID = message.getCommandId();
            // The stored command ID overrides a different ID on the message; nothing changes if
            // either one is null.
            if (commandID != null && messageCommandID != null && !commandID.equals(messageCommandID)) {
                message.setCommandId(commandID);
            }

            Logger.instance().d(TAG, message.getClass().getSimpleName());
            if (message instanceof SendCertMessage) {
                savedRKLSalt = ((SendCertMessage)message).getSalt();
            }

            // A failed card read removes the card with its error code, except for the refresh
            // timeout, where the read is still pending.
            if (message instanceof ReadCardMessage && message.hasError() && !message.getErrorCode().equals(REFRESH_READ_CARD_ERROR_CODE)) {
                AbstractLogic.getInstance().removeCard(message.getErrorCode());
            }

            terminalMessages.add(message);
            // The error message is kept so it gets sent, but no further commands of this batch
            // run.
            if (message.hasError()) {
                break;
            }
        }

        // A reset request returns false, so the collected messages are dropped and the cycle
        // restarts from init, unless the task was cancelled.
        if (responseMessage.isNeedReset()) return false;

        return !isCancelled() && !terminalMessages.isEmpty();
    }

    /**
     * With a refresh value, the first call starts the read on the executor and later calls, while
     * it is pending, only re-show the form asynchronously. It then polls for up to refresh
     * milliseconds: "3000" waits about 3 s. A result is returned with its command ID aligned, and
     * the async state is cleared. Otherwise a 2004 ReadCardMessage with the terminal SN is
     * returned and the job stays pending for the next call. Without refresh, the read runs
     * synchronously on the activity.
     */
    private Message processReadCard(ReadCardCommand readCardCommand) {
        if (readCardCommand.getDetails().getRefresh() != null) {
            if (asyncCommand != null) {
                AbstractLogic.getInstance().showFormAsync(Integer.parseInt(readCardCommand.getDetails().getFormId()), readCardCommand.createOptions(context.get()));
            } else {
                asyncCommand = readCardCommand;
                executor.execute(() -> { asyncResult = asyncCommand.execute(activity.get()); });
            }

            long refresh = Long.parseLong(readCardCommand.getDetails().getRefresh());
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() <= (startTime + refresh)) {
                if (asyncResult != null) {
                    if (!asyncResult.getCommandId().equals(readCardCommand.getDetails().getCommandId())) {
                        asyncResult.setCommandId(readCardCommand.getDetails().getCommandId());
                    }
                    Message message = asyncResult;
                    asyncResult = null;
                    asyncCommand = null;
                    return message;
                }
            }

            Message message = new ReadCardMessage();
            message.setCommandId(readCardCommand.getDetails().getCommandId());
            message.setTerminalSN(AbstractTerminal.getInstance().getSN());
            message.setErrorCode(REFRESH_READ_CARD_ERROR_CODE);
            return message;
        } else {
            asyncCommand = null;
            asyncResult = null;
            return readCardCommand.execute(activity.get());
        }
    }

    /**
     * A response is usable only if it exists, reports success and holds at least one command.
     */
    private boolean checkResponse(ResponseMessage responseMessage) {
        return (responseMessage != null
                && responseMessage.isSuccess()
                && responseMessage.getCommandsList() != null
                && !responseMessage.getCommandsList().isEmpty());
    }

    private void workWithWakeLock(Command command) {
        if (command instanceof ReadCardCommand) {
            enableWakeLock();
        }

        if (command instanceof EndTrxCommand) {
            disableWakeLock();
        }
    }

    private void showPleaseWait() {
        // Posts to the main looper so the please-wait form (104) can be requested from the worker
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> AbstractLogic.getInstance().showForm(104));
    }

    private void enableWakeLock() {
        // Releases any earlier lock first, so only one lock is held at a time.
        disableWakeLock();
        String tag = CommonConfig.getApplicationId() + "::WakeLockTag";
        PowerManager powerManager = (PowerManager)context.get().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // 120000 ms is two minutes; the lock then lapses by itself if no EndTrxCommand releases
        // it.
        long timeMillis = 120000;
        wakeLock.acquire(timeMillis);
    }

    private void disableWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Callback run on the worker thread once the command loop has finished.
     */
    public interface EndWith {
        void execute();
    }

    /**
     * One send attempt for ecrSendCommandSync; any of the declared exceptions counts as a failed
     * try.
     */
    protected interface NetworkRepeatAction {
        ResponseMessage doAction() throws NotInitializedException, NetworkException, CryptoDeviceException, MacException;
    }

    /**
     * Receives the error code reported when ECR sending is abandoned.
     */
    protected interface NetworkCancelAction {
        void doAction(String erroCode);
    }

    /**
     * Replacing the activity lets a card read waiting for a live activity continue.
     */
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
