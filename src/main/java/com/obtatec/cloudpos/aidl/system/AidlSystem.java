/*
 * Defines a Binder remote-call contract for device and system control: installing and removing
 * apps, identity and version queries, setting the clock, firmware, APN management, locking
 * hardware buttons, and Wi-Fi and mobile data switches. A client turns a service IBinder into this
 * interface with Stub.asInterface. That returns the service object itself when both live in one
 * process, and otherwise wraps the binder in a Proxy. Each Proxy method writes the interface token
 * and its arguments into a Parcel, sends it under a fixed transaction code and reads the reply.
 * Stub.onTransact reads the same values in the same order, calls the concrete implementation and
 * writes the result back. Both halves share the TRANSACTION constants and DESCRIPTOR, so they only
 * agree when built from this same class.
 */
package com.obtatec.cloudpos.aidl.system;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because a Proxy call crosses a process boundary over a
 * binder link that can fail. An in-process implementation returned by asInterface is called
 * directly, with no parceling.
 */
public interface AidlSystem extends android.os.IInterface {
	
	/**
	 * The observer crosses as a binder, not by value, so any calls the service makes on it run
	 * back in the caller's process. A null observer is allowed and reaches the service as null.
	 */
	void installApp(String apkPath, InstallAppObserver observer) throws RemoteException;

	String getSerialNo() throws RemoteException;

	void uninstallApp(String packageName, UninstallAppObserver observer) throws RemoteException;

	String getKsn() throws RemoteException;

	String getDriverVersion() throws RemoteException;

	String getCurSdkVersion() throws RemoteException;

	String getPinServiceVersion() throws RemoteException;

	/**
	 * The time travels as a plain string and neither side of this class checks its format. The
	 * boolean result crosses the binder as an int, 1 or 0.
	 */
	boolean updateSysTime(String time) throws RemoteException;

	String getStoragePath() throws RemoteException;

	/**
	 * The reply carries no value, so a caller learns of a failure only through an exception thrown
	 * from the call.
	 */
	void update(int fileId) throws RemoteException;

	String getIMSI() throws RemoteException;

	String getIMEI() throws RemoteException;

	String getHardWireVersion() throws RemoteException;

	String getSecurityDriverVersion() throws RemoteException;

	String getManufacture() throws RemoteException;

	String getModel() throws RemoteException;

	String getAndroidOsVersion() throws RemoteException;

	String getRomVersion() throws RemoteException;

	String getAndroidKernelVersion() throws RemoteException;

	void reboot() throws RemoteException;

	String getICCID() throws RemoteException;

	String getLKLOSSpecsVersion() throws RemoteException;

	/**
	 * The path and type are passed through unchanged, and the returned string is whatever the
	 * implementation wrote into the reply, possibly null.
	 */
	String updateFirmware(int type, String path) throws RemoteException;

	/**
	 * The returned int is passed through as received; nothing in this class gives its values a
	 * meaning.
	 */
	int getUpdateFirmwareState(String targetFirwareVersion) throws  RemoteException;

	boolean setAPN(String name, String apn, String mcc, String mnc) throws RemoteException;

	/**
	 * The list is rebuilt in the caller's process through ApnInfo.CREATOR, so the caller gets new
	 * ApnInfo objects. A null list on the service side comes back as null, not as an empty list.
	 */
	List<ApnInfo> getAPNList() throws RemoteException;

	boolean selectAPN(String name) throws  RemoteException;

	boolean deleteAPN(String name) throws RemoteException;

	/**
	 * Each of the four button and menu switches sends its flag as an int (1 or 0) and gets the
	 * service's boolean answer back the same way.
	 */
	boolean enableHomeButton(boolean enable) throws RemoteException;

	boolean enablePowerButton(boolean enable) throws RemoteException;

	boolean enableDropDownMenu(boolean enable) throws RemoteException;

	boolean enableRecentAppButton(boolean enable) throws RemoteException;

	/**
	 * The getters report a state and the setters return nothing, so a caller that needs to confirm
	 * a change must read the state back afterwards.
	 */
	boolean getWifiDataEnabled() throws RemoteException;

	void setWifiDataEnabled(boolean enabled) throws RemoteException;

	boolean getMobileDataEnabled() throws RemoteException;

