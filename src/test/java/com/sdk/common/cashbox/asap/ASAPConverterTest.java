/*
 * Checks that ASAPConverter turns a cash-register protocol SaleRequest into the terminal's own
 * SaleRequest with the same amount, currency and token. The protocol class is written fully
 * qualified because both types are named SaleRequest.
 */
package com.sdk.common.cashbox.asap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.requests.SaleRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASAPConverterTest {

    @Test
    public void cashRegisterSaleBecomesTerminalSale() {
        Request request = new ASAPConverter().convertRequest(
                new com.torrovik.asap.protocol.request.SaleRequest(1250, 980, "token-1"));

        assertTrue(request instanceof SaleRequest);
        SaleRequest sale = (SaleRequest) request;
        assertEquals(Long.valueOf(1250), sale.getAmount());
        assertEquals(Integer.valueOf(980), sale.getCurrency());
        assertEquals("token-1", sale.getToken());
    }
}
