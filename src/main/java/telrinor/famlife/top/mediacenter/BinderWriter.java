package telrinor.famlife.top.mediacenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.os.IBinder;
import android.os.Parcel;



/** Writes a binder; kinds other than 0 and 1 also append the int 6. */
public final class BinderWriter implements Function1 {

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
    public final Object invoke(Object o) {
        int kind = this.kind;
        Unit okResult = Unit.INSTANCE;
        IBinder binder = this.binder;
        Parcel parcel = (Parcel) o;
        switch (kind) {
            case 0:
                int version = MediaCenterSvc.VERSION;
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                return okResult;
            case 1:
                int version2 = MediaCenterSvc.VERSION;
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                return okResult;
            default:
                int version3 = MediaCenterSvc.VERSION;
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                // Only this branch adds the trailing int 6, so a transaction expecting just a
                // binder must use kind 0 or 1.
                parcel.writeInt(6);
                return okResult;
        }
    }
}
