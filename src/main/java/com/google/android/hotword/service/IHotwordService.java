package com.google.android.hotword.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the hotword service of the search app, in the form an AIDL file compiles to. A
 * client asks it to detect the hotword, or to stop, for its package.
 */
public interface IHotwordService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IHotwordService {
		private static final String DESCRIPTOR = "com.google.android.hotword.service.IHotwordService";

		static final int TRANSACTION_requestHotwordDetection = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IHotwordService interface, generating a proxy if needed.
		 */
		public static IHotwordService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IHotwordService) {
				return (IHotwordService) iin;
			}
			return new IHotwordService.Stub.Proxy(obj);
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
			case TRANSACTION_requestHotwordDetection: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _arg1 = (0 != data.readInt());
				this.requestHotwordDetection(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IHotwordService {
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
			public void requestHotwordDetection(String packageName, boolean detect) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(packageName);
					_data.writeInt(detect ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_requestHotwordDetection, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	/** Starts (detect true) or stops detecting the hotword for the package. */
	public void requestHotwordDetection(String packageName, boolean detect) throws RemoteException;
}
