/*
 * Wraps one loudness analysis as a Kotlin Function0. invoke calls LoudnessAnalyzer.analyze with a
 * LoudnessProgressCallback bound to the same channel for progress updates, then posts the finished
 * result or the caught exception to the activity's main handler, which replies to Flutter.
 */
package telrinor.famlife.top;

import android.os.Handler;

import callbacks.ActivityCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs the loudness analysis for one source, up to limitMs with progress every progressMs,
 * replying on the main handler.
 */
public final class LoudnessAnalysisTask implements Function0 {
    public final int progressMs;
    public final MethodChannel.Result result;
    public final String source;
    public final int limitMs;
    public final MethodChannel channel;
    public final MainActivity activity;

    public LoudnessAnalysisTask(String source, int limitMs, int progressMs, MainActivity activity, MethodChannel methodChannel, MethodChannel.Result result) {
        this.activity = activity;
        this.source = source;
        this.limitMs = limitMs;
        this.progressMs = progressMs;
        this.channel = methodChannel;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        // The handler is read once up front so the success path and the failure path both post to
        // the same main handler.
        Handler handler = activity.mainHandler;
        try {
            LoudnessAnalyzer.Result loudnessResult = LoudnessAnalyzer.analyze(source, limitMs, progressMs, new ActivityCallback(activity, 1), new LoudnessProgressCallback(channel, activity));
            handler.post(new ResultReplyTask(result, loudnessResult, 2));
        } catch (Exception exception) {
            // Any Exception from the analysis is also posted as a task on the main handler, so the
            // caller still gets a reply when analysis fails.
            handler.post(new MainThreadReplyTask(activity, result, exception, 5));
        }
        // Unit is returned only because Function0 must return an Object; replies travel through
        // the posted tasks.
        return Unit.INSTANCE;
    }
}
