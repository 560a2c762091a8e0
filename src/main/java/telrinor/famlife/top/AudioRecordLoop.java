package telrinor.famlife.top;

import android.media.AudioRecord;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Reads from the recorder into a shared chunk queue while the session runs, stopping on the first
 * read that returns zero or an error.
 */
public final class AudioRecordLoop implements Function0 {
    public final AudioRecord recorder;
    public final AudioCaptureHandler.Session session;

    public AudioRecordLoop(AudioCaptureHandler.Session session, AudioRecord recorder) {
        this.session = session;
        this.recorder = recorder;
    }

    @Override
    public final Object invoke() {
        AudioCaptureHandler.Session session = this.session;
        AudioRecord recorder = this.recorder;
        // Each read is copied to its own array sized to the bytes read, so buf can be reused.
        byte[] buf = new byte[3200];
        while (session.running.get()) {
            int read = recorder.read(buf, 0, buf.length);
            if (read > 0) {
                ArrayDeque chunks = AudioCaptureHandler.chunks;
                synchronized (chunks) {
                    chunks.addLast(Arrays.copyOf(buf, read));
                    AudioCaptureHandler.totalBytes += read;
                    // keep the buffered audio bounded by dropping the oldest chunks
                    while (AudioCaptureHandler.totalBytes > 240000) {
                        AudioCaptureHandler.totalBytes -= ((byte[]) chunks.removeFirst()).length;
                    }
                }
            } else {
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
