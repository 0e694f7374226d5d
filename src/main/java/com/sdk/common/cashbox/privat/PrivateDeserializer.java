/*
 * Chooses the concrete PrivateRequest class for a JSON request from its method field and lets Gson
 * fill it. A static table maps method names to classes, with several names sharing one class. A
 * ServiceMessage whose params.msgType is not one of the two MsgType values is routed to a separate
 * system class through a synthetic key. An unknown method and any failure while filling the object
 * both give null, which callers must handle.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.logic.ReadCardBankPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.CheckConnectionPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.GetTerminalInfoPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PingDevicePrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.PrintHTMLPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.ServiceGenericPrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.system.SystemServiceMessagePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.ServiceMessagePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.info.VerifyCopyPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.GetBalancePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.WithdrawalPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.PurchasePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServiceInstantPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.purchase.ServicePbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.RefundPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServicePartlyRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIActPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbIPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.refund.ServiceRefPbPperiodPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.AuditPrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.VerifyPrivateRequest;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.TreeMap;

public class PrivateDeserializer implements JsonDeserializer<PrivateRequest> {

    /**
     * Filled once in the static block and only read afterwards. Keys are case-sensitive, so
     * purchase does not match Purchase.
     */
    private static Map<String, Class> map = new TreeMap<>();

    static {
        map.put("CheckConnection", CheckConnectionPrivateRequest.class);
        map.put("GetBalance", GetBalancePrivateRequest.class);
        map.put("GetTerminalInfo", GetTerminalInfoPrivateRequest.class);
        map.put("PingDevice", PingDevicePrivateRequest.class);
        map.put("Purchase", PurchasePrivateRequest.class);
        map.put("Refund", RefundPrivateRequest.class);
        map.put("ServiceGeneric", ServiceGenericPrivateRequest.class);
        // Synthetic key that deserialize builds for system service messages; a method value of
        // exactly this text would also match it.
        map.put("SYSTEM_" + "ServiceMessage", SystemServiceMessagePrivateRequest.class);
        map.put("ServiceMessage", ServiceMessagePrivateRequest.class);
        map.put("Verify", VerifyPrivateRequest.class);
        map.put("Withdrawal", WithdrawalPrivateRequest.class);
        // Both withdrawal names decode to the same class, as do the two card-reading names below.
        map.put("WithdrawalPartly", WithdrawalPrivateRequest.class);
        map.put("PrintHTML", PrintHTMLPrivateRequest.class);
        map.put("VerifyCopy", VerifyCopyPrivateRequest.class);
        map.put("ReadCardBank", ReadCardBankPrivateRequest.class);
        map.put("ReadCardDiscount", ReadCardBankPrivateRequest.class);

        // These service entries use the class name itself as the method value.
        map.put("ServicePbPPrivateRequest", ServicePbPPrivateRequest.class);
        map.put("ServicePbPperiodPrivateRequest", ServicePbPperiodPrivateRequest.class);
        map.put("ServicePbIActPrivateRequest", ServicePbIActPrivateRequest.class);
        map.put("ServiceInstantPbIPrivateRequest", ServiceInstantPbIPrivateRequest.class);
        map.put("ServiceRefPbIActPrivateRequest", ServiceRefPbIActPrivateRequest.class);
        map.put("ServicePartlyRefPbPPrivateRequest", ServicePartlyRefPbPPrivateRequest.class);
        map.put("ServicePartlyRefPbPperiodPrivateRequest", ServicePartlyRefPbPperiodPrivateRequest.class);
        map.put("ServicePartlyRefPbIPrivateRequest", ServicePartlyRefPbIPrivateRequest.class);
        map.put("ServiceRefPbPPrivateRequest", ServiceRefPbPPrivateRequest.class);
        map.put("ServiceRefPbPperiodPrivateRequest", ServiceRefPbPperiodPrivateRequest.class);
        map.put("ServiceRefPbIPrivateRequest", ServiceRefPbIPrivateRequest.class);
        map.put("Audit", AuditPrivateRequest.class);

    }

    @Override
    public PrivateRequest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The request must be a JSON object with a method field. If the field is absent, get
        // returns null and getAsString throws NullPointerException.
        String method = json.getAsJsonObject().get("method").getAsString();

        // Example: method ServiceMessage with msgType getMaskList keeps the key ServiceMessage,
        // while any other msgType turns the key into SYSTEM_ServiceMessage.
        if (method != null && method.equals("ServiceMessage") && isSystem(json)) {
            method = "SYSTEM_" + method;
        }

        // An unknown method returns null rather than failing, and PrivateCashbox then returns no
        // reply.
        Class aClass = map.get(method);
        if (aClass == null) {
            return null;
        }

        try {
            // A fresh Gson is built without the @Expose filter, so every field of the chosen class
            // is read. The adapter is registered for the exact PrivateRequest type only, so
            // decoding the concrete subclass does not call back into this method. Any exception is
            // swallowed and null is returned.
            return (PrivateRequest) new GsonBuilder()
                    .registerTypeAdapter(PrivateRequest.class, new PrivateDeserializer())
                    .create()
                    .fromJson(json, aClass);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Requires params.msgType as a string; a ServiceMessage without it throws. Returns true for
     * every msgType other than getMerchantList and getMaskList, compared case-sensitively.
     */
    private boolean isSystem(JsonElement json) {
        String msgType = json.getAsJsonObject().get("params")
                .getAsJsonObject().get("msgType").getAsString();

        return !msgType.equals(MsgType.GET_MERCHANT_LIST.getValue()) &&
                !msgType.equals(MsgType.GET_MASK_LIST.getValue());
    }


}
