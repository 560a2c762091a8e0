/*
 * Runnable that sends one progress update to Flutter by invoking onLoudnessProgress on the
 * channel.
 */
package telrinor.famlife.top;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel;

public final class LoudnessProgressNotifier implements Runnable {
    public final MethodChannel channel;
    public final double lufs;
    public final int analyzedMs;

    public LoudnessProgressNotifier(MethodChannel methodChannel, double lufs, int analyzedMs) {
        this.channel = methodChannel;
        this.lufs = lufs;
        this.analyzedMs = analyzedMs;
    }

    @Override
    public final void run() {
        // The keys lufs and analyzedMs name the values the Dart handler reads. The primitives are
        // boxed to Double and Integer.
        Map progress = MapsKt.mapOf(new Pair[]{new Pair("lufs", lufs), new Pair("analyzedMs", analyzedMs)});
        channel.invokeMethod("onLoudnessProgress", progress);
    }
}
