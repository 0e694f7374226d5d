/*
 * Checks that the AIDs LoadParamManage writes decide which application the EMV kernel offers for
 * an inserted contact card, and that deleting that AID takes the application away again.
 */
package com.tormerix.utils;

import static org.junit.Assert.assertEquals;

import com.pos.sdk.cardreader.EmvCard;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the EMV parameters loaded by LoadParamManage are the ones the kernel selects a card with. */
@RunWith(RobolectricTestRunner.class)
public class LoadParamManageTest {
    @Test
    public void loadedAidsSelectTheCardAndDeletedOnesNoLonger() {
        LoadParamManage params = LoadParamManage.getInstance();
        PosEmvCoreManager emv = PosEmvCoreManager.getDefault();
        // Starting from no parameters means the single ready application below can only come from
        // writeAid.
        params.DeleteAllTerParamFile();
        params.writeAid();
        PosCardReaderManager.insertIccCard(new EmvCard("A000000333010101", "PBOC DEBIT",
                "5A0862220212345678905F24032512315F340101", "1234", "00112233445566778899AABBCCDDEEFF", 0));
        assertEquals(0, emv.EmvCreateAppList(0));
        PosEmvAppList[] apps = emv.EmvGetReadyAppList();
        assertEquals(1, apps.length);
        assertEquals("PBOC DEBIT", emv.EmvGetAppName(0));
        params.DeleteAid("A000000333010101");
        // With the card's own AID deleted nothing matches, so building the list now gives
        // EMV_NO_APP.
        assertEquals(PosEmvCoreManager.EMV_NO_APP, emv.EmvCreateAppList(0));
        // Takes the card out again, leaving the reader empty after the test.
        PosCardReaderManager.insertIccCard(null);
    }
}
