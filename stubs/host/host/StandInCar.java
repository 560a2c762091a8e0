// Stands in for the car's EAS framework service and its media-center service (IMediaCenterSvc),
// which only the car's head unit has: it reads the app's requests as they are written, keeps what
// they carry, answers in the layout the app reads, and plays the car towards the app's binders.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class StandInCar {

    public static final String EAS_DESCRIPTOR = "host.StandInCar.Eas";
    public static final String MEDIA_CENTER = "ecarx.xsf.mediacenter.IMediaCenterSvc";
    public static final String STATE_RECOVER = "ecarx.xsf.mediacenter.staterecover.IStateRecoverApiSvc";

    /** EAS: the only transaction code answered (0 = every code), and the two statuses it answers. */
    public volatile int easCode;
    public volatile int topCode = 200;
    public volatile int subCode = 200;

    /** Media center: the package to answer for focus (42), and what the app handed over. */
    public volatile String focus;
    public volatile IBinder token;
    public volatile String clientPackage;
    public volatile IBinder client;
    public volatile IBinder info;
    public volatile IBinder recoveryListener;
    public volatile int state;
    public volatile int[] states;
    public volatile long position;
    public volatile String lyric;
    /** Every media-center code answered, in order. */
    public final List<Integer> codes = Collections.synchronizedList(new ArrayList<>());

    public final Binder mediaCenter = new MediaCenter();
    public final Binder stateRecover = new StateRecover();
    public final Binder eas = new Eas();

    /** Binds the stand-in for the EAS intent; call before MainActivity starts. */
    public static StandInCar install(Application app) {
        StandInCar car = new StandInCar();
        car.focus = app.getPackageName();
        Intent intent = new Intent("com.ecarx.easframework.intent.action.EASFRAMEWORK").setPackage("com.ecarx.sdk.openapi");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.ecarx.sdk.openapi", StandInCar.class.getName()), car.eas);
        // The init thread waits only 3 s (real time) for the binding: a posted onServiceConnected
        // could miss that while a slow first activity start keeps the main looper busy.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        return car;
    }

    /** The car calls the app's client binder with code and no arguments; returns the answer as text. */
    public String sendToClient(int code) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ecarx.xsf.mediacenter.IMusicClient");
            if (!client.transact(code, data, reply, 0)) return "false";
            reply.readException();
            // getCurrentProgress (13) answers a long; the controls answer an int; some answer nothing.
            if (code == 13) return String.valueOf(reply.readLong());
            return reply.dataAvail() >= 4 ? String.valueOf(reply.readInt()) : "";
        } catch (Exception e) {
            return e.toString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** The car reads one value from the app's playback-info binder; returns it as text. */
    public String readInfo(int code) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("ecarx.xsf.mediacenter.IMusicPlaybackInfo");
            if (!info.transact(code, data, reply, 0)) return "false";
            reply.readException();
            // The value types of IMusicPlaybackInfo: 7 is a long, these codes strings, the rest ints.
            if (code == 7) return String.valueOf(reply.readLong());
            if (Arrays.asList(2, 3, 4, 5, 6, 12, 14, 24, 25, 26, 27, 30).contains(code)) return reply.readString();
            return String.valueOf(reply.readInt());
        } catch (Exception e) {
            return e.toString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Reads the token argument; a call with a token the car did not hand out is refused. */
    private void readToken(Parcel data) {
        if (data.readStrongBinder() != token) throw new SecurityException("unknown token");
    }

    private final class Eas extends Binder {
        @Override
        public String getInterfaceDescriptor() {
            return EAS_DESCRIPTOR;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (easCode != 0 && code != easCode) return false;
            // The request: version, domain, aidl, method, param, extra (and a callback binder).
            data.enforceInterface(EAS_DESCRIPTOR);
            data.readInt();
            data.readString();
            data.readString();
            String method = data.readString();
            data.createByteArray();
            data.createByteArray();
            byte[] out = new byte[0];
            IBinder binder = null;
            if (method.equals("getMainBinder")) binder = mediaCenter;
            else if (method.equals("getAppSourceConfig")) out = "{\"zone\":0}".getBytes(StandardCharsets.UTF_8);
            // The reply: result flag, outer status, message, data, result class, inner status,
            // message, data, binder.
            reply.writeNoException();
            reply.writeInt(1);
            reply.writeInt(topCode);
            reply.writeString(method);
            reply.writeByteArray(null);
            reply.writeString("EasResult");
            reply.writeInt(subCode);
            reply.writeString(method);
            reply.writeByteArray(out);
            reply.writeStrongBinder(binder);
            return true;
        }
    }

    private final class MediaCenter extends Binder {
        @Override
        public String getInterfaceDescriptor() {
            return MEDIA_CENTER;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(MEDIA_CENTER);
            switch (code) {
                case 19: // registerInMusic(package, client) -> token
                    clientPackage = data.readString();
                    client = data.readStrongBinder();
                    token = new Binder();
                    reply.writeNoException();
                    reply.writeStrongBinder(token);
                    break;
                case 42: // focus package
                    readToken(data);
                    reply.writeNoException();
                    reply.writeString(focus);
                    break;
                case 5: // play request
                    readToken(data);
                    reply.writeNoException();
                    reply.writeInt(1);
                    break;
                case 6: // playback info binder
                    readToken(data);
                    info = data.readStrongBinder();
                    reply.writeNoException();
                    reply.writeInt(1);
                    break;
                case 7:
                    readToken(data);
                    states = data.createIntArray();
                    reply.writeNoException();
                    break;
                case 8:
                    readToken(data);
                    state = data.readInt();
                    reply.writeNoException();
                    break;
                case 10:
                    readToken(data);
                    position = data.readLong();
                    reply.writeNoException();
                    break;
                case 14:
                    readToken(data);
                    lyric = data.readString();
                    reply.writeNoException();
                    break;
                case 31: // state-recover service
                    reply.writeNoException();
                    reply.writeStrongBinder(stateRecover);
                    break;
                default:
                    return false;
            }
            codes.add(code);
            return true;
        }
    }

    private final class StateRecover extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code != 5) return false;
            data.enforceInterface(STATE_RECOVER);
            readToken(data);
            recoveryListener = data.readStrongBinder();
            reply.writeNoException();
            reply.writeInt(1);
            return true;
        }
    }
}
