/*
 * Camera barcode view that starts continuous decoding when parse runs and reports decoded text as
 * a form result. On a result with text it pauses scanning, then passes a FormResult holding the
 * control id, the text and the code "0" to the action given through setAction. After a hit the
 * view stays paused until resume is called again.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.controls.Action;
import com.sdk.common.ui.controls.Actionable;
import com.sdk.common.ui.controls.DynamicUIControl;

import java.util.List;

public class CustomQrScanner extends DecoratedBarcodeView implements DynamicUIControl, Actionable {
    protected Action action;
    private String id;

    /**
     * Only a non-null result with non-null text is acted on; possible result points are ignored.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result != null) {
                if (result.getText() != null) {
                    // Pausing before calling the action stops further callbacks for the same code
                    // while the action handles it.
                    pause();
                    String qr = result.getText();
                    action.action(new FormResult(id, qr, "0"));
                }
            }
        }

        @Override
        public void possibleResultPoints(List <ResultPoint> resultPoints) {

        }
    };

    public CustomQrScanner(Context context) {
        super(context);
    }

    public CustomQrScanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomQrScanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option options) {
        // Registers the callback, then resumes the camera and decoding; the parser and options are
        // not read.
        this.decodeContinuous(callback);
        this.resume();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setAction(Action action) {
        this.action = action;
    }

}
