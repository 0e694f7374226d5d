/*
 * Runs a print command: it gets the receipt text, either as given in the details or rendered from
 * a stored XML template, then prints it or, on the emulator flavor, passes it to form 301.
 * Template rendering walks the XML with a pull parser and keeps a stack of State values whose top
 * is mirrored in currentState. Each div becomes a Line, field elements are filled from the
 * details' field map, and ifset/ifnotset elements hide their contents. Printing repeats for the
 * requested number of copies, and the outcome is returned as a PrintMessage carrying the error
 * code. The current command state is set on entry and cleared just before returning.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.aria.details.PrintCommandDetails;
import com.sdk.common.messages.aria.entities.Line;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.messages.terminal.PrintMessage;
import com.sdk.common.utils.FormatConverter;
import com.sdk.common.utils.database.room.flow.ExecFlowDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrintCommand extends Command<PrintCommandDetails> {

    private static final String TAG = PrintCommand.class.getName();

    public PrintCommand(PrintCommand command) {
        super(command);
    }

    @Override
    public long getDefaultTimeout() {
        return 0;
    }

    @Override
    public Message execute(Context context) {
        // The matching call with false is made only after the reply message has been built.
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        String receipt = getReceipt(context);
        // In ECR mode the receipt text is also handed to AbstractLogic, whether or not it is later
        // printed on the terminal.
        if (AbstractLogic.getInstance().isECR()){
            AbstractLogic.getInstance().addReceipt(receipt);
        }
        AbstractLogic.getInstance().showForm(104);
        // A copy count that converts to 0 is raised to 1, so the receipt prints at least once.
        int count = FormatConverter.strToInt(details.getCopies());
        count = count == 0 ? 1 : count;

        String flavor = CommonConfig.getFlavor();
        ErrorCode code = null;
        // On the emulator flavor nothing is printed: the receipt and the name of its first image
        // line go to form 301 for 30000 ms, and the copy count is not used.
        if (flavor.equals("Emulator")){
            // The limit of -1 keeps trailing empty strings; empty lines are skipped below because
            // getCheckStateLine reads the first character.
            String[] strings = receipt.split("\r\n",-1);
            String imageName = null;
            for (String s : strings) {
                if(!s.isEmpty()) {
                    CheckLineState type = getCheckStateLine(s);
                    if (type == CheckLineState.IMAGE) {
                        // Every '~' is removed and the rest is trimmed, so "~logo.bmp" gives
                        // "logo.bmp". With no image line, the FILE value stays null.
                        imageName = s.replaceAll("~", "");
                        imageName = imageName.trim();
                        break;
                    }
                }
            }
            code = ErrorCode.CommonErrors.ERROR_OK;
                ArrayList<Option> options = new ArrayList<>();

                options.add(createOptionCheck("check", new Option.Params() {{setParamId("CHECK_VALUE"); setValue(receipt);}} ));
                // The anonymous Params initialiser can capture only an effectively final local,
                // hence this copy of imageName.
                String finalImageName = imageName;
                options.add(createOptionCheck("check_logo", new Option.Params() {{setParamId("FILE"); setValue(finalImageName);}} ));

                AbstractLogic.getInstance().showForm(301, options, 30000);
        }
        else {
            code = print(context, receipt, count);
        }
        PrintMessage printMessage = new PrintMessage();
        printMessage.setCommandId(details.getCommandId());
        printMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        printMessage.setErrorCode(code.code());
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
        return printMessage;
    }

    /**
     * The details' receipt wins when present; otherwise the template with the details' template id
     * is rendered. A missing template or a parse failure leaves the empty string, which is then
     * printed as is.
     */
    private String getReceipt(Context context) {
        String receipt = "";
        if (details.getReceipt() != null) {
            receipt = details.getReceipt();
        } else {
            ExecFlowCommandDetails.Templates template = ExecFlowDatabase.getInstance().getTemplate(getDetails().getTemplate());
            if (template != null) {
                try {
                    receipt = parseTemplate(template.getTemplateBody(), context);
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return receipt;
    }


    /**
     * Builds an option with one parameter whose control id has the "package:id/name" resource
     * form. For example, "check" becomes the application id followed by ":id/check".
     */
    private Option createOptionCheck(String id, Option.Params param) {
        List<Option.Params> params = new ArrayList<>();
        Option option = new Option();
        String fullPackageName = CommonConfig.getApplicationId() + ":id/" + id;
        option.setControlId(fullPackageName);
        params.add(param);
        option.setParams(params);
        return option;
    }

    /**
     * Classifies a line by its first character: '#', '&' or '!' mean bold, '$' a Base64 image, '~'
     * an image file, and anything else normal text. The string must not be empty, or charAt(0)
     * throws.
     */
    private CheckLineState getCheckStateLine(String s) {
        char c = s.charAt(0);
        CheckLineState state = CheckLineState.NORMAL;
        switch (c) {
            case '#':
            case '&':
            case '!':
                state = CheckLineState.BOLD;
                break;

            case '$':
                state = CheckLineState.IMAGE_BASE64;
                break;

            case '~':
                state = CheckLineState.IMAGE;
                break;
        }
        return state;
    }
    private enum CheckLineState {
        NORMAL,
        BOLD,
        IMAGE,
        IMAGE_BASE64
    }

    /**
     * Prints count copies and returns the first error met, or ERROR_OK. If the terminal is an ECR
     * set not to print cheques on the terminal, nothing is printed and ERROR_OK is returned.
     */
    private ErrorCode print(Context context, String receipt, int count) {
        ErrorCode code = ErrorCode.CommonErrors.ERROR_OK;
        if(AbstractLogic.getInstance().isECR() &&
                !AbstractLogic.getInstance().isPrintChequeOnTerminal())
        {
            Logger.instance().i(TAG, "Cheque not need print on terminal");
            return code;
        }
        for (int i = 0; i < count; i++) {
            // Paper is checked before each copy, so running out after the first copy returns
            // paper-out even though earlier copies were printed.
            if (AbstractTerminal.getInstance().getPrinter().isPaperMissing())
                return PrinterErrors.ERROR_PRN_PAPEROUT;
            try {
                AbstractTerminal.getInstance().getPrinter().print(context, receipt);
            } catch (PrintException e) {
                code = e.getErrorCode();
                break;
            }

            // Between copies, form 177 is shown for 2500 ms and form 104 is restored; this is
            // skipped after the last copy, so a count of 3 shows the pause twice.
            if (i < count - 1) {
                AbstractLogic.getInstance().showForm(177,null, 2500);
                AbstractLogic.getInstance().showForm(104);
            }
        }
        return code;
    }

    @Override
    public Command copy() {
        return new PrintCommand(this);
    }

    /**
     * Parser states pushed by parseTemplate. DIV collects text for the open line, FIELD follows a
     * field element, and FILL marks text as filler. IGNORED hides everything until the matching
     * ifset/ifnotset closes.
     */
    enum State {
        FILL, FIELD, DIV, IGNORED
    }

    /**
     * Renders the template into receipt text: one Line per visible div in document order, each
     * built for the context, followed by five CRLF pairs. An XmlPullParserException from setInput
     * or next propagates to the caller.
     */
    private String parseTemplate(String template, Context context) throws XmlPullParserException, IOException {
        Map<String, String> stringBlocks =
                ((PrintCommandDetails)this.getDetails()).getFieldsWithoutShield();
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        XmlPullParser parser = null;
        try {
            parser = factory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        parser.setInput(new StringReader(template));
        Line currentLine = null;
        State currentState = null;

        List<Line> lines = new ArrayList<>();
        // currentState always equals the top of this stack, or null when the stack is empty; every
        // push sets it and popStack resets it.
        Stack<State> stack = new Stack<>();

        while (true) {
            try {
                if (!(parser.getEventType() != XmlPullParser.END_DOCUMENT)) break;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            switch (parser.getEventType()) {
                case XmlPullParser.START_TAG: {
                    // A div opens a new Line and reads its style attributes. Inside a hidden block
                    // both the div and its end tag are skipped.
                    if (isDivTag(parser)) {
                        if (currentState != State.IGNORED) {
                            currentLine = new Line();
                            parseDivTag(parser, currentLine);
                            stack.push(State.DIV);
                            currentState = State.DIV;
                        }
                    } else if (isFieldTag(parser)) {
                        if (currentState != State.IGNORED) {
                            stack.push(State.FIELD);
                            currentState = State.FIELD;
                            // The field's value is appended to the open line at once; text inside
                            // the field element is dropped, because TEXT handles only DIV and
                            // FILL.
                            parseFieldTag(parser, currentLine, stringBlocks);
                        }
                    } else if (isFillTag(parser)) {
                        if (currentState != State.IGNORED) {
                            stack.push(State.FILL);
                            currentState = State.FILL;
                        }
                    } else if (isIfSetTag(parser)) {
                        // parseIfSetTag returns true when the block should be hidden. Inside a
                        // hidden block every ifset/ifnotset pushes IGNORED so its end tag pops
                        // its own state. Elsewhere a passing condition pushes nothing, so its end
                        // tag finds a state other than IGNORED and does not pop.
                        if (currentState == State.IGNORED || parseIfSetTag(parser, stringBlocks)) {
                            stack.push(State.IGNORED);
                            currentState = State.IGNORED;
                        }
                    }
                }
                break;
                case XmlPullParser.END_TAG: {
                    if (isDivTag(parser)) {
                        if (currentState != State.IGNORED) {
                            // Only a visible div adds its line, when it closes, so the lines come
                            // out in the order their divs end.
                            if (currentLine != null) {
                                lines.add(currentLine);
                            }
                            // After the outermost div closes, the stack is empty and the state
                            // becomes null.
                            currentState = popStack(stack);
                            currentLine = null;
                        }
                    } else if (isFieldTag(parser)) {
                        if (currentState != State.IGNORED) {
                            currentState = popStack(stack);
                        }
                    } else if (isFillTag(parser)) {
                        if (currentState != State.IGNORED) {
                            currentState = popStack(stack);
                        }
                    } else if (isIfSetTag(parser)) {
                        // Pops only the IGNORED pushed by the matching start tag; a condition that
                        // passed pushed nothing, so nothing is popped.
                        if (currentState == State.IGNORED) {
                            currentState = popStack(stack);
                        }
                    }
                }
                break;
                case XmlPullParser.TEXT: {
                    // Text outside any div has no line and is discarded, as is text inside a
                    // hidden block.
                    if (currentLine != null && currentState != State.IGNORED) {
                        String value = parser.getText();
                        if (value != null) {
                            if (currentState == State.DIV) {
                                Line.TextBlock block = new Line.TextBlock(value, Line.TextBlock.Type.TEXT);
                                currentLine.addTextBlock(block);
                            } else if (currentState == State.FILL) {
                                Line.TextBlock block = new Line.TextBlock(value, Line.TextBlock.Type.FILL);
                                currentLine.addTextBlock(block);
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
            // An IOException while advancing ends parsing, and the lines gathered so far are still
            // rendered.
            try {
                parser.next();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }
        StringBuilder builder =  new StringBuilder();
        for (Line l : lines) {
            builder.append(l.buildLine(context));
        }
        builder.append("\r\n").append("\r\n").append("\r\n").append("\r\n").append("\r\n");
        return builder.toString();
    }

    /**
     * Returns true when the block must be hidden: ifset hides when the named field is missing or
     * empty, and ifnotset hides when the field has a non-empty value. For example, a field mapped
     * to "" hides an ifset block and shows an ifnotset one. With no field attribute, the block is
     * shown.
     */
    private boolean parseIfSetTag(XmlPullParser parser, Map<String, String> stringBlocks) {
        int count = parser.getAttributeCount();
        if (count > 0) {
            for (int i=0; i<count; ++i) {
                String name = parser.getAttributeName(i);
                if ("field".equals(name)) {
                    String id = parser.getAttributeValue(i);
                    String val = findValueFromMap(id, stringBlocks);
                    if ("ifset".equals(parser.getName())) {
                        if (val == null || val.isEmpty()) {
                            return true;
                        }
                    } else if ("ifnotset".equals(parser.getName())) {
                        if (val != null && !val.isEmpty()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pops the top state and returns the new top. When the stack is now empty, peek throws
     * EmptyStackException, which is swallowed, so null is returned. The stack must not be empty on
     * entry.
     */
    private State popStack(Stack<State> stack) {
        stack.pop();
        State state = null;
        try {
            state = stack.peek();
        } catch (Exception e) {
        }
        return state;
    }

    private boolean isIfSetTag(XmlPullParser parser) {
        String tag = parser.getName();
        return "ifset".equals(tag) || "ifnotset".equals(tag);
    }

    private boolean isFillTag(XmlPullParser parser) {
        return "fill".equals(parser.getName());
    }

    private boolean isDivTag(XmlPullParser parser) {
        return "div".equals(parser.getName());
    }

    private boolean isFieldTag(XmlPullParser parser) {
        return "field".equals(parser.getName());
    }

    /**
     * Appends the mapped value of the id attribute as a TEXT block; an unknown id or an empty
     * value adds nothing.
     */
    private void parseFieldTag(XmlPullParser parser, Line currentLine, Map<String, String> stringBlocks) {
        int count = parser.getAttributeCount();
        if (count > 0) {
            for (int i=0; i<count; ++i) {
                String name = parser.getAttributeName(i);
                if ("id".equals(name)) {
                    String id = parser.getAttributeValue(i);
                    String value = findValueFromMap(id, stringBlocks);
                    if (value != null && !value.isEmpty()) {
                        Line.TextBlock block = new Line.TextBlock(value, Line.TextBlock.Type.TEXT);
                        currentLine.addTextBlock(block);
                    }
                }
            }
        }
        return;
    }

    private String findValueFromMap(String key, Map<String, String> map) {
        return map.get(key);
    }

    /**
     * Sets the line style from div attributes and keeps the Line defaults for absent ones. big and
     * tall both set isBold, fit="true" turns multiline off, and align applies only when
     * Line.Align.get recognises the value.
     */
    private void parseDivTag(XmlPullParser parser, Line currentLine) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; ++i) {
            String name = parser.getAttributeName(i);
            if ("big".equals(name) || "tall".equals(name)) {
                String value = parser.getAttributeValue(i);
                boolean value2 = false;
                try {
                    // parseBoolean is true only for "true" in any case, so "1" or "yes" give
                    // false.
                    value2 = Boolean.parseBoolean(value);
                } catch (Exception e) {}
                currentLine.isBold = value2;
            }
            if ("fit".equals(name)) {
                String value = parser.getAttributeValue(i);
                boolean value2 = false;
                try {
                    value2 = Boolean.parseBoolean(value);
                } catch (Exception e) {}
                currentLine.multiline = !value2;
            }
            if ("align".equals(name)) {
                String value = parser.getAttributeValue(i);
                if (value != null) {
                    Line.Align align = Line.Align.get(value);
                    if (align != null) {
                        currentLine.align = align;
                    }
                }
            }
        }
        return;
    }
}
