/*
 * Groups two sets of int location result codes: one block counted up from AMAP_SUCCESS and one
 * block of fixed Baidu values. The class has no methods or instance state.
 */
package com.tormerix.define;

public class GpsErrorCode
{
    /**
     * 高德定位错误终端信息获取
     */
    public static final int AMAP_SUCCESS              = 0;                            //定位及逆地理编译成功
    /**
     * Each AMAP code is AMAP_SUCCESS plus an offset, so changing AMAP_SUCCESS shifts the whole
     * block. With it at 0, these first codes run from 1 to 16.
     */
    public static final int AMAP_PARAM_ERROR          = AMAP_SUCCESS + 1;             //参数错误（如网络类型错误）
    public static final int AMAP_LOCATION_FAIL        = AMAP_SUCCESS + 2;             //地理编译失败，则返回为空
    public static final int AMAP_CONNECT_ERROR        = AMAP_SUCCESS + 3;             //连接失败（一般为设备无网络）
    public static final int AMAP_CONNECT_TIMEOUT      = AMAP_SUCCESS + 4;             //连接超时（一般为连接突然中断）
    public static final int AMAP_PASE_RESULTY_ERROR   = AMAP_SUCCESS + 5;             //解析数据失败
    public static final int AMAP_RECV_ERROR           = AMAP_SUCCESS + 6;             //网络异常，请等待
    public static final int AMAP_KEY_ERROR            = AMAP_SUCCESS + 7;             //AndroidManifest.xml中key错误
    public static final int AMAP_ANDROID_EXCEPTION    = AMAP_SUCCESS + 8;             //设备数据返回异常，等待一会再请求
    public static final int AMAP_INIT_FAIL            = AMAP_SUCCESS + 9;             //高德定位初始化失败
    public static final int AMAP_CLIENT_FAIL_START    = AMAP_SUCCESS + 10;            //高德服务启动失败
    public static final int AMAP_BASESTATION_INFO_ERROR = AMAP_SUCCESS + 11;      //基站定位参数错误需要检测SIM卡
    public static final int AMAP_MISS_PERMISSION      = AMAP_SUCCESS + 12;            //缺少权限，SDK需要位置权限
    public static final int AMAP_NO_DEVICE_INFO       = AMAP_SUCCESS + 13;            //需要检测基站信息获取：READ_PHONE_STATE权限没授予或SIM卡参数错误
    public static final int AMAP_GPS_FAIL             = AMAP_SUCCESS + 14;            //GPS定位错误
    public static final int AMAP_SIMULATED_FAIL       = AMAP_SUCCESS + 15;            //GPS定位结果被模拟，为无效结果，请避免模拟GPS.
    public static final int AMAP_NO_POI               = AMAP_SUCCESS + 16;            //定位回来的点周边无POI，该结果有效没有错误。
    /**
     * The offset jumps from 16 to 18, so no AMAP constant equals 17; AMAP_NO_SIM_WIFI, at 19, is
     * the highest AMAP value.
     */
    public static final int AMAP_AIRPLANE_MODE        = AMAP_SUCCESS + 18;            //飞行模式
    public static final int AMAP_NO_SIM_WIFI          = AMAP_SUCCESS + 19;            //需要SIM卡在线或有WIFI才能获取

    /**
     * 百度定位错误终端信息获取
     */
    public static final int BAIDU_GPS_SUCCESS              = 61;            //GPS 定位结果，GPS定位成功
    public static final int BAIDU_NO_SIM_WIFI              = 62;            //无网络定位结果，无网络时，定位结果无法使用，请确认设备接入网络
    public static final int BAIDU_NETWORK_ERROR            = 63;            //网络连接失败时，查找本地缓存位置，并且不会告知异常
    public static final int BAIDU_OFFLINE_SUCCESS          = 66;            //离线定位结果，通过requestOfflineLocaiton调用时对应的定位结果
    public static final int BAIDU_OFFLINE_FAIL             = 67;            //离线定位失败，通过requestOfflineLocaiton调用时对应的定位结果
    public static final int BAIDU_NETWORK_ERROR_OFFLINE_RESULT  = 68;       //网络失败后将返回离线定位结果，定位结果不准确
    public static final int BAIDU_NETWORK_SUCCESS           = 161;          //网络定位结果，网络定位成功
    public static final int BAIDU_REQUEST_ERROR             = 162;          //网络异常，没有成功向服务器发起请求，请确认设备接入网络,或是Key错误.如果没检测到SIM卡状态为没网络
    public static final int BAIDU_PERMISSION_ERROR          = 167;          //定位失败，常见原因为Amanifest.xml中sha1 与 包名没在开放平台对应好，请确认key生成方法。
    public static final int BAIDU_KEY_ERROR                 = 505;          //Key错误

}
