/*
 * Declares a two-call Binder interface, showNoti and hideNoti, neither taking arguments nor
 * returning values. Stub is the service side: onTransact checks the interface token and maps each
 * transaction code to its own method. Proxy is the caller side: it writes the token, sends the
 * code and rethrows any exception the service reported. asInterface returns the local Stub when
 * caller and service share a process, and otherwise wraps the binder in a Proxy.
 */
package com.ss.launcher;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of SsPersistentService, in the form an AIDL file compiles to.
 */
public interface IPersistentService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IPersistentService {
		/**
		 * Token written by every Proxy call and checked by enforceInterface; both sides must use
		 * the same string, or enforceInterface rejects the call with a SecurityException.
		 */
		private static final String DESCRIPTOR = "com.ss.launcher.IPersistentService";

		/**
		 * Transaction codes; Stub and Proxy must agree on each number.
		 */
		static final int TRANSACTION_showNoti = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_hideNoti = (IBinder.FIRST_CALL_TRANSACTION + 1);

		public Stub() {
			// Registering the interface lets queryLocalInterface return this object, so in-process
			// callers skip the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IPersistentService interface, generating a proxy if
		 * needed.
		 */
		public static IPersistentService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IPersistentService) {
				return (IPersistentService) iin;
			}
			return new IPersistentService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_showNoti:
				data.enforceInterface(DESCRIPTOR);
				this.showNoti();
				reply.writeNoException();
				return true;
			case TRANSACTION_hideNoti:
				data.enforceInterface(DESCRIPTOR);
				this.hideNoti();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPersistentService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void showNoti() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call wait for the reply.
					mRemote.transact(Stub.TRANSACTION_showNoti, _data, _reply, 0);
					_reply.readException();
				} finally {
					// Recycled in finally, so both parcels go back to the pool even when transact
					// throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void hideNoti() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_hideNoti, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public void showNoti() throws RemoteException;

	public void hideNoti() throws RemoteException;
}
