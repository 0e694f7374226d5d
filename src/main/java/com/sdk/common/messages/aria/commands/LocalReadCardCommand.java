/*
 * Waits for a magnetic stripe swipe and publishes the three track contents as command variables.
 * It enables the card reader, shows a form asynchronously and polls the reader every 100 ms.
 * Between polls it reads the shared form result from AbstractLogic, so a user cancel or timeout on
 * that form ends the wait. A swipe appends track1, track2 and track3 to any set vars already
 * present, and the reader is disabled and the command state cleared on every exit.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.LocalReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.LocalReadCardMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.ui.FormResult;
import com.sdk.common.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalReadCardCommand extends Command<LocalReadCardCommandDetails> {

    public LocalReadCardCommand(LocalReadCardCommand command) {
        super(command);
    }

    public LocalReadCardCommand() {

    }

    @Override
    public long getDefaultTimeout() {
        return 45000;
    }

    @Override
    public Message execute(Context context) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);

        LocalReadCardMessage message = new LocalReadCardMessage();

        message.setErrorCode(ErrorCode.CommonErrors.ERROR_OK.code());

        BaseCardReader cardReader = AbstractTerminal.getInstance().getCardReader();

        try {
            // The reader must be enabled before magneticCardSwiped is polled; the finally block
            // undoes this with disable.
            cardReader.enable(context, true, true, true);
            // the async form clears the last form's result, which the loop below reads as this one's
            AbstractLogic.getInstance().showFormAsync(144, null);


            boolean isCardSwiped = false;
            while (!isCardSwiped) {
                if (cardReader.magneticCardSwiped()) {
                    isCardSwiped = true;
                    BaseCardReader.MagneticCardInfo info = new BaseCardReader.MagneticCardInfo();

                    cardReader.readMagneticCard(info);

                    String track1, track2, track3;

                    // Each track's bytes go through Utils.subArray with a zero byte before UTF-8
                    // decoding. Because new String never returns null, all three track variables
                    // reach getCurrentSetVars.
                    track1 = new String(Utils.subArray(info.getTrack1(), (byte) 0),
                            StandardCharsets.UTF_8);

                    track2 = new String(Utils.subArray(info.getTrack2(), (byte) 0),
                            StandardCharsets.UTF_8);

                    track3 = new String(Utils.subArray(info.getTrack3(), (byte) 0),
                            StandardCharsets.UTF_8);


                    // Existing variables are kept, and a null list is replaced so the tracks can
                    // still be added. For example, with vars [A] the result is [A, track1, track2,
                    // track3].
                    List<CommandAction.SetVar> setVars = getSetVars();
                    if (setVars == null) {
                        setVars = new ArrayList<>();
                    }

                    List<CommandAction.SetVar> currentSetVars = getCurrentSetVars(track1, track2, track3);

                    if (!currentSetVars.isEmpty()) {
                        setVars.addAll(currentSetVars);
                    }

                    setSetVars(setVars);
                } else {
                    FormResult result = AbstractLogic.getInstance().getResult();
                    // Only the cancel and timeout codes end the wait. A null result, a null code
                    // or any other code, OK included, keeps the loop polling.
                    if (result != null && result.getErrorCode() != null && (result.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code())
                            || result.getErrorCode().equals(ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code()))) {
                        message.setErrorCode(result.getErrorCode());
                        break;
                    }
                    Thread.sleep(100);
                }

            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with the error code still set to OK.
            e.printStackTrace();
        } catch (CardReaderException e) {
            e.printStackTrace();
            // A reader failure during enable, polling or reading replaces OK with the reader's own
            // code.
            message.setErrorCode(e.getErrorCode().code());
        } finally {
            try {
                // A disable failure is only printed, so it cannot replace the reply's error code
                // or stop the command state from being cleared.
                cardReader.disable();
            } catch (CardReaderException exception) {
                exception.printStackTrace();
            }
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        }

        return message;
    }

    /**
     * Builds one SetVar per non-null track, named track1 to track3 in that order. A null track is
     * left out rather than stored as an empty value.
     */
    private List<CommandAction.SetVar> getCurrentSetVars(String track1, String track2, String track3) {
        List<CommandAction.SetVar> setVars = new ArrayList<>();

        if (track1 != null) {
            CommandAction.SetVar var = new CommandAction.SetVar("track1", track1);
            setVars.add(var);
        }

        if (track2 != null) {
            CommandAction.SetVar var = new CommandAction.SetVar("track2", track2);
            setVars.add(var);
        }

        if (track3 != null) {
            CommandAction.SetVar var = new CommandAction.SetVar("track3", track3);
            setVars.add(var);
        }

        return setVars;
    }

    @Override
    public Command copy() {
        return new LocalReadCardCommand(this);
    }
}
