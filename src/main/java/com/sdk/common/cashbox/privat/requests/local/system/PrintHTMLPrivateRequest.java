/*
 * Prints an HTML receipt. After checking that the html parameter is non-empty, it converts the
 * markup with HTMLParser using the service context and sends the result to the terminal printer.
 * Success or failure is reported in a PrintHTMLPrivateResponse that carries only a responseCode.
 * Parse and print exceptions are caught and turned into an error reply instead of propagating.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.HTMLParser;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PrintHTMLPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PrintHTMLPrivateRequest extends SystemPrivateRequest<PrintHTMLPrivateRequest.PrintHTMLRequestParams> {

    public static class PrintHTMLRequestParams extends PrivateParams {

        /**
         * Read from the JSON key html and null until set; null and empty both count as missing.
         */
        @SerializedName("html")
        @Expose
        private String html = null;

        public String getHtml() {
            return html;
        }

        public void setHtml(String html) {
            this.html = html;
        }
    }

    @Override
    public boolean variablesFilled() {
        return getParams().getHtml() != null && !getParams().getHtml().isEmpty();
    }

    @Override
    public String getEmptyVariablesName() {
        // Returns html only when that single field is missing, else an empty string.
        if (getParams().getHtml() == null || getParams().getHtml().isEmpty()) {
           return "html";
        }
        return "";
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // Stays empty on success; every failure path sets it to 1000.
        String responseCode = "";
        String errorDescription;
        boolean error = false;

        if (!isError() && variablesFilled()) {
            // Set before the try so that a parse or IO exception, whose catch leaves the text
            // alone, still reports this description.
            errorDescription = "Неизвестная ошибка во время парса html";
            try {
                String strFormat = HTMLParser.parse(getParams().getHtml(), CashboxService.getContext());
                AbstractTerminal.getInstance().getPrinter().print(CashboxService.getContext(), strFormat);
                // Cleared only after print returns, so reaching this line means both parse and
                // print finished.
                errorDescription = "";
            } catch (PrintException e) {
                // The printer's numeric error code is put in brackets, so a code of 5 gives a text
                // ending in [5].
                errorDescription = String.format("Неизвестная ошибка во время печати чека [%d]", e.getErrorCode().getValue());
                error = true;
                responseCode = "1000";
            } catch (XmlPullParserException | IOException e) {
                error = true;
                responseCode = "1000";
            }
        } else {
            error = true;
            responseCode = "1000";
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        }
        PrintHTMLPrivateResponse.PrintHTMLResponseParams paramsResponse = PrintHTMLPrivateResponse.PrintHTMLResponseParams.newBuilder()
                .setResponseCode(responseCode)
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
