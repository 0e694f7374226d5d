/*
 * A bound service whose binder reports whether Magisk traces are present. isMagiskPresent reads
 * this process's own mount table from /proc/<pid>/mounts and counts substring hits against a fixed
 * list of path fragments. It answers true on two or more hits and false on none, and on exactly
 * one it defers to NativeMagiskDetector. onBind runs the native initialize before returning the
 * binder, so native checks made through the binder come after that call.
 */
package com.torrovik.emulator.hal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.torrovik.utils.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class IsolatedService extends Service {


    private static final String TAG = "DetectMagisk";
    /**
     * Each entry is matched as a plain substring anywhere in a mount line, and every line is
     * tested against every entry.
     */
    private String[] blackListedMountPaths = new String[] { "/sbin/.magisk/", "/sbin/.core/mirror", "/sbin/.core/img", "/sbin/.core/db-0/magisk.db"};

    // Binder given to clients
    private final IIsolatedService.Stub mBinder = new IIsolatedService.Stub() {
        @Override
        public boolean isMagiskPresent() {
            // Stays false when the mounts file cannot be read, since the catch below only logs.
            boolean result = false;

            Logger.instance().d(TAG, "isMagiskPresent start");


            int pid = android.os.Process.myPid();
            String path = String.format("/proc/%d/mounts", pid);
            File file = new File(path);

            try {
                FileInputStream is = new FileInputStream(file);

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                int count = 0;
                String line;
                while ((line = br.readLine()) != null) {
                    Logger.instance().d(TAG, line);

                    for (String item : blackListedMountPaths) {
                        if (line.contains(item)) {
                            Logger.instance().d(TAG, "count++" + line );
                            // Counts line-and-fragment pairs, so one line holding two fragments
                            // adds 2 and on its own reaches the true branch.
                            count++;
                        }
                    }
                }
                br.close();
                is.close();

                // Two or more matches count as Magisk; a single match is left to the native
                // detector.
                if (count > 1){
                    Logger.instance().d(TAG, "true");

                    result = true;
                } else if (count > 0) {
                    Logger.instance().d(TAG, "need native");

                    NativeMagiskDetector magiskDetector = new NativeMagiskDetector();
                    result = magiskDetector.detectMagisk();
                }

            } catch (IOException e) {
                Logger.instance().d(TAG, e.toString());

                e.printStackTrace();
            }
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        NativeMagiskDetector magiskDetector = new NativeMagiskDetector();
        magiskDetector.initialize();
        return mBinder;
    }
}
