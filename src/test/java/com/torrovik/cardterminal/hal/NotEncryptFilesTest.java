package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class NotEncryptFilesTest {

    /** The copy and encrypt code compares file names: both kinds of path give their name, once. */
    @Test
    public void listGivesFileNamesOfBothKinds() {
        AbstractTerminal.NotEncryptFilesList list = new AbstractTerminal.NotEncryptFilesList();
        list.setRelativePathArray(new String[]{"layouts.apk", "fonts/arial.ttf"});
        list.setAbsolutePathArray(new String[]{"/data/data/x/files/conffiles/layouts.apk", "/sdcard/logo.png"});
        assertEquals(Arrays.asList("layouts.apk", "arial.ttf", "logo.png"), AbstractTerminal.getNotEncryptFiles(list));
        assertTrue(AbstractTerminal.getNotEncryptFiles(null).isEmpty());
    }
}
