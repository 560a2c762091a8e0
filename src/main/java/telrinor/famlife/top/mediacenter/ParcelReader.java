/*
 * Acts as a Function1 that reads a single value from a reply Parcel and returns it as an Object.
 * The kind set at construction chooses what is read: kinds 0 and 1 read a binder, kind 2 a string,
 * and every other kind an int turned into a Boolean.
 */
package telrinor.famlife.top.mediacenter;

import android.os.Parcel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/** Reads a reply parcel: kinds 0 and 1 a binder, kind 2 a string, any other kind a boolean. */
public final class ParcelReader implements Function1 {

    public final int kind;

    public ParcelReader(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object o) {
        int kind = this.kind;
        boolean flag = false;
        Parcel parcel = (Parcel) o;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(parcel, "r");
                // Kinds 0 and 1 read the same thing; the returned binder may be null.
                return parcel.readStrongBinder();
            case 1:
                Intrinsics.checkNotNullParameter(parcel, "r");
                return parcel.readStrongBinder();
            case 2:
                Intrinsics.checkNotNullParameter(parcel, "r");
                return parcel.readString();
            case 3:
                Intrinsics.checkNotNullParameter(parcel, "r");
                // Any nonzero int counts as true. For example, 2 reads as true and 0 as false.
                if (parcel.readInt() != 0) {
                    flag = true;
                }
                return Boolean.valueOf(flag);
            default:
                // The default branch behaves exactly like kind 3, so any unlisted kind also reads
                // a boolean.
                Intrinsics.checkNotNullParameter(parcel, "r");
                if (parcel.readInt() != 0) {
                    flag = true;
                }
                return Boolean.valueOf(flag);
        }
    }
}
