package telrinor.famlife.top;

import android.content.pm.PackageManager;

import core.KotlinResult;
import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * One Runnable type whose kind selects the action: 0 answers a permission request, 1 runs the song
 * query and posts the reply to the UI thread, 2 sends loudness results, others send the query
 * outcome.
 */
public final class ResultReplyTask implements Runnable {

    public final MethodChannel.Result result;
    public final Object payload;
    public final int kind;

    public ResultReplyTask(MainActivity owner, MethodChannel.Result result) {
        this(result, owner, 1);
    }

    public ResultReplyTask(MainActivity owner, Object songsOrFailure, MethodChannel.Result result) {
        this(result, songsOrFailure, 3);
    }

    public ResultReplyTask(MethodChannel.Result result, Object payload, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                int[] grants = (int[]) payload;
                // Granted only if at least one result exists and the first is granted; an empty
                // array counts as denied.
                this.result.success(grants.length != 0 && grants[0] == PackageManager.PERMISSION_GRANTED);
                return;
            case 1:
                MainActivity owner = (MainActivity) payload;
                Object queryResult;
                try {
                    // A failed query is turned into a Failure value so the UI-thread task can
                    // answer with an error instead of the exception escaping here.
                    queryResult = owner.querySongs();
                } catch (Throwable th) {
                    queryResult = ResultKt.createFailure(th);
                }
                owner.runOnUiThread(new ResultReplyTask(owner, queryResult, this.result));
                return;
            case 2:
                LoudnessAnalyzer.Result analysis = (LoudnessAnalyzer.Result) payload;
                this.result.success(MapsKt.mapOf(new Pair[]{new Pair("lufs", analysis.lufs), new Pair("sampleRate", analysis.sampleRate), new Pair("analyzedMs", analysis.analyzedMs)}));
                return;
            default:
                final Object songsOrFailure = payload;
                Object outcome;
                try {
                    // Exactly one of success or error is sent: a list answers success, a Failure
                    // answers "query_failed" with its message.
                    if (!(songsOrFailure instanceof Failure)) {
                        result.success((List) songsOrFailure);
                    }
                    Throwable th = KotlinResult.exceptionOrNull(songsOrFailure);
                    if (th != null) {
                        result.error("query_failed", th.getMessage(), null);
                    }
                    outcome = new KotlinResult(songsOrFailure);
                } catch (Throwable error) {
                    outcome = ResultKt.createFailure(error);
                }
                KotlinResult.exceptionOrNull(outcome);
                return;
        }
    }
}
