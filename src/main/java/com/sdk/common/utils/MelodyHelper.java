/*
 * Plays a sound for a name. The codes "0" and "100" go straight to the terminal buzzer, other
 * names are played from the matching file under "conffiles", and a name with no file is read as a
 * numeric buzzer code.
 */
package com.sdk.common.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

import java.io.File;

public class MelodyHelper {
    private static final String TAG = MelodyHelper.class.getName();
    /**
     * Plays the given melody, or a buzzer beep for numeric codes
     *
     * @param name    - name of file with melody
     * @param context - Android context
     */
    public static void onPlay(String name, Context context) {
        // These codes are checked before the file lookup, so a file named "0" or "100" is never
        // played; name must not be null.
        if (name.equals("0")) {
            AbstractTerminal.getInstance().getBuzzer().beepSuccess();
            return;
        } else if (name.equals("100")) {
            AbstractTerminal.getInstance().getBuzzer().beepError();
            return;
        }
        File file = FilesUtils.getFile(context, "conffiles", name);//Get audio file
        if (file != null) {
            // MediaPlayer.create returns null when the media cannot be prepared, and then nothing
            // plays.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
            if (mediaPlayer != null) mediaPlayer.start();
        } else {
            try {
                // Codes below 100, including negatives, beep success; 100 to 199 beep error; 200
                // or above make no sound. For example, "150" with no file gives beepError, and a
                // non-numeric name is only logged.
                int buzzer = Integer.parseInt(name);
                if (buzzer < 100) AbstractTerminal.getInstance().getBuzzer().beepSuccess();
                else if (buzzer < 200) AbstractTerminal.getInstance().getBuzzer().beepError();
            } catch (NumberFormatException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
