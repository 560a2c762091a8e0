/*
 * Answers Flutter method-channel calls by reading or driving the static state in
 * CarMediaCenterBridge and replying through the channel result. Calls to getDiagnostics return a
 * status map, while pushState and the two notify calls update the bridge and reply with the
 * current registration flag. Unknown method names get notImplemented. Any Throwable from a branch
 * is wrapped in a Kotlin Result failure, logged, and reported as a bridge_error reply.
 */
package telrinor.famlife.top.mediacenter;

import core.KotlinResult;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.os.IBinder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collections;
import java.util.Map;

public final class CarMediaCallHandler implements MethodChannel.MethodCallHandler {

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        Intrinsics.checkNotNullExpressionValue(method, "method");
        Object arguments = call.arguments;
        Object outcome;
        try {
            switch (method) {
                case "getDiagnostics":
                    {
                        IBinder binder = EasTransport.binder;
                        // A binder that has not been obtained yet reports as false rather than
                        // failing.
                        boolean alive = binder == null ? false : binder.isBinderAlive();
                        Pair[] entries = new Pair[4];
                        entries[0] = new Pair("ready", CarMediaCenterBridge.registered);
                        entries[1] = new Pair("easBound", alive);
                        entries[2] = new Pair("pkg", CarMediaCenterBridge.getAppPackage());
                        entries[3] = new Pair("logs", CarMediaCenterLog.snapshot());
                        // mapOf keeps the pair order, so the map lists ready, easBound, pkg and
                        // logs in that order.
                        result.success(MapsKt.mapOf(entries));
                        break;
                    }
                case "pushState":
                    {
                        Map map;
                        // A non-Map argument, null included, falls back to an empty map.
                        if (arguments instanceof Map) {
                            map = (Map) arguments;
                        } else {
                            map = null;
                        }
                        if (map == null) {
                            map = Collections.EMPTY_MAP;
                        }
                        // The state is stored first and then pushed, so the push sends the map
                        // just received.
                        CarMediaCenterBridge.onNowPlaying(map);
                        CarMediaCenterBridge.pushNowPlaying();
                        // Replies with the registration flag as it stands after the push, not with
                        // whether the push reached anything.
                        result.success(CarMediaCenterBridge.registered);
                        break;
                    }
                case "notifyPlayStarted":
                    CarMediaCenterBridge.INSTANCE.onPlayStarted();
                    result.success(CarMediaCenterBridge.registered);
                    break;
                case "notifyPaused":
                    CarMediaCenterBridge.restoreFocus();
                    result.success(CarMediaCenterBridge.registered);
                    break;
                default:
                    // An unknown method name is not treated as an error and produces no log entry.
                    result.notImplemented();
                    break;
            }
            // Reached only when the branch finished without throwing, so exceptionOrNull below
            // yields null.
            outcome = Unit.INSTANCE;
        } catch (Throwable e) {
            outcome = ResultKt.createFailure(e);
        }
        Throwable failure = KotlinResult.exceptionOrNull(outcome);
        if (failure != null) {
            // Logs the method name and the exception before replying, so the entry survives even
            // if the reply fails.
            CarMediaCenterLog.append("[channel] " + method + " 处理异常: " + failure);
            try {
                // Sends the exception message, which may be null, as the error message with no
                // details.
                result.error("bridge_error", failure.getMessage(), null);
            } catch (Throwable t) {
                // An exception while sending the error reply is caught and dropped, so
                // onMethodCall does not throw from here.
                ResultKt.createFailure(t);
            }
        }
    }
}
