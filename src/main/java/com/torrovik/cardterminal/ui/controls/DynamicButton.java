/*
 * Button built from layout attributes that reports clicks as form results. parse sets the button
 * up only when options is null or the control type is BUTTON or STATIC; otherwise it only makes
 * the button invisible. For a button that is set up, initUI applies a drawable background that
 * swaps to a selected drawable while touched, plus a custom font. initButton then chooses the
 * text, wires the click to the action with a click code, and sets the height and text size.
 * Drawables and typefaces are cached by key in ResourceManager.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.DimenUtils;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.List;

public class DynamicButton extends AppCompatButton implements DynamicUIControl, Actionable {

    /**
     * GO_TO_MENU is the form id sent on click when the view id contains GO_TO_MENU_CONTROL_ID.
     */
    public static final String GO_TO_MENU = "GO_TO_MENU";
    public static final String GO_TO_MENU_CONTROL_ID = "menu_00";

    protected Action action;
    protected String viewId;

    private static final String BACKGROUND_KEY_XML = "button_external_vectorBG";
    private static final String BACKGROUND_SELECTED_KEY_XML = "button_external_selected_vectorBG";

    private static final String FONT_KEY = "text_font_custom";
    private static final String FORMATTED_TEXT_KEY = "formatted_text";

    private static final String CONTROL_TYPE = "BUTTON";
    private static final String STATIC_CONTROL_TYPE = "STATIC";

    private static final String CLICK_CODE_KEY = "button_click_code";

    /**
     * Drawable resources, fetched once per button by getDrawableResources.
     */
    private Resources drawableResources = null;

    public DynamicButton(Context context) {
        super(context);
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (options == null || CONTROL_TYPE.equals(options.getControlType()) || STATIC_CONTROL_TYPE.equals(options.getControlType())) {
            initUI(parser);
            initButton(parser, options);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Null background keys are skipped, so a missing attribute keeps the current background.
     */
    protected void initUI(XmlResourceParser parser){
        String imageKeyXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_KEY_XML);
        String selectedImageKeyXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, BACKGROUND_SELECTED_KEY_XML);

        setBackground(imageKeyXml);
        setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(selectedImageKeyXml);
                    break;
                case MotionEvent.ACTION_UP:
                    setBackground(imageKeyXml);
                    break;
            }
            // Returning false leaves the touch unconsumed, so the click listener still fires.
            return false;
        });
        setFont(parser);
    }

    private void initButton(XmlResourceParser parser, Option options){
        // Only the first param is used; null options, a null list or an empty list leave param
        // null.
        List<Option.Params> params = options == null ? null : options.getParams();
        Option.Params param = null;
        if(params != null && params.size() > 0) {
            param = params.get(0);
        }

        // Text priority: layout text is translated first, a non-empty param value then replaces
        // it, and a formatted_text key further down overrides both.
        if (getText().length() != 0) {
            setText(Translator.getInstance().get(this.getText().toString()));
        }
        if (param != null && param.getValue() != null && !param.getValue().isEmpty()) {
            setText(param.getValue());
        }

        // The click code is null when the attribute is absent and is passed on as is.
        String clickCode = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, CLICK_CODE_KEY);

        // Clicks do nothing until setAction has supplied an action. viewId is read at click time.
        setOnClickListener(view -> {
            if (action != null) {
                // contains, not equals, so any id that includes menu_00, such as "x_menu_00",
                // sends GO_TO_MENU.
                if(viewId.contains(GO_TO_MENU_CONTROL_ID)){
                    action.action(new FormResult(GO_TO_MENU, "", clickCode));
                }else {
                    action.action(new FormResult("", "", clickCode));
                }
            }
        });

        // metoda che imposta il testo nel modo corretto prendendo a riferimento il testo contenuto nell'attributo formatted_text
        String formatedTextKey = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FORMATTED_TEXT_KEY);
        if (formatedTextKey != null && !formatedTextKey.isEmpty()) {
            // All caps is turned off so that the case of the translated HTML text shows as
            // written.
            setAllCaps(false);
            // The key is translated first and the translation is then parsed as HTML into a
            // spannable text.
            setText(Html.fromHtml(Translator.getInstance().get(formatedTextKey)), TextView.BufferType.SPANNABLE);
        }

        DimenUtils.setHeight(this, parser, getContext());
        setTextSize(parser);
    }

    private void setTextSize(XmlResourceParser parser){
        DimenUtils.setTextSize(this, parser, getContext());
    }

    /**
     * The function add background to the view with specific image.
     *
     * @param key This parameter contain the id of the image in resources.
     */
    private void setBackground(String key) {
        if (key == null) {
            return;
        }

        // On a cache miss the drawable is found by name in the drawable resources and cached even
        // when the lookup gives null, so later buttons reuse the same value.
        Drawable image;
        if (ResourceManager.getInstance().hasImageDrawable(key)) {
            image = ResourceManager.getInstance().getImageDrawable(key);
        } else {
            image = Utils.getCurrentDrawable(getDrawableResources(), key, "com.torrovik.svg_res");
            ResourceManager.getInstance().updateImageDrawable(key, image);
        }
        // Passing a Drawable resolves to the platform setBackground, not to this String method.
        this.setBackground(image);
    }

    /**
     * Keeps the resources object per instance, so background swaps on every touch do not query
     * ApkResourcesWrapper again.
     */
    private Resources getDrawableResources() {
        if (this.drawableResources == null)
        {
            this.drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE);
        }
        return this.drawableResources;
    }

    /**
     * The function sets the text font from the font file named in the resource.
     *
     * @param parser This parameter contain the resource file.
     */
    private void setFont(XmlResourceParser parser) {
        if(parser == null) return;

        String fontKey  = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, FONT_KEY);
        if(fontKey == null || fontKey.isEmpty()) return;

        if(ResourceManager.getInstance().hasTypeface(fontKey)){
            // The current style is kept and only the family changes.
            setTypeface(ResourceManager.getInstance().getTypeface(fontKey), getTypeface().getStyle());
        }else {
            // A RuntimeException from loading the font is not caught here and reaches the caller
            // of parse.
            Typeface type = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", fontKey));
            // The result is passed to the cache before the null check, so a null typeface is
            // cached as well.
            ResourceManager.getInstance().updateTypeface(fontKey, type);
            if(type != null) {
                setTypeface(type, getTypeface().getStyle());
            }
        }
    }
}
