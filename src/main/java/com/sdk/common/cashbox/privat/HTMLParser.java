/*
 * Turns a small HTML-like markup string into plain receipt text. A relaxed XmlPullParser walks the
 * events in order. The block tags p, br and img each start a new Line. The tags b, i and font
 * restyle the current Line, or start one if none exists. Text events append text blocks to
 * whichever Line is current. A pending Line is added to the list when a b, i, font or img tag
 * closes, when the next block tag starts, or at the end of input. The list is rendered in order
 * through Line.buildLine and followed by padding. A stack of State values is pushed and popped
 * alongside the tags.
 */
package com.sdk.common.cashbox.privat;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.entities.Line;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HTMLParser {

    private static final String TAG = HTMLParser.class.getName();

    private static final String B_TAG = "b";
    private static final String B1_TAG = "b1";
    private static final String B6_TAG = "b6";
    private static final String I_TAG = "i";
    private static final String SUB_TAG = "sub";
    private static final String SUP_TAG = "sup";
    private static final String SMALL_TAG = "small";
    private static final String HR_TAG = "hr";
    private static final String BR_TAG = "br";
    private static final String P_TAG = "p";
    private static final String UL_TAG = "ul";
    private static final String LI_TAG = "li";
    private static final String FONT_TAG = "font";
    private static final String IMG_TAG = "img";

    /**
     * Attribute names are compared case-sensitively with equals, so ALIGN or Src are not
     * recognised.
     */
    private static final String SRC_KEY = "src";
    private static final String ALIGN_KEY = "align";
    private static final String HEIGHT_KEY = "height";
    private static final String WIDTH_KEY = "width";
    private static final String SIZE_KEY = "size";

    /**
     * One state is pushed per recognised start tag. Text inside an IGNORED element is still
     * appended to the current line, because the TEXT branch checks only currentLine.
     */
    enum State {
        BOLD, PARAGRAPHS, FONT, IMAGE, IGNORED
    }


    /**
     * Returns the rendered text of every collected Line, followed by five CRLF pairs. Markup that
     * even relaxed mode rejects surfaces as XmlPullParserException. Example: <p
     * align="center">Total<b>5</b></p> opens one Line with the alignment from Line.Align.get and
     * appends Total. The b tag then sets isBold on that same Line, 5 is appended, and </b> adds
     * the Line to lines, so the receipt gets a single bold line.
     */
    public static String parse(String source, Context context) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        // Switches on the parser's relaxed mode, which tolerates some non-XML, HTML-style input
        // instead of failing at once.
        xpp.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        xpp.setInput(new StringReader(source));

        List<Line> lines = new ArrayList<>();
        Stack<State> stack = new Stack<>();
        Line currentLine = null;
        // isFlush is true when currentLine is already in lines or none has been started, so each
        // Line is added at most once at a close, at the next block start or at the end.
        boolean isFlush = true;

        // getEventType is read before next is called, so the START_DOCUMENT event delivered first
        // also passes through the switch.
        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (xpp.getEventType()) {
                case XmlPullParser.START_DOCUMENT:
                    Logger.instance().d(TAG, "START_DOCUMENT");
                    break;
                case XmlPullParser.START_TAG:
                    Logger.instance().d(TAG, "START_TAG: name = " + xpp.getName() + ", depth = " + xpp.getDepth() + ", attrCount = " + xpp.getAttributeCount());
                    if (isH1H6Tag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isPTag(xpp)) {
                        // A new paragraph first adds the previous Line if it was never added, so
                        // the last Line of the previous block is not lost.
                        if (!isFlush) lines.add(currentLine);
                        stack.push(State.PARAGRAPHS);
                        currentLine = new Line();
                        parsePTag(xpp, currentLine);
                        // The PARAGRAPHS state is popped straight away. The end tag of p has no
                        // branch, so the Line stays pending until the next block tag, a closing b,
                        // i, font or img, or the end of input.
                        popStack(stack);
                        isFlush = false;
                    } else if (isBTag(xpp)) {
                        stack.push(State.BOLD);
                        // Bold styles the current line rather than starting a new one, unless no
                        // line has been started yet.
                        if (currentLine == null) {
                            currentLine = new Line();
                            isFlush = false;
                        }
                        parseBTag(xpp, currentLine);
                    } else if (isITag(xpp)) {
                        // The i tag is handled like b: it pushes BOLD, and parseITag sets the same
                        // isBold flag on the current Line.
                        stack.push(State.BOLD);
                        if (currentLine == null) {
                            currentLine = new Line();
                            isFlush = false;
                        }
                        parseITag(xpp, currentLine);
                    } else if (isSmallTag(xpp)) {
                        // small, sub, sup, hr, ul and li change no Line; they only push IGNORED,
                        // so their text goes into whatever Line is current.
                        stack.push(State.IGNORED);
                    } else if (isSubTag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isSupTag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isHRTag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isBRTag(xpp)) {
                        // A br adds its fresh Line to lines at once and marks it flushed, so later
                        // text still lands in it without adding it again.
                        if (!isFlush) lines.add(currentLine);
                        stack.push(State.PARAGRAPHS);
                        currentLine = new Line();
                        parseBRTag(xpp, currentLine);
                        lines.add(currentLine);
                        popStack(stack);
                        isFlush = true;
                    } else if (isULTag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isLITag(xpp)) {
                        stack.push(State.IGNORED);
                    } else if (isFontTag(xpp)) {
                        // Font adds size and alignment to the current Line, creating one only when
                        // none exists.
                        stack.push(State.FONT);
                        if (currentLine == null) {
                            currentLine = new Line();
                            isFlush = false;
                        }
                        parseFontTag(xpp, currentLine);
                    } else if (isImgTag(xpp)) {
                        // An image always gets its own Line, so any pending Line is added first.
                        if (!isFlush) lines.add(currentLine);
                        stack.push(State.IMAGE);
                        currentLine = new Line();
                        parseImageTag(xpp, currentLine);
                        // The image Line stays pending until its end tag, which XmlPullParser also
                        // reports for a self-closing img, or until the next block tag or the end
                        // of input.
                        isFlush = false;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    Logger.instance().d(TAG, "END_TAG: name = " + xpp.getName());
                    if (isH1H6Tag(xpp)) {
                        popStack(stack);
                    } else if (isBTag(xpp)) {
                        // A closing b, i or font adds the current Line once. Afterwards isFlush
                        // blocks a second add, but later text still goes into that same Line
                        // because currentLine is not replaced.
                        if (currentLine != null && !isFlush) {
                            lines.add(currentLine);
                            isFlush = true;
                        }
                        popStack(stack);
                    } else if (isITag(xpp)) {
                        if (currentLine != null && !isFlush) {
                            lines.add(currentLine);
                            isFlush = true;
                        }
                        popStack(stack);
                    } else if (isSmallTag(xpp)) {
                        popStack(stack);
                    } else if (isSubTag(xpp)) {
                        popStack(stack);
                    } else if (isSupTag(xpp)) {
                        popStack(stack);
                    } else if (isULTag(xpp)) {
                        popStack(stack);
                    } else if (isLITag(xpp)) {
                        popStack(stack);
                    } else if (isFontTag(xpp)) {
                        if (currentLine != null && !isFlush) {
                            lines.add(currentLine);
                            isFlush = true;
                        }
                        popStack(stack);
                    } else if (isImgTag(xpp)) {
                        if (currentLine != null && !isFlush) {
                            lines.add(currentLine);
                            isFlush = true;
                        }
                        popStack(stack);
                    }
                    break;
                case XmlPullParser.TEXT:
                    Logger.instance().d(TAG, "text = " + xpp.getText());
                    String t = xpp.getText();
                    // Text before any tag that creates a Line is dropped, because currentLine is
                    // still null.
                    if (t != null && currentLine != null) {
                        currentLine.addTextBlock(new Line.TextBlock(t, Line.TextBlock.Type.TEXT));
                    }
                    break;
            }
            xpp.next();
        }
        // Adds the last Line if no close or later block tag has added it. For input with no
        // recognised tags, lines stays empty and only the padding is returned.
        if (!isFlush) lines.add(currentLine);
        Logger.instance().d(TAG, "END_DOCUMENT");

        StringBuilder result = new StringBuilder();
        // Lines appear in output in the order they were added.
        for (Line ln : lines) {
            // Each Line renders itself through buildLine with the caller's Context; this loop only
            // concatenates the results.
            result.append(ln.buildLine(context));
        }

        // Simple padding at the end of the receipt
        result.append("\r\n");
        result.append("\r\n");
        result.append("\r\n");
        result.append("\r\n");
        result.append("\r\n");

        return result.toString();
    }

    /**
     * Matches only the literal names b1 and b6. Their content is not styled; only a state is
     * pushed and popped.
     */
    private static boolean isH1H6Tag(XmlPullParser xpp) {
        String name = xpp.getName();
        return name.equals(B1_TAG) || name.equals(B6_TAG);
    }

    private static boolean isPTag(XmlPullParser xpp) {
        return xpp.getName().equals(P_TAG);
    }

    private static boolean isBTag(XmlPullParser xpp) {
        return xpp.getName().equals(B_TAG);
    }

    private static boolean isITag(XmlPullParser xpp) {
        return xpp.getName().equals(I_TAG);
    }

    private static boolean isSmallTag(XmlPullParser xpp) {
        return xpp.getName().equals(SMALL_TAG);
    }

    private static boolean isSubTag(XmlPullParser xpp) {
        return xpp.getName().equals(SUB_TAG);
    }

    private static boolean isSupTag(XmlPullParser xpp) {
        return xpp.getName().equals(SUP_TAG);
    }

    private static boolean isHRTag(XmlPullParser xpp) {
        return xpp.getName().equals(HR_TAG);
    }

    private static boolean isBRTag(XmlPullParser xpp) {
        return xpp.getName().equals(BR_TAG);
    }

    private static boolean isULTag(XmlPullParser xpp) {
        return xpp.getName().equals(UL_TAG);
    }

    private static boolean isLITag(XmlPullParser xpp) {
        return xpp.getName().equals(LI_TAG);
    }

    private static boolean isFontTag(XmlPullParser xpp) {
        return xpp.getName().equals(FONT_TAG);
    }

    private static boolean isImgTag(XmlPullParser xpp) {
        return xpp.getName().equals(IMG_TAG);
    }

    /**
     * Paragraphs and line breaks read only align; any other attribute is ignored.
     */
    private static void parsePTag(XmlPullParser xpp, Line line) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
    }

    private static void parseBTag(XmlPullParser xpp, Line line) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
        line.isBold = true;
    }

    private static void parseBRTag(XmlPullParser xpp, Line line) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
    }

    private static void parseITag(XmlPullParser xpp, Line line) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
        line.isBold = true;
    }

    /**
     * Each attribute is offered to both checks, and each check acts only on its own key. Order
     * therefore matters only for a repeated key, which keeps its last value.
     */
    private static void parseFontTag(XmlPullParser xpp, Line line) {
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
            checkSize(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
    }

    /**
     * The Image is created before attributes are read, because checkWidth, checkHeight and
     * checkSrc write into line.image. A missing attribute leaves that Image property unset here.
     */
    private static void parseImageTag(XmlPullParser xpp, Line line) {
        line.image = new Line.Image();

        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            checkAlign(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
            checkWidth(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
            checkHeight(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
            checkSrc(xpp.getAttributeName(i), xpp.getAttributeValue(i), line);
        }
    }

    private static void checkWidth(String attr, String value, Line line) {
        // Width and height are handed to Line.Image as the raw attribute string, unparsed here.
        if (attr.equals(WIDTH_KEY) && value != null) {
            line.image.setWidth(value);
        }
    }

    private static void checkHeight(String attr, String value, Line line) {
        if (attr.equals(HEIGHT_KEY) && value != null) {
            line.image.setHeight(value);
        }
    }

    private static void checkSrc(String attr, String value, Line line) {
        if (attr.equals(SRC_KEY) && value != null) {
            line.image.setSrc(value);
        }
    }

    private static void checkAlign(String attr, String value, Line line) {
        if (attr.equals(ALIGN_KEY) && value != null) {
            // A later align attribute on the same Line, for example from a nested font, overwrites
            // an earlier one taken from p.
            line.align = Line.Align.get(value);
        }
    }

    private static void checkSize(String attr, String value, Line line) {
        if (attr.equals(SIZE_KEY) && value != null) {
            line.size = Line.Size.get(value);
        }
    }

    /**
     * Removes the state pushed by the matching start tag.
     */
    private static void popStack(Stack<State> stack) {
        stack.pop();
        try {
            stack.peek();
        } catch (Exception e) {
        }
    }
}
