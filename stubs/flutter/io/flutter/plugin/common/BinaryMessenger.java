// Stand-in for the Flutter engine's messenger (no message codec): it keeps each channel's handler,
// lets the Dart side (AppStart, tests) call them, and hands what Java invokes to a Dart-side listener.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {

    /** The Dart side: hears every call that Java invokes on a channel. */
    public interface DartListener {
        void onInvoke(String channel, MethodCall call, MethodChannel.Result callback);
    }

    public final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public volatile DartListener dartListener;

    /** A call from Dart to the handler of a channel; without a handler it is not implemented, as on Flutter. */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        // The handler runs on the caller's thread, not on Flutter's main thread.
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
