/*
 * Receipt text is turned into bitmaps and queued on the remote printer service. print splits the
 * text into lines, and fillPrinter reads a one-character prefix on each line to choose bold text,
 * a font size or an image. Consecutive lines with the same style and size are grouped, and after
 * every 128 lines, and at the last line, the groups are drawn into one centered page bitmap
 * through PrintTemplate. Images are added to the printer queue directly, as their lines are read.
 * printRuiQueue then starts printing, and the listener clears printInProgress when the printer
 * reports finish or error. close makes print do nothing until open is called again.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.obtatec.cloudpos.aidl.printer.AidlPrinter;
import com.obtatec.cloudpos.aidl.printer.AidlPrinterListener;
import com.obtatec.cloudpos.aidl.printer.Align;
import com.obtatec.cloudpos.aidl.printer.PrintTemplate;
import com.obtatec.cloudpos.aidl.printer.TextUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckPrinter implements BaseCheckPrinter {

    private final String TAG = this.getClass().getCanonicalName();

    /**
     * isStop is toggled by open and close; printInProgress is set by print and fillPrinter and
     * cleared by the listener.
     */
    private boolean isStop = false;
    private boolean printInProgress = false;
    private boolean isPaperMissing = false;

    private AidlPrinter printer = null;

    /**
     * Number of input lines drawn into one template bitmap before it is queued.
     */
    private static final int MAX_LINES = 128;

    public CheckPrinter(AidlPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void print(final Context context, String text) throws PrintException {
        // While the printer is closed, print returns without printing or throwing.
        if (!isStop) {
            try {
                printInProgress = true;
                // The -1 limit keeps trailing empty strings, so "A\r\nB\r\n" gives three lines,
                // the last of them empty.
                List<String> lines = Arrays.asList(text.split("\r\n", -1));

                fillPrinter(lines, context);

                Logger.instance().i(TAG, "print = " + text);
                printer.printRuiQueue(new PrintTextListener());
            } catch (RemoteException e) {
                // Any RemoteException from building or starting the queue is reported as
                // ERROR_PRN_OVERHEAT.
                throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
            }
        }
    }

    @Override
    public boolean printInProgress() {
        return printInProgress;
    }

    @Override
    public boolean isPaperMissing() {
        return isPaperMissing;
    }

    @Override
    public void open() {
        isStop = false;
    }

    @Override
    public void close() {
        isStop = true;
    }

    /**
     * Both callbacks clear printInProgress, so a print ends in the same state whether it succeeded
     * or failed.
     */
    class PrintTextListener extends AidlPrinterListener.Stub {

        @Override
        public void onError(int i) throws RemoteException {
            printInProgress = false;
        }

        @Override
        public void onPrintFinish() throws RemoteException {
            printInProgress = false;
        }
    }

    private enum State {
        NORMAL, BOLD, IMAGE
    }

    /**
     * Builds a list of elements, each a style plus its accumulated text, and keeps elementSizes as
     * a parallel list of font sizes with one entry per element.
     */
    private void fillPrinter(List<String> lines, Context context) throws RemoteException {
        List<Pair<State, StringBuilder>> elements = new ArrayList<>();
        List<Integer> elementSizes = new ArrayList<>();
        State priviousState = State.NORMAL;
        int priviousFontSize = 18;
        int pagePosition = 0;
        for (String line : lines) {
            pagePosition++;

            int fontSize = 18;
            State currentState = State.NORMAL;

            String insertedImage = null;

            if (!line.isEmpty()) {
                // Prefixes are removed in order, so they stack. "!#Total" loses '!' and then '#',
                // giving bold text "Total" at size 48.
                if (line.charAt(0) == '!') {
                    currentState = State.BOLD;
                    line = line.substring(1);
                    fontSize = 28;
                }

                if (line.startsWith("#")) {
                    currentState = State.BOLD;
                    line = line.substring(1);
                    fontSize = 48;
                }

                // '&' makes the line bold but keeps the default size of 18.
                if (line.startsWith("&")) {
                    currentState = State.BOLD;
                    line = line.substring(1);
                }

                // The name is resolved under the app's files directory in "conffiles". A missing
                // file is skipped without error, and the line itself prints nothing.
                if (line.startsWith("~")) {
                    currentState = State.IMAGE;
                    String imagePath = line.substring(1).replace("~", "").trim();
                    String folderPath = context.getFilesDir().getAbsolutePath() + "/" + "conffiles" + "/";
                    File file = new File(folderPath + imagePath);
                    if (file.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        printer.addRuiImage(myBitmap, 0);
                        insertedImage = imagePath;
                    }

                    line = "";
                }

                if (!line.isEmpty() && line.charAt(0) == '$') {
                    currentState = State.IMAGE;
                    // A string that does not decode to a bitmap is skipped without error, and the
                    // line prints nothing.
                    Bitmap myBitmap = BitmapUtils.initFromBase64(line.substring(1).replace("$", "").trim());
                    if (myBitmap != null) {
                        printer.addRuiImage(myBitmap, 0);
                        insertedImage = "";
                    }
                    line = "";
                }
            } else {
                // An empty line keeps the NORMAL state and joins the current element as padding.
                insertedImage = "";
            }

            // Each image that was actually added, and each empty line, starts a new element.
            // Otherwise a new element starts only when the state or the font size changes.
            if (currentState == State.IMAGE && insertedImage != null) {
                elements.add(new Pair<>(currentState, new StringBuilder()));
            } else if (currentState != priviousState || fontSize != priviousFontSize) {
                elements.add(new Pair<>(currentState, new StringBuilder()));
            }

            // Guarantees an element exists for the first line of each batch, even when nothing
            // changed.
            if (elements.size() == 0) {
                elements.add(new Pair<>(currentState,
                        new StringBuilder()));
            }
            // A size is recorded only when an element was just added, which keeps both lists the
            // same length.
            if (elementSizes.size() < elements.size()) {
                elementSizes.add(fontSize);
            }

            if (currentState != State.IMAGE) {
                elements.get(elements.size() - 1).second.append(line);
                // Lines under 32 characters are padded to 32 and end with a newline, and lines of
                // exactly 32 get only the newline. Longer lines get no newline, so a 40-character
                // line followed by "B" becomes one 72-character working line.
                if (line.length() <= 32) {
                    if (line.length() < 32) {
                        elements.get(elements.size() - 1).second.append(getSpaces(line));
                    }
                    elements.get(elements.size() - 1).second.append("\n");
                }

            }
            if (pagePosition % MAX_LINES == 0 || pagePosition == lines.size()) {
                PrintTemplate template = PrintTemplate.getInstance();
                template.clear();

                int elementIndex = 0;
                for (Pair<State, StringBuilder> pair : elements) {
                    int elementFontSize = elementSizes.get(elementIndex++);
                    String[] workingLines = pair.second.toString().split("\n");
                    for (String wrkLine : workingLines) {
                        if (pair.first == State.BOLD) {
                            // The typeface is set again for each line, because lines from BOLD and
                            // NORMAL elements can alternate within one template.
                            template.setTypeface(Typeface.createFromAsset(context.getAssets(), "cour_bold.ttf"));
                            // Bold text is drawn one point smaller. Every line uses the font size
                            // of its own element.
                            template.add(new TextUnit(wrkLine, elementFontSize - 1, Align.CENTER));
                        } else {
                            template.setTypeface(Typeface.createFromAsset(context.getAssets(), "cour.ttf"));
                            template.add(new TextUnit(wrkLine, elementFontSize, Align.CENTER));
                        }
                    }
                }

                // The whole batch is queued as a single image, and both lists are cleared so the
                // next batch starts empty.
                printer.addRuiImage(template.getPrintBitmap(), 0);
                printInProgress = true;
                elements.clear();
                elementSizes.clear();
            }

            // The next line is compared against these values to decide whether it starts a new
            // element.
            priviousState = currentState;
            priviousFontSize = fontSize;
        }
    }

    /**
     * Returns the spaces needed to pad a line to 32 characters, or an empty builder for lines of
     * 32 or more.
     */
    private StringBuilder getSpaces(String line) {
        StringBuilder builder = new StringBuilder();
        for (int i = line.length(); i < 32; i++) {
            builder.append(" ");
        }
        return builder;
    }
}
