/*
 * Signs outgoing JSON request bodies with a MAC and verifies the MAC on JSON responses, as an
 * OkHttp interceptor. intercept first rewrites the request through setRequestMac, sends it, then
 * hands the response to checkResponseMac, which reads a copy of the body, extracts its "body"
 * entries and checks each one. A check failure raises IncorrectMacException. Commands listed as
 * retrospective are not compared at once; their signed text and MAC go to
 * RetrospectiveCommandsStorage instead. The static mapNeedCheckMac carries CMD_ID to CMD pairs
 * from the last checked response to later requests, where it decides whether a body is left
 * unsigned; it is shared by every instance.
 */
package com.sdk.common.services;

import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.Translator;
import com.sdk.common.services.exception.IncorrectMacException;
import com.sdk.common.utils.MACUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class MacInterceptor implements Interceptor {
    private static final String TAG = MacInterceptor.class.getSimpleName();
    private static final String ZERO_MAC = "0000000000000000";
    /**
     * Bodies are held as TreeMaps, so keys always serialize in sorted order and the same map gives
     * the same text when signing and when checking. Disabling HTML escaping keeps characters such
     * as < or = as they are instead of unicode escapes.
     */
    private static final Gson gsonInstance = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<TreeMap<String, Object>>() {}.getType(), new TreeMapTypeAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .disableHtmlEscaping()
            .create();
    /**
     * Filled by saveNeedCheckMac, cleared at the start of every response check, and read by
     * needSetMac.
     */
    private static final Map<String, String> mapNeedCheckMac = new TreeMap<>();
    private static final List<String> excludedCommandsToVerifyMac = new ArrayList<>();
    private static final List<String> retrospectiveCommands       = new ArrayList<>();
    private static final List<String> excludedMessagesToSetMac    = new ArrayList<>();

    static {
        // Responses to these commands pass without a MAC check.
        excludedCommandsToVerifyMac.add("EXEC_FLOW");
        excludedCommandsToVerifyMac.add("END_TRX");
        excludedCommandsToVerifyMac.add("REINIT");
        // Responses to these commands have their MAC stored for later instead of compared now.
        retrospectiveCommands.add("LOAD_KEYS");
        retrospectiveCommands.add("SEND_CERT");
        retrospectiveCommands.add("LOAD_KLK");
        // A request whose CMD_ID answers one of these commands is sent without a MAC.
        excludedMessagesToSetMac.add("SEND_CERT");
        excludedMessagesToSetMac.add("LOAD_KLK");
    }

    /**
     * Expects the body to be a JSON array of objects. A body that does not parse as one, such as a
     * single object, is sent unchanged, as are an empty array and an empty body (which parses to
     * null).
     */
    private Request setRequestMac(Request request) throws IOException, CryptoDeviceException {
        RequestBody requestBody = request.body();
        if (requestBody != null) {
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            String currentJson = buffer.readUtf8();
            List<TreeMap<String, Object>> bodiesList;
            try {
                bodiesList = gsonInstance.fromJson(currentJson, new TypeToken<List<TreeMap<String, Object>>>(){}.getType());
            } catch (JsonSyntaxException ex) {
                return request;
            }

            if (bodiesList != null && !bodiesList.isEmpty()) {
                for (TreeMap<String, Object> body : bodiesList) {
                    setMac(body);
                }

                String newJson;
                try {
                    newJson = gsonInstance.toJson(bodiesList);
                } catch (JsonIOException ex){
                    Logger.instance().w(TAG, "Failed to call toJson function in setRequestMac");
                    return request;
                }
                // The new body keeps the original content type, and the rebuilt request always
                // uses POST.
                RequestBody body = RequestBody.create(request.body().contentType(), newJson);
                return request.newBuilder().post(body).build();
            }
        }
        return request;
    }

    /**
     * Changes the map in place, so the serialized list in setRequestMac picks up the new MAC.
     */
    private void setMac(TreeMap<String, Object> body) {
        if (needSetMac(body)) {
            // The MAC is calculated over the body with a zeroed MAC field
            body.put("MAC", ZERO_MAC);
            try {
                String json = gsonInstance.toJson(body);
                // The JSON signed here still holds the zero MAC, and the result then replaces it.
                body.put("MAC", MACUtils.calculateMAC(json));
            } catch (CryptoDeviceException ex) {
                Logger.instance().w(TAG, "Failed to calculate MAC. Set zeromac" + Log.getStackTraceString(ex));
                // The body still goes out, with a zero MAC and the crypto error code in ERR_CODE.
                body.put("MAC", ZERO_MAC);
                body.put("ERR_CODE", ex.getErrorCode().code());
            } catch (JsonIOException ex){
                // On this path the zero MAC put above stays in the body.
                Logger.instance().w(TAG, "Failed to call toJson function in setMac");
            }
        }
    }

    private void checkResponseMac(Response response) throws IOException, CryptoDeviceException {
        Buffer buffer = new Buffer();
        // GET responses keep the empty buffer and so are never checked.
        if (!response.request().method().equals("GET")) {
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                BufferedSource source = responseBody.source();
                // Buffers the whole body, and the clone is read instead of the source, so the
                // caller can still consume the response body afterwards.
                source.request(Long.MAX_VALUE);
                buffer = source.buffer().clone();
            }
        }
        // An empty body counts as valid.
        if (buffer.size() > 0 && !checkMac(buffer.readUtf8())) {
            throw new IncorrectMacException(
                ErrorCode.CommonErrors.ERROR_PROCESSING,
                Translator.getInstance().get("INCORRECT_MAC")
            );
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        try {
            // The request is signed before it is sent, and the response is checked only after it
            // arrives, which also refreshes mapNeedCheckMac for the next request.
            response = chain.proceed(setRequestMac(chain.request()));
            checkResponseMac(response);
        } catch (IncorrectMacException | IOException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            if (response != null) {
                // Closing the response on failure frees its connection, since the caller never
                // receives it.
                response.close();
            }
            throw ex;
        } catch (CryptoDeviceException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            if (response != null) {
                response.close();
            }
            // Crypto failures reach the caller as IncorrectMacException with the crypto error's
            // text.
            throw new IncorrectMacException(ErrorCode.CommonErrors.ERROR_PROCESSING, ex.toString());
        }
        return response;
    }

    /**
     * A response with no usable bodies passes. Bodies are checked in order and the first failure
     * returns false. A body's CMD_ID is recorded only after it passes, so after a failure the map
     * holds only the bodies before it.
     */
    private boolean checkMac(String jsonResponse) throws JsonIOException, CryptoDeviceException {
        List<TreeMap<String, Object>> bodyList = getBodies(jsonResponse);
        if (bodyList == null) {
            return true;
        }
        clearNeedCheckMac();
        for (int i = 0; i < bodyList.size(); i++) {
            if (bodyList.get(i) != null) {
                    if (!checkMac(bodyList.get(i))) {
                        return false;
                    }
                    saveNeedCheckMac(bodyList.get(i));
            }
        }
        return true;
    }

    private void clearNeedCheckMac(){
        mapNeedCheckMac.clear();
    }

    private void saveNeedCheckMac(TreeMap<String, Object> body) {
        String commandName = (String) body.get("CMD");
        // Expects CMD to be a String and DETAILS a JsonObject; any other type throws
        // ClassCastException. Pairs without both a CMD_ID and a CMD are not recorded.
        JsonObject details = (JsonObject) body.get("DETAILS");
        String commandId = null;
        if (details != null) {
            JsonElement cmdId = details.get("CMD_ID");
            commandId = cmdId != null ? cmdId.getAsString() : null;
        }
        if (commandId != null && commandName != null) {
            mapNeedCheckMac.put(commandId, commandName);
        }
    }

    /**
     * A body without a String CMD, or with an excluded command, passes. A missing or non-String
     * MAC fails. The body's own MAC is overwritten with the zero value before signing, matching
     * how setMac signs.
     */
    private boolean checkMac(TreeMap<String, Object> body) throws CryptoDeviceException {
        Object commandNameObject = body.get("CMD");
        if (!(commandNameObject instanceof String)) {
            return true;
        }
        String commandName = (String) commandNameObject;
        if (needCheckResponseMac(commandName)) {
            Object macObject = body.get("MAC");
            if (!(macObject instanceof String)) {
                return false;
            }
            String mac = (String) macObject;
            body.put("MAC", ZERO_MAC);
            try {
                String json = gsonInstance.toJson(body);
                if (isRetrospectiveCommand(commandName)) {
                    // Retrospective commands pass here; their JSON and received MAC are stored for
                    // a later check.
                    RetrospectiveCommandsStorage.addCommand(commandName, new CommandMac(json, mac));
                    return true;
                } else {
                    String calculatedMac = MACUtils.calculateMAC(json);
                    return mac.equals(calculatedMac);
                }
            } catch (JsonIOException ex) {
                Logger.instance().w(TAG, "Failed to call toJson function in checkMac");
                return false;
            }
        }
        return true;
    }

    private boolean isRetrospectiveCommand(String commandName) {
        for (int i = 0; i < retrospectiveCommands.size(); i++) {
            if (retrospectiveCommands.get(i).equals(commandName)) {
                return true;
            }
        }
        return false;
    }

    private boolean needCheckResponseMac(String commandName) {
        for (int i = 0; i < excludedCommandsToVerifyMac.size(); i++) {
            if (excludedCommandsToVerifyMac.get(i).equals(commandName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A body without a top-level CMD_ID is always signed. Otherwise the CMD_ID is looked up among
     * the last response's entries. For example, if that response carried DETAILS.CMD_ID "7" with
     * CMD "LOAD_KLK", a request with CMD_ID "7" gets no MAC, while an unknown id gives null and is
     * signed. A non-String CMD_ID throws ClassCastException.
     */
    private boolean needSetMac(TreeMap<String, Object> bodyMap) {
        Object commandIdObject = bodyMap.get("CMD_ID");
        if (commandIdObject == null) {
            return true;
        }
        String currentCommandId = (String) commandIdObject;
        String receivedCommand = mapNeedCheckMac.get(currentCommandId);
        for (String m : excludedMessagesToSetMac) {
            if (m.equals(receivedCommand)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the text is not JSON, is an empty object, or lacks a "body" key. A "body"
     * array gives one map per element, and a single object gives a one-element list.
     */
    private List<TreeMap<String, Object>> getBodies(String jsonResponse) {
        TreeMap<String, Object> map;
        try {
            map = gsonInstance.fromJson(jsonResponse,
                new TypeToken<TreeMap<String, Object>>(){}.getType());
        } catch (JsonSyntaxException ex) {
            Logger.instance().e(TAG,"Failed to parse json response from string" +
                    " while setting MAC");
            return null;
        }

        if (map == null || map.isEmpty()) {
            return null;
        }

        Object obj = map.get("body");
        try {
            if (obj instanceof JsonArray) {
                return gsonInstance.fromJson(obj.toString(),
                    new TypeToken<List<TreeMap<String, Object>>>(){}.getType());
            } else if (obj != null) {
                List<TreeMap<String, Object>> res = new ArrayList<>();
                res.add((TreeMap<String, Object>) gsonInstance.fromJson(obj.toString(),
                    new TypeToken<TreeMap<String, Object>>(){}.getType()));
                return res;
            }
        } catch (ClassCastException ex) {
            Logger.instance().e(TAG, "Failed to cast response body to " +
                    "TreeMap or to List<TreeMap>, get class type=" + obj.getClass());
            return null;
        }
        Logger.instance().e(TAG, "Failed to parse body");
        return null;
    }
}
