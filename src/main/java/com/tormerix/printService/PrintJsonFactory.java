/*
 * Reads the job's "spos" array and adds one PrintService cache item per entry, in array order.
 * Each entry gets its own copy of the base parameters, so a change made for one entry never
 * reaches the next one or the base.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.models.AIDLPrintModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON print job ("spos" entries, see AIDLPrintModel) into PrintService cache items:
 * texts with the font of their size and weight, pictures taken in order from the bitmaps
 * given with the job, bar and QR codes from their picture files.
 */
public class PrintJsonFactory {
    private final String json;
    private final Bitmap[] bitmaps;

    public PrintJsonFactory(String json, Bitmap[] bitmaps) {
        this.json = json;
        this.bitmaps = bitmaps;
    }

    public void AddToPrintService(PrintParams base) throws JSONException {
        // A missing or malformed "spos" array throws before anything is added, but a bad entry
        // partway through leaves the earlier entries already cached.
        JSONArray entries = new JSONObject(json).getJSONArray("spos");
        int picture = 0;
        PrintService service = PrintService.getInstance();
        for (int i = 0; i < entries.length(); i++) {
            AIDLPrintModel m = new AIDLPrintModel(entries.getJSONObject(i), i);
            PrintParams p = base.DeepClone();
            // positions 5, 6, 7 are left, center, right
            p.setAlign(Math.max(0, Math.min(2, m.getPosition() - 5)));
            switch (m.getContentType()) {
                case 1:
                    // Size 32 and up picks format 2, 24 to 31 picks format 1, and smaller sizes
                    // pick 0; bold adds 10, so a bold size-24 entry gets 11.
                    int format = m.getSize() >= 32 ? 2 : m.getSize() >= 24 ? 1 : 0;
                    p.setFormat(m.getBold() ? format + 10 : format);
                    service.addTextToCurCache(m.getContent(), p);
                    break;
                case 2:
                    if (bitmaps != null && picture < bitmaps.length && bitmaps[picture] != null) {
                        service.addBmpToCurCache(bitmaps[picture], p);
                    }
                    // The counter advances even when a bitmap is missing, so each later picture
                    // still takes its own slot.
                    picture++;
                    break;
                default:
                    // Types 3, 4 and any unknown type are decoded from the file named by content,
                    // and a file that cannot be read is skipped.
                    Bitmap code = BitmapFactory.decodeFile(m.getContent());
                    if (code != null) {
                        service.addBmpToCurCache(code, p);
                    }
                    break;
            }
        }
    }
}
