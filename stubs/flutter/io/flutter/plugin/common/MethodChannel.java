// Stand-in for Flutter's MethodChannel over the stand-in messenger.
package io.flutter.plugin.common;

/**
 * Calls reach the messenger's Dart listener at once, with arguments left unencoded, unlike
 * Flutter, which encodes them through a codec and replies asynchronously.
 */
public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** Hands the call to the Dart side; with nobody listening there it is not implemented, as on Flutter. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        BinaryMessenger.DartListener dart = messenger.dartListener;
        if (dart != null) {
            dart.onInvoke(name, new MethodCall(method, arguments), callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }
}
