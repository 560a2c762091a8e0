package telrinor.famlife.top.mediacenter;

import android.os.IBinder;
import android.os.Parcel;

import d2.l_2;

import e2.h_2;

/** Writes a binder followed by a long into a transaction parcel. */
public final class BinderLongWriter implements l_2 {

    public final IBinder binder;
    public final long token;

    public BinderLongWriter(IBinder binder, long token) {
        this.binder = binder;
        this.token = token;
    }

    @Override
    public final Object a(Object o) {
        Parcel parcel = (Parcel) o;
        int version = MediaCenterSvc.VERSION;
        h_2.e(parcel, "d");
        // The binder goes first and the long second; the receiving side must read them in this
        // order.
        parcel.writeStrongBinder(this.binder);
        parcel.writeLong(this.token);
        return Q1.h_2.a;
    }
}
