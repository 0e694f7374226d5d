/*
 * Drives the payment app end to end against the AriaServer from stubs.aria: commands are queued on
 * the server and the replies the terminal sends back are asserted on. Plain batches go through
 * run, which starts a PaymentHarness and polls until enough replies arrive; flow-only commands are
 * built by step and wrapped by flow into one EXEC_FLOW, whose end reply reports the last step and
 * its variables. Card commands are queued through onPaymentScreen so that they ride on a balance
 * request, get card, PIN or scanner input from the harness, and have their replies read once that
 * payment screen has finished. The @After method stops any harness a test made, so every test
 * starts its own terminal and server.
 */
package com.sdk.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.sdk.common.AbstractLogic;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;
import com.torrovik.cardterminal.ui.controls.CustomQrScanner;
import com.torrovik.common.utils.FilesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

import stubs.aria.AriaServer;

/**
 * The Aria server's commands (jobs 16-21), queued on the stand-in before the terminal starts.
 * Commands that only run inside a flow (their replies carry no CMD_ID) go as steps of EXEC_FLOW,
 * each step keeping its reply's ERR_CODE in a FIN_ variable that the flow's end sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class AriaCommandsTest {

    /**
     * Full PAN of the test card: cardChecks puts its SHA-256 on the VISA stop list and checks it
     * against BIN ranges, and swipeAndPin swipes it.
     */
    private static final String PAN = "4761739001010119";
    private PaymentHarness harness;

    @After
    public void stop() throws Exception {
        // harness stays null when a test fails before creating one.
        if (harness != null) harness.stop();
    }

    /** Queues the commands ('-quoted JSON), starts the terminal and waits for n replies. */
    private JsonArray run(Path files, String commands, int n) throws Exception {
        // A harness that a test has already made, for example to seed the server first, is reused;
        // files is used only when run creates the harness itself.
        if (harness == null) harness = new PaymentHarness(files);
        // Single quotes become double quotes so that the server gets standard JSON, which is why
        // no command value here may contain an apostrophe.
        harness.aria.queue(JsonParser.parseString(commands.replace('\'', '"')));
        harness.start();
        // Waits up to 60 seconds for at least n replies; more may have arrived by the time they
        // are read again, and all of them are returned.
        PaymentHarness.waitFor(() -> JsonParser.parseString(harness.aria.replies()).getAsJsonArray().size() >= n, 60);
        return JsonParser.parseString(harness.aria.replies()).getAsJsonArray();
    }

    /** Each reply as CMD=ERR_CODE, in order. */
    private static String codes(JsonArray replies) {
        StringBuilder s = new StringBuilder();
        for (JsonElement r : replies) {
            JsonObject o = r.getAsJsonObject();
            // Every reply must carry CMD and ERR_CODE, because a missing one makes get return null
            // and the call throws.
            s.append(s.length() == 0 ? "" : " ").append(o.get("CMD").getAsString()).append('=').append(o.get("ERR_CODE").getAsString());
        }
        return s.toString();
    }

    /** Runs the steps as a flow; returns its end: the last step and the variables, "STEP VAR=VALUE ...". */
    private String flow(String... steps) throws Exception {
        // The whole flow is one command, so the single reply awaited is the flow's end.
        JsonObject end = run(null, "{'CMD':'EXEC_FLOW','DETAILS':{'FLOW_ID':'F','FLOW_HASH':'H','STEPS':[" + String.join(",", steps) + "]}}", 1)
                .get(0).getAsJsonObject();
        StringBuilder s = new StringBuilder(end.get("STEP_ID").getAsString());
        // Variables are appended in the order the end reply lists them, so the expected strings
        // follow that order and not the order of the steps.
        for (JsonElement v : end.getAsJsonArray("VARIABLES")) {
            s.append(' ').append(v.getAsJsonObject().get("VAR").getAsString()).append('=').append(v.getAsJsonObject().get("VALUE").getAsString());
        }
        return s.toString();
    }

    /** A flow step going to next, keeping its reply's error code in var (if any). */
    private static String step(String id, String cmd, String details, String var, String next) {
        // Example: step("S", "CHECK_STOPLIST", d, "FIN_SL", "IN") gives
        // {'CMD':'CHECK_STOPLIST','STEP_ID':'S','DETAILS':d,'ACTIONS':[{'GOTO':'IN','SET_VARS':[{'VAR':'FIN_SL','VALUE':'%ERR_CODE%'}]}]},
        // and with var null the SET_VARS part is left out.
        return "{'CMD':'" + cmd + "','STEP_ID':'" + id + "','DETAILS':" + details + ",'ACTIONS':[{'GOTO':'" + next + "'"
                + (var == null ? "" : ",'SET_VARS':[{'VAR':'" + var + "','VALUE':'%ERR_CODE%'}]") + "}]}";
    }

    private static String sha256(String pan) throws Exception {
        // Upper- or lower-case form aside, this is the same hex digest that the stop list is
        // seeded with, computed from the PAN's default-charset bytes.
        return AriaServer.hexStr(MessageDigest.getInstance("SHA-256").digest(pan.getBytes()));
    }

    /** Job 16: the card's PAN checked against the server's stop list and against BIN ranges (in: 0, also at 19 digits; out: 52001). */
    @Test
    public void cardChecks() throws Exception {
        // PAN 4761739001010119 lies between the 16-digit bounds and 9500000000000000000 between
        // the 19-digit ones; 5100000000000000 is above the 16-digit high bound, which is the 52001
        // case.
        String ranges = "'RANGES':[{'LENGTH':'16','RANGE_LOW':'4761730000000000','RANGE_HIGH':'4761749999999999'},"
                + "{'LENGTH':'19','RANGE_LOW':'9000000000000000000','RANGE_HIGH':'9999999999999999999'}]";
        // The harness is made before run so that the stop list can be seeded first; run then
        // reuses it.
        harness = new PaymentHarness(null);
        // Only the hash goes on the list, so CHECK_STOPLIST with METHOD SHA256 must hash the PAN
        // the same way to match it, and FIN_SL=80001 is the expected result for the listed card.
        harness.aria.stopList("VISA", "{\"added\":[\"" + sha256(PAN) + "\"]}");
        // UPDATE_STOPLISTS is sent the current time as LAST_UPDATE; every step stores its code and
        // moves on, so the flow always reaches OUT, the step reported at its end.
        assertEquals("OUT FIN_OUT=52001 FIN_19=0 FIN_IN=0 FIN_SL=80001 FIN_UP=0", flow(
                step("U", "UPDATE_STOPLISTS", "{'SUPPLIER':'ARIA','LISTS':[{'TYPE':'VISA','LAST_UPDATE':" + System.currentTimeMillis() + "}]}", "FIN_UP", "S"),
                step("S", "CHECK_STOPLIST", "{'LIST':'VISA','DATA':'" + PAN + "','METHOD':'SHA256'}", "FIN_SL", "IN"),
                step("IN", "CHECK_BIN_RANGE", "{'PAN':'" + PAN + "'," + ranges + "}", "FIN_IN", "19"),
                step("19", "CHECK_BIN_RANGE", "{'PAN':'9500000000000000000'," + ranges + "}", "FIN_19", "OUT"),
                step("OUT", "CHECK_BIN_RANGE", "{'PAN':'5100000000000000'," + ranges + "}", "FIN_OUT", "FINISH")));
    }

    /**
     * Job 16: BEGIN_OFFLINE_TRX on the chip card inserted at the payment screen (whose result takes
     * the card off); the card asks to go online (ARQC), so offline it is declined (Z1).
     */
    @Test
    public void offlineTransaction() throws Exception {
        AriaPaymentActivity payment = onPaymentScreen("{'CMD':'BEGIN_OFFLINE_TRX','DETAILS':{'EMV_TRX_TYPE':'00','AMT':'500','CURR':'980'}}");
        harness.insertCard();
        JsonObject r = replies(payment, 1).get(0).getAsJsonObject();
        assertEquals("0 80 Z1", r.get("ERR_CODE").getAsString() + " " + r.get("BOT_CID1").getAsString() + " " + r.get("BOT_RC").getAsString());
        // Only the length of BOT_AC1 is asserted, not its value.
        assertEquals(16, r.get("BOT_AC1").getAsString().length());
    }

    /** Queues the commands to go with the answer to a balance request: they run on its payment screen, as READ_CARD needs. */
    private AriaPaymentActivity onPaymentScreen(String commands) throws Exception {
        // terminalIdle waits until the terminal itself runs IDLE, so commands queued after it are
        // not taken by the start-up exchange.
        harness = new PaymentHarness(null).start();
        harness.terminalIdle();
        harness.aria.queue(JsonParser.parseString(commands.replace('\'', '"')));
        return harness.pay("Balance");
    }

    /** The first n replies to the queued commands, once the balance they went with has ended (no ASAP request left open). */
    private JsonArray replies(AriaPaymentActivity payment, int n) throws Exception {
        // resultOf blocks until the payment screen finishes and hands its result to the main
        // activity, so replies are read only after that.
        harness.resultOf(payment);
        JsonArray all = JsonParser.parseString(harness.aria.replies()).getAsJsonArray(), r = new JsonArray();
        // JsonArray.get throws if fewer than n replies arrived, which fails the test.
        for (int i = 0; i < n; i++) r.add(all.get(i));
        return r;
    }

    /** Job 16: READ_CARD for a swipe only; ENTER_PIN's PIN block is under the session PIN key it gives (SPIN, under the MPIN). */
    @Test
    public void swipeAndPin() throws Exception {
        // Session PIN key as 32 hex digits, sent to the terminal in SPIN.
        String spin = "0123456789ABCDEFFEDCBA9876543210";
        AriaPaymentActivity payment = onPaymentScreen("[{'CMD':'READ_CARD','DETAILS':{'MAGSTRIPE':'1','AMT':'500','CURR':'980'}},"
                + "{'CMD':'ENTER_PIN','DETAILS':{'SPIN':'" + spin + "','AMT':'500','CURR':'980'}}]");
        // Only track 2 is given, PAN then expiry after '=', because READ_CARD asked for the
        // magnetic stripe alone.
        harness.swipe(null, "4761739001010119=2512", null);
        harness.enterPin("1234");
        JsonArray r = replies(payment, 2);
        assertEquals("READ_CARD=0 ENTER_PIN=0", codes(r));
        // The two cipher calls first recover the session key from SPIN under the MPIN that the
        // server loaded, then the clear PIN block under that key.
        byte[] key = harness.aria.cipher(false, harness.mpin(), AriaServer.hex(spin));
        // Worked: PAN 4761739001010119 without its check digit 9 is 476173900101011, whose last 12
        // digits 173900101011 make the PAN field; XOR with it must leave 0, length 4, PIN 1234 and
        // F padding.
        byte[] block = harness.aria.cipher(false, key, AriaServer.hex(r.get(1).getAsJsonObject().get("PINBLOCK").getAsString()));
        // ISO 9564 format 0: the PIN field XOR the PAN field (0000 and the 12 digits before the check digit)
        assertEquals("041234FFFFFFFFFF", String.format("%016X", new BigInteger(1, block).xor(new BigInteger("0000173900101011", 16))));
    }

    /** Job 16: a chip sale above the card's offline limit goes online (ARQC); the host approves ("00") and the card ends it with a TC. */
    @Test
    public void approvedChipSale() throws Exception {
        // Three commands run in order on one screen: READ_CARD for the chip only, BEGIN_EMV_TRX
        // whose reply carries CID1, and COMPLETE_EMV_TRX with RC 00 whose reply carries CID2.
        AriaPaymentActivity payment = onPaymentScreen("[{'CMD':'READ_CARD','DETAILS':{'ICC':'1','AMT':'500','CURR':'980'}},"
                + "{'CMD':'BEGIN_EMV_TRX','DETAILS':{'EMV_TRX_TYPE':'00','AMT':'500','CURR':'980'}},{'CMD':'COMPLETE_EMV_TRX','DETAILS':{'RC':'00'}}]");
        harness.insertCard();
        JsonArray r = replies(payment, 3);
        assertEquals("READ_CARD=0 BEGIN_EMV_TRX=0 COMPLETE_EMV_TRX=0 80 40", codes(r) + " "
                + r.get(1).getAsJsonObject().get("CID1").getAsString() + " " + r.get(2).getAsJsonObject().get("CID2").getAsString());
    }

    /** Job 16: SCAN_CODE shows the scanner form on the payment screen; the code it reads comes back in URL-safe Base64. */
    @Test
    public void scanCode() throws Exception {
        AriaPaymentActivity payment = onPaymentScreen("{'CMD':'SCAN_CODE','DETAILS':{'MESSAGE':'SCAN'}}");
        // A one-element array lets the lambda below store the view it finds.
        CustomQrScanner[] scanner = new CustomQrScanner[1];
        // The scanner view exists only once the SCAN_CODE form is shown, so the window's view tree
        // is searched until it appears.
        PaymentHarness.waitFor(() -> (scanner[0] = find(payment.getWindow().getDecorView())) != null, 30);
        // The decoded result is injected through the view's private callback field instead of
        // coming from a camera.
        Field callback = CustomQrScanner.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner[0])).barcodeResult(new BarcodeResult(new Result("QR?42>", null, null, BarcodeFormat.QR_CODE), null));
        PaymentHarness.waitFor(() -> JsonParser.parseString(harness.aria.replies()).getAsJsonArray().size() >= 1, 30);
        JsonObject r = JsonParser.parseString(harness.aria.replies()).getAsJsonArray().get(0).getAsJsonObject();
        // QR?42> is six bytes, so eight Base64 characters with no padding; the 4th and 8th values
        // are 63 and 62, which URL-safe Base64 writes as _ and - where standard Base64 has / and
        // +.
        assertEquals("0 UVI_NDI-", r.get("ERR_CODE").getAsString() + " " + r.get("DATA").getAsString());
        // The balance request that the scan rode on must still end successfully.
        assertEquals("BalanceResponse: success true, NO_ERROR", harness.resultOf(payment));
    }

    private static CustomQrScanner find(View view) {
        // Depth-first search; for a view that is not a ViewGroup the loop never runs, and the
        // first match found is returned.
        if (view instanceof CustomQrScanner) return (CustomQrScanner) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CustomQrScanner found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Job 17: NO_OP, CONFIGURE, a form that times out (2002); END_TRX (no reply) ends the batch. */
    @Test
    public void screens() throws Exception {
        // OP_TIMEOUT 1 lets the form time out unanswered, and END_TRX sends no reply, so only
        // three replies are awaited.
        JsonArray r = run(null, "[{'CMD':'NO_OP'},{'CMD':'CONFIGURE','DETAILS':{'TID':'T1'}},"
                + "{'CMD':'EXEC_FORM','DETAILS':{'FORM_ID':'104','OP_TIMEOUT':'1'}},{'CMD':'END_TRX','DETAILS':{'ERR_CODE':'0'}}]", 3);
        assertEquals("NO_OP=0 CONFIGURE=0 EXEC_FORM=2002", codes(r));
    }

    /** Job 17: REINIT ends the batch of commands: what follows it never runs. */
    @Test
    public void reinitEndsTheBatch() throws Exception {
        // Only one reply is awaited, and the exact string shows that no reply to CONFIGURE had
        // come by then.
        assertEquals("NO_OP=0", codes(run(null, "[{'CMD':'NO_OP'},{'CMD':'REINIT'},{'CMD':'CONFIGURE'}]", 1)));
    }

    /** Job 18: PRINT and PRINT_OFFLINE_LOG; in ECR mode the receipt goes to the cash register's result. */
    @Test
    public void printing() throws Exception {
        JsonArray r = run(null, "[{'CMD':'PRINT','DETAILS':{'COPIES':'1','RECEIPT':'HELLO ARIA'}},{'CMD':'PRINT_OFFLINE_LOG'}]", 2);
        assertEquals("PRINT=0 PRINT_OFFLINE_LOG=0", codes(r));
        // The PRINT text has to appear in the receipt that AbstractLogic holds once both commands
        // have answered.
        assertTrue(AbstractLogic.getInstance().getReceipt().contains("HELLO ARIA"));
    }

    /**
     * Job 19: ENCRYPT keeps the data in a variable, DECRYPT reads it back into another (a %wrapped% name); a KDM
     * certificate outside the pinned root is refused (43001), and LOAD_KLK without the salt that SEND_CERT gives (44001).
     */
    @Test
    public void keys() throws Exception {
        // ENCRYPT and DECRYPT keep no error code; FIN_ENC and FIN_DEC both showing ABCD means the
        // value written into FIN_ENC was read back through %FIN_ENC% and stored under the name
        // %FIN_DEC% gives.
        assertEquals("D FIN_KLK=44001 FIN_CERT=43001 FIN_ENC=ABCD FIN_DEC=ABCD", flow(
                step("C", "SEND_CERT", "{'CERTIFICATE':'MIIBAA=='}", "FIN_CERT", "K"),
                step("K", "LOAD_KLK", "{'KLK':'AA==','SIGNATURE':'AA=='}", "FIN_KLK", "E"),
                step("E", "ENCRYPT", "{'DATA':'ABCD','VARIABLE':'FIN_ENC'}", null, "D"),
                step("D", "DECRYPT", "{'DATA':'%FIN_ENC%','VARIABLE':'%FIN_DEC%'}", null, "FINISH")));
    }

    /** Job 19: an answer whose MAC is wrong is refused as a whole: the command never runs and the operation is cancelled. */
    @Test
    public void wrongMacIsRefused() throws Exception {
        // The MAC sent does not match the message, so no reply is expected at all.
        assertEquals(0, run(null, "{'CMD':'NO_OP','MAC':'0123456789ABCDEF'}", 0).size());
        // The refusal shows only as Aria error 2000 in the ECR result.
        assertEquals("2000", AbstractLogic.getInstance().getECRResult().getAriaErrCode());
    }

    /**
     * Job 20: the software download queued (46000), files fetched, clock and receipt counter set, stop lists loaded
     * (checked in job 16); a file the server lacks fails (1).
     */
    @Test
    public void configuration() throws Exception {
        // files holds the configuration files the server offers, and software is the file it
        // offers as the download.
        Path files = Files.createTempDirectory("aria"), software = Files.createTempFile("aria", ".apk");
        Files.write(files.resolve("TEST.TXT"), "conf".getBytes());
        Files.write(software, "apk".getBytes());
        // The harness is made here with both paths so the server offers them; run then reuses it
        // and does not use its own files argument.
        harness = new PaymentHarness(files, software);
        // The first CHECK_FILES has no DETAILS and answers 0; the last one names NONE.TXT, which
        // is not in files, and answers 1.
        JsonArray r = run(files, "[{'CMD':'UPGRADE_SW'},{'CMD':'CHECK_FILES'},{'CMD':'SET_CLOCK','DETAILS':{'DATE':'240315','TIME':'134500'}},"
                + "{'CMD':'SET_RCPT_COUNTER','DETAILS':{'RCPT_NO':'42'}},{'CMD':'UPDATE_STOPLISTS'},"
                + "{'CMD':'CHECK_FILES','DETAILS':{'FILES':[{'FILE_NAME':'NONE.TXT','FILE_HASH':'00'}]}}]", 6);
        assertEquals("UPGRADE_SW=46000 CHECK_FILES=0 SET_CLOCK=0 SET_RCPT_COUNTER=0 UPDATE_STOPLISTS=0 CHECK_FILES=1", codes(r));
        // the software zip downloaded, its hash checked and aria.apk unpacked for the terminal to install
        File apk = new File(FilesUtils.getConffilesDir(harness.context), "aria.apk");
        // The unpacking can finish after the replies have arrived, so the file is polled for up to
        // 30 seconds.
        PaymentHarness.waitFor(apk::exists, 30);
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        assertEquals("conf", new String(Files.readAllBytes(new File(FilesUtils.getConffilesDir(harness.context), "TEST.TXT").toPath())));
        // The RCPT_NO 42 set by SET_RCPT_COUNTER is read back through ReceiptNumberDatabase.
        assertEquals("42", ReceiptNumberDatabase.getInstance().getRcptNo(harness.context));
    }

    /** Job 21: a transaction saved, found, uploaded, the log reset (counter back to 1), then not found (55001). */
    @Test
    public void offlineLog() throws Exception {
        // LOG_SEARCH on T7 makes the found record's AMT available as %LS_AMT%, which ENCRYPT
        // copies into FIN_AMT to give 500; after RESET_OFFLINE_LOG the same search fails with
        // 55001.
        assertEquals("G FIN_GONE=55001 FIN_RESET=0 FIN_TRX=0 FIN_UP=0 FIN_FOUND=0 FIN_AMT=500", flow(
                step("S", "LOG_SAVE_TRX", "{'DATA':{'TR_ID':'T7','AMT':'500'}}", null, "F"),
                step("F", "LOG_SEARCH", "{'PARAM':'TR_ID','VALUE':'T7'}", "FIN_FOUND", "A"),
                step("A", "ENCRYPT", "{'DATA':'%LS_AMT%','VARIABLE':'FIN_AMT'}", null, "U"),
                step("U", "UPLOAD_OFFLINE_LOG", "{}", "FIN_UP", "T"),
                step("T", "UPLOAD_OFFLINE_TRX", "{'FROM':'0'}", "FIN_TRX", "R"),
                step("R", "RESET_OFFLINE_LOG", "{}", "FIN_RESET", "G"),
                step("G", "LOG_SEARCH", "{'PARAM':'TR_ID','VALUE':'T7'}", "FIN_GONE", "FINISH")));
        // Resetting the log also takes the receipt counter back to 1.
        assertEquals("1", ReceiptNumberDatabase.getInstance().getRcptNo(harness.context));
    }
}
