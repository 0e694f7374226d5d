/*
 * An image view whose picture comes first from the option's first param, either base64-encoded
 * image bytes (PNG) or an image file path (FILE), and otherwise from custom XML attributes.
 * Bitmaps and drawables it loads are kept in ResourceManager's shared cache under their names, so
 * later views reuse them.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.entities.Option;
import com.sdk.common.ui.Constants;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.DynamicUIControl;
import com.sdk.common.ui.resources.ApkResourcesWrapper;

import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class DynamicImageView extends AppCompatImageView implements DynamicUIControl {

    private static final String DYNAMIC_IMAGE_TYPE = "PNG";
    private static final String DYNAMIC_IMAGE_FILE_TYPE = "FILE";

    private static final String IMAGE_KEY = "image_external_customImage";
    private static final String IMAGE_KEY_XML = "image_external_vectorImage";

    protected String viewId;

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        List<Option.Params> params = null;
        if (options != null) {
            params = options.getParams();
        }

        // Only the first param is considered; if it loads, the XML attributes are ignored, and a
        // failure or another type falls through to them.
        if(params!=null && !params.isEmpty()){
            Option.Params param = params.get(0);
            if(param != null){
                String type = param.getParamId();
                String value = param.getValue();
                if (DYNAMIC_IMAGE_TYPE.equals(type)) {
                    if(initFromBase64(value)){
                        return;
                    }
                }
                else if (DYNAMIC_IMAGE_FILE_TYPE.equals(type)) {
                    if(initFromFile(value)){
                        return;
                    }
                }
            }
        }

        String img = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY);
        String imgXml = parser.getAttributeValue(Constants.CUSTOM_NAMESPACE, IMAGE_KEY_XML);

        // Both attributes are applied: the bitmap becomes the image and the vector drawable the
        // background, so the two can show together.
        initFromFile(img);
        initFromFileXml(imgXml);
    }

    /**
     * Returns true once a bitmap is shown; a file that does not decode gives null, so nothing is
     * shown or cached and the caller falls back.
     */
    private boolean initFromFile(String img){
        if(img == null) return false;

        if (ResourceManager.getInstance().hasImageBitmap(img)) {
            Bitmap bitmap = ResourceManager.getInstance().getImageBitmap(img);
            setImageBitmap(bitmap);
            return true;
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(Utils.getResourcesPath(getContext(), img));
            if (bitmap != null) {
                setImageBitmap(bitmap);
                ResourceManager.getInstance().updateImageBitmap(img, bitmap);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever a name is given, even if the lookup yields no drawable.
     */
    private boolean initFromFileXml(String imgXml){
        if(imgXml == null) return false;

        if (imgXml != null) {
            if (ResourceManager.getInstance().hasImageDrawable(imgXml)) {
                Drawable background = ResourceManager.getInstance().getImageDrawable(imgXml);
                setBackground(background);
            }
            else {
                Resources drawableResources = ApkResourcesWrapper.getInstance(getContext()).getResource(ApkResourcesWrapper.ResourcesType.DRAWABLE);
                Drawable drawable = Utils.getCurrentDrawable(drawableResources, imgXml, "com.torrovik.svg_res");
                ResourceManager.getInstance().updateImageDrawable(imgXml, drawable);
                setBackground(drawable);
            }
            return true;
        }

        return false;
    }

    /**
     * Invalid base64 makes decode throw; the exception is swallowed and leaves decodedString null,
     * so the method returns false, just as it does for empty input or bytes that BitmapFactory
     * cannot decode.
     */
    private boolean initFromBase64(String img){
        if(img == null) return false;

        byte[] decodedString = null;

        try {
            decodedString = Base64.decode(img);
        } catch (Exception e) {
        }

        if(decodedString == null || decodedString.length == 0){
            return false;
        }

        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        if(decodedByte != null){
            setImageBitmap(decodedByte);
            return true;
        }

        return false;
    }
}
