package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;

import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckPrinterReceiptTest {

    /** Receipt text format: CRLF lines, '!'/'&' bold, '#' large ('#' alone: a large empty line), empty lines and missing images skipped. */
    @Test
    public void linePrefixesSetBoldAndSize() throws Exception {
        SunmiPrinterService service = new SunmiPrinterService();
        new CheckPrinter(RuntimeEnvironment.getApplication(), service)
                .print(RuntimeEnvironment.getApplication(), "!TOTAL\r\n#42.00\r\n&Paid\r\nthanks\r\n#\r\n\r\n~missing.png");
        List<SunmiPrinterService.Item> items = service.getReceipts().get(0);
        assertEquals(5, items.size());
        String[] text = {"TOTAL\n", "42.00\n", "Paid\n", "thanks\n", "\n"};
        float[] size = {23, 40, 23, 23, 40};
        boolean[] bold = {true, false, true, false, false};
        for (int i = 0; i < 5; i++) {
            assertEquals(text[i], items.get(i).text);
            assertEquals(size[i], items.get(i).size, 0);
            assertEquals(bold[i], items.get(i).bold);
        }
    }
}
