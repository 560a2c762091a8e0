/*
 * Acts as a Kotlin Function1 that fills an outgoing Parcel with the stored binder and then the
 * stored long. The reading side has to take them in that same order.
 */
package telrinor.famlife.top.mediacenter;

import android.os.IBinder;
import android.os.Parcel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Writes a binder followed by a long into a transaction parcel. */
public final class BinderLongWriter implements Function1 {

    public final IBinder binder;
    public final long token;

    public BinderLongWriter(IBinder binder, long token) {
        this.binder = binder;
        this.token = token;
    }

    @Override
    public final Object invoke(Object o) {
        Parcel parcel = (Parcel) o;
        // A null parcel throws here, before anything is written.
        Intrinsics.checkNotNullParameter(parcel, "d");
        parcel.writeStrongBinder(this.binder);
        // Unit.INSTANCE is the Kotlin no-value result that Function1 callers expect.
        parcel.writeLong(this.token);
        return Unit.INSTANCE;
    }
}
