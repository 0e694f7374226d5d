/*
 * Sets up a test screen for the terminal SDK and runs several device checks in the background.
 * onCreate wires two buttons. The first button flips the `statuebar` flag and starts a worker
 * thread that polls `inputflag` until it becomes non-zero. A background thread initialises
 * `SystemApi` and installs serial-port callbacks. That thread then switches LED 0 off and on, and
 * calls `testSslConnect`, which opens a TLS socket, checks the host name, sends a fixed request
 * and prints the first reply. `mHandler` and `baseboardReceiver` turn messages and broadcasts into
 * toasts.
 */
package com.example.a90apiservicestest;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.LcdExApi;
import com.ex.trans.api.SystemApi;
import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;
import com.ex.utils.CommonConvert;
import com.sdk.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.security.auth.x500.X500Principal;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Volatile so that the polling thread started by the first button sees writes made on other
	 * threads. Zero means keep waiting.
	 */
	static volatile int inputflag;

	/**
	 * Static receiver that shows the broadcast's "state" extra as a short toast. Being static, it
	 * holds no reference to an activity.
	 */
	private static BroadcastReceiver baseboardReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, intent.getStringExtra("state"),
					Toast.LENGTH_SHORT).show();
		}
	};

	Context mContext;
	boolean statuebar = false;

	/**
	 * Created during construction, so it is bound to the main thread's looper. Code 1 shows a long
	 * toast prefixed "base:", and code 2 a short toast prefixed "basePort:". Any other code is
	 * ignored. `msg.obj` must be a String, or the cast throws ClassCastException.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String info = (String) msg.obj;
				Toast.makeText(MainActivity.this, "base:" + info,
						Toast.LENGTH_LONG).show();
			} else if (msg.what == 2) {
				String info = (String) msg.obj;
				Toast.makeText(MainActivity.this, "basePort:" + info,
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	String stillState = "disconnect";

	/**
	 * Does blocking network I/O, so it is called from the background thread in onCreate. Any
	 * handshake, verification or stream error propagates to the caller.
	 */
	void testSslConnect() throws Exception {
		SSLContext sslContext = SSLContext.getInstance("SSL");
		// default trust managers, so the server certificate is checked
		sslContext.init(null, null, new SecureRandom());
		SSLSocket socket = (SSLSocket) (sslContext.getSocketFactory())
				.createSocket("bank-gateway.example", 443);
		// A raw SSLSocket does not check the host name by itself. `getSession()` forces the
		// handshake, and the default verifier then matches the certificate against the host. On a
		// mismatch the socket is closed before the exception is thrown.
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("bank-gateway.example",
				socket.getSession())) {
			socket.close();
			throw new SSLPeerUnverifiedException("host name does not match certificate");
		}
		System.out.println("ok");
		OutputStream outputStream = socket.getOutputStream();
		InputStream inputStream = socket.getInputStream();
		outputStream.write(CommonConvert.hexStringToByte("474554202F43434249532F496E7465726E6574506F73536572766C65743F4343425F49425356657273696F6E3D5635265458434F44453D49503130303126786D6C7374723D3C524551554553545F534E3E303030303030303030303030303031383C2F524551554553545F534E3E3C504F535F504B473E414179444D44417845774E554D69654A5745492533643C2F504F535F504B473E3C504F535F4E4F3E313330333534333232373839353834323C2F504F535F4E4F3E3C54585F434F44453E4950313030313C2F54585F434F44453E3C4252414E43485F49443E3031303030303030303C2F4252414E43485F49443E264348414E4E454C5F49443D313220485454502F312E310D0A4163636570743A20746578742F68746D6C2C206170706C69636174696F6E2F7868746D6C2B786D6C2C202A2F2A0D0A4163636570742D4C616E67756167653A207A682D434E0D0A557365722D4167656E743A204D6F7A696C6C612F352E302028636F6D70617469626C653B204D53494520392E303B2057696E646F7773204E5420362E313B2054726964656E742F352E30290D0A4163636570742D456E636F64696E673A20677A69702C206465666C6174650D0A486F73743A20486F73743A203130362E33372E3139332E36363A3434330D0A436F6E6E656374696F6E3A204B6565702D416C6976650D0A0D0A"));
		System.out.println("sent: alert");
		outputStream.flush();
		// Only one read of up to 1024 bytes is made, so any longer reply is cut short.
		byte[] response = new byte[1024];
		int len = inputStream.read(response);
		System.out.println("received:" + new String(response, 0, len));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a90_activity_main);
		Button btn1 = (Button) this.findViewById(R.id.a90_button_keys);
		Button btn2 = (Button) this.findViewById(R.id.a90_button_scan);
		mContext = getApplicationContext();

		// The principal is stored in a JSONObject as an object and read back with `get`, which is
		// why the cast back to X500Principal holds.
		X500Principal x500 = new X500Principal("CN=Duke;OU=JavaSoft;O=Sun Microsystems;C=US");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("x500", x500);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		byte[] key = new byte[2];
		CommonConvert.bytesToShort(key);
		try {
			x500 = (X500Principal) jsonObject.get("x500");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		btn1.setText("\ufffd\ufffd\ufffd\ufffd/\ufffd\ufffd\ufffd\ufffdhome");
		btn2.setText("\u0268\ufffd\ufffd\ufffd\ufffd\ufffd");
		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bundle records the flag before it is flipped, so the first click stores
				// false and the next stores true.
				Bundle options = new Bundle();
				options.putBoolean("STATUSBARKEY", statuebar);
				options.putBoolean("HOMEKEY", statuebar);
				options.putBoolean("FUNCTIONKEY", statuebar);
				statuebar = !statuebar;
				// Resetting to zero before the worker starts makes it wait. Each click starts
				// another worker, and all of them wait on the same flag.
				inputflag = 0;
				// wait until inputflag is set to a non-zero value, off the main thread so the
				// screen stays responsive
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Polls every 100 ms on this worker thread.
						while (inputflag == 0) {
							SystemApi.Delay_Api(100);
						}
					}
				}).start();
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Keeps SDK initialisation, LED calls and the network test off the main thread. The steps
		// run in order, and `SystemInit_Api` comes first.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SystemApi.SystemInit_Api(0, "/mnt/sdcard/test".getBytes());

				Message msg = new Message();
				msg.obj = "openSuccess";
				msg.what = 2;
				// Installs serial callbacks in which receive and send always return -1 and setting
				// the baud rate returns 0.
				ExComm.setRs232Oper(new ExComm.IRs232Oper() {

					@Override
					public int portRecvs(byte[] rOut, int maxLength) {
						return -1;
					}

					@Override
					public int portSends(byte[] send, int len) {
						return -1;
					}

					@Override
					public int portSetBaud(int baud, int data, int stop,
										   int parity) {
						return 0;
					}
				});
				Log.d("LED", "call");
				LcdExApi.LedLightOffEx_Api(0);
				LcdExApi.LedLightOnEx_Api(0);
				Log.d("LED", "call end");
				Bundle options = new Bundle();
				options.putBoolean("STATUSBARKEY", true);
				options.putBoolean("HOMEKEY", true);
				options.putBoolean("FUNCTIONKEY", true);
				try {
					testSslConnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	void testScan() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bundle options = new Bundle();
			}
		}).start();

	}

	/**
	 * Splits a raw APDU into an ApduSend. The first 4 bytes are the header. A fifth byte alone
	 * becomes Le. With more bytes, the fifth is Lc, the next Lc bytes are copied to DataIn, and
	 * one byte after them becomes Le. For example, 7 bytes with Lc 2 copy two data bytes and leave
	 * Le unset.
	 */
	void icApdu() {
		byte[] apdu = CommonConvert.hexStringToByte("00A4000002DF0110");
		ApduSend send = new ApduSend();
		send.Command = ByteUtils.subBytes(apdu, 0, 4);
		if (apdu.length != 4) {
			if (apdu.length == 5) {
				send.Le = (short) ByteArrayCodec.u8(apdu[4]);
			} else if (apdu.length > 5) {
				send.Lc = (short) ByteArrayCodec.u8(apdu[4]);
				ByteUtils.memcpy(send.DataIn, 0, apdu, 5, send.Lc);
				if (apdu.length > send.Lc + 5) {
					send.Le = (short) ByteArrayCodec.u8(apdu[send.Lc + 5]);
				}
			}
		}
		new ApduResp();
	}

	public void initSerial(int port) {
	}

	void testGm() {
	}

	void testIsOnHanler() {
	}

	void testMacCla() {
	}

	void testSm2() {
	}

}
