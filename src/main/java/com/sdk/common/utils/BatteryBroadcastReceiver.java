/*
 * Turns a battery-status broadcast into a charging flag and a whole-number percentage. Both values
 * go to the registered handler, or, when no handler is set, are shown in a short Toast.
 */
package com.sdk.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Toast;

public class BatteryBroadcastReceiver extends BroadcastReceiver {
    private BatteryHandler batteryHandler;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The percentage is level divided by scale, times 100, truncated: level 37 of scale 50
        // gives 74. A missing extra reads as -1, so when both extras are missing the result is
        // 100.
        int batteryPercentage = (int) (((float) level / (float) scale) * 100.0f);
        if (batteryHandler != null) {
            batteryHandler.handle(isCharging, batteryPercentage);
        } else {
            Toast.makeText(context.getApplicationContext(), "Is charging: " + String.valueOf(isCharging) + ", battery: " + String.valueOf(batteryPercentage) + "%", Toast.LENGTH_SHORT).show();
        }
    }

    public void setBatteryHandler(BatteryHandler _handler) {
        batteryHandler = _handler;
    }

    public interface BatteryHandler {
        void handle(boolean ischarging, int batteryPercentage);
    }
}
