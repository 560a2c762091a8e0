/*
 * Acts as a Function1 that writes the stored string and binder into a Parcel. The constructor used
 * decides the order: the argument order of each constructor matches the write order, through a
 * kind of 0 or 1.
 */
package telrinor.famlife.top.mediacenter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import android.os.IBinder;
import android.os.Parcel;

/** Writes a string and a binder; kind 0 puts the string first, otherwise the binder goes first. */
public final class ParcelWriter implements Function1 {

    public final int kind;
    public final IBinder binder;
    public final String text;

    /**
     * Binder first, then string: sets kind 1, which the default branch handles.
     */
    public ParcelWriter(IBinder binder, String text) {
        this.kind = 1;
        this.binder = binder;
        this.text = text;
    }

    /**
     * String first, then binder: sets kind 0.
     */
    public ParcelWriter(String text, IBinder binder) {
        this.kind = 0;
        this.text = text;
        this.binder = binder;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        String text = this.text;
        IBinder binder = this.binder;
        Parcel parcel = (Parcel) o;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeString(text);
                parcel.writeStrongBinder(binder);
                return Unit.INSTANCE;
            // Only kinds 0 and 1 are ever set, so this branch is the binder-first case.
            default:
                Intrinsics.checkNotNullParameter(parcel, "d");
                parcel.writeStrongBinder(binder);
                parcel.writeString(text);
                return Unit.INSTANCE;
        }
    }
}
