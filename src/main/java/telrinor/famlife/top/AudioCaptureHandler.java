package telrinor.famlife.top;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves the audio capture channel: microphone PCM at 16 kHz, mono, 16-bit, buffered by
 * AudioRecordLoop until Dart reads it.
 */
public final class AudioCaptureHandler implements MethodChannel.MethodCallHandler {
    public static AudioCaptureHandler instance;
    public static final ArrayDeque chunks = new ArrayDeque();
    public static int totalBytes;

    public final MainActivity activity;
    public MethodChannel.Result pendingResult;
    public Session session;
    public AudioRecord recorder;

    /** One recording; the loop runs while running is set. */
    public static final class Session {
        public final AtomicBoolean running = new AtomicBoolean(true);
    }

    public AudioCaptureHandler(MainActivity activity) {
        this.activity = activity;
        instance = this;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "requestPermission":
                if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                    result.success(true);
                } else {
                    // Answered from MainActivity.onRequestPermissionsResult.
                    pendingResult = result;
                    activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, MainActivity.RECORD_AUDIO_REQUEST);
                }
                return;
            case "start":
                // A second start replaces the running recording rather than feeding the buffer twice.
                stop();
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200));
                record.startRecording();
                Session started = new Session();
                recorder = record;
                session = started;
                new Thread(() -> new AudioRecordLoop(started, record).invoke(), "telrinor-audio-capture").start();
                result.success(true);
                return;
            case "read":
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                synchronized (chunks) {
                    while (!chunks.isEmpty()) {
                        byte[] chunk = (byte[]) chunks.removeFirst();
                        out.write(chunk, 0, chunk.length);
                    }
                    totalBytes = 0;
                }
                result.success(out.toByteArray());
                return;
            case "stop":
                stop();
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }

    private void stop() {
        if (session != null) {
            session.running.set(false);
            session = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }
}
