/*
 * One shared instance; initPaySDK ignores its context, builds the option objects once in a
 * main-thread post and then reports the connection, while destroyPaySDK clears them.
 */
package sunmi.paylib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

/**
 * Stand-in for the SUNMI pay kernel: initPaySDK connects to the pay service, whose option
 * interfaces then fill the public fields, and reports the connection on the main thread.
 */
public class SunmiPayKernel {
    private static final SunmiPayKernel instance = new SunmiPayKernel();

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public SecurityOptV2 mSecurityOptV2;
    public PinPadOptV2 mPinPadOptV2;
    public BasicOptV2 mBasicOptV2;
    public ReadCardOptV2 mReadCardOptV2;
    private ConnectCallback callback;

    public static SunmiPayKernel getInstance() {
        return instance;
    }

    public void initPaySDK(Context context, ConnectCallback callback) {
        this.callback = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (mBasicOptV2 == null) {
                    mSecurityOptV2 = new SecurityOptV2();
                    mPinPadOptV2 = new PinPadOptV2();
                    mBasicOptV2 = new BasicOptV2();
                    mReadCardOptV2 = new ReadCardOptV2();
                }
            }
            callback.onConnectPaySDK();
        });
    }

    /** The pay service goes away: the fields empty and the last callback hears of it. */
    public void destroyPaySDK() {
        synchronized (this) {
            mSecurityOptV2 = null;
            mPinPadOptV2 = null;
            mBasicOptV2 = null;
            mReadCardOptV2 = null;
        }
        if (callback != null) callback.onDisconnectPaySDK();
    }
}
