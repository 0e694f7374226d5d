/*
 * Wraps a USB-to-serial driver, built against the host activity, so that callers can open,
 * configure, write to, read from and close a serial link. The constructor creates the driver. If
 * the driver reports no USB host support, it shows a dialog whose button ends the process.
 * PortOpen works as a toggle: an open port is closed, and otherwise the device is enumerated,
 * initialised and given the stored line settings. The five line settings live in fields that
 * setters or two chained choice dialogs change, and only PortBaudSet sends them to the device. A
 * shared result string collects status text from PortOpen, PortBaudSet and PortParamsShowText.
 */
package com.ex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class UpdatePPWithUartDriver {
    private Activity mActivity;
    /**
     * These defaults (38400 baud, 8 data bits, 1 stop bit, parity 0, flow 0) stay local until
     * PortBaudSet passes them to SetConfig, so changing them while the port is open does nothing
     * until PortBaudSet runs again.
     */
    private int baudPort = 38400;
    private byte dataPort = 8;
    private byte stopPort = 1;
    /**
     * parityPort and flowPort are indexes into the choice lists in
     * AlertDialogSetSingleChoiceItems, which reads selParityPort[parityPort] and
     * selFlowPort[flowPort]; they must stay within 0-4 and 0-1 or building the menu title throws.
     */
    private byte parityPort = 0;
    private byte flowPort = 0;
    /**
     * Set true only in PortOpen after UartInit succeeds; cleared by initPortValue and by
     * PortOpen's close branch.
     */
    private boolean isUsbOpen = false;
    // Define USB Host Driver:
    private CH34xUARTDriver usbDriver;
    /**
     * Accumulated status text; only PortOpen's close branch replaces it, every other writer
     * appends.
     */
    private String result;
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    public boolean isUsbOpen() {
        return isUsbOpen;
    }

    public UpdatePPWithUartDriver(Activity mActivity){
        this.mActivity = mActivity;
        initPortValue();
    }
    /**
     * Builds the driver from the system USB service, the activity and the permission action, then
     * checks host support before anything else uses the driver.
     */
    private void initPortValue(){
        // get USB Host Manager:
        usbDriver = new CH34xUARTDriver(
                (UsbManager) mActivity.getSystemService(Context.USB_SERVICE),
                mActivity, ACTION_USB_PERMISSION);
        // usb host is save or no?
        if (!usbDriver.UsbFeatureSupported())
        // usb host is failed
        {
            Dialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle("\ufffd\ufffd\u02be")
                    .setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd\u05a7\ufffd\ufffdUSB HOST\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd\u0523\ufffd")
                    .setPositiveButton("\u0237\ufffd\ufffd",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    // Ends the whole process, since nothing here works without USB
                                    // host support.
                                    System.exit(0);
                                }
                            }).create();
            // Taps outside the dialog do not dismiss it, so the user has to press the button.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        isUsbOpen = false;
    }
    // 功能描述：串口发送程序，只是一个简单的写数据函数
    //参数：@buffer 需要发送出去的数据数组
    //		@length 需要发送出去的数据长度
    //返回：驱动 WriteData 的返回值
    public int uartPortSend(byte[] buffer, int length) {
        int retval = 0;
        // Returns the driver's WriteData result unchanged; nothing here checks isUsbOpen first.
        retval = usbDriver.WriteData(buffer, length);
        return retval;
    }

    // 功能描述：串口接收数据程序，只是一个简单的获取接收到的数据函数，需要自己设计一个线程，不断的调用此函数从usb设备里获取接收到的数据
    //参数：@buffer 所要接收数据数组
    //		@length buffer数组长度
    //返回：驱动 ReadData 的返回值
    public int uartPortRecv(byte[] buffer, int length) {
        int retval = 0;
        // Returns ReadData's result as is; the caller polls this from its own thread.
        retval = usbDriver.ReadData(buffer, length);
        return retval;
    }

    //功能描述：串口开启函数；串口已打开时则将其关闭
    //参数：void
    //返回：-1 枚举设备失败；否则为 0
    public int PortOpen(){
        int retval = 0;
        if (isUsbOpen) {
            // The flag is cleared before the 200 ms pause and CloseDevice, so a polling loop that
            // checks isUsbOpen stops treating the port as open before the device goes away.
            isUsbOpen = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            usbDriver.CloseDevice();
            // Assignment, not append, so closing restarts the status log.
            result = "\ufffd\u0631\u0574\ufffd\ufffd\ufffd";
            return 0;
        }

        // retval becomes -1 only when ResumeUsbList fails; otherwise it stays 0.
        if (!usbDriver.ResumeUsbList()) {
            retval = -1;
        }
        // For example, a successful enumeration appends "ResumeUsbList=0\r\n".
        result = result + "ResumeUsbList=" + retval + "\r\n";
        if (retval == -1)
        {
            result = result + "\ufffd\ufffd\ufffd\u8c78\u02a7\ufffd\ufffd\r\n";
            // After enumeration fails, the device is closed and the method returns -1.
            usbDriver.CloseDevice();
        } else if (retval == 0) {
            if (!usbDriver.UartInit()) {//对串口设备进行初始化操作
                result += "\ufffd\u8c78\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd\r\n\ufffd\ufffd\ufffd\u8c78\u02a7\ufffd\ufffd\r\n";
                // This returns 0 even though init failed; isUsbOpen stays false, so callers must
                // check isUsbOpen rather than the return value.
                return retval;
            }
            result += "\ufffd\ufffd\ufffd\u8c78\ufffd\u0279\ufffd\r\n";

            // Sends the current fields to the device. The returned text is ignored here but is
            // already appended to result, and isUsbOpen becomes true whether or not SetConfig
            // succeeds.
            PortBaudSet();

            isUsbOpen = true;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("\u03b4\ufffd\ufffd\u0228\ufffd\ufffd");
            builder.setMessage("\u0237\ufffd\ufffd\ufffd\u02f3\ufffd\ufffd\ufffd");
            builder.setPositiveButton("\u0237\ufffd\ufffd",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
            builder.setNegativeButton("\ufffd\ufffd\ufffd\ufffd",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
        }
        return retval;
    }

    //功能描述：串口关闭函数
    public void PortClose()
    {
        // Only closes the device and leaves isUsbOpen unchanged.
        usbDriver.CloseDevice();
    }

    // 功能描述：设置串口参数
    // 返回：追加了设置结果的状态文本
    public String PortBaudSet() {
        // Passes baud, data bits, stop bits, parity and flow in that order, appends a success or
        // failure line, and returns the whole accumulated log.
        if (usbDriver.SetConfig(baudPort, dataPort, stopPort, parityPort, flowPort)) {
            result += "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00f3\u0279\ufffd\r\n";
        } else {
            result += "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd\r\n";
        }
        return result;
    }

    public void setBaudPort(int baudPort) {
        this.baudPort = baudPort;
    }

    public int getBaudPort() {
        return baudPort;
    }

    public void setDataPort(byte dataPort) {
        this.dataPort = dataPort;
    }

    public void setStopPort(byte stopPort) {
        this.stopPort = stopPort;
    }

    public void setParityPort(byte parityPort) {
        this.parityPort = parityPort;
    }

    public void setFlowPort(byte flowPort) {
        this.flowPort = flowPort;
    }

    public String PortParamsShowText()
    {
        // Five "label= value" lines; parity and flow show as raw numbers, not names.
        String portparm[] = {
                "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd= " + baudPort,
                "\ufffd\ufffd\ufffd\ufffd\u03bb= " + dataPort,
                "\u0363\u05b9\u03bb= " + stopPort,
                "\u0423\ufffd\ufffd\u03bb= " + parityPort,
                "\ufffd\ufffd\ufffd\ufffd  = " + flowPort,};
        String deleterw = new String();
        for (int i = 0; i < portparm.length; i++) {
            // Appending means each call adds another copy of the parameter block to result.
            result += portparm[i];
            result += "\r\n";
        }
        return result;
    }

    /**
     * A top-level menu of the five parameters. Tapping one opens a second dialog, passing the item
     * index both as its mode and as the setter selector. The title shows the current value, so
     * with parityPort 2 it ends in "Even".
     */
    public void AlertDialogSetSingleChoiceItems() {
        final String settingitems[] = {"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd ", "\ufffd\ufffd\ufffd\ufffd\u03bb ",
                "\u0363\u05b9\u03bb ", "\u0423\ufffd\ufffd\u03bb ", "\ufffd\ufffd\ufffd\ufffd"};
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        builder.setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setSingleChoiceItems(settingitems, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case 0: {
                        // Only 38400 and 115200 are offered as baud choices.
                        String selBaudPort[] = {"38400", "115200"};
                        String nBaudSettingDialogtitle = settingitems[whichButton] + " " + baudPort;
                        PortParamsSetDialog(nBaudSettingDialogtitle, whichButton, selBaudPort, whichButton);
                        break;
                    }
                    case 1: {
                        String selDataPort[] = {"8", "7", "6", "5"};
                        String nDataSettingDialogtitle = settingitems[whichButton] + " " + dataPort;
                        PortParamsSetDialog(nDataSettingDialogtitle, whichButton, selDataPort, whichButton);
                        break;
                    }
                    case 2: {
                        String selStopport[] = {"1"};
                        String nStopSettingDialogtitle = settingitems[whichButton] + " " + stopPort;
                        PortParamsSetDialog(nStopSettingDialogtitle, whichButton, selStopport, whichButton);
                        break;
                    }
                    case 3: {
                        String selParityPort[] = {"None", "Odd", "Even", "Mark", "Space"};
                        String nParitySettingDialogtitle = settingitems[whichButton] + " " + selParityPort[parityPort];
                        PortParamsSetDialog(nParitySettingDialogtitle, whichButton, selParityPort, whichButton);
                        break;
                    }
                    case 4: {
                        String selFlowPort[] = {"None", "CTS/RTS"};
                        String nFlowSettingDialogtitle = settingitems[whichButton] + " " + selFlowPort[flowPort];
                        PortParamsSetDialog(nFlowSettingDialogtitle, whichButton, selFlowPort, whichButton);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * The types argument picks which setter runs. Numeric lists are parsed from the item text,
     * while parity and flow store the tapped index. A value is stored as soon as an item is
     * tapped. The preselected item 0 is stored only if tapped.
     */
    private void PortParamsSetDialog(String title, int whichbutton, String[] params, int types) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(params, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (types) {
                    case 0:
                        // For example, tapping "115200" sets baudPort to 115200.
                        setBaudPort(Integer.parseInt(params[which]));
                        break;
                    case 1:
                        // The value is parsed and then narrowed to a byte, so "7" becomes 7.
                        setDataPort((byte) Integer.parseInt(params[which]));
                        break;
                    case 2:
                        setStopPort((byte) Integer.parseInt(params[which]));
                        break;
                    case 3:
                        // The index is the value: tapping "Odd" (which 1) stores parityPort 1.
                        setParityPort((byte) which);
                        break;
                    case 4:
                        setFlowPort((byte) which);
                        break;
                    default:
                        break;
                }
            }
        });
        // Both buttons only dismiss the dialog; the choice was already stored on tap, so
        // cancelling does not undo it.
        builder.setPositiveButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        builder.show();
    }
}
