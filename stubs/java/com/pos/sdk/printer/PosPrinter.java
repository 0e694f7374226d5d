/*
 * Stand-in for the P2000L device SDK's PosPrinter: the terminal's built-in thermal printer
 * (one printer, 384 dots a line). Text, bitmap files and raw raster data are cached with the
 * parameters in force, and print() turns the cache into a job that is kept and can be read
 * (getPrintedJobs); the end of a job is told to the listener through onInfo (state 1), a job
 * without paper through onError (status 2). A test takes the paper out with setPaper(false).
 */
package com.pos.sdk.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PosPrinter {

    public interface EventListener {
        void onError(PosPrinter printer, int status, int extra);

        void onInfo(PosPrinter printer, int what, int extra);

        void onCursorChanged(PosPrinter printer, int x, int y, int width, int height);
    }

    public static class Parameters {
        private int fontSize = 24;
        private int fontEffet = 0;
        private int lineSpace = 0;
        private int printAlign = 0;
        private int printGray = 0;
        private int printStepByKeyStroke = 1;
        private String fontName = null;

        public Parameters() {
        }

        Parameters(Parameters p) {
            fontSize = p.fontSize;
            fontEffet = p.fontEffet;
            lineSpace = p.lineSpace;
            printAlign = p.printAlign;
            printGray = p.printGray;
            printStepByKeyStroke = p.printStepByKeyStroke;
            fontName = p.fontName;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontEffet() {
            return fontEffet;
        }

        public void setFontEffet(int fontEffet) {
            this.fontEffet = fontEffet;
        }

        public int getLineSpace() {
            return lineSpace;
        }

        public void setLineSpace(int lineSpace) {
            this.lineSpace = lineSpace;
        }

        public int getPrintAlign() {
            return printAlign;
        }

        public void setPrintAlign(int printAlign) {
            this.printAlign = printAlign;
        }

        public void setPrintGray(int printGray) {
            this.printGray = printGray;
        }

        public void setPrintStepByKeyStroke(int step) {
            this.printStepByKeyStroke = step;
        }

        public void setFontName(String fontName) {
            this.fontName = fontName;
        }

        public String getFontName() {
            return fontName;
        }
    }

    /** One item of a print job: text, a bitmap, a bitmap file path or raw raster bytes, with its parameters. */
    public static class PrintData {
        public final Parameters params;
        public final String text;
        public final Bitmap bitmap;
        public final String bitmapPath;
        public final byte[] raw;
        /** Paper fed after the item, in dot lines. */
        public final int feed;

        public PrintData(PosPrinter printer, Parameters params, boolean isText, String text) {
            this(params, isText ? text : null, null, isText ? null : text, null, 0);
        }

        public PrintData(PosPrinter printer, Parameters params, Bitmap bitmap) {
            this(params, null, bitmap, null, null, 0);
        }

        PrintData(Parameters params, String text, Bitmap bitmap, String bitmapPath, byte[] raw, int feed) {
            this.params = params == null ? null : new Parameters(params);
            this.text = text;
            this.bitmap = bitmap;
            this.bitmapPath = bitmapPath;
            this.raw = raw;
            this.feed = feed;
        }
    }

    private static final int DOTS = 384;
    private static final PosPrinter printer = new PosPrinter();
    private static final List<List<PrintData>> printedJobs = new ArrayList<>();
    private static boolean paper = true;

    private Parameters parameters = new Parameters();
    private final List<PrintData> cache = new ArrayList<>();
    private EventListener listener;
    private int state = 0;

    public static int getNumberOfPrinters() {
        return 1;
    }

    public static int getPrinterInfo(int index, PosPrinterInfo info) {
        if (index != 0) {
            return -1;
        }
        info.mType = 1;
        info.mName = "thermal";
        info.mAddress = "";
        info.mPixelX = DOTS;
        info.mHavePaper = paper ? 1 : 0;
        return 0;
    }

    public static PosPrinter open(int index) {
        return index == 0 ? printer : null;
    }

    public synchronized void release() {
        cache.clear();
        listener = null;
    }

    public synchronized Parameters getParameters() {
        return new Parameters(parameters);
    }

    public synchronized void setParameters(Parameters parameters) {
        this.parameters = new Parameters(parameters);
    }

    public synchronized void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void getPrintStateInfo(PosPrintStateInfo info) {
        info.mState = state;
    }

    public synchronized int addTextToCurCache(String text) {
        cache.add(new PrintData(parameters, text, null, null, null, 0));
        return 0;
    }

    public synchronized int addBmpToCurCache(String path) {
        cache.add(new PrintData(parameters, null, null, path, null, 0));
        return 0;
    }

    public synchronized int addRawDataToCache(byte[] data) {
        cache.add(new PrintData(parameters, null, null, null, data.clone(), 0));
        return 0;
    }

    public synchronized int addBatchDataToCache(List<PrintData> data) {
        cache.addAll(data);
        return 0;
    }

    public synchronized int cleanCache() {
        cache.clear();
        return 0;
    }

    /** Feeds the paper by dots dot lines (with a black mark: up to the mark, at most maxCount). */
    public synchronized int setPrintCtrlFeed(int dots) {
        if (dots < 0) {
            return -1;
        }
        cache.add(new PrintData(parameters, null, null, null, null, dots));
        return 0;
    }

    public int setPrintCtrlFeed(int dots, int blackTag) {
        return setPrintCtrlFeed(dots);
    }

    public int setPrintCtrlFeed(int dots, int maxCount, int blackTag) {
        return setPrintCtrlFeed(Math.min(dots, maxCount));
    }

    /** Prints one line of text at once, outside the cache. */
    public int printText(String text) {
        List<PrintData> job = new ArrayList<>();
        synchronized (this) {
            job.add(new PrintData(parameters, text, null, null, null, 0));
        }
        return runJob(job);
    }

    /** Prints the cache as one job and empties it. */
    public int print() {
        List<PrintData> job;
        synchronized (this) {
            job = new ArrayList<>(cache);
            cache.clear();
        }
        return runJob(job);
    }

    private int runJob(List<PrintData> job) {
        EventListener l;
        synchronized (this) {
            l = listener;
            if (!paper) {
                state = 2;
            } else {
                synchronized (printedJobs) {
                    printedJobs.add(Collections.unmodifiableList(job));
                }
                state = 1;
            }
        }
        if (l != null) {
            if (state == 2) {
                l.onError(this, 2, 0);
            } else {
                l.onInfo(this, 1, 0);
            }
        }
        return 0;
    }

    /** The jobs printed so far, oldest first. */
    public static List<List<PrintData>> getPrintedJobs() {
        synchronized (printedJobs) {
            return new ArrayList<>(printedJobs);
        }
    }

    /** Paper in the printer (a test takes it out). */
    public static void setPaper(boolean present) {
        paper = present;
    }
}
