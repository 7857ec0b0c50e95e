/*
 * Defines a Binder interface through which a caller asks a service for per-package notification
 * counts and texts, and clears the counts. A client turns the service's IBinder into this
 * interface with Stub.asInterface: in the service's own process it gets the service object itself,
 * otherwise a Proxy that writes each call into a Parcel, sends it with transact under a numbered
 * code and reads the reply. On the service side, Stub.onTransact reads the arguments back in the
 * same order, calls the matching method of the subclass and writes the result. Both sides must
 * agree on the descriptor, the codes and the order of the fields.
 */
package com.ss.noti;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the service of the companion notification app (package com.ss.noti), in the form an
 * AIDL file compiles to. It reports per package the number of notifications counted and their
 * texts.
 */
public interface INotiService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements INotiService {
		/**
		 * Interface token: every proxy call writes it first and onTransact checks it with
		 * enforceInterface, which rejects a parcel carrying another token; attachInterface also
		 * registers the local object under it.
		 */
		private static final String DESCRIPTOR = "com.ss.noti.INotiService";

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION and are shared by Proxy and Stub, so
		 * renumbering or reordering them breaks any peer still using the old values.
		 */
		static final int TRANSACTION_getCount = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getText = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getLastNotiText = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_resetAllCounts = (IBinder.FIRST_CALL_TRANSACTION + 3);

		public Stub() {
			// Registering under the descriptor is what lets queryLocalInterface in asInterface
			// find this object, so same-process callers skip parceling.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an INotiService interface, generating a proxy if needed.
		 */
		public static INotiService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Returns this Stub when the binder lives in the caller's process; for a remote binder
			// it is null and a Proxy wraps it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof INotiService) {
				return (INotiService) iin;
			}
			return new INotiService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// INTERFACE_TRANSACTION is answered with the descriptor itself, without checking a
			// token.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getCount: {
				// Arguments are read in the exact order the Proxy writes them: pkg, and for
				// getText then index.
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _result = this.getCount(_arg0);
				// No-exception marker goes before the result because the Proxy calls readException
				// before reading the value.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_getText: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				int _arg1 = data.readInt();
				String _result = this.getText(_arg0, _arg1);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getLastNotiText: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getLastNotiText();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_resetAllCounts: {
				data.enforceInterface(DESCRIPTOR);
				this.resetAllCounts();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each call obtains two pooled parcels, writes token and arguments, blocks in transact
		 * until the service replies, then recycles both in finally, also when the call throws.
		 */
		private static class Proxy implements INotiService {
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
			public int getCount(String pkg) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pkg);
					mRemote.transact(Stub.TRANSACTION_getCount, _data, _reply, 0);
					// Rethrows an exception the service reported, before any result is read from
					// the reply.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getText(String pkg, int index) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(pkg);
					_data.writeInt(index);
					mRemote.transact(Stub.TRANSACTION_getText, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getLastNotiText() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastNotiText, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void resetAllCounts() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetAllCounts, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/** Number of notifications counted for the package. */
	public int getCount(String pkg) throws RemoteException;

	/** Text of a notification of the package (index 0 = the latest one), or null. */
	public String getText(String pkg, int index) throws RemoteException;

	/** Text of the latest notification of any package, or null. */
	public String getLastNotiText() throws RemoteException;

	/** Clears the counts of all packages. */
	public void resetAllCounts() throws RemoteException;
}
