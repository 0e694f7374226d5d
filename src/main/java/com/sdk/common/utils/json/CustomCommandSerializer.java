/*
 * Turns command objects into JSON using the class registered for their command name. serialize
 * reads getCommand(), finds the class in a static table filled once at class load, and has a plain
 * Gson instance build the tree from that class's fields. Unknown names raise a RuntimeException
 * instead of producing partial JSON, and a null command gives null. The table duplicates the one
 * in CustomCommandDeserializer, so the two must be kept in step for a command to survive
 * serialization and deserialization.
 */
package com.sdk.common.utils.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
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

public class CustomCommandSerializer implements JsonSerializer<Command> {

    /**
     * Lookups use the value returned by getCommand(). A TreeMap with natural ordering throws
     * NullPointerException for a null key, so every command must carry a name. The map holds the
     * same 35 names and classes as the deserializer's table.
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
     * The declared type passed by Gson is ignored, and the class comes only from the command name.
     * For example, a command whose getCommand() returns "ENCRYPT" is written using
     * EncryptCommand's fields.
     */
    @Override
    public JsonElement serialize(Command command, Type type,
                                 JsonSerializationContext jsonSerializationContext) {

        // A null command yields null instead of failing on getCommand().
        if (command == null)
            return null;
        Class commandClass = commandClasses.get(command.getCommand());
        // A name missing from the table is a hard error, so a new command class must be registered
        // here before it can be sent.
        if (commandClass == null) {
            throw new RuntimeException("Unknown class: " + command.getCommand());
        }

        // This is a plain Gson without this serializer registered, so the nested call cannot come
        // back into serialize and loop. Fields typed as Command inside the command are therefore
        // not routed through this name lookup.
        Gson gson = new Gson();
        // Passing commandClass rather than Command makes Gson write the fields of the registered
        // class instead of only those Command declares.
        return gson.toJsonTree(command, commandClass); //adds correct fields
    }
}
