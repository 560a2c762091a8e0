package telrinor.famlife.top;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import telrinor.famlife.top.mediacenter.CarMediaControlResult;

/** A main-thread reply: kind 5 answers a failed loudness analysis, kind 6 sends a car control to Dart. */
public final class MainThreadReplyTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public MainThreadReplyTask(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                ((MethodChannel.Result) second).error("loudness_failed", ((Exception) third).getMessage(), null);
                return;
            default:
                String action = (String) second;
                ((MethodChannel) first).invokeMethod("onControl", MapsKt.mapOf(new Pair[]{new Pair("action", action), new Pair("source", third)}), new CarMediaControlResult(action));
        }
    }
}
