/*
 * Acts as a Function1 that writes the stored binder and then a payload into a Parcel. The kind
 * fixed at construction decides how the payload is cast and written: kind 0 treats it as a second
 * binder and any other kind as an int array.
 */
package telrinor.famlife.top.mediacenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.os.IBinder;
import android.os.Parcel;

/** Writes a binder followed by a payload: a second binder for kind 0, an int array otherwise. */
public final class BinderPayloadWriter implements Function1 {

    public final int kind;
    public final IBinder binder;
    public final Object payload;

    public BinderPayloadWriter(IBinder binder, Object payload, int kind) {
        this.kind = kind;
        this.binder = binder;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        Object payload = this.payload;
        IBinder binder = this.binder;
        switch (kind) {
            case 0:
                // Kind 0 requires the payload to be an IBinder or null; a payload of any other
                // type throws ClassCastException before anything is written.
                IBinder payloadBinder = (IBinder) payload;
                Parcel parcel = (Parcel) o;
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                parcel.writeStrongBinder(payloadBinder);
                return Unit.INSTANCE;
            default:
                // Every nonzero kind casts to int[]. For example, kind 1 with an IBinder payload
                // throws ClassCastException here, and the parcel stays untouched.
                int[] ints = (int[]) payload;
                Parcel parcel2 = (Parcel) o;
                Intrinsics.checkNotNullParameter(parcel2, "d");
                parcel2.writeStrongBinder(binder);
                parcel2.writeIntArray(ints);
                return Unit.INSTANCE;
        }
    }
}
