/*
 * Receives progress pairs (loudness value, milliseconds analysed) from the analyzer as a Kotlin
 * Function2. It posts a LoudnessProgressNotifier to the activity's main handler, which forwards
 * them over the method channel.
 */
package telrinor.famlife.top;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import io.flutter.plugin.common.MethodChannel;

public final class LoudnessProgressCallback implements Function2 {
    public final MethodChannel channel;
    public final MainActivity activity;

    public LoudnessProgressCallback(MethodChannel methodChannel, MainActivity activity) {
        this.channel = methodChannel;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object lufsValue, Object analyzedValue) {
        // The casts expect a Double and an Integer; any other argument types fail here with a
        // ClassCastException.
        double lufs = (Double) lufsValue;
        int analyzedMs = (Integer) analyzedValue;
        if (channel != null) {
            // Progress is forwarded only when the channel exists and destroyed is false; otherwise the
            // update is dropped.
            if (!activity.destroyed) {
                activity.mainHandler.post(new LoudnessProgressNotifier(channel, lufs, analyzedMs));
            }
        }

        return Unit.INSTANCE;
    }
}
