/*
 * Binder interface in the usual AIDL shape, with one call, rotate. The service extends Stub, whose
 * onTransact reads the arguments, calls rotate and writes the result. Clients call asInterface and
 * get either the local object or a Proxy that writes the same arguments into a parcel and sends a
 * blocking transaction. Proxy and Stub must write and read id, path and angle in the same order
 * under the same descriptor.
 */
package org.dalvavo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RotationServiceInterface extends IInterface {

	public static abstract class Stub extends Binder implements RotationServiceInterface {

		private static final String DESCRIPTOR = "org.dalvavo.RotationServiceInterface";

		static final int TRANSACTION_rotate = IBinder.FIRST_CALL_TRANSACTION + 0;

		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into a RotationServiceInterface interface,
		 * generating a proxy if needed.
		 */
		public static RotationServiceInterface asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Inside the same process the Stub itself is found and called directly, with no
			// parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof RotationServiceInterface))) {
				return ((RotationServiceInterface) iin);
			}
			return new RotationServiceInterface.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_rotate: {
					// A parcel whose interface token differs from DESCRIPTOR is rejected. The
					// boolean result is sent as an int, 1 for true.
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.rotate(data.readString(), data.readString(), data.readFloat());
					reply.writeNoException();
					reply.writeInt((_result ? 1 : 0));
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements RotationServiceInterface {
			private IBinder mRemote;

			Proxy(android.os.IBinder remote) {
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
			public boolean rotate(String id, String path, float angle) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(id);
					_data.writeString(path);
					_data.writeFloat(angle);
					// Flags 0 makes this a two-way call that waits for the reply. readException
					// rethrows an exception reported by the remote side, and both parcels are
					// recycled even when it throws.
					mRemote.transact(Stub.TRANSACTION_rotate, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

		}

	}

	boolean rotate(String id, String path, float angle) throws RemoteException;

}
