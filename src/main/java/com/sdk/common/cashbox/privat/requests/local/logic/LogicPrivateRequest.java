package com.sdk.common.cashbox.privat.requests.local.logic;

import com.sdk.common.cashbox.privat.IncorrectValueException;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.local.LocalPrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.Response;

import java.math.BigDecimal;

/*

  Внутренняя логика для касс , которые не могут работать в двух потоках одновременно

*/

public abstract class LogicPrivateRequest<T_PARAMS extends PrivateParams> extends LocalPrivateRequest<T_PARAMS> {
    /**
     * Builds the internal request that is passed to CashboxListener.execute.
     */
    protected abstract Request getAriaRequest(PrivateRequest privateRequest);

    /**
     * Turns the result of execute into the reply for the cashbox.
     */
    protected abstract PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest);


    /**
     * Local logic requests are handled one at a time.
     */
    @Override
    public boolean isOneAtTime() {
        return true;
    }

    //из копеек с 2 символами после запятой
    protected String getAmount(long amount) {
        return String.format("%d.%02d", amount / 100, amount % 100);
    }

    //из формата, понятного тысячным сумм, в формат копеек
    protected Long getAmount(String arg) throws IncorrectValueException {
        if (arg == null || arg.isEmpty())
            throw new IncorrectValueException("Поле amount не заполнено");

        try {
            // The comma is replaced because BigDecimal only accepts a dot as the decimal
            // separator.
            return new BigDecimal(arg.replace(",", ".")).movePointRight(2).longValue();
        } catch (NumberFormatException e) {
            throw new IncorrectValueException("Операція неможлива");
        }
    }
}
