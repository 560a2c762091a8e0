package telrinor.famlife.top.mediacenter;

import R1.s_2;
import R1.u_2;

import android.os.IBinder;

import e2.h_2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;

import Q1.c_2;
import Q1.e_2;

/**
 * Dispatches Flutter channel calls to the media center bridge; unknown method names get
 * notImplemented rather than an error.
 */
public final class CarMediaCallHandler implements MethodChannel.MethodCallHandler {

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        CarMediaCenterBridge bridge = CarMediaCenterBridge.INSTANCE;
        h_2.e(call, "call");
        h_2.e(result, "result");
        CarMediaCenterBridge bridgeRef = CarMediaCenterBridge.INSTANCE;
        String method = call.method;
        h_2.d(method, "method");
        Object arguments = call.arguments;
        Object outcome;
        bridgeRef.getClass();
        // Any Throwable from a branch is caught here, so a failing call never escapes to the
        // channel dispatcher.
        try {
            switch (method) {
                case "getDiagnostics":
                    {
                        // The diagnostics reply carries four keys: ready, easBound, pkg and logs.
                        Boolean isRegistered = CarMediaCenterBridge.registered;
                        c_2 entry = new c_2("ready", isRegistered);
                        EasTransport.INSTANCE.getClass();
                        IBinder binder = EasTransport.binder;
                        // A missing binder reports false instead of throwing.
                        boolean alive = binder == null ? false : binder.isBinderAlive();
                        c_2[] entries = new c_2[4];
                        entries[0] = entry;
                        Boolean aliveBoxed = alive;
                        entries[1] = new c_2("easBound", aliveBoxed);
                        String pkg = CarMediaCenterBridge.getAppPackage();
                        entries[2] = new c_2("pkg", pkg);
                        CarMediaCenterLog.INSTANCE.getClass();
                        ArrayList list = CarMediaCenterLog.snapshot();
                        entries[3] = new c_2("logs", list);
                        Map entreis = u_2.h0(entries);
                        result.success(entreis);
                        break;
                    }
                case "pushState":
                    {
                        Map map;
                        // A non-Map argument, null included, falls back to s_2.j.
                        if (arguments instanceof Map) {
                            map = (Map) arguments;
                        } else {
                            map = null;
                        }
                        if (map == null) {
                            map = s_2.j;
                        }
                        // State is stored first and pushed second, so the push runs after the
                        // incoming values are applied.
                        CarMediaCenterBridge.updateNowPlaying(map);
                        CarMediaCenterBridge.pushNowPlaying();
                        // pushState and both notify calls answer with the current registered flag.
                        result.success(CarMediaCenterBridge.registered);
                        break;
                    }
                case "notifyPlayStarted":
                    bridgeRef.onPlayStarted();
                    result.success(CarMediaCenterBridge.registered);
                    break;
                case "notifyPaused":
                    CarMediaCenterBridge.restoreFocus();
                    result.success(CarMediaCenterBridge.registered);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
            outcome = Q1.h_2.a;
        } catch (Throwable e) {
            outcome = a.a_2.m(e);
        }
        Throwable failure = e_2.a(outcome);
        // A failure is logged with the method name, then sent back as bridge_error with its
        // message.
        if (failure != null) {
            CarMediaCenterLog log = CarMediaCenterLog.INSTANCE;
            String message = "[channel] " + method + " 处理异常: " + failure;
            log.getClass();
            CarMediaCenterLog.append(message);
            // The error reply is guarded too, so a throw from result.error is swallowed rather
            // than propagated.
            try {
                result.error("bridge_error", failure.getMessage(), null);
            } catch (Throwable t) {
                a.a_2.m(t);
            }
        }
    }
}
