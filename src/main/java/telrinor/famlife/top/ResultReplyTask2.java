/*
 * Delivers a payload produced by MetadataLoadTask to a Flutter MethodChannel.Result. The payload
 * is either the raw value or a Kotlin Result.Failure. Successes in both modes are sent as a byte
 * array. Failures are reported with the code cover_failed in mode 0 and read_failed in any other
 * mode.
 */
package telrinor.famlife.top;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import core.KotlinResult;

public final class ResultReplyTask2 implements Runnable {
    public final Object payload;
    public final MethodChannel.Result result;
    public final int mode;

    public ResultReplyTask2(MainActivity mainActivity, Object payload, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Object coverResult = this.payload;
                Object outcome;
                try {
                    // A non-Failure payload is cast to byte[]; a null payload passes the cast and
                    // is sent as a null success.
                    if (!(coverResult instanceof Failure)) {
                        result.success((byte[]) coverResult);
                    }
                    Throwable failure = KotlinResult.exceptionOrNull(coverResult);
                    if (failure != null) {
                        // The error reply carries only the throwable's message, with null details.
                        result.error("cover_failed", failure.getMessage(), null);
                    }
                    outcome = new KotlinResult(coverResult);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                KotlinResult.exceptionOrNull(outcome);
            }
            break;
            default: {
                Object headerResult = this.payload;
                Object outcome;
                try {
                    if (!(headerResult instanceof Failure)) {
                        result.success((byte[]) headerResult);
                    }
                    Throwable failure = KotlinResult.exceptionOrNull(headerResult);
                    if (failure != null) {
                        // Same reply logic as mode 0, differing only in the error code
                        // read_failed.
                        result.error("read_failed", failure.getMessage(), null);
                    }
                    outcome = new KotlinResult(headerResult);
                } catch (Throwable e) {
                    outcome = ResultKt.createFailure(e);
                }
                KotlinResult.exceptionOrNull(outcome);
            }
        }
    }
}
