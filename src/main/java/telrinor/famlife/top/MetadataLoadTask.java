/*
 * Reads media metadata for one source and returns it to Flutter. mode 0 extracts the embedded
 * picture with MediaMetadataRetriever, and any other mode calls the activity's readMetadataHeader.
 * Either the value or a Kotlin Result failure wrapping the throwable goes to a ResultReplyTask2
 * run on the UI thread. The same mode number tells that task which error code to use.
 */
package telrinor.famlife.top;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class MetadataLoadTask implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final String source;
    public final MainActivity activity;

    public MetadataLoadTask(MainActivity activity, String source, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
                Object coverResult;
                try {
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    try {
                        if (StringsKt.startsWith(source, "content://", false)) {
                            metadataRetriever.setDataSource(activity, Uri.parse(source));
                        } else {
                            metadataRetriever.setDataSource(source);
                        }
                        // getEmbeddedPicture returns null when the media has no picture, and that
                        // null is passed on as a success value.
                        coverResult = metadataRetriever.getEmbeddedPicture();
                    } finally {
                        // release runs whether or not extraction succeeded. A failure from release
                        // is wrapped and discarded, so it neither replaces coverResult nor reaches
                        // the caller.
                        try {
                            metadataRetriever.release();
                        } catch (Throwable ignored) {
                            ResultKt.createFailure(ignored);
                        }
                    }
                } catch (Throwable e) {
                    // Failures from setDataSource or extraction become a Result failure object,
                    // which ResultReplyTask2 recognises as Failure.
                    coverResult = ResultKt.createFailure(e);
                }
                activity.runOnUiThread(new ResultReplyTask2(activity, coverResult, result, 0));
                return;
            }
        default: {
                Object headerResult;
                try {
                    headerResult = activity.readMetadataHeader(source);
                } catch (Throwable e) {
                    headerResult = ResultKt.createFailure(e);
                }
                activity.runOnUiThread(new ResultReplyTask2(activity, headerResult, result, 1));
                return;
            }
        }
    }
}
