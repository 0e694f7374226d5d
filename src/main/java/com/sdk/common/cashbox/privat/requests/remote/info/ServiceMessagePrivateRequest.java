package com.sdk.common.cashbox.privat.requests.remote.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.MsgType;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;
import com.sdk.common.cashbox.requests.ListDataRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.entities.IdValueData;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service message asking for the merchant list or the card mask list; answers with the list as
 * id/value pairs beside the message type.
 */
public class ServiceMessagePrivateRequest extends RemotePrivateRequest<ServiceMessagePrivateRequest.ServiceMessageRequestParams> {

    public static class ServiceMessageRequestParams extends PrivateParams {
        @SerializedName("msgType")
        @Expose
        private MsgType msgType = null;

        public MsgType getMsgType() {
            return msgType;
        }
    }

    @Override
    public boolean variablesFilled() {
        return getParams() != null && getParams().getMsgType() != null;
    }

    @Override
    public String getEmptyVariablesName() {
        return variablesFilled() ? "" : "msgType";
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        return ListDataRequest.builder()
                .operationCode(getParams().getMsgType() == MsgType.GET_MERCHANT_LIST
                        ? ListDataRequest.GET_MERCHANT_LIST_KEY : ListDataRequest.GET_MASK_LIST_KEY)
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        Map<String, String> dictionary = new LinkedHashMap<>();
        dictionary.put(ServiceMessagePrivateResponse.MSG_TYPE_KEY, getParams().getMsgType().getValue());
        ListDataResponse response = (ListDataResponse) ariaResponse;
        if (response.getData() != null) {
            for (IdValueData data : response.getData()) {
                dictionary.put(data.getId(), data.getValue());
            }
        }
        return buildResponse(ariaResponse, ServiceMessagePrivateResponse.ServiceMessageResponseParams.newBuilder()
                .setParams(dictionary)
                .build());
    }
}
