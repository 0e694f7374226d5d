/*
 * Finds a USB serial device, obtains permission for it, opens one of its ports at fixed line
 * settings and offers send and receive with integer status codes. The constructor builds the probe
 * table and registers the permission receiver. open probes, requests permission and opens.
 * sendData and recvData work only while connected, and release closes the port and unregisters the
 * receiver. The connected flag, the open port and the permission state are shared by these methods
 * and the receiver, and close resets all three. So an I/O failure that calls close leaves the
 * object ready for a fresh open.
 */
package com.p30;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.utils.logger.Logger;
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver;
import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.ProlificSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Usb
{
	/**
	 * Unknown lets open request permission and return at once; Requested, Granted or Denied make a
	 * failed openDevice report false instead.
	 */
	private enum UsbPermission { Unknown, Requested, Granted, Denied }

	private static final String TAG = "p30";
	/**
	 * Public static switch read by LOG; false silences every Usb log message.
	 */
	public static boolean	gIsLog = true;	
	
	private UsbPermission usbPermission = UsbPermission.Unknown;

	private UsbSerialPort	usbSerialPort = null;
	private int	mPortNum = 0;
	/**
	 * Set only after the port opens with its parameters; send, receive and setBaud refuse to run
	 * while it is false.
	 */
	private	boolean		connected =  false;

	/**
	 * Stays null when the constructor gets no entries, so open falls back to the library's default
	 * prober.
	 */
	private UsbSerialProber	mProbeTable = null;
	private BroadcastReceiver broadcastReceiver = null;
	private	Context		mContext = null;

	public static enum USB_DRIVER
	{
		CdcAcm(CdcAcmSerialDriver.class),
		Cp21xx(Cp21xxSerialDriver.class),
		Ftdi(FtdiSerialDriver.class),
		Prolific(ProlificSerialDriver.class),
		Ch34x(Ch34xSerialDriver.class);

		/**
		 * Driver class handed to ProbeTable.addProduct for the matching vendor and product pair.
		 */
		private Class<? extends UsbSerialDriver> mdriverClass;
		private USB_DRIVER(Class<? extends UsbSerialDriver> cls)
		{
			mdriverClass = cls;
		}
	}

	
	public Usb(Context context,Map<Pair<Integer, Integer>, USB_DRIVER> pros) 
	{
		mContext = context;

		if (pros != null && pros.size() > 0)
		{
			ProbeTable		customTable = new ProbeTable();
			Set<Pair<Integer, Integer> > keys = pros.keySet();
			for (Pair<Integer, Integer> key: keys)
			{
				USB_DRIVER drv = pros.get(key);
				// key.first is passed as the vendor ID and key.second as the product ID, the order
				// addProduct takes.
				customTable.addProduct(key.first, key.second, drv.mdriverClass);
			}

			mProbeTable = new UsbSerialProber(customTable);
		}
		
		if( mContext == null )
			throw new RuntimeException("content is null");		

		// Records the user's answer to the permission request made in open.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
						? UsbPermission.Granted : UsbPermission.Denied;
			}
		};
		// RECEIVER_NOT_EXPORTED accepts only this app's broadcasts, which is why the permission
		// intent in open is made explicit with setPackage.
		mContext.registerReceiver(broadcastReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), Context.RECEIVER_NOT_EXPORTED);
	}
	
	
	public void open(int  portNum,  BasePinPad.OpenPortCallback callback) throws Exception
	{
		// A second open on a connected instance reports success without probing again.
		if (connected)
		{
			LOG(LOGTYPE.INFO, "is opened, continue");
			callback.onOpen(true);
			return;
		}

		this.mPortNum = portNum;
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

		UsbSerialDriver driver = null;

		// Stops at the first device the prober recognizes; with a custom table only the listed
		// vendor and product pairs match.
		for (UsbDevice device : usbManager.getDeviceList().values())
		{
			LOG(LOGTYPE.INFO ,"find usb " + String.format(Locale.US, "Vendor %04X, Product %04X",  device.getVendorId(), device.getProductId()));

			if ( mProbeTable != null )
			{
				driver = mProbeTable.probeDevice(device);
			} 
			else 
			{
				driver = UsbSerialProber.getDefaultProber().probeDevice(device);
			}
			if (driver != null)
			{
				LOG(LOGTYPE.INFO, "find the right usb devices");
				break;
			}
		}

		if (driver == null)
		{
			LOG(LOGTYPE.INFO, "can't find the right devices");
			callback.onOpen(false);
			return;
		}
		// Example: a single-port device has size 1, so portNum 0 passes and portNum 1 fails.
		if (driver.getPorts().size() <= portNum )
		{
			LOG(LOGTYPE.INFO, "usb devices port too big [" + driver.getPorts().size() +";"+portNum+"]");
			callback.onOpen(false);
			return;
		}
		
		usbSerialPort = driver.getPorts().get(portNum);			
		UsbDeviceConnection		usbConnection = usbManager.openDevice(driver.getDevice());
		// First attempt without permission: request it and wait for the grant broadcast
		if( usbConnection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice()) )
		{
			usbPermission = UsbPermission.Requested;
			// The grant broadcast only records the answer; the callback is not called on this
			// path, so the caller gets no result until open is invoked again.
			PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
			usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
			return;
	    }
		
		// Reached when permission was asked in an earlier open, or is held yet openDevice failed.
		// It asks again and reports false at once, and hasPermission only picks the log text.
		if (usbConnection == null)
		{
			usbPermission = UsbPermission.Requested;
			// FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to the intent the receiver
			// reads.
			PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(mContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
			usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
			if (!usbManager.hasPermission(driver.getDevice()))
			{
				 LOG(LOGTYPE.INFO, "connection failed: permission denied");
			}
			else
			{
				 LOG(LOGTYPE.INFO, "connection failed: open failed");
			}
			callback.onOpen(false);
			return;
		}

		
		try
		{
			usbSerialPort.open(usbConnection);
			// The library's order is baud rate, data bits, stop bits, parity: 38400 baud, 8 data
			// bits, 1 stop bit, parity 0.
			usbSerialPort.setParameters( 38400, 8,  1, 0);
			LOG(LOGTYPE.INFO, "open success");
			connected = true;
			callback.onOpen(true);
		} 
		catch (Exception e) 
		{
			LOG(LOGTYPE.INFO, "open failed: " + e.getMessage());
			LOG(LOGTYPE.INFO, "e = " + Log.getStackTraceString(e));

			callback.onOpen(false);
			// close releases a half-opened port and resets the permission state.
			close();
		}
	}
	
	public void close()
	{
		// Cleared first, so send and receive return -1 from here on.
		connected = false;
        try 
        {
        	if(usbSerialPort!=null)
        	{
	            usbSerialPort.close();
	            usbSerialPort = null;
        	}
        } catch (IOException ignored) {}

        LOG(LOGTYPE.INFO, "closed");
		// Resetting to Unknown lets the next open take the request-and-return path again.
		usbPermission = UsbPermission.Unknown;
	}
	
	boolean checkIsOpenedDevice(UsbDevice device)
	{
		if( !connected || device == null )
			return false;
		// Compares device IDs rather than object identity.
		if( usbSerialPort.getDevice().getDeviceId() != device.getDeviceId() )
			return false;
		
		return true;
	}


	/**
	 * A field initializer, so it is set before the constructor body builds the IntentFilter from
	 * it.
	 */
	private final String INTENT_ACTION_GRANT_USB = "com.hoho.android.usbserial.GRANT_USB";
	
	public void setBaud(int baud, int parity,int dataBit,int stopBit)
	{
		if( !connected)
		{
			LOG(LOGTYPE.ERROR, "is not opened , can't set baud");
			return;
		}
		
		try {
			// Reorders the arguments into the library's baud, data bits, stop bits, parity order;
			// failures are only logged.
			usbSerialPort.setParameters(baud, dataBit, stopBit, parity);
		} catch (IOException e) {
			LOG(LOGTYPE.ERROR , "set baud failed: " + e.getMessage());
		}
	}

	public int sendData(byte[] data,int len)
	{
		if( !connected )
		{
			LOG(LOGTYPE.ERROR,"is not opened , send failed");
			return -1;
		}
		
		// A nonpositive len, a null array or a len longer than data gives -2.
		if( len <= 0 || data == null || data.length < len )
		{
			LOG(LOGTYPE.ERROR,"send param is error");
			return -2;
		}
		
		try
		{
			final int		MAXLEN = 2000;
			byte		tmpData[] = new byte[len];
			System.arraycopy(data, 0, tmpData, 0, len);
			
			// MAXLEN is passed as write's timeout argument, not as a byte limit; tmpData is
			// exactly len long, so only the first len bytes go out.
			int l = usbSerialPort.write(tmpData, MAXLEN);

			if( l > 0 )
				return 0;
			else
				return -3;
		}
		catch (Exception e)
		{
			LOG(LOGTYPE.ERROR,"send error ==> " + e.getMessage());
			// Any exception drops the connection, so later calls return -1 until open succeeds
			// again.
			close();
			return -4;
		}
	}
	public int recvData(byte[] data,int len)
	{
		if( !connected)
		{
			LOG(LOGTYPE.ERROR,"is not opened , recv failed");
			return -1;
		}
		
		if( len <= 0 || data == null || data.length < len )
		{
			LOG(LOGTYPE.ERROR,"recv param is error");
			return -2;
		}
		
		try
		{
			byte buffer[] = new byte[len];
			
			// Reads at most len bytes with a 100 ms timeout; 0 means nothing arrived in time.
			int numBytesRead = usbSerialPort.read(buffer, 100);
			if( numBytesRead > 0 )
			{
				System.arraycopy(buffer, 0, data, 0, numBytesRead);
			}
			return numBytesRead;
		}
		catch (IOException e)
		{
			LOG(LOGTYPE.ERROR,"connection lost: " + e.getMessage());
			// Only IOException closes the port here; other exceptions propagate to the caller.
			close();
			return -3;
		}		
	}
	
	public void release()
	{
		close();
		// Permission answers are no longer recorded after this, and a second release throws
		// because the receiver is no longer registered.
		mContext.unregisterReceiver(broadcastReceiver);
	}
	
	private enum LOGTYPE
	{
		INFO ,
		WARM ,
		ERROR
	}
	private static void LOG(LOGTYPE type, final String msg)
	{
		if( !gIsLog )
			return;
		
		// WARM maps to a warning; any other type, ERROR included, logs as an error.
		if( type == LOGTYPE.INFO )
			Logger.instance().i(TAG , msg);
		else if( type == LOGTYPE.WARM )
			Logger.instance().w(TAG, msg);
		else
			Logger.instance().e(TAG, msg);
	
	}
}
