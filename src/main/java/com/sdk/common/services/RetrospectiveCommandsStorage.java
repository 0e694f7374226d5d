/*
 * Holds one process-wide static map from a MAC string to a CommandMac. Adding an existing MAC
 * replaces its entry, and getCommands returns the live map itself.
 */
package com.sdk.common.services;

import java.util.HashMap;
import java.util.Map;

public class RetrospectiveCommandsStorage {
    private static final Map<String, CommandMac> commands = new HashMap<>();

    public static void addCommand(String mac, CommandMac commandResponse){
        commands.put(mac,commandResponse);
    }

    public static Map<String, CommandMac> getCommands(){
        return commands;
    }

    public static void clear() {
        commands.clear();
    }
}
