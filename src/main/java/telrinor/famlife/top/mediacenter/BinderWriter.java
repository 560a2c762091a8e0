package telrinor.famlife.top.mediacenter;

import Q1.h_2;

import android.os.IBinder;
import android.os.Parcel;

import d2.l_2;

/** Writes a binder; kinds other than 0 and 1 also append the int 6. */
public final class BinderWriter implements l_2 {

    public final int kind;
    public final IBinder binder;

    /**
     * Arguments come binder first, kind second. Kinds 0 and 1 write the same bytes.
     */
    public BinderWriter(IBinder binder, int kind) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final Object a(Object o) {
        int kind = this.kind;
        h_2 okResult = h_2.a;
        IBinder binder = this.binder;
        Parcel parcel = (Parcel) o;
        switch (kind) {
            case 0:
                int version = MediaCenterSvc.VERSION;
                e2.h_2.e(parcel, "d");
                parcel.writeStrongBinder(binder);
                return okResult;
            case 1:
                int version2 = MediaCenterSvc.VERSION;
                e2.h_2.e(parcel, "d");
                parcel.writeStrongBinder(binder);
                return okResult;
            default:
                int version3 = MediaCenterSvc.VERSION;
                e2.h_2.e(parcel, "d");
                parcel.writeStrongBinder(binder);
                // Only this branch adds the trailing int 6, so a transaction expecting just a
                // binder must use kind 0 or 1.
                parcel.writeInt(6);
                return okResult;
        }
    }
}
