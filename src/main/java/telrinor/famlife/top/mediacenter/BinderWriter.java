/*
 * Acts as a Function1 that writes the stored binder into a Parcel. The kind chosen at construction
 * decides whether a trailing int follows: kinds 0 and 1 write the binder alone, and every other
 * kind appends the constant 6.
 */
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

    public BinderWriter(IBinder binder, int kind) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        IBinder binder = this.binder;
        Parcel parcel = (Parcel) o;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                return Unit.INSTANCE;
            // Produces exactly the same output as kind 0.
            case 1:
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                return Unit.INSTANCE;
            default:
                // Any other kind, such as 2 or -1, writes the binder followed by the int 6, so the
                // reader must take one extra int.
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                parcel.writeInt(6);
                return Unit.INSTANCE;
        }
    }
}
