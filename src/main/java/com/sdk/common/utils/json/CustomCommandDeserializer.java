/*
 * Maps incoming command JSON to concrete command classes: deserialize reads the "CMD" string and
 * looks it up in a static name-to-class table filled once when the class loads. A fresh Gson
 * instance then binds the whole element to that class. Every instance shares the table and only
 * reads it after static initialization. Unknown names and binding failures both come back as null,
 * the latter after logging the stack trace, so callers must check for null.
 */
package com.sdk.common.utils.json;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sdk.common.messages.aria.commands.BeginEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.BeginOfflineTrxCommand;
import com.sdk.common.messages.aria.commands.CheckBinRangeCommand;
import com.sdk.common.messages.aria.commands.CheckFilesCommand;
import com.sdk.common.messages.aria.commands.CheckStopListCommand;
import com.sdk.common.messages.aria.commands.CompleteEmvTransactionCommand;
import com.sdk.common.messages.aria.commands.ConfigureCommand;
import com.sdk.common.messages.aria.commands.DecryptCommand;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EncryptCommand;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.EnterPinCommand;
import com.sdk.common.messages.aria.commands.ExecFlowCommand;
import com.sdk.common.messages.aria.commands.ExecFormCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.IdleCommand;
import com.sdk.common.messages.aria.commands.LoadKLKCommand;
import com.sdk.common.messages.aria.commands.LoadKeysCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.commands.LogSaveTrxCommand;
import com.sdk.common.messages.aria.commands.LogSearchCommand;
import com.sdk.common.messages.aria.commands.NoOpCommand;
import com.sdk.common.messages.aria.commands.PrintCommand;
import com.sdk.common.messages.aria.commands.PrintOfflineLogCommand;
import com.sdk.common.messages.aria.commands.ReadCardCommand;
import com.sdk.common.messages.aria.commands.ReinitCommand;
import com.sdk.common.messages.aria.commands.ResetOfflineLogCommand;
import com.sdk.common.messages.aria.commands.ScanCodeCommand;
import com.sdk.common.messages.aria.commands.SendCertCommand;
import com.sdk.common.messages.aria.commands.SetClockCommand;
import com.sdk.common.messages.aria.commands.SetRcptCounterCommand;
import com.sdk.common.messages.aria.commands.UpdateSWCommand;
import com.sdk.common.messages.aria.commands.UpdateStopListsCommand;
import com.sdk.common.messages.aria.commands.UploadOfflineLogCommand;
import com.sdk.common.messages.aria.commands.UploadOfflineTrxCommand;
import com.sdk.common.messages.aria.common.Command;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class CustomCommandDeserializer implements JsonDeserializer<Command> {

    private static final String TAG = CustomCommandDeserializer.class.getCanonicalName();

    /**
     * Keys are the exact, case-sensitive CMD values, and the TreeMap finds them by string
     * comparison. Any command subclass that can arrive must be added here, or deserialize returns
     * null for it. CustomCommandSerializer keeps its own copy of the same 35 names and throws for
     * names it lacks, so a new command needs an entry in both tables.
     */
    private static Map<String, Class> commandClasses = new TreeMap<String, Class>();

    static {

        commandClasses.put("LOAD_KEYS", LoadKeysCommand.class);
        commandClasses.put("EXEC_FORM", ExecFormCommand.class);
        commandClasses.put("READ_CARD", ReadCardCommand.class);
        commandClasses.put("CHECK_FILES", CheckFilesCommand.class);
        commandClasses.put("REINIT", ReinitCommand.class);
        commandClasses.put("BEGIN_EMV_TRX", BeginEmvTransactionCommand.class);
        commandClasses.put("END_TRX", EndTrxCommand.class);
        commandClasses.put("PRINT", PrintCommand.class);
        commandClasses.put("CONFIGURE", ConfigureCommand.class);
        commandClasses.put("COMPLETE_EMV_TRX", CompleteEmvTransactionCommand.class);
        commandClasses.put("LOAD_KLK", LoadKLKCommand.class);
        commandClasses.put("SEND_CERT", SendCertCommand.class);
        commandClasses.put("SET_CLOCK", SetClockCommand.class);
        commandClasses.put("ENTER_PIN", EnterPinCommand.class);
        // The key is UPGRADE_SW while the class is UpdateSWCommand; only the key has to match the
        // incoming CMD value.
        commandClasses.put("UPGRADE_SW", UpdateSWCommand.class);
        commandClasses.put("IDLE", IdleCommand.class);
        commandClasses.put("EXEC_FLOW", ExecFlowCommand.class);
        commandClasses.put("CHECK_BIN_RANGE", CheckBinRangeCommand.class);
        commandClasses.put("BEGIN_OFFLINE_TRX", BeginOfflineTrxCommand.class);
        commandClasses.put("LOG_SAVE_TRX", LogSaveTrxCommand.class);
        commandClasses.put("LOG_SEARCH", LogSearchCommand.class);
        commandClasses.put("FINISH", FinishCommand.class);
        commandClasses.put("UPLOAD_OFFLINE_LOG", UploadOfflineLogCommand.class);
        commandClasses.put("UPLOAD_OFFLINE_TRX", UploadOfflineTrxCommand.class);
        commandClasses.put("RESET_OFFLINE_LOG", ResetOfflineLogCommand.class);
        commandClasses.put("PRINT_OFFLINE_LOG", PrintOfflineLogCommand.class);
        commandClasses.put("SET_RCPT_COUNTER", SetRcptCounterCommand.class);
        commandClasses.put("ECR_RESULT", EcrResultCommand.class);
        commandClasses.put("NO_OP", NoOpCommand.class);
        commandClasses.put("ENCRYPT", EncryptCommand.class);
        commandClasses.put("DECRYPT", DecryptCommand.class);
        commandClasses.put("UPDATE_STOPLISTS", UpdateStopListsCommand.class);
        commandClasses.put("CHECK_STOPLIST", CheckStopListCommand.class);
        commandClasses.put("LOCAL_READ_CARD", LocalReadCardCommand.class);
        commandClasses.put("SCAN_CODE", ScanCodeCommand.class);

    }

    /**
     * The type argument is ignored, and the concrete class comes only from CMD. For example,
     * {"CMD":"PRINT",...} resolves to PrintCommand and is bound using PrintCommand's fields.
     */
    @Override
    public Command deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext
        context) throws JsonParseException {

        // The input must be a JSON object with a string CMD member. Non-object input or a missing
        // CMD throws here, before the try block, so that exception reaches the caller instead of
        // being logged.
        String commandName = jsonElement.getAsJsonObject().get("CMD").getAsString();
        Class commandClass = commandClasses.get(commandName);
        // An unrecognized name yields null rather than an exception.
        if (commandClass == null)
            return null;
        try {
            // Registering this deserializer for Command.class lets fields declared as Command
            // inside the concrete class be dispatched by their own CMD as well. The top-level call
            // targets the concrete subclass, and registerTypeAdapter matches only the exact type
            // Command, so this call does not re-enter deserialize on the same element.
            Gson gson = new GsonBuilder().registerTypeAdapter(Command.class, new
                CustomCommandDeserializer()).create();
            Command command = (Command) gson.fromJson(jsonElement, commandClass);
            return command;
        }
        catch (Exception ex) {
            // Any binding failure, such as a value whose type does not match a field, is logged
            // with its full stack trace and turned into the null returned below.
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

}
