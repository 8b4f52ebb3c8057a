/*
 * Client-side binder proxy. zaa() starts a request parcel with the interface token, and the caller
 * appends its arguments. zaa(code, data) then returns the reply parcel, which the caller must
 * recycle, while zab(code, data) recycles both parcels itself.
 */
package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab implements IInterface {
	private final IBinder remote;
	private final String descriptor;

	protected zab(IBinder binder, String descriptor) {
		this.remote = binder;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	protected final Parcel zaa() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(this.descriptor);
		return data;
	}

	protected final Parcel zaa(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			// Flag 0 makes a blocking two-way call; readException rethrows any exception the
			// remote side wrote into the reply.
			remote.transact(code, data, reply, 0x0);
			reply.readException();
			return reply;
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	protected final void zab(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0x0);
			reply.readException();
		} finally {
			data.recycle();
			reply.recycle();
		}
	}
}
