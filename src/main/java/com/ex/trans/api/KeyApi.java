/*
 * Holds a key code in a shared static field, which GetKey_Api returns as last set.
 */
package com.ex.trans.api;

public class KeyApi {
    public static int KEYCODE;

    //获取物理键盘按键
    public static int GetKey_Api() {
        return KEYCODE;
    }

    public static void SetKey_Api(int code) {
        KEYCODE = code;
    }
}