	void setMobileDataEnabled(boolean enabled) throws RemoteException;

	/**
	 * This is the server half of the contract. A concrete service extends Stub, implements the
	 * methods above and hands the instance out as an IBinder. Stub itself only decodes incoming
	 * calls and dispatches them to those implementations.
	 */
	public abstract static class Stub extends android.os.Binder implements AidlSystem {
		/**
		 * This token is written at the head of every request and checked by enforceInterface. Both
		 * sides must use the identical string, or every call fails that check.
		 */
		private static final java.lang.String DESCRIPTOR = "com.obtatec.cloudpos.aidl.system.AidlSystem";

		/**
		 * Codes start at FIRST_CALL_TRANSACTION and rise in steps of one. They follow this list,
		 * not the order of the declarations above, so installApp is +1 although it is declared
		 * first. A client whose copy of these numbers differs reaches the wrong case in onTransact
		 * and misreads its arguments.
		 */
		static final int TRANSACTION_getSerialNo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_installApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_uninstallApp = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getKsn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getDriverVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getCurSdkVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getPinServiceVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_updateSysTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getStoragePath = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_update = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getIMSI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_getIMEI = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_getHardWireVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_getSecurityDriverVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_getManufacture = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_getModel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getAndroidOsVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_getRomVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_getAndroidKernelVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_reboot = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_getICCID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_getLKLOSSpecsVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_updateFirmware = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_getUpdateFirmwareState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_setAPN = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
		static final int TRANSACTION_getAPNList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
		static final int TRANSACTION_selectAPN = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
		static final int TRANSACTION_deleteAPN = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
		static final int TRANSACTION_enableHomeButton = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
		static final int TRANSACTION_enablePowerButton = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
		static final int TRANSACTION_enableDropDownMenu = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
		static final int TRANSACTION_enableRecentAppButton = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
		static final int TRANSACTION_getWifiDataEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
		static final int TRANSACTION_setWifiDataEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
		static final int TRANSACTION_getMobileDataEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
		static final int TRANSACTION_setMobileDataEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);


		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it, so same-process callers skip parceling altogether.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder yields null. A local object registered under DESCRIPTOR is returned as is,
		 * and its methods run directly on the caller's thread. Any other binder gets a new Proxy
		 * on each call, and that Proxy forwards every method through transact.
		 */
		public static com.obtatec.cloudpos.aidl.system.AidlSystem asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check means a local object registered under the same descriptor that
			// does not implement AidlSystem falls through and is wrapped in a Proxy instead of
			// being cast.
			if (((iin != null) && (iin instanceof AidlSystem))) {
				return ((AidlSystem) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			// A Stub is its own Binder, so it hands back itself, whereas Proxy hands back the
			// remote binder it wraps.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
				// This is the framework's own descriptor query. It is answered with DESCRIPTOR and
				// skips enforceInterface because such a request carries no token.
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_getSerialNo: {
					// enforceInterface throws when the token at the head of data is not
					// DESCRIPTOR, so a request meant for another interface never reaches
					// getSerialNo. Every case below starts the same way.
					data.enforceInterface(descriptor);
					String _result = this.getSerialNo();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_installApp:{
					data.enforceInterface(descriptor);
					String _arg0 = data.readString();
					// readStrongBinder returns the observer's binder and asInterface turns it into
					// a callable object. A null binder stays null, so installApp implementations
					// receive null whenever the client passed no observer.
					InstallAppObserver _arg1 = InstallAppObserver.Stub.asInterface(data.readStrongBinder());
					installApp(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_uninstallApp:{
					data.enforceInterface(descriptor);
					String _arg0 = data.readString();
					// Same pattern as installApp: the package name is read first, then the
					// observer binder, matching the write order in Proxy.uninstallApp.
					UninstallAppObserver _arg1 = UninstallAppObserver.Stub.asInterface(data.readStrongBinder());
					uninstallApp(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_getKsn: {
					data.enforceInterface(descriptor);
					String _result = this.getKsn();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getDriverVersion: {
					data.enforceInterface(descriptor);
					String _result = this.getDriverVersion();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getCurSdkVersion: {
					data.enforceInterface(descriptor);
					String _result = this.getCurSdkVersion();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_getPinServiceVersion: {
					data.enforceInterface(descriptor);
					String _result = this.getPinServiceVersion();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_updateSysTime: {
					data.enforceInterface(descriptor);
					String _arg0;
					_arg0 = data.readString();
					boolean _result = this.updateSysTime(_arg0);
					reply.writeNoException();
					// Booleans travel as ints, with true written as 1 and false as 0. Proxy maps
					// any nonzero value back to true.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_getStoragePath: {
					data.enforceInterface(descriptor);
					String _result = this.getStoragePath();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_update: {
					data.enforceInterface(descriptor);
					int _arg0;
					// The int is read right after the token because it is the only argument
					// Proxy.update writes.
					_arg0 = data.readInt();
					this.update(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getIMSI:{
					data.enforceInterface(descriptor);
					String result = this.getIMSI();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				
				case TRANSACTION_getIMEI:{
					data.enforceInterface(descriptor);
					String result = getIMEI();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getHardWireVersion:{
					data.enforceInterface(descriptor);
					String result = getHardWireVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getSecurityDriverVersion:{
					data.enforceInterface(descriptor);
					String result = getSecurityDriverVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getManufacture:{
					data.enforceInterface(descriptor);
					String result = getManufacture();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getModel:{
					data.enforceInterface(descriptor);
					String result = getModel();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getAndroidOsVersion:{
					data.enforceInterface(descriptor);
					String result = getAndroidOsVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getRomVersion:{
					data.enforceInterface(descriptor);
					String result = getRomVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getAndroidKernelVersion:{
					data.enforceInterface(descriptor);
					String result = getAndroidKernelVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				// The empty reply is written only after reboot() returns here, so the client's
				// transact stays blocked until then.
				case TRANSACTION_reboot:{
					data.enforceInterface(descriptor);
					reboot();
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_getICCID:{
					data.enforceInterface(descriptor);
					String result = getICCID();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getLKLOSSpecsVersion:{
					data.enforceInterface(descriptor);
					String result = getLKLOSSpecsVersion();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				
                case TRANSACTION_updateFirmware:{
					data.enforceInterface(descriptor);
					// type is read before path because Proxy.updateFirmware writes the int first.
					// Swapping either side would make the string read consume the int's bytes.
					int type = data.readInt();
					String path = data.readString();
					String result = updateFirmware(type, path);
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}

				case TRANSACTION_getUpdateFirmwareState:{
					data.enforceInterface(descriptor);
					// This string is the one Proxy writes as targetFirwareVersion. Only its
					// position in the parcel links the two, not its name.
					String filePath = data.readString();
					int result = getUpdateFirmwareState(filePath);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}

				case TRANSACTION_setAPN:{
					data.enforceInterface(descriptor);
					// The four strings are read as name, apn, mcc, mnc, the order Proxy writes
					// them. Because all four share a type, two swapped reads would hand values to
					// the wrong parameters without any error.
					String name = data.readString();
					String apn = data.readString();
					String mcc = data.readString();
					String mnc = data.readString();
					boolean result = setAPN(name, apn, mcc, mnc);
					reply.writeNoException();
					reply.writeInt((result) ? 1 : 0);
					return true;
				}

				case TRANSACTION_getAPNList:{
					data.enforceInterface(descriptor);
					List<ApnInfo> list = getAPNList();
					reply.writeNoException();
					// writeTypedList writes the element count, then each ApnInfo through its own
					// writeToParcel. A null list is written as a count of -1, which
					// createTypedArrayList in Proxy turns back into null.
					reply.writeTypedList(list);
					return true;
				}

				case TRANSACTION_selectAPN:{
					data.enforceInterface(descriptor);
					// The single string is matched to the parameter by position alone; the
					// interface calls it name.
					String apnId = data.readString();
					boolean result = selectAPN(apnId);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_deleteAPN:{
					data.enforceInterface(descriptor);
					String apnId = data.readString();
					boolean result = deleteAPN(apnId);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				
                case TRANSACTION_enableHomeButton:{
					data.enforceInterface(descriptor);
					// Any nonzero int reads as true, matching the 1 or 0 that Proxy writes; a
					// stray 2 would still mean true.
					boolean enable = data.readInt() != 0;
					boolean result = enableHomeButton(enable);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_enablePowerButton:{
					data.enforceInterface(descriptor);
					boolean enable = data.readInt() != 0;
					boolean result = enablePowerButton(enable);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_enableDropDownMenu:{
					data.enforceInterface(descriptor);
					boolean enable = data.readInt() != 0;
					boolean result = enableDropDownMenu(enable);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_enableRecentAppButton:{
					data.enforceInterface(descriptor);
					boolean enable = data.readInt() != 0;
					boolean result = enableRecentAppButton(enable);
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_getWifiDataEnabled:{
					data.enforceInterface(descriptor);
					boolean result = getWifiDataEnabled();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_setWifiDataEnabled:{
					data.enforceInterface(descriptor);
					// Like the other result-less cases, this writes only the no-exception header,
					// and Proxy reads nothing after readException.
					boolean enabled = data.readInt() != 0;
					setWifiDataEnabled(enabled);
					reply.writeNoException();
					return true;
				}

				case TRANSACTION_getMobileDataEnabled:{
					data.enforceInterface(descriptor);
					boolean result = getMobileDataEnabled();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}

				case TRANSACTION_setMobileDataEnabled:{
					data.enforceInterface(descriptor);
					// Decoded the same way as setWifiDataEnabled: a nonzero int means enabled.
					boolean enabled = data.readInt() != 0;
					setMobileDataEnabled(enabled);
					reply.writeNoException();
					return true;
				}

			}
			// Codes not handled above go to Binder's default handling. That covers the framework's
			// own transactions and otherwise returns false, which tells the caller's transact the
			// code was not understood.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * This is the client half. It wraps the remote binder and turns each interface call into
		 * one synchronous transact. Its only state is mRemote; every call obtains and recycles its
		 * own pair of Parcels.
		 */
		private static class Proxy implements AidlSystem {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Not part of AidlSystem: it returns the token this Proxy writes, without a round trip
			 * to the service.
			 */
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getSerialNo() throws RemoteException {
				// Both parcels come from the shared Parcel pool and must be recycled exactly once.
				// The finally block does this even when transact or a read throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags value 0 makes this a two-way call, so the thread blocks until the
					// service's onTransact has returned and the reply is filled.
					mRemote.transact(Stub.TRANSACTION_getSerialNo, data, reply, 0);
					// readException consumes the header written by writeNoException, or rethrows
					// the exception the service wrote there. It must come before readString, or
					// the header int would be read as the start of the string.
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void installApp(String apkPath, InstallAppObserver observer) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(apkPath);
					// A null observer goes out as a null binder. Otherwise its asBinder() is sent,
					// and the Stub turns it back into an observer with asInterface.
					data.writeStrongBinder(observer != null ? observer.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_installApp, data, reply, 0);
					reply.readException();
				} catch (Exception e) {
					throw e;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void uninstallApp(String packageName, UninstallAppObserver observer) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(packageName);
					// Written after the package name, in the order onTransact reads them.
					data.writeStrongBinder(observer != null ? observer.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_uninstallApp, data, reply, 0);
					reply.readException();
				} catch (Exception e) {
					throw e;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getKsn() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getKsn, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getDriverVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDriverVersion, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getCurSdkVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCurSdkVersion, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getPinServiceVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPinServiceVersion, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean updateSysTime(String time) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(time);
					mRemote.transact(Stub.TRANSACTION_updateSysTime, data, reply, 0);
					reply.readException();
					// Any nonzero reply int counts as true; the Stub writes 1 or 0.
					_result = (0 != reply.readInt());
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public String getStoragePath() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				String _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getStoragePath, data, reply, 0);
					reply.readException();
					_result = reply.readString();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public void update(int fileId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The file id is the only value after the token, matching the single readInt
					// in onTransact.
					data.writeInt(fileId);
					mRemote.transact(Stub.TRANSACTION_update, data, reply, 0);
					reply.readException();
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public java.lang.String getIMSI() throws RemoteException{
				// The locals here are named _data and _reply, but the steps are the same as above:
				// token, transact, readException, read the result, recycle.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getIMSI, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getIMEI() throws RemoteException{
			  Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getIMEI, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getHardWireVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getHardWireVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getSecurityDriverVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSecurityDriverVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getManufacture() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getManufacture, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getModel() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getModel, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getAndroidOsVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAndroidOsVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getRomVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRomVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getAndroidKernelVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAndroidKernelVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void reboot() throws RemoteException{
				// Blocks until the service's reboot() returns and the empty reply arrives, then
				// checks it only for an exception.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_reboot, _data, _reply, 0);
					_reply.readException();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getICCID() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getICCID, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getLKLOSSpecsVersion() throws RemoteException{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLKLOSSpecsVersion, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String updateFirmware(int type, String path) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result=null;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The int goes before the string, the order in which onTransact reads them.
					_data.writeInt(type);
					_data.writeString(path);
					mRemote.transact(Stub.TRANSACTION_updateFirmware, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readString();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getUpdateFirmwareState(String targetFirwareVersion) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result=0;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sent as the only string argument; the Stub reads it back by position.
					_data.writeString(targetFirwareVersion);
					mRemote.transact(Stub.TRANSACTION_getUpdateFirmwareState, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readInt();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean setAPN(String name, String apn, String mcc, String mnc) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The four strings are written in the order onTransact reads them; reordering
					// here alone would swap parameter values silently.
					data.writeString(name);
					data.writeString(apn);
					data.writeString(mcc);
					data.writeString(mnc);
					mRemote.transact(Stub.TRANSACTION_setAPN, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}catch(Exception e){
					throw e;
				}finally{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public List<ApnInfo> getAPNList() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<ApnInfo> _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAPNList, data, reply, 0);
					reply.readException();
					// createTypedArrayList builds a new ArrayList through ApnInfo.CREATOR. A count
					// of -1 gives back null, so callers must check for null as well as for an
					// empty list.
					_result = reply.createTypedArrayList(ApnInfo.CREATOR);
				}catch (Exception e){
					throw e;
				}finally {
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean selectAPN(String apnId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The interface calls this parameter name; it is sent as the sole string after
					// the token.
					data.writeString(apnId);
					mRemote.transact(Stub.TRANSACTION_selectAPN, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}catch(Exception e){
					throw e;
				}finally{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean deleteAPN(String apnId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean _result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Encoded the same way as selectAPN: one string, then a 1 or 0 result read
					// back as a boolean.
					data.writeString(apnId);
					mRemote.transact(Stub.TRANSACTION_deleteAPN, data, reply, 0);
					reply.readException();
					_result = (0 != reply.readInt());
				}catch(Exception e){
					throw e;
				}finally{
					reply.recycle();
					data.recycle();
				}
				return _result;
			}

			@Override
			public boolean enableHomeButton(boolean enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The flag goes as 1 or 0 because the Stub reads an int and compares it with
					// zero.
					_data.writeInt(enable ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_enableHomeButton, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean enablePowerButton(boolean enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same encoding as enableHomeButton, under its own transaction code.
					_data.writeInt(enable ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_enablePowerButton, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean enableDropDownMenu(boolean enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same encoding as enableHomeButton, under its own transaction code.
					_data.writeInt(enable ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_enableDropDownMenu, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean enableRecentAppButton(boolean enable) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Same encoding as enableHomeButton, under its own transaction code.
					_data.writeInt(enable ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_enableRecentAppButton, _data, _reply, 0);
					_reply.readException();
					_result=_reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean getWifiDataEnabled() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result = false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getWifiDataEnabled, _data, _reply, 0);
					_reply.readException();
					// Nothing is sent after the token; the state comes back as an int, and any
					// nonzero value means true.
					_result = _reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setWifiDataEnabled(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Nothing is read back besides the exception header, so success shows only as
					// the absence of an exception.
					_data.writeInt(enabled ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setWifiDataEnabled, _data, _reply, 0);
					_reply.readException();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean getMobileDataEnabled() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result=false;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getMobileDataEnabled, _data, _reply, 0);
					_reply.readException();
					// Decoded like getWifiDataEnabled: any nonzero int counts as enabled.
					_result = _reply.readInt()!=0;
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setMobileDataEnabled(boolean enabled) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Sent as 1 or 0. A failure in the service surfaces only as the exception
					// rethrown by readException.
					_data.writeInt(enabled ? 1:0);
					mRemote.transact(Stub.TRANSACTION_setMobileDataEnabled, _data, _reply, 0);
					_reply.readException();
				}catch(Exception e){
					throw e;
				}finally{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
