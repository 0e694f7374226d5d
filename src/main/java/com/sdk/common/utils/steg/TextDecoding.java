/*
 * Gets a hidden payload back from an image: it splits the image into bitmaps, pulls the embedded
 * text out of them and decrypts it to bytes.
 */
package com.sdk.common.utils.steg;

import android.graphics.Bitmap;

import java.util.List;

public class TextDecoding {

    private final ImageSteganography result;

    public TextDecoding() {
        result = new ImageSteganography();
    }

    public byte[] execute(ImageSteganography Object) {

        List<Bitmap> imageList = Utility.splitImage(Object.getImage());
        String secretMessage = EncodeDecode.decodeMessage(imageList);

        if (!Utility.isStringEmpty(secretMessage)) {
            result.setDecoded(true);
        }
        byte[] decrypt = ImageSteganography.decryptMessage(secretMessage);
        // Recycling frees the pixel memory, so none of these split bitmaps can be used after this
        // loop.
        for (Bitmap bmp_holder : imageList) {
            bmp_holder.recycle();
        }
        System.gc();
        return decrypt;
    }

}
