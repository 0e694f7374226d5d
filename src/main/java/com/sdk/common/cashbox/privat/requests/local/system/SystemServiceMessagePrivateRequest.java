/*
 * Answers system service messages by msgType. It checks that a type was given, then fills a string
 * map whose msgType entry tells what the reply is, adding type-specific entries such as vendor and
 * model, or the last status code or its description. The INTERRUPT type also has side effects: it
 * stores a timeout result in the AbstractLogic singleton and cancels the terminal crypto device.
 * The map is wrapped in a ServiceMessagePrivateResponse and a PrivateResponse and returned as
 * bytes.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CashboxService;
import com.sdk.common.LastStatMessageCode;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.SystemMsgType;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;
import com.sdk.common.ui.FormResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SystemServiceMessagePrivateRequest extends SystemPrivateRequest<SystemServiceMessagePrivateRequest.SystemServiceMessageRequestParams> {

    public static class SystemServiceMessageRequestParams extends PrivateParams {

        /**
         * Deserialized from the JSON key msgType into the SystemMsgType enum through the
         * getMshType and setMshType accessors.
         */
        @SerializedName("msgType")
        @Expose
        private SystemMsgType systemMsgType = null;

        public SystemMsgType getMshType() {
            return systemMsgType;
        }

        public void setMshType(SystemMsgType mshType) {
            systemMsgType = mshType;
        }
    }

    public static final String SYSTEM_KEY = "SYSTEM_";
    /**
     * Serves both as the name reported for a missing field and as the map key that carries the
     * reply type.
     */
    public static final String MSG_TYPE_KEY = "msgType";
    public static final String PARAMS_KEY = "params";

    @Override
    public boolean variablesFilled() {
        return getParams().getMshType() != null;
    }

    @Override
    public String getEmptyVariablesName() {
        // Always msgType because it is the only required field; in this class it is reached only
        // when variablesFilled() is false.
        return MSG_TYPE_KEY;
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // Stays empty on failure, so an error reply carries no map entries.
        Map<String, String> params = new HashMap<>();
        boolean error;
        String errorDescription = "";
        if (isError() || !variablesFilled()) {
            error = true;
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        } else {
            error = false;
            // Several cases answer with a different enum value than the request: DEBUG replies
            // DEBUG_ON and INTERRUPT replies INTERRUPT_TRANSMITTED. A type with no case here
            // leaves the map empty while error stays false.
            switch (getParams().getMshType()) {
                case IDENTIFY:
                    params.put(MSG_TYPE_KEY, SystemMsgType.IDENTIFY.getValue());
                    params.put("vendor", AbstractTerminal.getInstance().getVendor());
                    params.put("result", "true");
                    params.put("model", AbstractTerminal.getInstance().getModel());
                    break;
                case DEBUG:
                    params.put(MSG_TYPE_KEY, SystemMsgType.DEBUG_ON.getValue());
                    break;
                case INTERRUPT:
                    params.put(MSG_TYPE_KEY, SystemMsgType.INTERRUPT_TRANSMITTED.getValue());
                    // Side effects happen only for this type: the logic result becomes a
                    // user-timeout error first, and the crypto device is cancelled after that.
                    AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_TIMEOUT.code()));
                    AbstractTerminal.getInstance().getCryptoDevice().cancel();
                    break;
                case DEVICE_BUSY:
                    params.put(MSG_TYPE_KEY, SystemMsgType.DEVICE_BUSY.getValue());
                    break;
                case GET_LAST_RESULT:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_RESULT.getValue());
                    // LastResult is always reported as 0, whatever happened before.
                    params.put("LastResult", "0");
                    break;
                case GET_LAST_STAT_MEG_CODE:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_STAT_MEG_CODE.getValue());
                    // Reads the current state held by LastStatMessageCode and sends its numeric
                    // value as a decimal string.
                    int code = LastStatMessageCode.getCurrentState().getValue();
                    params.put("LastStatMsgCode", String.valueOf(code));
                    break;
                case GET_LAST_STAT_MEG_DESCRIPTION:
                    params.put(MSG_TYPE_KEY, SystemMsgType.GET_LAST_STAT_MEG_DESCRIPTION.getValue());
                    String description = LastStatMessageCode.MessageCode.stringFromIntValue(LastStatMessageCode.getCurrentState().getValue());
                    // If no description matches the current code, this throws NullPointerException
                    // and handleRequest exits without producing a reply.
                    Objects.requireNonNull(description);
                    params.put("LastStatMsgDescription", description);
                    break;
            }
        }

        ServiceMessagePrivateResponse.ServiceMessageResponseParams paramsResponse = ServiceMessagePrivateResponse.ServiceMessageResponseParams.newBuilder()
                .setParams(params)
                .build();

        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(paramsResponse)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(error)
                .setErrorDescription(errorDescription)
                .build();
            return PrivateBytesUtil.getBytesFromPrivateResponse(response);
    }
}
