/*
 * Builds an update zip in a temporary folder and runs PPAutoUpdate on it against a simulated PIN
 * pad. The pad reports version P30AA0100 for command 37, collects file-write chunks (command 0x1f)
 * into written and records every command. The test then checks that all 3000 bytes of app.bin
 * arrived in order, that command 47 was the last one sent before onFinishUpdate, and that no error
 * was reported. The second test repeats this with deflated entries, switching put's stored flag
 * off first.
 */
package com.ex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.SerialPinPad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PPUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Bytes received through file-write commands, in order of arrival.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Command numbers and listener calls, in the order they happened.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read by put; cleared by the deflated test before it reuses the first one.
     */
    private boolean stored = true;

    @Test
    public void newerApplicationIsWrittenToThePinPadAndInstalled() throws Exception {
        byte[] app = new byte[3000];
        // The bytes count up modulo 256, so any misplaced chunk changes the result.
        for (int i = 0; i < app.length; i++) {
            app[i] = (byte) i;
        }
        File zip = folder.newFile("update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The top-level update.ini names one folder. That folder's update.ini describes
            // app.bin, version P30AA0200, newer than what the pad reports.
            put(out, "update.ini", "[DIRNUM]\ndirnum=1\n[DIR01]\ndirname=P30AA\n".getBytes());
            put(out, "P30AA/update.ini", ("[FILENUM]\nfilenum=1\ndownloadtype=0\n"
                    + "[FILE01]\ntype=app\nversion=P30AA0200\nfilename=app.bin\n").getBytes());
            put(out, "P30AA/app.bin", app);
        }
        ExComm.setRs232Oper(new SerialPinPad() {
            @Override
            protected byte[] answer(int cmd, byte[] data) {
                ByteBuffer in = ByteBuffer.wrap(data);
                if (cmd == 37) { // version: entries of a 20-byte key, a length and the value
                    // 39 bytes: status 0 and the entry length 30, then the 20-byte key, one length
                    // byte and 9 version bytes (20 + 1 + 9 = 30). After that come a short of 4 and
                    // four more bytes.
                    ByteBuffer ver = ByteBuffer.allocate(1 + 2 + 30 + 2 + 4);
                    ver.put((byte) 0).putShort((short) 30).put(padded("PINPAD_APPVER", 20))
                            .put((byte) 9).put("P30AA0100".getBytes()).putShort((short) 4).put(new byte[]{1, 0, 0, 0});
                    return ver.array();
                }
                if (cmd == 0x1f) { // file write: name, offset, data
                    // The request starts with a two-byte name length; skipping that and the name
                    // leaves the offset.
                    in.position(2 + in.getShort(0));
                    // Each chunk's offset must equal the bytes received so far, so chunks have to
                    // arrive in order with no gaps or overlaps.
                    assertEquals(written.size(), in.getInt());
                    byte[] chunk = new byte[in.getShort()];
                    in.get(chunk);
                    written.write(chunk, 0, chunk.length);
                }
                events.add("cmd" + cmd);
                // Status 0 accepts every command.
                return new byte[]{0};
            }
        });

        int ret = new PPUpdate(null, new PPUpdate.IUpdatePinPadListener() {
            public int onProgress(String name, int size, int done) {
                return 0;
            }

            public int onError(int type) {
                events.add("error" + type);
                return 0;
            }

            public int onFinishUpdate() {
                events.add("finished");
                return 0;
            }

            public int onTips(int type) {
                return 0;
            }

            // Returning true lets the update go ahead.
            public boolean onIsUpdate(int flag) {
                return true;
            }
        }).PPAutoUpdate(zip.getPath());

        assertEquals(0, ret);
        assertArrayEquals(app, written.toByteArray());
        // Command 47 must be the last one sent, immediately before onFinishUpdate.
        assertEquals("cmd47", events.get(events.size() - 2));
        assertEquals("finished", events.get(events.size() - 1));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("error")));
    }

    /** Deflated entries carry size -1 in their local headers, as a streamed zip does. */
    @Test(timeout = 20000)
    public void deflatedUpdateWithUnknownEntrySizesIsWrittenToThePinPad() throws Exception {
        stored = false;
        newerApplicationIsWrittenToThePinPadAndInstalled();
    }

    private static byte[] padded(String s, int len) {
        byte[] b = new byte[len];
        byte[] src = s.getBytes(StandardCharsets.US_ASCII);
        // The rest of the array stays zero, which pads the key to the full length.
        System.arraycopy(src, 0, b, 0, src.length);
        return b;
    }

    /** Stored entries unless cleared, so that each local header carries the size the update reads. */
    private void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        ZipEntry e = new ZipEntry(name);
        // ZipOutputStream needs size and CRC set before putNextEntry for a STORED entry; deflated
        // entries leave both unset.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }
}
