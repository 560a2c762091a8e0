/*
 * Wraps a media-center service binder and issues calls stamped with that service's interface
 * token. The generic transact lets a writer fill the request and a reader parse the reply. It
 * returns null when the binder is dead, when the remote returns false, or when an exception is
 * logged. requestPlay uses code 5. setRecoveryCallback first fetches a second service binder with
 * code 31, then calls code 5 on it directly with that service's own token.
 */
package telrinor.famlife.top.mediacenter;

import android.os.IBinder;
import android.os.Parcel;

import kotlin.jvm.functions.Function1;

public final class MediaCenterSvc {
    /**
     * Must be non-null, since transact dereferences it without a check.
     */
    public final IBinder remote;

    static {
        new Companion();
    }

    public MediaCenterSvc(IBinder remote) {
        this.remote = remote;
    }

    /**
     * The cast runs outside transact's try, so a reader result that is not a Boolean would throw
     * here.
     */
    public final Boolean requestPlay(IBinder sourceToken) {
        // Reply is read by ParcelReader(4); null when the binder is dead or the call fails.
        return (Boolean) transact(5, new BinderWriter(sourceToken, 1), new ParcelReader(4));
    }

    public final void setRecoveryCallback(IBinder sourceToken, IBinder listener) {
        // The code 31 reply is read as a binder; null means the callback is only logged as
        // unregistered.
        IBinder recoverSvc = (IBinder) transact(31, null, new ParcelReader(1));
        if (recoverSvc == null) {
            CarMediaCenterLog.append("[nfull] 拿不到 IStateRecoverApiSvc，恢复回调未注册");
            return;
        }
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            request.writeInterfaceToken("ecarx.xsf.mediacenter.staterecover.IStateRecoverApiSvc");
            request.writeStrongBinder(sourceToken);
            request.writeStrongBinder(listener);
            // When transact returns false the reply is not read; the returned int is discarded
            // either way.
            if (recoverSvc.transact(5, request, reply, 0)) {
                reply.readException();
                reply.readInt();
            }
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder();
            sb.append("[nfull] setRecoveryCallback 失败: ");
            sb.append(e);
            CarMediaCenterLog.append(sb.toString());
        }
        finally {
            request.recycle();
            reply.recycle();
        }
    }

    /**
     * writer and reader may be null; with no reader the result is always null.
     */
    public final Object transact(int code, Function1 writer, Function1 reader) {
        IBinder binder = this.remote;
        // A dead binder returns null before any parcels are obtained.
        if (!binder.isBinderAlive()) return null;
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Object obj = null;
        try {
            request.writeInterfaceToken("ecarx.xsf.mediacenter.IMediaCenterSvc");
            if (writer != null) writer.invoke(request);

            if (binder.transact(code, request, reply, 0)) {
                reply.readException();
                if (reader != null) obj = reader.invoke(reply);
            }
        } catch (Throwable e) {
            StringBuilder sb = new StringBuilder();
            sb.append("[mcsvc] transact code=");
            sb.append(code);
            sb.append(" 失败: ");
            sb.append(e);
            CarMediaCenterLog.append(sb.toString());
        }
        finally {
            request.recycle();
            reply.recycle();
        }
        return obj;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
