/*
 * Connects a caller to a separate location service app through broadcasts. The constructor starts
 * that service with an explicit intent. startGPS then stores the callback, registers mReceiver for
 * location broadcasts and broadcasts a start request, optionally with interval, type and mode
 * extras. Each incoming location broadcast is loaded into one reused GpsSource and passed to the
 * stored callback. closeGPS unregisters the receiver and broadcasts a stop request, so it needs an
 * earlier startGPS on the same instance.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

/**
 * GPS定位服务
 * Gps service
 *
 */

public class GPSBinder extends BaseService {
    /**
     * Created on the first location broadcast and reused afterwards, so every callback receives
     * the same object refilled by initGps.
     */
    private GpsSource gps = null;
    /**
     * Set to false when starting the location service throws; both startGPS overloads check it.
     */
    private boolean ifCanGpsWork = true;
    /**
     * Holds the callback from the most recent startGPS call, and only that callback receives
     * location updates.
     */
    private OnGpsCallBack gpsCallBack = null;

    /**
     * 获取GPS服务的定位信息
     * Get GPS location information from broadcasts
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction(); //获取Intent对象携带的action
            LogUtil.si(getClass(), "获取GPS定位广播");
            LogUtil.si(getClass(), "Get GPS location broadcasts");
            // Only location results are handled. The extras are logged as strings before initGps
            // reads the whole intent.
            if (action.equals("bd.request.location")) {
                LogUtil.si(getClass(), intent.getStringExtra("latitude"));
                LogUtil.si(getClass(), intent.getStringExtra("lontitude"));
                LogUtil.si(getClass(), intent.getStringExtra("time"));
                LogUtil.si(getClass(), intent.getStringExtra("radius"));
                LogUtil.si(getClass(), intent.getStringExtra("msg"));

                if (gps == null) {
                    gps = new GpsSource();
                }
                gps.initGps(intent);
                /**
                 * 数据回调
                 * get data
                 */
                if (gpsCallBack != null) {
                    gpsCallBack.onGetGps(gps);
                }
            }
        }
    };

    /**
     * GPS服务构造函数
     * GPS service constructor
     * @param androidContext
     * @throws Exception
     */
    public GPSBinder(Context androidContext) throws Exception {
        LogUtil.si(getClass(), "创建GPS句柄");
        LogUtil.si(getClass(), "Create a GPS handle");
        // androidContext is inherited from BaseService and must be assigned before initGPS, which
        // uses it to start the service.
        this.androidContext = androidContext;
        initGPS();
    }

    /**
     * 初始化GPS服务
     * Initialize the GPS service
     * @throws Exception
     */
    @JavascriptInterface
    private void initGPS() throws Exception {
        LogUtil.si(getClass(), "初始化GPS服务");
        LogUtil.si(getClass(), "Initialize the GPS service");
        try {
            Intent locaionService = new Intent();
            locaionService.setAction("com.mdm.location.service");
            locaionService.setPackage("com.mdm.location");
            // Any exception from startService becomes a generic Exception, so the constructor
            // fails and the original cause is not attached.
            androidContext.startService(locaionService);
        } catch (Exception e) {
            ifCanGpsWork = false;
            throw new Exception("Please ensure that the GPS service apk exists in the system!");
        }
    }

    /**
     * 启动GPS服务请求
     * Start the GPS service request
     * @param callback
     */
    @JavascriptInterface
    public void startGPS(OnGpsCallBack callback) {
        LogUtil.si(getClass(), "启动GPS服务请求");
        LogUtil.si(getClass(), "Start the GPS service request");
        if (!ifCanGpsWork) {
            callback.onError("GPS service is not installed\uff0cunable to provide service");
        }
        this.gpsCallBack = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        // The receiver is registered before the start broadcast goes out, so replies that arrive
        // after the request reach it.
        androidContext.registerReceiver(mReceiver, filter);

        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        androidContext.sendBroadcast(intent);
    }

    /**
     * 启动GPS服务请求
     *
     * @param callback
     */
    public void startGPS(OnGpsCallBack callback, String locationType, int interval) {
        // Passes 0 as locationMode and false as clientOnceLocation.
        startGPS(callback, locationType, interval, 0, false);
    }

    /**
     * 启动GPS服务请求
     *
     * @param callback
     */
    public void startGPS(OnGpsCallBack callback, String locationType, int interval, int locationMode, boolean clientOnceLocation) {
        LogUtil.si(getClass(), "启动GPS服务请求");
        LogUtil.si(getClass(), "Start the GPS service request");
        if (!ifCanGpsWork) {
            callback.onError("GPS service is not installed\uff0cunable to provide service");
        }
        this.gpsCallBack = callback;
        IntentFilter filter = new IntentFilter();
        filter.addAction("bd.request.location");
        androidContext.registerReceiver(mReceiver, filter);

        Intent intent = new Intent();
        intent.setAction("bd.start.location");
        intent.putExtra("interval", interval);
        intent.putExtra("locationType", locationType);
        // clientOnceLocation is sent under the extra name isOnceLocation.
        intent.putExtra("isOnceLocation", clientOnceLocation);
        intent.putExtra("locationMode", locationMode);
        androidContext.sendBroadcast(intent);
    }

    /**
     * 关闭GPS定位的请求
     * Close the GPS service
     */
    @JavascriptInterface
    public void closeGPS() {
        LogUtil.si(getClass(), "关闭GPS服务");
        LogUtil.si(getClass(), "Close the GPS service");
        // unregisterReceiver throws IllegalArgumentException when mReceiver is not registered, so
        // calling this without an earlier startGPS, or calling it twice, fails before the stop
        // broadcast is sent.
        androidContext.unregisterReceiver(mReceiver);
        Intent intent = new Intent();
        intent.setAction("bd.stop.location");
        androidContext.sendBroadcast(intent);
    }

}
