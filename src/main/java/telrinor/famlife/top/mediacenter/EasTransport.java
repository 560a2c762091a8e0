/*
 * Binds a vehicle framework service and sends custom parcel requests over its binder to reach a
 * media-center API. ensureBound starts the bind at most once while a bind is pending, guarded by
 * lock and the binding flag. It then polls until the ServiceConnection publishes the binder.
 * transact writes a fixed request header and accepts a reply only when both its outer and inner
 * status are 200. getMainBinder tries a transaction code taken from Settings, the cache or the
 * default 4. If that fails, it probes codes 1 to 40 and caches the one that answers in
 * transactCode.
 */
package telrinor.famlife.top.mediacenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.text.Charsets;

public final class EasTransport {

    public static final EasTransport INSTANCE = new EasTransport();

    /**
     * Sent as the param of each discovery probe call.
     */
    public static final byte[] PROBE_PARAM = {8, 0};

    /**
     * Passed as the extra array on MediaCenterAPI calls.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Serialises bindService attempts and transaction-code probing.
     */
    public static final Object lock = new Object();
    /**
     * Set true by onServiceConnected; onServiceDisconnected leaves it unchanged.
     */
    public static volatile boolean connected;

    public static volatile IBinder binder;
    /**
     * True after a bindService call that returned true, so later callers wait instead of binding
     * again; cleared on disconnect.
     */
    public static volatile boolean binding;
    /**
     * Limits the bind-failure log to one entry.
     */
    public static volatile boolean bindWarned;

    /**
     * Interface descriptor reported by the connected service; transact writes it as the interface
     * token only when it is non-null.
     */
    public static volatile String descriptor;

    public static final ServiceConnection conn;

    /**
     * Code found by probing; 0 or less means unknown.
     */
    public static volatile int transactCode;

    /**
     * Payload bytes and binder taken from a reply whose outer and inner status were both 200.
     */
    public static final class Ret {

        public final byte[] data;

        public final IBinder binder;

        public Ret(byte[] data, IBinder binder) {
            this.data = data;
            this.binder = binder;
        }
    }

