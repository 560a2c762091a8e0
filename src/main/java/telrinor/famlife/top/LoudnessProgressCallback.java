package telrinor.famlife.top;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;


/**
 * Receives progress as boxed Double LUFS and Integer milliseconds; any other types throw
 * ClassCastException.
 */
public final class LoudnessProgressCallback implements Function2 {
    public final io.flutter.plugin.common.MethodChannel $channel;
    public final MainActivity activity;

    public LoudnessProgressCallback(io.flutter.plugin.common.MethodChannel methodChannel, MainActivity activity) {
        this.$channel = methodChannel;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object lufsValue, Object analyzedValue) {
        double lufs = (Double) lufsValue;
        int analyzedMs = (Integer) analyzedValue;
        io.flutter.plugin.common.MethodChannel methodChannel = this.$channel;
        MainActivity mainActivity = this.activity;
        if (methodChannel != null) {
            // Progress is forwarded only when the channel exists and ready is false; otherwise the
            // update is dropped.
            if (!mainActivity.ready) {
                // Posting to the main handler keeps invokeMethod on the main thread.
                mainActivity.mainHandler.post(new LoudnessProgressNotifier(methodChannel, lufs, analyzedMs));
            }
        } else {
            int dummy = MainActivity.DEFAULT_INT;
        }

        return Unit.INSTANCE;
    }
}
