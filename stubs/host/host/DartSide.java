// Plays the Dart side of the Flutter channels for AppStart and the tests: it calls the handlers
// through the stand-in messenger and hears what Java invokes.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class DartSide implements BinaryMessenger.DartListener {

    /** One answer from Java: a success value, an error, or notImplemented. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }
    }

    public final BinaryMessenger messenger;
    /** Every call that Java made to Dart: channel, method and arguments. */
    public final List<Object[]> invoked = Collections.synchronizedList(new ArrayList<>());
    /** Told of each call as it happens, when set (AppStart prints them). */
    public volatile BinaryMessenger.DartListener echo;
    /** Run on each turn while a call waits for its reply, when set (AppStart answers the permission dialog). */
    public volatile Runnable waiting;

    public DartSide(FlutterActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.dartListener = this;
    }

    @Override
    public void onInvoke(String channel, MethodCall call, MethodChannel.Result callback) {
        invoked.add(new Object[]{channel, call.method, call.arguments});
        BinaryMessenger.DartListener listener = echo;
        if (listener != null) {
            listener.onInvoke(channel, call, callback);
        }
        if (callback != null) {
            // Every call from Java gets success(null), whatever a Dart handler would answer.
            callback.success(null);
        }
    }

    /** Sends a call and runs the main looper until the reply comes, for 20 s at most. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.send(channel, method, arguments, reply);
        // waiting runs only while no reply has come.
        idleUntil(20000, () -> {
            Runnable turn = waiting;
            if (!reply.done && turn != null) {
                turn.run();
            }
            return reply.done;
        });
        return reply;
    }

    /** Runs the main looper in real time until done, for ms at most; Robolectric's clock stands still. */
    public static void idleUntil(long ms, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Real time, for the background threads.
                Thread.sleep(Math.max(1, Math.min(10, deadline - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The methods called on a channel, in order. */
    public List<String> methods(String channel) {
        List<String> methods = new ArrayList<>();
        synchronized (invoked) {
            for (Object[] call : invoked) {
                if (call[0].equals(channel)) {
                    methods.add((String) call[1]);
                }
            }
        }
        return methods;
    }
}
