/*
 * An input field whose background, font, input type and length limits come from XML attributes and
 * the Option's edit mask. parse applies the styling, marks the field for encryption when the
 * option has a secure setting, and attaches a watcher that trims input past the maximum length. It
 * then reads mode and limits from the mask, focuses the field with the keyboard shown and blocks
 * copy and paste. getData returns the text, encrypted and Base64-encoded when secure, and isValid
 * checks the length against the limits parsed from the mask.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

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

public class DynamicalEditText extends AppCompatEditText implements Editable {
    private static final String BACKGROUND_KEY = "edit_external_customBG";
    private static final String FONT_KEY = "text_font_custom";
    private static final String BACKGROUND_KEY_XML = "edit_external_vectorBG";


    protected String viewId;
    /**
     * Defaults to NUM, but parse replaces it whenever options are present.
     */
    private Mode mode = Mode.NUM;
    /**
     * Holds {min, max} parsed from the edit mask, or null when the mask gives no numbers, which
     * means no length limit.
     */
    private int[] limitLength = null;
    /**
     * Set once by parse and never cleared, so a secure option keeps the field encrypted for its
     * lifetime.
     */
    private boolean needEncrypt = false;


    public DynamicalEditText(Context context) {
        super(context);
    }

    public DynamicalEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicalEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isEncrypted() {
        return needEncrypt;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        String imagePath = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY);
        String imagePathxml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        setBackground(imagePath);
        setBackgroundXml(imagePathxml);

        if (options != null && options.getSecure() != null) {
            needEncrypt = true;
        }
        // The watcher reads limitLength on each change, so limits set later in parse still apply.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                int max = Integer.MAX_VALUE;
                if (limitLength != null && limitLength.length >= 2) {
                    max = limitLength[1];
                }
                // Only the last character is removed per call; deleting from the Editable fires
                // this watcher again, which removes one more until the length fits.
                if (s.length() > max) {
                    s.delete(s.length() - 1, s.length());
                }
            }
        });
        // The mask format is MODE[_MIN[_MAX]]: "NUM_4_6" gives number input limited to 4..6
        // characters, and "TEXT_3" gives a minimum of 3 with no maximum.
        if (options != null) {
            Mode m = getDynamicTextMode(options.getEditMask());
            setMode(m);
            int[] limitLength = getDynamicTextLimitLength(options.getEditMask());
            setLimitLength(limitLength);
        }

        // Requests focus and forces the soft keyboard on as soon as the control is parsed.
        showKeyboard();
        disableCopyPaste();
        setFont(parser);

        DimenUtils.setHeight(this, parser, getContext());
        DimenUtils.setWidth(this, parser, getContext());
        DimenUtils.setTextSize(this, parser, getContext());
    }

    @Override
    public String getData() {
        DataValue dataValue = new DataValue(getText().toString());
        // Empty input is returned as-is, even for secure fields.
        if (needEncrypt && !dataValue.isEmpty()) {
            try {
                dataValue.encrypt().addPaddingForBase64().base64();
            } catch (CryptoDeviceException e) {
                e.printStackTrace();
                return "";
            }
        }
        return new String(dataValue.getValue());
    }

    /**
     * With no parsed limits the bounds are 0 and Integer.MAX_VALUE, so any text is valid.
     */
    @Override
    public boolean isValid() {
        int min = 0;
        int max = Integer.MAX_VALUE;
        if (limitLength != null && limitLength.length >= 2) {
            min = limitLength[0];
            max = limitLength[1];
        }
        if (getText().length() < min || getText().length() > max) {
            return false;
        }

        return true;
    }

    /**
     * Returning false from onCreateActionMode stops the selection toolbar from appearing; long
     * press and text selection are also turned off.
     */
    private void disableCopyPaste() {
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        setLongClickable(false);
        setTextIsSelectable(false);
    }

    private void showKeyboard() {
        requestFocus();
        InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * PASSWORD maps to masked text, NUM to digits and TEXT or any other mode to plain text.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        switch (this.mode) {
            case PASSWORD:
                setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case NUM:
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case TEXT:
            default:
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    /**
     * Matches only the part before the first underscore against the Mode names; an unknown name
     * falls back to TEXT.
     */
    private Mode getDynamicTextMode(String stringMode) {
        stringMode = stringMode.split("_")[0];
        for (Mode m : Mode.values()) {
            if (m.toString().equals(stringMode))
                return m;
        }
        return Mode.TEXT;
    }

    /**
     * Two parts give a minimum only, three give minimum and maximum, any other count gives null.
     * Parts that are not integers throw NumberFormatException.
     */
    private int[] getDynamicTextLimitLength(String stringMode) {
        String[] str = stringMode.split("_");
        if (str.length == 2) {
            return new int[]{Integer.parseInt(str[1]), Integer.MAX_VALUE};
        } else if (str.length == 3) {
            return new int[]{Integer.parseInt(str[1]), Integer.parseInt(str[2])};
        }
        return null;
    }

    private void setLimitLength(int[] limitLength) {
        this.limitLength = limitLength;
    }

    /**
     * Loads the drawable from the resolved resource path on first use and caches it in
     * ResourceManager under the attribute value.
     */
    private void setBackground(String image) {
        if (image != null) {
            if (ResourceManager.getInstance().hasImageDrawable(image)) {
                setBackground(ResourceManager.getInstance().getImageDrawable(image));
            } else {
                Drawable drawable = Drawable.createFromPath(Utils.getResourcesPath(getContext(), image));
                ResourceManager.getInstance().updateImageDrawable(image, drawable);
                setBackground(drawable);
            }
        }
    }

    /**
     * Shares the ResourceManager drawable cache with setBackground, so a file image and a vector
     * resource with the same name would share one cache entry.
     */
    private void setBackgroundXml(String image) {
        if (image != null) {
            if (ResourceManager.getInstance().hasImageDrawable(image)) {
                setBackground(ResourceManager.getInstance().getImageDrawable(image));
            } else {
                Drawable drawable = Utils.getCurrentDrawable(ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE),image, "com.torrovik.svg_res");
                ResourceManager.getInstance().updateImageDrawable(image, drawable);
                setBackground(drawable);
            }
        }
    }

    /**
     * Unlike DynamicTextView.setFont, there is no catch here, so a NullPointerException while
     * loading the font reaches the caller of parse.
     */
    private void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }

        String fontPath = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if (fontPath == null || fontPath.isEmpty())
            return;

        if (ResourceManager.getInstance().hasTypeface(fontPath)) {
            setTypeface(ResourceManager.getInstance().getTypeface(fontPath), getTypeface().getStyle());
        } else {
            Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontPath));
            ResourceManager.getInstance().updateTypeface(fontPath, typeface);
            if (typeface != null) {
                setTypeface(typeface, getTypeface().getStyle());
            }
        }
    }

}
