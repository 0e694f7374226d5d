/*
 * Builds log events, tagged "HTTP", that describe one request or response of a native bridge call.
 * req and rsp check the log setting first; when logging is off, they return an event with an empty
 * message and enable set to false. The message is a multi-line block with a timestamp, the host
 * joined to the url by "/", and the payload; responses also show the HTTP and curl codes. req
 * opens with a "bgn" banner and rsp closes with an "end" banner, so a matching pair frames one
 * exchange.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.logger.ILogEvent;
import com.sdk.common.AppConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HTTPLogEvent implements ILogEvent {

    /**
     * Twenty spaces that indent the detail lines under each timestamped header.
     */
    static final String SP20 = "                    ";

    public static ILogEvent req(String host, String url, String data, Context context) {
        if (isNeedLogs(context)) {
            // host, url and data go in through %1$s, so a null value prints as "null" and does not
            // fail.
            return new HTTPLogEvent(FMT(SP20 + "\n")
                    + FMT("=== bgn ===============================================\n")
                    + FMT("%1$s REQUEST: ----> START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                    + FMT(SP20 + "Address: %1$s \n", host + "/" + url)
                    + FMT(SP20 + "%1$s \n", data)
                    + FMT(SP20 + "REQUEST: ----> END\n")
                    + FMT("-------------------------------------------------------\n"), true);
        } else {
            return new HTTPLogEvent("", false);
        }
    }

    public static ILogEvent rsp(String host, String url, RemoteResult data, Context context) {
        if (isNeedLogs(context)) {
            // data must not be null here, because its fields are read directly.
            return new HTTPLogEvent(
                    FMT("%1$s RESPONSE: <---- START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()))
                            + FMT(SP20 + "Address: %1$s \n", host + "/" + url)
                            + FMT(SP20 + "%1$s \n", data.responseBody)
                            + FMT(SP20 + "http code: %1$d; curl code: %2$d;\n", data.httpCode, data.errorCurlCode)
                            + FMT(SP20 + "RESPONSE: <---- END\n")
                            + FMT("=== end ===============================================\n"), true);
        } else {
            return new HTTPLogEvent("", false);
        }
    }

    String msg;
    boolean enable;

    private HTTPLogEvent(String msg, boolean enable) {
        this.msg = msg;
        this.enable = enable;
    }

    @Override
    public String tag() {
        return "HTTP";
    }

    @Override
    public String msg() {
        return msg;
    }

    @Override
    public boolean enable() {
        return this.enable;
    }

    /**
     * Lines without placeholders also pass through String.format, so a literal percent sign in one
     * of them would need to be doubled.
     */
    public static String FMT(String format, Object... args) {
        return String.format(format, args);
    }

    private static boolean isNeedLogs(Context context) {
        String enableLogs = AbstractTerminal.getInstance().getPreferences().getData(context, AppConstants.SETTING_LOG_ENABLE);

        // Logging is on by default: a missing or empty setting counts as enabled. Otherwise only a
        // case-insensitive "true" enables it, so a value such as "yes" turns it off.
        return enableLogs == null || enableLogs.isEmpty() || Boolean.parseBoolean(enableLogs);
    }

}