    static {
        // The binder is published before the descriptor lookup, which lets the polling loop in
        // ensureBound exit. A thrown lookup is wrapped as a Failure and becomes a null descriptor.
        conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                EasTransport.binder = service;
                EasTransport.connected = true;
                Object descriptorResult;
                if (service != null) {
                    try {
                        descriptorResult = service.getInterfaceDescriptor();
                    } catch (Throwable e) {
                        descriptorResult = ResultKt.createFailure(e);
                    }
                } else {
                    descriptorResult = null;
                }
                EasTransport.descriptor = (String) (!(descriptorResult instanceof Failure) ? descriptorResult : null);
                CarMediaCenterLog.append("[eas] 已连接 descriptor=" + EasTransport.descriptor);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing binding lets the next ensureBound call bindService again.
                EasTransport.binder = null;
                EasTransport.binding = false;
                CarMediaCenterLog.append("[eas] 服务断开，下次调用会重新 bind");
            }
        };
    }

    private EasTransport() {
    }

    /**
     * Uses transaction code 6 and returns true only when the bind holds and transact produced a
     * Ret.
     */
    public static boolean callMediaCenter(String action, byte[] param, IBinder callback) {
        return ensureBound(CarMediaCenterBridge.appContext) && transact(6, "MediaCenterAPI", action, param, EMPTY_BYTES, callback) != null;
    }

    /**
     * Returns true at once if the binder is alive. Otherwise it binds when no bind is pending and
     * waits, returning false when ctx is null, bindService fails, or no live binder arrives in
     * time.
     */
    public static boolean ensureBound(Context ctx) {
        IBinder current = binder;
        if (current == null || !current.isBinderAlive()) {
            if (ctx == null) return false;
            if (!binding) {
                synchronized (lock) {
                    // Rechecked under the lock so two threads seeing binding false do not both
                    // call bindService.
                    if (!binding) {
                        Object result;
                        try {
                            result = ctx.getApplicationContext().bindService(new Intent("com.ecarx.easframework.intent.action.EASFRAMEWORK").setPackage("com.ecarx.sdk.openapi"), conn, Context.BIND_AUTO_CREATE);
                        } catch (Throwable e) {
                            result = ResultKt.createFailure(e);
                        }
                        // A thrown bindService or a false result both take the failure branch.
                        Object bound = (!(result instanceof Failure) ? result : null);
                        if (((Boolean) (bound != null ? bound : false)).booleanValue()) {
                            binding = true;
                            CarMediaCenterLog.append("[eas] bindService com.ecarx.easframework.intent.action.EASFRAMEWORK -> true");
                        } else {
                            if (!bindWarned) {
                                bindWarned = true;
                                CarMediaCenterLog.append("[eas] bindService 失败（非 ECARX 车机属预期，特性休眠）");
                            }
                            return false;
                        }
                    }
                }
            }
            // Wait briefly for onServiceConnected to deliver the binder
            long deadline = System.currentTimeMillis() + 3000L;
            while (binder == null && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {}
            }
        }
        // Re-read here so a timeout or a binder that died during the wait yields false.
        IBinder connectedBinder = binder;
        return connectedBinder != null && connectedBinder.isBinderAlive();
    }

    public static IBinder getMainBinder() {
        if (!ensureBound(CarMediaCenterBridge.appContext)) return null;
        // A positive value in Settings overrides the cached or default transaction code
        Object result;
        try {
            Context context = CarMediaCenterBridge.appContext;
            result = Settings.Global.getInt(context != null ? context.getContentResolver() : null, "telrinor_eas_call_code", 0);
        } catch (Throwable e) {
            result = ResultKt.createFailure(e);
        }
        // A failed Settings read counts as 0.
        if (result instanceof Failure) {
            result = Integer.valueOf(0);
        }
        int callCode = ((Number) result).intValue();
        // For example, setting 0 and cache 0 gives code 4; setting 0 and cache 7 gives 7; a
        // setting of 9 gives 9.
        if (callCode <= 0) {
            callCode = transactCode > 0 ? transactCode : 4;
        }
        byte[] noParam = "NoParam".getBytes(Charsets.UTF_8);
        Ret mainResult = transact(callCode, "MediaCenterAPI", "getMainBinder", noParam, EMPTY_BYTES, null);
        if ((mainResult != null ? mainResult.binder : null) != null) return mainResult.binder;
        // Clearing the cached code after a failed call makes code 0 here, so the probe block runs
        // unless another thread sets a code first.
        transactCode = 0;
        int code = transactCode;
        if (code <= 0) {
            int discovered = 0;
            synchronized (lock) {
                // Rechecked under the lock in case another thread already finished probing.
                if (transactCode > 0) {
                    discovered = transactCode;
                } else if (binder != null) {
                    // Probe codes 1..40 until one answers the source-config call
                    int probeCode = 1;
                    // The first code whose reply passes both status checks with non-empty data
                    // wins. For example, if codes 1 and 2 give null and 3 returns 12 bytes,
                    // transactCode becomes 3.
                    while (probeCode < 41) {
                        Ret probeResult = transact(probeCode, "media_session_controller", "getAppSourceConfig", PROBE_PARAM, null, null);
                        byte[] probeData = probeResult != null ? probeResult.data : null;
                        if (!(probeData == null || probeData.length == 0)) {
                            transactCode = probeCode;
                            CarMediaCenterLog.append("[eas] 自发现 transaction code=" + probeCode + "，探针返回 " + probeData.length + "B（后续复用）");
                            discovered = probeCode;
                            break;
                        }
                        probeCode++;
                    }
                    if (discovered == 0) {
                        CarMediaCenterLog.append("[eas] 未自发现 transaction code");
                    }
                }
            }
            // Stays 0 when the binder is null or no probe answered, which leads to a null result.
            code = discovered;
        }
        if (code > 0) {
            byte[] noParamRetry = "NoParam".getBytes(Charsets.UTF_8);
            Ret retryResult = transact(code, "MediaCenterAPI", "getMainBinder", noParamRetry, EMPTY_BYTES, null);
            // The retried reply's binder may itself be null.
            if (retryResult != null) return retryResult.binder;
            return null;
        }
        return null;
    }

    /**
     * Returns null when unbound, when the remote returns false, when the reply flag is 0, when
     * either status differs from 200, or on any exception.
     */
    public static Ret transact(int code, String aidl, String methodName, byte[] param, byte[] extra, IBinder callback) {
        IBinder remote = binder;
        if (remote == null) return null;
        Parcel request = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        Ret ret = null;
        try {
            String interfaceToken = descriptor;
            if (interfaceToken != null) request.writeInterfaceToken(interfaceToken);
            // Field order must match what the remote side reads: the int 1, "mediacenter", the
            // aidl name, the method name, param, extra and an optional callback.
            request.writeInt(1);
            request.writeString("mediacenter");
            request.writeString(aidl);
            request.writeString(methodName);
            request.writeByteArray(param);
            request.writeByteArray(extra);
            // Written only when non-null, so a null callback leaves no binder slot in the request.
            if (callback != null) request.writeStrongBinder(callback);
            if (!remote.transact(code, request, reply, 0)) throw new IllegalStateException("transact(" + code + ") 返回 false");

            // A remote exception is rethrown here, caught below and turned into a null result.
            reply.readException();
            if (reply.readInt() == 0) throw new IllegalStateException("_result == null");

            // The outer result is read in order: status code, a skipped string and byte array,
            // then the result class name.
            int oTopCode = reply.readInt();
            reply.readString();
            reply.createByteArray();
            String oRetCls = reply.readString();
            if (oRetCls == null || oTopCode != 200) {
                StringBuilder sb = new StringBuilder();
                sb.append("[eas] ");
                sb.append(methodName);
                sb.append(" 失败 topCode=");
                sb.append(oTopCode);
                sb.append(" retCls=");
                sb.append(oRetCls);
                CarMediaCenterLog.append(sb.toString());
            } else {
                // The inner result is read in order: status code, a skipped string, data bytes and
                // binder.
                int oRetCode = reply.readInt();
                reply.readString();
                byte[] oData = reply.createByteArray();
                IBinder oBinder = reply.readStrongBinder();
                if (oRetCode != 200) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("[eas] ");
                    sb2.append(methodName);
                    sb2.append(" 失败 subCode=");
                    sb2.append(oRetCode);
                    CarMediaCenterLog.append(sb2.toString());
                } else {
                    ret = new Ret(oData, oBinder);
                }
            }
        } catch (Throwable e) {
            // Any failure is reported to the caller as a null result
        }
        // Reached on success and failure alike, since the catch swallows every Throwable.
        request.recycle();
        reply.recycle();
        return ret;
    }
}
