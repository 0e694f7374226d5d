/*
 * OkHttp interceptor that writes a short summary of every request and response to a daily log file
 * on external storage. For each call it builds the text in memory, passes the request on
 * unchanged, and measures the response body without consuming it. The text is appended to the file
 * in a finally block, so a summary is written even when the call throws, and logging failures
 * never affect the returned response.
 */
package com.sdk.common.services;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public final class CustomLoggingInterceptor implements Interceptor {
    public CustomLoggingInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // May be null when the folder or file cannot be set up. The write in the finally block
        // then throws, the empty catch drops it, and the exchange goes unlogged while the call
        // continues.
        BufferedWriter writer = createWriter();
        StringBuilder logBuilder = new StringBuilder();

        Response response;
        try {
            Request request = chain.request();
            // The request body is copied here only to report its size. A request without a body is
            // logged as 0 bytes.
            Buffer requestBuffer = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(requestBuffer);
            }

            logBuilder.append("=== SERVER EXCHANGE START ==============================\n");
            logBuilder.append(String.format("%1$s REQUEST: ----> START \n"
                    , new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            logBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            logBuilder.append(String.format("                    Method: %1$s \n", request.method()));
            logBuilder.append(String.format("                    Body: %1$d bytes \n", requestBuffer.size()));
            logBuilder.append("                    REQUEST: ----> END\n");
            logBuilder.append("-------------------------------------------------------\n");

            try {
                response = chain.proceed(request);
            } catch (final Exception e) {
                final StringWriter sw = new StringWriter();
                final PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                logBuilder.append(sw);
                throw e;
            }

            Buffer responseBuffer;
            // For non-GET requests the whole body is pulled into the source's buffer and cloned,
            // so its size can be read while downstream still gets the full body. GET responses are
            // not read and always log 0 bytes.
            if (!request.method().equals("GET")) {
                // buffer the whole body so its size can be logged without consuming it
                BufferedSource source = response.body().source();
                // Long.MAX_VALUE asks the source to buffer everything up to end of stream, so the
                // whole body is held in memory.
                source.request(Long.MAX_VALUE);
                responseBuffer = source.buffer().clone();
            } else {
                responseBuffer = new Buffer();
            }

            logBuilder.append(String.format("%1$s RESPONSE: <---- START \n"
                    , new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            logBuilder.append(String.format("                    Address: %1$s \n", request.url().toString()));
            logBuilder.append(String.format("                    Body: %1$d bytes \n", responseBuffer.size()));
            logBuilder.append(String.format("                    Http code: %1$d\n", response.code()));
            logBuilder.append("                    RESPONSE: <---- END\n");
            logBuilder.append("=== SERVER EXCHANGE END ================================\n");
        } finally {
            try {
                writer.write(logBuilder.toString());
                writer.flush();
                // The writer is opened fresh for every call and closed here.
                writer.close();
            } catch (Exception ex) {
            }
        }
        return response;
    }

    private BufferedWriter createWriter() {
        final File _final_log_file;
        final boolean _file_exist;
        try {

            // The file name orders month, day and year, while log lines use day, month and year
            // plus time.
            DateFormat format = new SimpleDateFormat("MM.dd.yyyy");
            // Logs go in a TORROVIK.POS folder at the top of external storage. The result of
            // mkdirs is not checked, so a failure only shows when the file cannot be opened.
            File _folder_for_log = new File(Environment.getExternalStorageDirectory(), "TORROVIK.POS");
            if (!_folder_for_log.exists())
                _folder_for_log.mkdirs();

            _final_log_file = new File(_folder_for_log, format.format(new Date()) + ".log");

            _file_exist = _final_log_file.exists();
        } catch (final Exception excError) {
            excError.printStackTrace();
            return null;
        }

        // Failures of createNewFile and setWritable are ignored. FileWriter below creates the file
        // itself if it can, and the catch returns null if it cannot.
        if (!_file_exist) {
            try {
                _final_log_file.createNewFile();
                _final_log_file.setWritable(true);
            } catch (final Exception ex) {
            }
        }

        try {
            // Append mode, so each call adds to the end of the current day's file rather than
            // replacing it.
            return new BufferedWriter(new FileWriter(_final_log_file, true));
        } catch (final Exception excError) {
            return null;
        }
    }
}
