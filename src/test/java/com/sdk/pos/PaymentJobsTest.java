package com.sdk.pos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sdk.pos.response.SaleResponse;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.client.HostDataExchanger;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.server.ASAPServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The payment jobs from the app's buttons, one after another in one run of the app (its
 * singletons live as long as the process): AriaPaymentActivity, ASAP over the SDK's in-process
 * transport into CashboxService, PaymentLogic's command loop against the Aria stand-in, and the
 * result the app reads back with parseResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private PaymentHarness harness;

    @After
    public void stop() throws Exception {
        if (harness != null) harness.stop();
    }

    /** A chip-and-PIN sale; returns its RRN, the transaction number that void and refund give. */
    private String sale() throws Exception {
        AriaPaymentActivity payment = harness.pay("Sale");
        harness.insertCard();
        harness.enterPin("1234");
        assertEquals("SaleResponse: success true, NO_ERROR", harness.resultOf(payment));
        SaleResponse sale = (SaleResponse) AriaPaymentSDK.getInstance().parseResponse(shadowOf(payment).getResultIntent());
        return sale.getRefNumber();
    }

    private String job(String button) throws Exception {
        return harness.resultOf(harness.pay(button));
    }

    @Test
    public void paymentJobsRunFromTheAppsButtons() throws Exception {
        harness = new PaymentHarness(null).start();
        // 5, 6: a sale and its void; the same void again is refused
        harness.type(2, sale());
        assertEquals("VoidResponse: success true, NO_ERROR", job("Void"));
        assertEquals("VoidResponse: success false, REFUSED_BY_TERMINAL", job("Void"));
        // 7: refund of a second sale
        harness.type(2, sale());
        assertEquals("RefundResponse: success true, NO_ERROR", job("Refund"));
        // 8-11
        assertEquals("BalanceResponse: success true, NO_ERROR", job("Balance"));
        assertEquals("ReconciliationResponse: success true, NO_ERROR", job("Reconciliation"));
        assertEquals("LogResponse: success true, NO_ERROR", job("Log"));
        assertEquals("ReportResponse: success true, NO_ERROR", job("Report"));
        // a card on the stop list is declined
        harness.stopListCard();
        AriaPaymentActivity payment = harness.pay("Sale");
        harness.insertCard();
        assertEquals("SaleResponse: success false, REFUSED_BY_TERMINAL", harness.resultOf(payment));
    }

    /** Job 14: the host data exchange relay: the terminal's host request goes to the cash register (GET), its answer comes back (SET). */
    @Test
    public void hostDataCrossesTheCashRegister() throws Exception {
        harness = new PaymentHarness(null).start();
        ASAPClient.getInstance().setHostDataExchanger(harness.context, new HostDataExchanger() {
            @Override
            public HostData exchange(HostData request) {
                return new HostData(request.getAddress(), request.getMethod(), "", ("answer to " + request.getDataAsString()).getBytes());
            }
        }, 200);
        HostData answer = ASAPServer.getInstance(harness.context).exchange(harness.context,
                new HostData("http://127.0.0.1/host", "POST", "", "ping".getBytes()));
        assertEquals("answer to ping", answer.getDataAsString());
        // the exchanger is taken away between two rounds of the client's exchange loop
        PaymentHarness.waitFor(() -> {
            try {
                ASAPClient.getInstance().setHostDataExchanger(harness.context, null, 200);
                return true;
            } catch (OtherRequestInProgressException e) {
                return false;
            }
        }, 10);
    }

    /** Job 14 when the terminal's host call fails: the cash register gets the error, not a 120 s timeout. */
    @Test
    public void hostDataFailureIsReportedToTheCashRegister() throws Exception {
        harness = new PaymentHarness(null).start();
        ASAPClient.getInstance().setHostDataExchanger(harness.context, new HostDataExchanger() {
            @Override
            public HostData exchange(HostData request) throws ASAPException {
                throw new ASAPException("host unreachable");
            }
        }, 200);
        HostData answer = ASAPServer.getInstance(harness.context).exchange(harness.context,
                new HostData("http://127.0.0.1/host", "POST", "", "ping".getBytes()));
        assertEquals(HostData.ERROR_EXCHANGE_DATA_NULL, answer.getError());
    }
}
