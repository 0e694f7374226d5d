package com.sdk.pos;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    private PaymentHarness harness;

    @After
    public void stop() {
        if (harness != null) harness.stop();
    }

    @Test
    public void saleWithChipAndPinIsApproved() throws Exception {
        harness = new PaymentHarness(null).start();
        AriaPaymentActivity payment = harness.pay("Sale");
        harness.insertCard();
        harness.enterPin("1234");
        assertEquals("SaleResponse: success true, NO_ERROR", harness.resultOf(payment));
    }
}
