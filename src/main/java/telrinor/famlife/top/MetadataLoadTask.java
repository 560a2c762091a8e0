package telrinor.famlife.top;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import kotlin.ResultKt;
import kotlin.text.StringsKt;

/**
 * Background job answering a Flutter call: mode 0 reads embedded cover art, any other mode reads
 * the metadata header.
 */
public final class MetadataLoadTask implements Runnable {
    public final int $mode;
    public final io.flutter.plugin.common.MethodChannel.Result $result;
    public final String $source;
    public final MainActivity activity;

    public MetadataLoadTask(MainActivity activity, String source, io.flutter.plugin.common.MethodChannel.Result result, int mode) {
        this.$mode = mode;
        this.activity = activity;
        this.$source = source;
        this.$result = result;
    }

    @Override
    public final void run() {
        switch ($mode) {
        case 0: {
                MainActivity mainActivity = this.activity;
                String source = this.$source;
                io.flutter.plugin.common.MethodChannel.Result result = this.$result;
                int i = MainActivity.DEFAULT_INT;
                Object coverResult;
                try {
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    try {
                        if (StringsKt.startsWith(source, "content://", false)) {
                            metadataRetriever.setDataSource(mainActivity, Uri.parse(source));
                        } else {
                            metadataRetriever.setDataSource(source);
                        }
                        // getEmbeddedPicture may return null when the file has no artwork.
                        coverResult = metadataRetriever.getEmbeddedPicture();
                    } finally {
                        try {
                            // A failing release is logged and swallowed so the cover result is
                            // still sent.
                            metadataRetriever.release();
                        } catch (Throwable ignored) {
                            ResultKt.createFailure(ignored);
                        }
                    }
                } catch (Throwable e) {
                    // Errors are wrapped as a failure value instead of thrown, so the UI thread
                    // always gets a reply.
                    coverResult = ResultKt.createFailure(e);
                }
                // The reply goes through the UI thread because the method channel result is used
                // from the main thread.
                mainActivity.runOnUiThread(new ResultReplyTask2(mainActivity, coverResult, result, 0));
                return;
            }
        default: {
                MainActivity mainActivity = this.activity;
                String source = this.$source;
                io.flutter.plugin.common.MethodChannel.Result result = this.$result;
                int i = MainActivity.DEFAULT_INT;
                Object headerResult;
                try {
                    // Any other mode value reaches this branch and replies with mode 1.
                    headerResult = mainActivity.readMetadataHeader(source);
                } catch (Throwable e) {
                    headerResult = ResultKt.createFailure(e);
                }
                mainActivity.runOnUiThread(new ResultReplyTask2(mainActivity, headerResult, result, 1));
                return;
            }
        }
    }
}
