/*
 * Connects ExComm's serial send, receive and baud hooks to a USB port. initUsbSerial builds a new
 * Usb matching a single vendor and product ID pair with the CDC ACM driver. It installs hooks that
 * forward through the static usb field and then opens port utusb.
 */
package com.p30;

import android.content.Context;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.ex.trans.api.ExComm;
import com.ex.utils.ByteUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class SerialComm 
{	
	private static Usb usb;
	
	public static void initUsbSerial(int utusb,Context context, BasePinPad.OpenPortCallback callback) throws Exception {
		
		Map<Pair<Integer, Integer>, Usb.USB_DRIVER> pros = new LinkedHashMap<>();
		pros.put(Pair.create(259, 24673), Usb.USB_DRIVER.CdcAcm);
		
		SerialComm.usb = new Usb(context, pros);
		
		ExComm.setRs232Oper(new ExComm.IRs232Oper() {

			@Override
			public int portSends(byte[] arr, int length) {

				byte[] sendData = new byte[length];
				ByteUtils.memcpy(sendData, arr, length);
				// Usb.sendData's 0 or negative status passes straight back to ExComm.
				return SerialComm.usb.sendData(sendData, length);
			}

			@Override
			public int portRecvs(byte[] arr, int length) {

				byte arrData[] = new byte[length];

				int length_recv = SerialComm.usb.recvData(arrData, length);
				// Only a positive count is copied; 0 and negative error codes are returned
				// unchanged.
				if (length_recv > 0) {
					ByteUtils.memcpy(arr, arrData, length_recv);
	
				}
				return length_recv;
			}

			@Override
			public int portSetBaud(int baud, int parity, int dataBit, int stopBit) {
	
				// Returns 0 without touching the port, so the line settings stay those Usb.open
				// applies.
				return 0;
			}
		});
		usb.open(utusb, callback);
	}
	
	public static Usb getUsb() {
		return usb;
	}
}
