/*
 * A text view that collects keypad input one symbol at a time in one of several modes (amount,
 * PIN, text, numbers) and hands it back as form data. parse must run first: it reads the option's
 * edit mask, whose first underscore-separated token picks the mode and whose later tokens give the
 * decimal count or length limits. It then sets the starting text, background, font and sizes.
 * After that, addSymbol, removeLastSymbol and clearSymbols edit the buffer for the current mode
 * and redraw it, isValid checks the buffer against the limits, and getData returns it, encrypted
 * and base64-encoded when the option is secure.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.DataValue;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

public class DynamicEditableTextView extends AppCompatTextView implements Editable {

    private static final String FONT_KEY = "text_font_custom";
    private static final String BACKGROUND_KEY = "edit_external_customBG";
    private static final String BACKGROUND_KEY_XML = "edit_external_vectorBG";

    private String TAG = DynamicEditableTextView.class.getCanonicalName();

    protected String viewId;

    private Mode mode;

    /**
     * AMOUNT mode keeps its typed digits as one number; updateDisplayNumber puts the dot
     * limitLength[0] digits from the right, so 12345 with 2 decimals shows as 123.45.
     */
    private long displayNumber;
    /**
     * The real PIN digits; the view itself only ever shows one asterisk per digit.
     */
    private String displayPin;
    private String displayText;
    private String displayNumText;
    /**
     * AMOUNT_MANUAL_DOT keeps the text exactly as typed, dot included.
     */
    private String displayAmountText;
    private AmountMode amountMode;

    /**
     * Set by parse when the option carries a secure object; getData then encrypts its result.
     */
    private boolean needEncrypt;

    /**
     * For amount modes a single element, the decimal count; for PIN, TEXT and NUM a [min, max]
     * length pair, or null when the mask gives no limits.
     */
    private int[] limitLength;

    /**
     * Each constructor sets the same defaults, AMOUNT with SHOW_DOT, no limits and no encryption,
     * which parse later replaces from the mask.
     */
    public DynamicEditableTextView(Context context) {
        super(context);
        mode = Mode.AMOUNT;
        displayNumber = 0;
        displayPin = "";
        displayText = "";
        displayNumText = "";
        displayAmountText = "";
        amountMode = AmountMode.SHOW_DOT;
        needEncrypt = false;
        limitLength = null;
    }

    public DynamicEditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = Mode.AMOUNT;
        displayNumber = 0;
        displayPin = "";
        displayText = "";
        displayNumText = "";
        displayAmountText = "";
        amountMode = AmountMode.SHOW_DOT;
        needEncrypt = false;
        limitLength = null;
    }

    public DynamicEditableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mode = Mode.AMOUNT;
        displayNumber = 0;
        displayPin = "";
        displayText = "";
        displayNumText = "";
        displayAmountText = "";
        amountMode = AmountMode.SHOW_DOT;
        needEncrypt = false;
        limitLength = null;
    }

    public boolean isEncrypted(){
        return needEncrypt;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // With null options the constructor defaults stay in place.
        if (options != null) {
            String mask = options.getEditMask();
            // The mode is set before the limits are read, because getDynamicTextLimitLength
            // returns a one-element decimal count only for the amount modes.
            setMode(getDynamicTextMode(mask));
            setAmountMode(detectAmountMode(mask));
            // An amount mask whose decimals are typed by hand, such as a third token of 0,
            // switches the view to AMOUNT_MANUAL_DOT.
            if(mode == Mode.AMOUNT && amountMode ==  AmountMode.MANUAL_DOT) {
                setMode(Mode.AMOUNT_MANUAL_DOT);
            }
            setLimitLength(getDynamicTextLimitLength(mask));
            if(options.getSecure() != null) {//TODO: SECURE OBJ
                needEncrypt = true;
            }
        }

        // Starting text: with 2 decimals and SHOW_DOT the format is %02d, so the view shows 0.00;
        // with HIDE_DOT or zero decimals it shows 0.
        if (mode == Mode.AMOUNT) {
            int decimals_count = limitLength[0];
            String val = "0";
            if (decimals_count>0 && amountMode ==  AmountMode.SHOW_DOT)
            {
                String format = "%0"+(decimals_count)+"d";
                val = "0."+String.format(format,0);
            }
            setText(val);
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            setText("0");
        }

        // Both background attributes are applied in order, so a vector background, when given,
        // replaces the image-file one.
        String bg = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String bgXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);

        setBackground(bg);
        setBackgroundXml(bgXml);

        setFont(parser);

        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setWidth(this, parser, getContext());
        DimenUtils.setTextSize(this, parser, getContext());
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public boolean isValid() {
        int min;
        int max;
        int len;

        // AMOUNT checks only the digit count of displayNumber against 12; zero counts as one
        // digit, so an empty amount still passes.
        if (mode == Mode.AMOUNT) {
            min = 0;
            max = AmountMode.AMOUNT_DIGIT_SIZE;
            String val = String.valueOf(displayNumber);
            len = val.length();
        } else {
            if (mode == Mode.AMOUNT_MANUAL_DOT) {
                try {
                    // A manually typed amount must parse as a nonzero long. PIN, TEXT and NUM
                    // input is checked by length only.
                    long number = Long.parseLong(displayAmountText.replace(".", ""));
                    if (number == 0) return false;
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            // Without a [min, max] pair, as in AMOUNT_MANUAL_DOT, any length passes.
            if (limitLength == null || limitLength.length < 2) {
                min = 0;
                max = Integer.MAX_VALUE - 1;
            } else {
                min = limitLength[0];
                max = limitLength[1];
            }
            // Length is taken from the shown text; for PIN that is one asterisk per digit, so it
            // equals the PIN length.
            String val = getText().toString();
            len = val.length();
        }

        return (len >= min && len <= max);
    }

    @Override
    public String getData() {
        String data = "";

        // A zero amount yields an empty string, so the encryption step below is skipped.
        if (mode == Mode.AMOUNT) {
            if (displayNumber != 0) {
                data = String.valueOf(displayNumber);
            }
        } else if(mode == Mode.AMOUNT_MANUAL_DOT){
            // The result has no dot and is padded to limitLength[0] decimals: with 2 decimals,
            // 12.5 gives 125 then 1250, 12 with no dot gives 1200, and an empty buffer gives 00.
            if(hasDotAmount()) {
                // Splits at the first dot only; 12. gives an empty decimal part and pads to 1200.
                String split_str[] = displayAmountText.split("\\.",2);
                String decimal_str = split_str[1];
                String integer_str = split_str[0];
                data = integer_str + decimal_str;
                if(decimal_str.length() < limitLength[0]){
                    int dest_decimal_size = limitLength[0] - decimal_str.length();
                    int initial_len = data.length();
                    while(data.length() < (initial_len+dest_decimal_size)) { data += "0"; }
                }
            }
            else {
                data = displayAmountText;
                int initial_len = data.length();
                while(data.length() < (initial_len+limitLength[0])) { data += "0"; }
            }
        } else if (mode == Mode.PIN) {
            data = displayPin;
        } else if (mode == Mode.TEXT) {
            data = displayText;
        } else if (mode == Mode.NUM) {
            data = displayNumText;
        }

        DataValue dataValue = new DataValue(data);
        // Only nonempty data is encrypted; on a crypto device failure the caller gets an empty
        // string instead of the data.
        if(needEncrypt && !dataValue.isEmpty())  {
            try {
                dataValue.encrypt().addPaddingForBase64().base64();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(dataValue.getValue());
    }

    public AmountMode getAmountMode() {
        return amountMode;
    }

    public void setAmountMode(AmountMode amountMode) {
        this.amountMode = amountMode;
    }

    /**
     * Appends one keypad symbol to the current mode's buffer and redraws; a symbol that would
     * break a limit is dropped without notice.
     */
    public void addSymbol(String str) {
        if (mode == Mode.AMOUNT) {
            // In AMOUNT mode str must be a single digit; Integer.parseInt throws on anything else,
            // a dot included.
            int symbol = Integer.parseInt(str);
            // canInput adds one to the current digit count, so a 12-digit amount takes no more
            // digits.
            if(!canInput(String.valueOf(displayNumber).length()))
            {
                return;
            }
            // The value check caps the amount at 999999999999; leading zeros never build up,
            // because 0 * 10 + 0 stays 0.
            long test = ((displayNumber * 10) + symbol);
            if(test > 999999999999L)
            { //MAX AMOUNT REJECT

                return;
            }
            else {
                displayNumber = ((displayNumber * 10) + symbol);
            }
            updateDisplayNumber();
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            // The caps are 13 characters with a dot (12 digits plus the dot) and 12 without; the
            // check uses the dot state before this symbol, so a dot typed after 12 digits is
            // refused.
            boolean dot_presence = hasDotAmount();
            if (str.equals(".") && dot_presence)
                return;

            String concat_amount = displayAmountText + str;
            if(dot_presence && concat_amount.length() > 13)
            {
                return;
            }
            if(!dot_presence && concat_amount.length() > 12)
            {
                return;
            }
            String decimal_str ="";
            if(dot_presence)
            {
                // Decimals are counted on the text as it would be after the symbol: with a limit
                // of 2, adding 3 to 1.25 gives the decimals 253 and is refused, while a limit of 0
                // sets no decimal cap.
                String[] split_str = concat_amount.split("\\.",2);
                decimal_str = split_str[1];
            }
            if(limitLength[0] > 0 && decimal_str.length() > limitLength[0])
            {
                return;
            }
            displayAmountText = displayAmountText + str;
            setText(displayAmountText);
        } else if (mode == Mode.PIN) {
            // PIN, TEXT and NUM are capped only by the maximum length from the mask.
            if(!canInput(displayPin.length()))
            {
                return;
            }
            displayPin = displayPin + str;
            updateDisplayPin();
        } else if (mode == Mode.TEXT) {
            if(!canInput(displayText.length()))
            {
                return;
            }
            displayText = displayText + str;
            setText(displayText);
        } else if (mode == Mode.NUM) {
            if(!canInput(displayNumText.length()))
            {
                return;
            }
            displayNumText = displayNumText + str;
            setText(displayNumText);
        }
    }

    public void removeLastSymbol() {
        if (mode == Mode.AMOUNT) {
            // Integer division drops the last digit, so 125 becomes 12, shown as 0.12 with 2
            // decimals.
            displayNumber = displayNumber / 10;
            updateDisplayNumber();
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            if (displayAmountText.length() > 0) {
                displayAmountText = displayAmountText.substring(0, displayAmountText.length() - 1);
                setText(displayAmountText);
            }
        } else if (mode == Mode.PIN) {
            if (displayPin.length() > 0) {
                displayPin = displayPin.substring(0, displayPin.length() - 1);
            }
            updateDisplayPin();
        } else if (mode == Mode.TEXT) {
            if (displayText.length() > 0) {
                displayText = displayText.substring(0, displayText.length() - 1);
                setText(displayText);
            }
        } else if (mode == Mode.NUM) {
            if (displayNumText.length() > 0) {
                displayNumText = displayNumText.substring(0, displayNumText.length() - 1);
                setText(displayNumText);
            }
        }
    }

    /**
     * Clears the AMOUNT, AMOUNT_MANUAL_DOT and PIN buffers; TEXT and NUM content is left as it is.
     */
    public void clearSymbols() {
        if (mode == Mode.AMOUNT) {
            displayNumber = 0;
            updateDisplayNumber();
        } else if (mode == Mode.AMOUNT_MANUAL_DOT) {
            displayAmountText = "";
            setText(displayAmountText);
        } else if (mode == Mode.PIN) {
            displayPin = "";
            updateDisplayPin();
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }


    public Mode getMode() {
        return mode;
    }

    /**
     * With three or more tokens, a decimal count of 0 or a third token of N gives HIDE_DOT, a
     * third token of 0 gives MANUAL_DOT, and any other gives SHOW_DOT, so X_2_1 shows a fixed dot.
     * With two tokens only a decimal count of 0 gives HIDE_DOT. Everything else, including a mask
     * with no underscore, is MANUAL_DOT. A non-numeric second token throws NumberFormatException.
     */
    private AmountMode detectAmountMode(String mask){
        String[] masks = mask.split("_");
        if(masks.length > 2 ) {
            String amount_count_string = masks[2];
            boolean no_deciman =  Integer.parseInt(masks[1]) == 0 ||  amount_count_string.equals("N") ;
            return !no_deciman ? amount_count_string.equals("0") ? AmountMode.MANUAL_DOT: AmountMode.SHOW_DOT : AmountMode.HIDE_DOT;
        }
        else if(masks.length == 2 && masks[1].equals("0")) {
            return AmountMode.HIDE_DOT;
        }
        return AmountMode.MANUAL_DOT;
    }

    private void setLimitLength(int[] limit_len)
    {
        limitLength = limit_len;
    }

    /**
     * Short numbers are zero-padded to decimals + 1 digits so at least one digit sits before the
     * dot: with 2 decimals, 5 becomes 005 and shows as 0.05.
     */
    private void updateDisplayNumber()
    {
        int decimals_count = limitLength[0];
        String str = Long.toString(displayNumber);

        if (decimals_count>0 && amountMode ==  AmountMode.SHOW_DOT)
        {
            if(str.length()<=decimals_count)
            {
                String format = "%0"+(decimals_count+1)+"d";
                str=String.format(format,displayNumber);
            }
            setText(str.substring(0, str.length() - decimals_count) + "." + str.substring( str.length() - decimals_count ));
        }
        else {
            setText(str);
        }
    }

    /**
     * Shows one asterisk per PIN digit, so the digits themselves never reach the screen.
     */
    private void updateDisplayPin() {
        String dots = "";
        for (int i = 0; i < displayPin.length(); i++) {
            dots = dots + "*";
        }
        setText(dots);
    }

    /**
     * len is the current length and is incremented before it is compared with the maximum: 12 for
     * AMOUNT, limitLength[1] for a [min, max] pair, and otherwise effectively no limit.
     */
    private boolean canInput(int len)
    {
        int max;
        len ++; //SIMULATE ADD

        if (mode == Mode.AMOUNT)
        {
            max = AmountMode.AMOUNT_DIGIT_SIZE;
        }
        else if(limitLength != null && limitLength.length >=2 )
        {
            max= limitLength[1];
        }
        else {
            max = Integer.MAX_VALUE-1;
        }

        if(len > max)
        {
            return false;
        }

        return true;
    }

    /**
     * Amount modes get the decimal count from the second token, or 2 when there is none. For other
     * modes X_4 gives [4, no limit], X_4_6 gives [4, 6], and any other token count gives null.
     */
    private int[] getDynamicTextLimitLength(String mask) {
        String[] masks = mask.split("_");
        if(mode == Mode.AMOUNT || mode == Mode.AMOUNT_MANUAL_DOT){

            if(masks.length >= 2) {
                return new int[]{Integer.parseInt(masks[1])};
            }
            return new int[] {2};
        }

        if (masks.length == 2) {
            return new int[]{Integer.parseInt(masks[1]), Integer.MAX_VALUE - 1};
        } else if (masks.length == 3) {
            return new int[]{Integer.parseInt(masks[1]), Integer.parseInt(masks[2])};
        }
        return null;
    }

    /**
     * Matches the first mask token against each Mode constant's toString; an unknown token falls
     * back to AMOUNT.
     */
    private Mode getDynamicTextMode(String mask) {
        String key = mask.split("_")[0];
        for (final Mode val : Mode.values()) {
            if (val.toString().equals(key)) {
                return val;
            }
        }
        return Mode.AMOUNT;
    }

    private boolean hasDotAmount() {
        return displayAmountText.contains(".");
    }

    /**
     * Loads an image file as the background, reusing a drawable that ResourceManager has cached
     * under the same path; a fresh load is stored there for other views.
     */
    private void setBackground(String backgroundPath) {
        if (backgroundPath == null) {
            return;
        }

        if (ResourceManager.getInstance().hasImageDrawable(backgroundPath)) {
            Drawable background = ResourceManager.getInstance().getImageDrawable(backgroundPath);
            setBackground(background);
        }
        else {
            Drawable background = Drawable.createFromPath(Utils.getResourcesPath(getContext(), backgroundPath));
            ResourceManager.getInstance().updateImageDrawable(backgroundPath, background);
            setBackground(background);
        }
    }

    /**
     * Same caching, for a vector drawable looked up by name in the drawable resources that
     * ApkResourcesWrapper provides.
     */
    private void setBackgroundXml(String backgroundXml) {
        if (backgroundXml == null) {
            return;
        }

        if (ResourceManager.getInstance().hasImageDrawable(backgroundXml)) {
            Drawable drawable = ResourceManager.getInstance().getImageDrawable(backgroundXml);
            setBackground(drawable);
        }
        else {
            Resources drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE);
            Drawable drawable = Utils.getCurrentDrawable(drawableResources, backgroundXml, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(backgroundXml, drawable);
            setBackground(drawable);
        }
    }

    /**
     * Applies a font file named by the custom attribute, loaded from the conffiles directory and
     * cached by name; the view's current style, such as bold, is kept.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }

        String font = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if(font == null || font.isEmpty()){
            return;
        }

        if (ResourceManager.getInstance().hasTypeface(font)) {
            setTypeface(ResourceManager.getInstance().getTypeface(font), getTypeface().getStyle());
        }
        else {
            Typeface typeFace = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", font));
            ResourceManager.getInstance().updateTypeface(font, typeFace);
            if (typeFace != null) {
                setTypeface(typeFace, getTypeface().getStyle());
            }
        }
    }

    /**
     * MANUAL_DOT lets the user type the dot, SHOW_DOT inserts it at the fixed decimal count, and
     * HIDE_DOT shows digits only; AMOUNT_DIGIT_SIZE caps AMOUNT at 12 digits.
     */
    public enum AmountMode {
        MANUAL_DOT,
        SHOW_DOT,
        HIDE_DOT;

        public static final int AMOUNT_DIGIT_SIZE = 12;
    }
}
