package telrinor.famlife.top;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import telrinor.famlife.top.mediacenter.CarMediaCallHandler;
import telrinor.famlife.top.mediacenter.CarMediaCenterBridge;
import telrinor.famlife.top.mediacenter.CarMediaInitTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Flutter host: makes every channel and hands each to its handler. Long work runs on its own
 * thread and answers on the main thread.
 */
public final class MainActivity extends FlutterActivity {
    public static final int RECORD_AUDIO_REQUEST = 1;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Set once the activity is destroyed: loudness progress is dropped and the analysis is cancelled. */
    public volatile boolean destroyed;
    public MethodChannel nativeChannel;
    public AudioCaptureHandler audioCapture;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new CarMediaKeyHandler(this, flutterEngine);
        nativeChannel = new MethodChannel(messenger, "telrinor_music/native");
        nativeChannel.setMethodCallHandler(this::onNativeCall);
        audioCapture = new AudioCaptureHandler(this);
        new MethodChannel(messenger, "telrinor_music/audio_capture").setMethodCallHandler(audioCapture);
        CarMediaCenterBridge.appContext = getApplicationContext();
        MethodChannel carChannel = new MethodChannel(messenger, "telrinor_music/car_media_center");
        carChannel.setMethodCallHandler(new CarMediaCallHandler());
        CarMediaCenterBridge.flutterChannel = carChannel;
        // getMainBinder waits for the EAS binding, so it must not block the main thread.
        new Thread(new CarMediaInitTask(2), "telrinor-mediacenter-init").start();
        // Installed once per process; a later activity must not wrap the selector again.
        ProxySelector current = ProxySelector.getDefault();
        if (!(current instanceof LoopbackProxyBypass.LoopbackAware)) {
            ProxySelector.setDefault(new LoopbackProxyBypass.LoopbackAware(current));
        }
    }

    private void onNativeCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "querySongs":
                new Thread(new ResultReplyTask(this, result)).start();
                return;
            case "readCover":
                new Thread(new MetadataLoadTask(this, call.argument("source"), result, 0)).start();
                return;
            case "readMetadataHeader":
                new Thread(new MetadataLoadTask(this, call.argument("source"), result, 1)).start();
                return;
            case "analyzeLoudness":
                LoudnessAnalysisTask task = new LoudnessAnalysisTask(call.argument("source"), intArgument(call, "limitMs"), intArgument(call, "progressMs"), this, nativeChannel, result);
                new Thread(task::invoke).start();
                return;
            case "showLyricsOverlay":
            case "updateLyricsOverlay":
            case "setLyricsProgress":
            case "hideLyricsOverlay":
                HashMap args = call.arguments instanceof Map ? new HashMap((Map) call.arguments) : new HashMap();
                startService(new Intent(this, LyricsOverlayService.class).setAction(call.method).putExtra("args", args));
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }

    private static int intArgument(MethodCall call, String key) {
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** The music in the media database, each song a map of id, title, artist, album, durationMs, uri and path. */
    public final ArrayList querySongs() {
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
        ArrayList songs = new ArrayList();
        try (Cursor cursor = getContentResolver().query(collection, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                songs.add(MapsKt.mapOf(new Pair[]{
                        new Pair("id", id),
                        new Pair("title", cursor.getString(1)),
                        new Pair("artist", cursor.getString(2)),
                        new Pair("album", cursor.getString(3)),
                        new Pair("durationMs", cursor.getLong(4)),
                        new Pair("uri", ContentUris.withAppendedId(collection, id).toString()),
                        // The loudness analysis reads a file path, as MediaExtractor takes no content uri.
                        new Pair("path", cursor.getString(5))}));
            }
        }
        return songs;
    }

    /**
     * The leading bytes of the file that hold its tag: with an ID3v2 tag the 10-byte header and
     * the size it gives, else the header bytes that were read.
     */
    public final byte[] readMetadataHeader(String source) throws IOException {
        try (InputStream in = source.startsWith(ContentResolver.SCHEME_CONTENT + "://")
                ? getContentResolver().openInputStream(Uri.parse(source)) : new FileInputStream(new File(source))) {
            // InputStream.readNBytes needs API 33; the manifest allows 26.
            byte[] header = new byte[10];
            int read = 0;
            for (int n; read < 10 && (n = in.read(header, read, 10 - read)) > 0; ) {
                read += n;
            }
            if (read < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return Arrays.copyOf(header, read);
            }
            // The tag size is syncsafe: four bytes of seven bits each.
            int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
            byte[] tag = Arrays.copyOf(header, 10 + size);
            new DataInputStream(in).readFully(tag, 10, size);
            return tag;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RECORD_AUDIO_REQUEST && audioCapture != null && audioCapture.pendingResult != null) {
            mainHandler.post(new ResultReplyTask(audioCapture.pendingResult, grantResults, 0));
            audioCapture.pendingResult = null;
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
