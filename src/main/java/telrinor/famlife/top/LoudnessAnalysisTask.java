package telrinor.famlife.top;

import android.os.Handler;

import callbacks.ActivityCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel;


/**
 * Runs the loudness analysis for one source between startMs and endMs, replying on the main
 * handler.
 */
public final class LoudnessAnalysisTask implements Function0 {
    public final int $endMs;
    public final io.flutter.plugin.common.MethodChannel.Result $result;
    public final String $source;
    public final int $startMs;
    public final MethodChannel channel;
    public final MainActivity activity;

    public LoudnessAnalysisTask(String source, int startMs, int endMs, MainActivity activity, io.flutter.plugin.common.MethodChannel methodChannel, io.flutter.plugin.common.MethodChannel.Result result) {
        this.activity = activity;
        this.$source = source;
        this.$startMs = startMs;
        this.$endMs = endMs;
        this.channel = methodChannel;
        this.$result = result;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        String source = this.$source;
        int startMs = this.$startMs;
        int endMs = this.$endMs;
        Handler handler = activity.mainHandler;
        final io.flutter.plugin.common.MethodChannel channel = this.channel;
        final io.flutter.plugin.common.MethodChannel.Result result = this.$result;
        int i = MainActivity.DEFAULT_INT;
        try {
            // The progress callback forwards partial results over the channel while analysis runs.
            LoudnessAnalyzer.Result loudnessResult = LoudnessAnalyzer.instance.analyze(source, startMs, endMs, new ActivityCallback(activity, 1), new LoudnessProgressCallback(channel, activity));
            // Success and failure are both posted to the main handler, so exactly one reply is
            // sent for every call.
            handler.post(new ResultReplyTask(result, loudnessResult, 2));
        } catch (Exception exception) {
            // Only Exception is caught; an Error escapes without a reply.
            handler.post(new MainThreadReplyTask(activity, result, exception, 5));
        }
        return Unit.INSTANCE;
    }
}
